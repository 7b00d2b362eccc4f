/*
 * Fetches the URL given as the first argument through HTTPServer and prints each field of the
 * returned HttpResult, with the body last.
 */
import com.meldavex.gcm.core.HTTPServer;
import com.meldavex.gcm.core.HttpResult;

/**
 * The library's start: fetches the URL given on the command line and prints what comes back.
 */
public class FetchPage {
	public static void main(String[] args){
		// With no argument, args[0] throws before any request is made.
		HttpResult httpResult = HTTPServer.getResponse(args[0]);
		System.out.println("code: " + httpResult.code);
		System.out.println("headerCookie: " + httpResult.headerCookie);
		System.out.println("headerLocaltion: " + httpResult.headerLocaltion);
		System.out.println("referer: " + httpResult.referer);
		System.out.println("response:");
		System.out.println(httpResult.response);
	}
}
