/*
 * Keeps a centred long toast on screen for a chosen time by invoking show and hide on its internal
 * TN object. Dismissal runs through a delayed message to ToastHandler on the main looper. When
 * reflection fails, the ordinary Toast show and cancel are used instead.
 */
package com.selnotia.ad;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 通过反射调用Toast内部TN的show/hide来控制显示时长, 默认15秒.
 */
public class ReflectToast {

	private Toast toast;
	private Field tnField;
	private Object tn;
	private Method showMethod;
	private Method hideMethod;
	private Handler handler;
	private long duration;

	public ReflectToast(Context context, String message) {
		this(context, message, 15 * 1000);
	}

	public ReflectToast(Context context, String message, long duration) {

		// Bad arguments leave toast null, so show returns at once, and hide only logs its failure.
		if ((context == null) || (TextUtils.isEmpty(message)) || (duration < 0L)) {
			return;
		}

		this.duration = duration;

		this.toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		this.toast.setGravity(Gravity.CENTER, 0, 0);
		reflectToast();
		this.handler = new ToastHandler(this, context.getMainLooper());
	}

	// 反射取得TN对象及其show/hide方法
	private void reflectToast() {
		try {
			this.tnField = this.toast.getClass().getDeclaredField("mTN");
			this.tnField.setAccessible(true);
			this.tn = this.tnField.get(this.toast);
			// On API levels above 13, the view is copied from the Toast's mNextView field into
			// TN's field of the same name before show is invoked.
			if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.HONEYCOMB_MR2) {
				Field toastNextViewField = this.toast.getClass().getDeclaredField("mNextView");
				toastNextViewField.setAccessible(true);
				Field tnNextViewField = this.tn.getClass().getDeclaredField("mNextView");
				tnNextViewField.setAccessible(true);
				tnNextViewField.set(this.tn, toastNextViewField.get(this.toast));
			}
			this.showMethod = this.tn.getClass().getMethod("show");
			this.hideMethod = this.tn.getClass().getMethod("hide");
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public void show() {
		if (this.toast == null) {
			return;
		}
		try {
			// If reflection failed, showMethod is null and this throws, so the toast's own show
			// and timing are used. The delayed hide is still scheduled.
			this.showMethod.invoke(this.tn);
		} catch (Exception e) {
			Logger.logException(e);
			this.toast.show();
		}

		// Schedules hide after duration milliseconds; a duration of 0 hides on the next pass of
		// the main loop.
		this.handler.sendEmptyMessageDelayed(0, this.duration);
	}

	public void hide() {
		try {
			this.hideMethod.invoke(this.tn);
		} catch (Exception e) {
			Logger.logException(e);
			if (this.toast != null) {
				this.toast.cancel();
			}
		}
	}

}
