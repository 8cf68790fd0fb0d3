/*
 * A short-lived service. When it is created it starts a worker thread that reads the auto-login
 * flag, prints it, waits about five seconds and then stops the service. The binder object is both
 * what binding clients receive and the monitor that the worker waits on. A core listener handles
 * event 8010 by clearing auto-login and opening the login screen as a fresh task.
 */
package com.gallano.djlm.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.act.LoginAct;
import com.gallano.djlm.entity.ConstC;

public class TimerService extends Service {
	private final String TAG = getClass().getSimpleName();
	MainApp mMainApp;

	Runnable mCheckTask = new Runnable() {
		public void run() {
			runPartnerStatusTask();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "TimerService onCreate");
		mMainApp = ((MainApp) getApplication());

		// The work runs on its own thread so that the five-second wait does not block the thread
		// that calls onCreate.
		Thread thr = new Thread(null, mCheckTask, "PartnerStatusService_check");
		thr.start();
	}
	
	
	private void runPartnerStatusTask() {
		
		boolean bNeedUpload = getSharedPreferences(ConstC.APP_SETTINGS, MODE_PRIVATE)
				.getBoolean(ConstC.IS_AUTO_LOGIN,false); 
		
		System.out.println("" + bNeedUpload);

		// 等待5秒后结束服务
		long endTime = System.currentTimeMillis() + (5 * 1000);
		// The remaining time is worked out again after each wake, so an early wakeup does not cut
		// the wait short.
		while (System.currentTimeMillis() < endTime) {
			synchronized (mBinder) {
				try {
					mBinder.wait(endTime - System.currentTimeMillis());
				} catch (Exception e) {
				}
			}
		}

		// Done with our work...
		stopSelf();
	}
	
	
	private CoreMsgListener mCoreListener = new CoreMsgListener() {
		public void onCoreMsg(CoreMsg cmsg) {
			if (cmsg.mEventCode == 8010) {// Token过期,需要重新登陆
				SharedPreferences sp = getSharedPreferences(ConstC.APP_SETTINGS, MODE_PRIVATE);
				sp.edit().putBoolean(ConstC.IS_AUTO_LOGIN, false).commit();
				Intent intent = new Intent(
						(MainApp) getApplicationContext(),
						LoginAct.class);
				intent.putExtra("tag", ConstC.TAG_GOTOLOGINK);
				intent.putExtra(ConstC.LOGIN_OUT_REASON, cmsg.mEventMsg);
				// NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK
				// removes existing screens so that login is the only one left.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		}

	};
	
	/**
	 * Hands every transaction to the default Binder handling.
	 */
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};
}
