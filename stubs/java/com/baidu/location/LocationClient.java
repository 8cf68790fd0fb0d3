// Stand-in for the Baidu location SDK's LocationClient. There is no device here: every fix is read
// from a small settings file, stubs/location.properties (UTF-8; latitude, longitude, city,
// district, street, number, address), found from the working directory, or at the path in the
// system property "baidu.location". start() and requestLocation() hand the fix to the registered
// listeners on the main looper, as the real SDK calls back on the main thread; while started, a
// scan span of 1000 ms or more repeats the fix on that span.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Properties;

public class LocationClient {
	private static final String TAG = "LocationClient";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	// 定时定位：按 scanSpan 重复
	private final Runnable mScan = new Runnable() {
		@Override
		public void run() {
			deliver();
			if (mStarted && mOption.scanSpan >= 1000) {
				mHandler.postDelayed(this, mOption.scanSpan);
			}
		}
	};

	// 单次请求
	private final Runnable mRequest = new Runnable() {
		@Override
		public void run() {
			deliver();
		}
	};

	/**
	 * The context is ignored; the real client uses it to reach its location service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (!mStarted) {
			mStarted = true;
			mHandler.post(mScan);
		}
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mScan);
		mHandler.removeCallbacks(mRequest);
	}

	/** Like the real SDK, asks for a fix only while started. */
	public void requestLocation() {
		if (mStarted) {
			mHandler.post(mRequest);
		}
	}

	private void deliver() {
		BDLocation location = readFix();
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(location);
		}
	}

	private BDLocation readFix() {
		BDLocation location = new BDLocation();
		String path = System.getProperty("baidu.location", "stubs/location.properties");
		Properties p = new Properties();
		try {
			Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8");
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "定位失败: " + e);
			return location;
		}
		location.latitude = Double.parseDouble(p.getProperty("latitude"));
		location.longitude = Double.parseDouble(p.getProperty("longitude"));
		location.city = p.getProperty("city");
		location.district = p.getProperty("district");
		location.street = p.getProperty("street");
		location.streetNumber = p.getProperty("number");
		location.addrStr = p.getProperty("address");
		return location;
	}
}
