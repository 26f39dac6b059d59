/*
 * Sends HTTP GET and POST requests with Apache HttpClient and returns the response body or a short
 * error text. Every call builds a fresh client from defaultHttpClient. The static cookieStore
 * carries the session: each request starts with the last store saved, and a new store is saved
 * only after a 200 response. downloadFileByPost streams a POST response into a file and reports
 * errors through a caller's buffer. clearCookie drops the session, so the next request starts
 * without cookies.
 */
package com.evmevia.openvpn.network;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpApi {
	private static final String LOG = HttpApi.class.getSimpleName();
    /**
     * Given in seconds and multiplied by 1000 where it is used, so both connect timeouts are 20000
     * ms.
     */
    private static final int    CONNECTION_TIMEOUT = 20;
    
    /**
     * Shared by all callers and threads; it is null until the first 200 response, and clearCookie
     * sets it back to null.
     */
    private static CookieStore    cookieStore = null;
    
	public static DefaultHttpClient defaultHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        params.setParameter(CoreProtocolPNames.USER_AGENT, "Android");
        // Connect timeout is CONNECTION_TIMEOUT*1000 = 20000 ms; the read timeout below is 12000 ms.
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT*1000);
        params.setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024);
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
        // Turning off the stale-connection check skips a probe before each request; TCP_NODELAY
        // sends small packets without waiting.
        params.setParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
        params.setParameter(CoreConnectionPNames.TCP_NODELAY, true);        
        
		return new DefaultHttpClient(params);
	}

	// send request
	static public String sendRequest(String url, HttpParams postParams) {
		// Stays null when the status code has no mapped message below, and when an exception
		// carries no message and is not a timeout.
		String strResp = null;
		HttpPost httpPost = new HttpPost(url);
		try {
	        // With null params the POST goes out with no body.
	        if (postParams != null)
	        	httpPost.setEntity(new UrlEncodedFormEntity(postParams.getParams(), HTTP.UTF_8));
			
			DefaultHttpClient client = defaultHttpClient();
			if ( cookieStore != null )
				client.setCookieStore(cookieStore);
			
			HttpResponse response = client.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read before the status is checked, so it is always consumed, but it is
            // returned only for a 200.
            String strContent = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            Log.v(LOG, ""+statusCode);
            if (statusCode == 200) {
      			// Cookies are taken over only from successful responses, so a failed request
      			// leaves the previous session in place.
      			cookieStore = client.getCookieStore();
                strResp = strContent.trim();
            }
            else {
                // For example, 302 or 502 falls to default and leaves strResp null, so callers
                // must handle a null return.
                switch(statusCode) {
                case 400:
                    strResp = "Bad Request.";
                    break;
                case 401:
                    strResp = "Access denied.";
                    break;
                case 403:
                    strResp = "Request is forbidden.";
                    break;
                case 404:
                    strResp = "Url not found.";
                    break;
                case 405:
                    strResp = "Method Not Allowed.";
                    break;
                case 500:
                    strResp = "Internal Server Error.";
                    break;
                default:
                    break;
                }
            }
		}
		catch(Exception e)
		{
			// The caller receives the exception text in place of a body and cannot tell the two
			// apart by type.
			strResp = e.getMessage();
			if ( strResp == null && e instanceof SocketTimeoutException) {
				strResp = "It has occured SoketTimeoutException.";
			}
			Log.v(LOG, "send request error");
		}
		return strResp;
	}
	
	/**
	 * Same flow as sendRequest but with a GET: the same cookie reuse, the same status mapping to
	 * text, and the same null cases.
	 */
	static public String sendRequestGet(String url) {
		String strResp = null;
		HttpGet httpGet = new HttpGet(url);
		try {
			
			DefaultHttpClient client = defaultHttpClient();
			if ( cookieStore != null )
				client.setCookieStore(cookieStore);
			
			HttpResponse response = client.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            String strContent = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            Log.v(LOG, ""+statusCode);
            if (statusCode == 200) {
      			cookieStore = client.getCookieStore();
                strResp = strContent.trim();
            }
            else {
                switch(statusCode) {
                case 400:
                    strResp = "Bad Request.";
                    break;
                case 401:
                    strResp = "Access denied.";
                    break;
                case 403:
                    strResp = "Request is forbidden.";
                    break;
                case 404:
                    strResp = "Url not found.";
                    break;
                case 405:
                    strResp = "Method Not Allowed.";
                    break;
                case 500:
                    strResp = "Internal Server Error.";
                    break;
                default:
                    break;
                }
            }
		}
		catch(Exception e)
		{
			strResp = e.getMessage();
			if ( strResp == null && e instanceof SocketTimeoutException) {
				strResp = "It has occured SoketTimeoutException.";
			}
			Log.v(LOG, "send request error");
		}
		return strResp;
	}	
    /**
     * Each byte read becomes one char, with no charset decoding. Spaces are escaped as %20 and
     * nothing else is. The result is null on any exception, and the URL is opened directly,
     * without the shared cookies.
     */
    public static String downloadHtmlFileByUrl(Context context, String strUrl) {
        InputStream in = null;
        String weburl = strUrl.replace(" ", "%20");
        StringBuffer sbRet = new StringBuffer();
        try {
			URL url = new URL(weburl);
			
            in = url.openStream();

            int ich;
            while ((ich = in.read()) != -1) {
            	sbRet.append((char)ich);
            }
        } catch (Exception e) {
            Log.e("DownloadPdf->write", e.getMessage(), e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    
                }
            }
        }
        return sbRet.toString();
    }
    

    // download the POST response into a file
    static public boolean downloadFileByPost(String url, HttpParams postParams, String strPathName, StringBuffer strbError) {
		// Becomes true only after the whole body has been copied and flushed.
		boolean bRet = false;
    	// Starts empty and is appended to strbError in every case, so a success adds an empty
    	// string.
    	String strResp = "";
		HttpPost httpPost = new HttpPost(url);
		// These settings are placed on the request itself, with a 20000 ms read timeout against
		// the 12000 ms set in defaultHttpClient.
		httpPost.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT*1000);
		httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
	        if (postParams != null)
	        	httpPost.setEntity(new UrlEncodedFormEntity(postParams.getParams(), HTTP.UTF_8));
			
			DefaultHttpClient client = defaultHttpClient();
			if ( cookieStore != null )
				client.setCookieStore(cookieStore);
			
			HttpResponse response = client.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            Log.v(LOG, ""+statusCode);
            if (statusCode == 200) {
            	inStream = response.getEntity().getContent();
            	// The parent folder is the text before the last slash, for example "/a/b/f.bin"
            	// gives "/a/b". A path with no slash makes substring throw, and the catch below
            	// reports that error.
            	File f = new File(strPathName.substring(0, strPathName.lastIndexOf("/")));
            	if ( !f.exists()){
            		f.mkdirs();
            	}
            	outStream = new FileOutputStream(strPathName);
            		byte[] bBuf = new byte[1024];
            		int nLen = 0;
            		// The loop stops when read returns -1 at end of stream; a read of 0 bytes
            		// writes nothing.
            		while((nLen=inStream.read(bBuf, 0, bBuf.length))>=0) {
            			outStream.write(bBuf, 0, nLen);
            		}
            		outStream.flush();
            		bRet = true;
            }
            else {
                // This switch has no 401 case, so an access-denied response leaves the error text
                // empty and only the false return shows the failure.
                switch(statusCode) {
                case 400:
                    strResp = "Bad Request.";
                    break;               
                case 403:
                    strResp = "Request is forbidden.";
                    break;
                case 404:
                    strResp = "Url not found.";
                    break;
                case 405:
                    strResp = "Method Not Allowed.";
                    break;
                case 500:
                    strResp = "Internal Server Error.";
                    break;
                default:
                    break;
                }
            }					
		}
		catch(Exception e)
		{
			strResp = e.getMessage();
			if ( strResp == null && e instanceof SocketTimeoutException) {
				strResp = "It has occured SoketTimeoutException.";
			}
		}
		finally {
			// The streams are closed whether the copy succeeded or not, and errors while closing
			// are ignored.
			if (outStream != null){
				try {
					outStream.close();					
				}
				catch(IOException ie){}
			}
			if (inStream != null){
				try {
					inStream.close();					
				}
				catch(IOException ie){}
			}	
		}
		// A null buffer is allowed; the caller then learns only the boolean result.
		if (strbError != null){
			strbError.append(strResp);
		}
		
		return bRet;
	} 
    /**
     * Clears the store and drops the reference, so the next request runs without cookies until a
     * 200 response saves a new store.
     */
    static public void clearCookie(){
    	if (cookieStore != null) {cookieStore.clear();}
    	cookieStore = null;
    }
}
