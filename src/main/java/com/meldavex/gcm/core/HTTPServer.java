/*
 * Static helpers perform HTTP requests and pack the outcome into an HttpResult: status code, body
 * text, collected cookies, a resolved redirect target and a referer. The GET and both POST forms
 * run on a caller-supplied AndroidHttpClient, while downloadAndSave uses a plain HttpURLConnection
 * and streams the body into a file. Each client path reads the status, gathers cookies, resolves a
 * 302 Location against the request URL, then reads the body as UTF-8 text, unwrapping it when
 * Content-Encoding is gzip. Failures set code to -1 instead of throwing, so callers must check
 * code before using the other fields. The class keeps no state; only the passed-in client carries
 * over between calls, and getResponse changes that client's timeout params.
 */
package com.meldavex.gcm.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.params.HttpConnectionParams;

public class HTTPServer {
	/**
	 * Plain GET with no cookie or referer on the given client, which stays open for the caller to
	 * reuse or close.
	 */
	public static HttpResult getResponse(AndroidHttpClient httpClient, String url){
		return getResponse(httpClient, url, null, null);
	}
	/**
	 * Makes a client for this one GET only; the 20000 is passed to AndroidHttpClient.newInstance
	 * as given.
	 */
	public static HttpResult getResponse(String url){
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android", 20000);
		HttpResult httpResult = getResponse(httpClient, url, null, null);
		// The client made here is closed here, which also closes its kept-alive connection.
		httpClient.close();
		return httpResult;
	}
	/**
	 * Sends a GET and fills an HttpResult; cookie may be any object because only its toString() is
	 * sent, and a null cookie or referer leaves that header out.
	 */
	public static HttpResult getResponse(AndroidHttpClient httpClient, String url, Object cookie, String referer){
		HttpResult httpResult = new HttpResult();
		InputStream inputStream = null;
		String result = "";
        try {
        	// Both timeouts are set in milliseconds on the client's own params, so they stay at 40
        	// s for every later request made with this client, replacing whatever it was built
        	// with.
        	HttpConnectionParams.setSoTimeout(httpClient.getParams(), 40000);
        	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 40000);
        	HttpGet httpGet = new HttpGet(url);
        	httpGet.setHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        	// Advertising gzip pairs with the Content-Encoding check below, which unwraps gzip
        	// bodies only.
        	httpGet.setHeader("Accept-Encoding","gzip,deflate");
        	httpGet.setHeader("Accept-Language","en-US");
        	httpGet.setHeader("Accept-Charset","utf-8, iso-8859-1, utf-16, *;q=0.7");
        	httpGet.setHeader("Connection","keep-alive");
        	if(cookie!=null){
        		httpGet.setHeader("Cookie",cookie.toString());
        	}
        	if(referer!=null){
        		httpGet.setHeader("Referer",referer);
        	}
            HttpResponse response = httpClient.execute(httpGet);
            
            httpResult.code = response.getStatusLine().getStatusCode();
            // A Cookie header in the response wins outright; only without one are all Set-Cookie
            // values joined, each followed by ';'. For example, values "a=1; Path=/" and "b=2"
            // give "a=1; Path=/;b=2;".
            Header cheader = response.getFirstHeader("Cookie");
            if(cheader!=null){
            	httpResult.headerCookie = cheader.getValue(); 
            }
            else {
            	final Header setCheaders[] = response.getHeaders("Set-Cookie");
                if (setCheaders != null) {
                    for (Header hd : setCheaders) {
                        if (httpResult.headerCookie == null) {
                        	httpResult.headerCookie = hd.getValue() + ";";
                        } else {
                        	httpResult.headerCookie += (hd.getValue() + ";");
                        }
                    }
                }
            }
            // Only 302 is treated as a redirect here; 301, 303 and other codes keep their code and
            // leave headerLocaltion unset.
            if(httpResult.code==HttpURLConnection.HTTP_MOVED_TEMP){
            	Header lh = response.getFirstHeader("Location");
            	if(lh!=null){
            		
            		httpResult.headerLocaltion = lh.getValue();
            		if(!httpResult.headerLocaltion.startsWith("http://")){
            			URL location = new URL(url);
            			httpResult.headerLocaltion = new URL(location, httpResult.headerLocaltion).toString();
            		}
            	}
            	// On a 302 the incoming referer, if any, is carried over rather than the URL that
            	// answered with the redirect.
            	if(referer!=null){
            		httpResult.referer = referer;
            	}
            }
            else if(httpResult.code==HttpURLConnection.HTTP_OK){
            	// a Refresh header ("delay; url=...") is treated as a redirect
            	Header lh = response.getFirstHeader("Refresh");
            	if(lh!=null){
            		int pos;
            		String refresh = lh.getValue();
            		// Everything after the first "=" is the target. For example, "5; url=/next"
            		// gives "/next", which is then resolved against url (same scheme, host and port)
            		// the same way as a Location; an absolute target stays as given.
            		if((pos=refresh.indexOf("="))!=-1){
            			httpResult.headerLocaltion = refresh.substring(pos+1);
                		if(httpResult.headerLocaltion.length()>0 && !httpResult.headerLocaltion.startsWith("http://")){
                			URL location = new URL(url);
                			httpResult.headerLocaltion = new URL(location, httpResult.headerLocaltion).toString();
                		}
                		// Rewriting the code to 302 lets callers handle a Refresh the same way as
                		// a Location redirect. A Refresh without '=' leaves the code at 200, and
                		// an empty target after '=' still gives 302 with headerLocaltion "".
                		httpResult.code = HttpURLConnection.HTTP_MOVED_TEMP;
            		}
            	}
            	// On a 200 the requested URL becomes the referer, whether or not a Refresh turned
            	// it into a redirect.
            	httpResult.referer = url;
            }
            
            final Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // The entity is read for every status, so for a 302 or an error code response holds
            // whatever body the server sent with it.
            inputStream = response.getEntity().getContent();
        	if(contentEncoding!=null&&contentEncoding.getValue().equals("gzip")){
                inputStream = new GZIPInputStream(inputStream);
            }
            // Lines are rejoined with "\n" and no trailing newline, so "a\r\nb\n" comes back as
            // "a\nb" and an empty body as "". The 128 is the reader's buffer size in chars.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream,"UTF-8"),
                    128);
            StringBuilder builder = new StringBuilder();
            String line;
            boolean first = true;

