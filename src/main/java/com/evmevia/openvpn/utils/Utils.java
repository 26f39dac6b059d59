/*
 * Makes the two HTTP calls to the provider server: fetching a user's server information and
 * checking credentials. Both build query URLs from RestURL with URL-encoded parameters. Each
 * reports failure by returning false and appending a message to a caller-supplied error buffer.
 */
package com.evmevia.openvpn.utils;

import android.util.Log;

import com.evmevia.openvpn.network.HttpApi;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.net.URLEncoder;

public class Utils {

    /**
     * Appends the raw response from HttpApi.sendRequest to sb and returns true. Any exception
     * appends its toString to error, when one is given, and returns false. String.valueOf turns a
     * null username into "null".
     */
    public static boolean DownloadServers(String username,
                                          StringBuffer sb, StringBuffer error) {

        boolean bOk = false;
        try {
            final String url = RestURL.Request_ServerInfo_Url
                    + URLEncoder.encode(String.valueOf(username), "UTF-8");
            String str = HttpApi.sendRequest(url, null);
            if (sb == null) {
                sb = new StringBuffer("");
            }

            sb.append(str);
            bOk = true;
        } catch (Exception e) {
            if (error != null)
                error.append(e.toString());
            bOk = false;
        }

        return bOk;
    }
    /**
     * Succeeds only when the response body equals "correct", ignoring case. error must be
     * non-null, because every failure path appends to it.
     */
    public static Boolean Login_by(String name, String pass, StringBuffer error) {
        HttpClient httpclient = new DefaultHttpClient();
        String result = "";
        try {
            String url=RestURL.Request_Auth_Url+URLEncoder.encode(String.valueOf(name), "UTF-8")
                    +"&password="+URLEncoder.encode(String.valueOf(pass), "UTF-8");
            HttpResponse response = httpclient.execute(new HttpGet(
                    url));

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                error.append("Bad request!");
                return false;
            }
            result = EntityUtils.toString(entity);
            Log.v("RES:",result);
        } catch (Exception e){
            error.append(e.getLocalizedMessage());
            return false;
        } finally {
            // Runs on every return path and closes the connections of this one-off client.
            httpclient.getConnectionManager().shutdown();
        }
        if(result.equalsIgnoreCase("correct")){
            return true;
        }else{
            error.append("The authenticate info is not correct!");
            return false;
        }
    }
}
