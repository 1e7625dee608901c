package com.calretro.busquerysystembeta;

import android.content.Context;
import android.widget.Toast;

// The platform Toast, wrapped: a toast that cannot be shown is dropped
public class ToastCompat {

	Toast	mToast;

	ToastCompat(Toast toast) {
		mToast = toast;
	}

	public static ToastCompat makeText(Context context, CharSequence text, int duration) {
		return new ToastCompat(Toast.makeText(context, text, duration));
	}

	public void show() {
		try {
			mToast.show();
		} catch (Exception e) {
		}
	}
}
