// Stand-in for the Umeng push SDK's PushAgent: no push service and no network. register() answers
// on the main looper with a device token made from the package name (its MD5 in hex), so the same
// app always gets the same token.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.security.MessageDigest;

public class PushAgent {
	private static PushAgent sInstance;

	private final String mPackageName;

	private PushAgent(Context context) {
		mPackageName = context.getPackageName();
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent(context);
		}
		return sInstance;
	}

	/**
	 * Success is the only outcome here; the Umeng SDK can report a registration failure through
	 * the callback's onFailure.
	 */
	public void register(final IUmengRegisterCallback callback) {
		final String token;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(mPackageName.getBytes("UTF-8"));
			token = String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(token);
			}
		});
	}
}
