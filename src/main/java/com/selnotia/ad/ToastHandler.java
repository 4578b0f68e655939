/*
 * Runs on the looper given by ReflectToast, which is the main looper, and hides its toast on any
 * message. ReflectToast.show posts that message after the display time.
 */
package com.selnotia.ad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ToastHandler extends Handler {
	final ReflectToast owner;

	ToastHandler(ReflectToast toast, Looper looper) {
		super(looper);
		this.owner = toast;
	}

	@Override
	public void handleMessage(Message msg) {
		this.owner.hide();
	}
}
