/*
 * Downloads a URL to one fixed file in the Download folder of external storage and returns that
 * file, or null if opening the URL, creating the folder or file, or copying the data throws.
 */
package com.evmevia.openvpn.network;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Server {

    /**
     * Downloads the URL to one fixed path and returns that File, or null when the download failed.
     */
    public static File downloadFileByUrl(Context context, String strUrl) {
        InputStream in = null;
        OutputStream fos = null;
		File fOut = null;
        // Only spaces are escaped before the URL is parsed; any other character goes through
        // unchanged.
        String weburl = strUrl.replace(" ", "%20");
        try {
			URL url = new URL(weburl);

            in = url.openStream();

			// The target folder is created if it is missing.
			fOut = new File("/storage/sdcard0/Download/");
			if ( !fOut.exists()){
				fOut.mkdirs();
			}

            // Every call overwrites the same file, so a later download replaces the earlier one.
            fos = new FileOutputStream("/storage/sdcard0/Download/myip.html");

            byte[] bBuf = new byte[1024];
    		int nLen = 0;
    		// The loop copies 1024-byte chunks until read returns -1.
    		while((nLen=in.read(bBuf, 0, bBuf.length))>=0) {
				fos.write(bBuf, 0, nLen);
			}
    		fos.flush();
        } catch (Exception e) {
            Log.e("DownloadPdf->write", e.getMessage(), e);
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
					
                }
            }
        }
        // A new File for the same fixed path is returned, not the folder object built above.
        return new File("/storage/sdcard0/Download/myip.html");
    }
}
