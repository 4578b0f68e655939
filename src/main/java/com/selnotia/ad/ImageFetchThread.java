/*
 * Background thread that fetches one ad icon and saves it as key.png unless a file for that key
 * already exists; a failed download or decode writes nothing.
 */
package com.selnotia.ad;

import android.graphics.Bitmap;

class  ImageFetchThread extends Thread {
    private final String imageKey;
    private final String imageUrl;

    ImageFetchThread(String key, String src) {
        this.imageKey = key;
        this.imageUrl = src;
    }

    @Override
    public void run() {
        if (!ImageCache.hasBitmap(this.imageKey)) {
            Bitmap bitmap = ImageCache.decodeFromNetwork(this.imageUrl);
            if (bitmap != null) {
                ImageCache.saveBitmap(this.imageKey, bitmap);
            }
        }
    }
}
