/*
 * Application subclass that builds the app-wide state when the process starts and owns the
 * repeating timer. onCreate runs init, which fills CoreData with device and build details, sets up
 * the image loader, creates and loads AppData, and starts location updates in the main process
 * only; it then initializes the map SDK and registers for push. Location fixes arrive through
 * mLocationListener and overwrite AppData's geo fields in memory. startTimer stores the
 * PendingIntent that stopTimer later cancels.
 */
package com.gallano.djlm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.gartetia.taxi.core.CoreData;
import com.gallano.djlm.service.TimerService;
import com.gallano.djlm.util.SystemUtilC;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainApp extends Application {

	/**
	 * Repeat period of the TimerService alarm in milliseconds, so 10000 fires it every 10 seconds.
	 */
	public static final int PARTNER_STATUS_INTERVAL = 10000;
	
	/**
	 * Static pool of 30 threads, created when the class loads and reached as
	 * MainApp.executorService.
	 */
	public static ExecutorService executorService = Executors
			.newFixedThreadPool(30);

	private final String TAG = "MainApp";
	
	private Context context;

	// 核心数据
	public CoreData mCoreData = null;
	/**
	 * Both stay null from the constructor until onCreate runs init, so getAppData returns null
	 * before then.
	 */
	public AppData mAppData = null;

	public MainApp() {
		mCoreData = null;
		mAppData = null;
	}

	private PendingIntent mAlarmSender;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before init, because initCoreData and the image loader read context.
		this.context = this;
		init();
		SDKInitializer.initialize(getApplicationContext());
		initUmeng();
	}

	private void initUmeng() {
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.register(new IUmengRegisterCallback() {

			@Override
			public void onSuccess(String deviceToken) {
				// 注册成功会返回device token
				Log.e("umengPush", "token " + deviceToken);
			}

			@Override
			public void onFailure(String code, String info) {
				Log.e("umengPush", code + " " + info);
			}
		});

	}

	private void init() {

		Context ctx = getApplicationContext();
		initCoreData();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		mAppData = new AppData();
		mAppData.init(ctx);

		initBaiduLoc();
	}

	/**
	 * An Application object is created in every process of the app, so the location client is
	 * built only when the process name equals the package name, that is, in the main process.
	 */
	private void initBaiduLoc() {
		String processName = SystemUtilC
				.getProcessName(getApplicationContext());
		if (getPackageName().equals(processName)) {
			mAppData.mLocationClient = new LocationClient(
					getApplicationContext());
			mAppData.mLocationClient.registerLocationListener(mLocationListener); // 注册监听函数
			mAppData.mLocationInit = false;
			// If building or applying the options throws, mLocationInit stays false and start is
			// skipped, but requestLocation is still called on the client.
			try {
				mAppData.mLocationClientOption = new LocationClientOption();
				mAppData.mLocationClientOption
						.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
				mAppData.mLocationClientOption.setAddrType("all");// 返回的定位结果包含省市区信息
				mAppData.mLocationClientOption.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
				// With a 60000 ms scan span, a started client reports again about once a minute.
				mAppData.mLocationClientOption.setScanSpan(60000);// 设置发起定位请求的时间间隔
				mAppData.mLocationClientOption.setIsNeedAddress(true);// 返回的定位结果包含地址信息
				mAppData.mLocationClientOption.setNeedDeviceDirect(false); // 不需要返回手机的方向
				mAppData.mLocationClient
						.setLocOption(mAppData.mLocationClientOption);
				mAppData.mLocationInit = true;
				Log.d(TAG, "百度地图loc初始化成功.");
			} catch (Exception e) {
				mAppData.mLocationInit = false;
				Log.d(TAG, "百度地图loc初始化失败:" + e.toString());
			}

			if (mAppData.mLocationInit) {
				mAppData.mLocationClient.start();
				Log.d(TAG, "百度地图定位SDK启用");
			}
			mAppData.mLocationClient.requestLocation();
			Log.d(TAG, "百度地图首次请求定位");
		}
	}

	/**
	 * Runs for each fix; a null result is logged and ignored, keeping the previous coordinates.
	 * New values are kept only in memory until AppData.saveDefault_info saves them.
	 */
	private BDLocationListener mLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location == null) {
				Log.e(TAG, "定位失败，返回null");
				return;
			}

			mAppData.mGeoLatitude = location.getLatitude();
			mAppData.mGeoLongitude = location.getLongitude();
			mAppData.mGeoPos = location.getAddrStr();
			Log.e(TAG, "定位返回，" + mAppData.mGeoLatitude + " "
					+ mAppData.mGeoLongitude + " " + mAppData.mGeoPos);
		}
	};

	/**
	 * Fills the client identity: fixed agent and app names, device id, a model string shaped like
	 * MODEL_RELEASE_SDK, for example "X1_9_28", and the version from the package info.
	 */
	private void initCoreData() {
		mCoreData = new CoreData();
		mCoreData.mClientAgent = "android";
		mCoreData.mMarket = "HOME";
		mCoreData.mClientApp = "union";

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Prefixing "" turns a null device id into the text "null" rather than leaving the field
		// null.
		mCoreData.mDevice_uuid = "" + tm.getDeviceId();

		String model = android.os.Build.MODEL + "_" + Build.VERSION.RELEASE
				+ "_" + Build.VERSION.SDK;
		mCoreData.mDevice_ua = model;

		PackageInfo packInfo = SystemUtilC.getPackageInfo(context);
		mCoreData.mAppVersion = packInfo.versionName;
		mCoreData.mAppVerCode = packInfo.versionCode;

		// The UMENG_CHANNEL meta-data value overrides the default market; when it is absent the
		// market stays HOME.
		String code = SystemUtilC.getMetaData(context, "UMENG_CHANNEL");
		if (code != null) {
			mCoreData.mMarket = code;
		} else {
			mCoreData.mMarket = "HOME";
		}
	}

	public AppData getAppData() {
		return mAppData;
	}

	/**
	 * Starts TimerService at once and then every PARTNER_STATUS_INTERVAL ms on elapsed time,
	 * waking the device. Request code 0 yields the same PendingIntent on each call, so a second
	 * call replaces the alarm instead of adding one.
	 */
	public void startTimer() {
		// 启动定时器
		Intent mIntent = new Intent(getApplicationContext(),
				TimerService.class);
		mAlarmSender = PendingIntent.getService(getApplicationContext(), 0,
				mIntent, 0);
		long firstime = SystemClock.elapsedRealtime(); // 开机之后到现在的运行时间(包括睡眠时间)
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,
				PARTNER_STATUS_INTERVAL, mAlarmSender);
	}
	
	/**
	 * Android calls onTerminate only in emulated processes, so doFini is not reached this way on a
	 * device.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		doFini();
		Log.e(TAG, "MainApp onTerminate");
	}

	/**
	 * The alarm is cancelled before the service is stopped so the alarm does not start
	 * TimerService again right away.
	 */
	public void doFini() {
		Log.e(TAG, "MainApp doFini");
		stopTimer();
		Intent s_intent = new Intent(getBaseContext(), TimerService.class);
		stopService(s_intent);
	}
	
	public void stopTimer() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(mAlarmSender);
	}

}