            while ((line = reader.readLine()) != null) {
            	if(first){
            		first = false;
            		builder.append(line);
            	}
            	else {
            		builder.append("\n").append(line);
            	}
                
            }
            result = builder.toString();

        } catch (IOException e){
        	httpResult.code = -1;
        	httpResult.response = e.getMessage();
            e.printStackTrace();
        }
        catch (Exception e) {
        	httpResult.code = -1;
        	httpResult.response = e.getMessage();
            e.printStackTrace();
        } finally {
        	
            // Closing the stream, or the gzip wrapper around it, also closes the entity content
            // underneath.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }catch (Exception e){
                	e.printStackTrace();
                }
            }
            
        }
        
        // After a failure, response keeps the exception message set above.
        if(httpResult.code!=-1) httpResult.response = result;
        return httpResult;
		
	}
	/**
	 * POSTs nameValuePairs as a UTF-8 url-encoded form body and returns the same result shape as
	 * getResponse, but with no Refresh handling or referer bookkeeping, and the client's timeouts
	 * are left as they are.
	 */
	public static HttpResult postData(AndroidHttpClient httpClient, String url, ArrayList<NameValuePair> nameValuePairs, String cookie, String referer){
		HttpResult httpResult = new HttpResult();
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		httppost.setHeader("Accept-Encoding","gzip,deflate");
		httppost.setHeader("Accept-Language","en-US");
		httppost.setHeader("Accept-Charset","utf-8, iso-8859-1, utf-16, *;q=0.7");
		httppost.setHeader("Connection","keep-alive");
		if(cookie!=null){
			httppost.setHeader("Cookie",cookie);
    	}
    	if(referer!=null){
    		httppost.setHeader("Referer",referer);
    	}
        InputStream is=null;
        BufferedReader reader = null;
        StringBuilder sb;
        try{
        	// Building the entity inside the try means an encoding failure also ends as code -1.
        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
            HttpResponse response = httpClient.execute(httppost); 
            httpResult.code = response.getStatusLine().getStatusCode();
            Header cheader = response.getFirstHeader("Cookie");
            if(cheader!=null){
            	httpResult.headerCookie = cheader.getValue(); 
            }
            else {
            	final Header setCheaders[] = response.getHeaders("Set-Cookie");
                if (setCheaders != null) {
                    for (Header hd : setCheaders) {
                        if (httpResult.headerCookie == null) {
                        	httpResult.headerCookie = hd.getValue() + ";";
                        } else {
                        	httpResult.headerCookie += (hd.getValue() + ";");
                        }
                    }
                }
            }
            if(httpResult.code==HttpURLConnection.HTTP_MOVED_TEMP){
            	Header lh = response.getFirstHeader("Location");
            	if(lh!=null){
            		httpResult.headerLocaltion = lh.getValue();
            		if(!httpResult.headerLocaltion.startsWith("http://")){
            			URL location = new URL(url);
            			httpResult.headerLocaltion = new URL(location, httpResult.headerLocaltion).toString();
            		}
            	}
            }
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            HttpEntity entity = response.getEntity(); 
            is=entity.getContent(); 
            if(contentEncoding!=null&&contentEncoding.getValue().equals("gzip")){
                is = new GZIPInputStream(is);
            }
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 128);
        	sb = new StringBuilder();
        	String line;
            boolean first = true;
        	// Same joining as getResponse: "\n" between lines, none at the end.
        	while ((line = reader.readLine()) != null) {
            	if(first){
            		first = false;
            		sb.append(line);
            	}
            	else {
            		sb.append("\n").append(line);
            	}
        	}
        	httpResult.response = sb.toString();
        	return httpResult;
            	
        }catch(ClientProtocolException e){
        	httpResult.code = -1;
        	httpResult.response = e.getMessage();
        	e.printStackTrace();
        	return httpResult;
        } catch(IOException e){
        	httpResult.code = -1;
        	httpResult.response = e.getMessage();
        	e.printStackTrace();
        	return httpResult;
        }
        catch (Exception e) {
        	httpResult.code = -1;
        	httpResult.response = e.getMessage();
            e.printStackTrace();
            return httpResult;
        }
        finally {
            // Closing the reader also closes the InputStreamReader and the stream beneath it;
            // reader is still null when the request failed before the body was opened.
            if (reader != null) {
                try {
                	reader.close();
                }catch (IOException e){
                	e.printStackTrace();
                }
            }
            
        }

    }
	
	/**
	 * Downloads urlFile into fileOutput; the file is opened only for a 200, and any other code is
	 * returned as it is with nothing written.
	 */
	public static HttpResult downloadAndSave(String urlFile, File fileOutput, String cookie){
		HttpResult httpResult = new HttpResult();
		FileOutputStream os = null;
	    InputStream is = null;
	    HttpURLConnection con = null;
	    try {
	        URL url = new URL(urlFile);
	        con = (HttpURLConnection) url.openConnection();
	        if(cookie!=null){
	        	con.setRequestProperty("Cookie", cookie);
	        }

	        // getResponseCode() sends the request, so the Cookie property has to be set before
	        // this call.
	        httpResult.code = con.getResponseCode();
	        if (httpResult.code == HttpURLConnection.HTTP_OK) {
	        	String setCookie = con.getHeaderField("Set-Cookie");
	          
	            // Only a non-empty value that is not the text "null" is kept, and it is stored as
	            // given, without the ';' suffix the other methods append.
	            if(setCookie != null && !(setCookie.equals("") || setCookie.equals("null")) ) httpResult.headerCookie = setCookie;

	            is = con.getInputStream();
	            os = new FileOutputStream(fileOutput);
	            byte[] buffer = new byte[1024];
	            int read;
	            long total = 0;
	            // Copies 1 KB at a time while counting bytes, so the total can be compared with
	            // the declared length afterwards.
	            while ((read = is.read(buffer)) != -1) {
	                os.write(buffer, 0, read);
	                total += read;
	            }
	            // A body that ends before its Content-Length was cut off, so that is a failure too.
	            if (con.getContentLengthLong() > total) httpResult.code = -1;
	        }

	    } catch (SocketTimeoutException e) {
	    	httpResult.code = -1;
	    	e.printStackTrace();
	    } catch(Exception e){
	    	httpResult.code = -1;
	    	e.printStackTrace();
	    } finally {
	        // Each close has its own try, so a failure closing one stream still lets the other
	        // close and the connection disconnect.
	        if (os != null) {
	            try {
	                os.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        if (con != null) {
	            con.disconnect();
	        }

	    }
	    return httpResult;
	}
	/**
	 * Uploads fileName as a multipart POST; only a Connection header is set, so no cookie, referer
	 * or Accept-Encoding goes out, though a gzip reply is still unwrapped.
	 */
	public static HttpResult postData(AndroidHttpClient httpClient ,String url,String fileName) {	
    	HttpResult httpResult = new HttpResult();
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Connection","keep-alive");
        BufferedReader reader = null;
        StringBuilder sb;
        try{      
            // The file goes out as one multipart/form-data part named "file"; the entity's
            // Content-Type names the boundary.
            httppost.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", new File(fileName)).build());
            // A missing or unreadable file ends as code -1 through the handlers below.
            HttpResponse response = httpClient.execute(httppost);
            httpResult.code = response.getStatusLine().getStatusCode();
            // Cookie, Location and body handling match the form POST.
            Header cheader = response.getFirstHeader("Cookie");
            if(cheader!=null){
            	httpResult.headerCookie = cheader.getValue(); 
            }
            else {
            	final Header setCheaders[] = response.getHeaders("Set-Cookie");
                if (setCheaders != null) {
                    for (Header hd : setCheaders) {
                        if (httpResult.headerCookie == null) {
                        	httpResult.headerCookie = hd.getValue() + ";";
                        } else {
                        	httpResult.headerCookie += (hd.getValue() + ";");
                        }
                    }
                }
            }
            if(httpResult.code==HttpURLConnection.HTTP_MOVED_TEMP){
            	Header lh = response.getFirstHeader("Location");
            	if(lh!=null){
            		httpResult.headerLocaltion = lh.getValue();
            		if(!httpResult.headerLocaltion.startsWith("http://")){
            			URL location = new URL(url);
            			httpResult.headerLocaltion = new URL(location, httpResult.headerLocaltion).toString();
            		}
            	}
            }
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            HttpEntity resultEntity = response.getEntity(); 
            
            InputStream is = resultEntity.getContent();
            if(contentEncoding!=null&&contentEncoding.getValue().equals("gzip")){
                is = new GZIPInputStream(is);
            }
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 128);
            sb = new StringBuilder();
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
            	if(first){
            		first = false;
            		sb.append(line);
            	}
            	else {
            		sb.append("\n").append(line);
            	}
            }            
            httpResult.response = sb.toString();
            return httpResult;
            
        }catch(ClientProtocolException e){
        	httpResult.code = -1;
        	httpResult.response = e.getMessage();
        	e.printStackTrace();
        	return httpResult;
        } catch(IOException e){
        	httpResult.code = -1;
        	httpResult.response = e.getMessage();
        	e.printStackTrace();
        	return httpResult;
        }
        catch (Exception e) {
        	httpResult.code = -1;
        	httpResult.response = e.getMessage();
            e.printStackTrace();
            return httpResult;
        }
        finally {
            // Only the reader is closed; when the request failed before the body was read it is
            // null and nothing is closed here.
            if (reader != null) {
                try {
                	reader.close();
                }catch (IOException e){
                	e.printStackTrace();
                }
            }
            
        }
        
    } 
}
