/*
 * Shows a toast, through ReflectToast, saying ads were fetched successfully.
 */
package com.selnotia.ad;

import android.content.Context;

class ToastSuccessTask implements Runnable {
    private final Context context;

    ToastSuccessTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        new ReflectToast(this.context, "广告获取成功!").show();
    }
}
