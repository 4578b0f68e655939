/*
 * JavaScript bridge, exposed to WebViews as "jscache", that writes the HTML passed to saveHTML
 * into key.html in the ad directory, where IPPIAM later reads it back.
 */
package com.selnotia.ad;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class JSCache implements PRO {
    private String cacheKey;

    protected JSCache(String key) {
        this.cacheKey = key;
    }

    @JavascriptInterface
    public void saveHTML(String html) {
        FileOutputStream fos = null;
        OutputStreamWriter ow = null;
        try {
            Logger.logMessage(Log.DEBUG, "JSCache save");
            String fileName = this.cacheKey + ".html";
            // A key with path parts is dropped silently, so nothing is written outside the ad
            // directory.
            if (!isPlainName(fileName)) {
                return;
            }
            File file = new File(AdUtils.getAdDir(), fileName);
            // The file is registered for deletion when the VM exits.
            file.deleteOnExit();
            fos = new FileOutputStream(file);
            ow = new OutputStreamWriter(fos);
            ow.write(html);
            ow.flush();
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            // Each close has its own try, so a failure closing one stream does not skip the other.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {

                }
            }
            if (ow != null) {
                try {
                    ow.close();
                } catch (Exception ex) {

                }
            }
        }
    }

    private static boolean isPlainName(String name) {
        return name.equals(new File(name).getName());
    }
}
