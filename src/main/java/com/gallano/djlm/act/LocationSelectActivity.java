/*
 * Lets the user pick a location in one of three ways: the current position reported by a location
 * client, a keyword place search within the current city, or a saved history of earlier picks.
 * Each path fills one shared LocationItem and sends it in a broadcast with action
 * "com.gallano.djlm.locationselect", echoing back the caller's "from" extra, then finishes the
 * activity. Location fixes are written into shared AppData fields (mGeoLatitude, mGeoLongitude,
 * mGeoPos, mCurrentCity), which the current-location click and the city-scoped search read later.
 * History is kept both as an in-memory list and in a SharedPreferences file. It is loaded once in
 * onCreate and rewritten after each pick. The location client starts in onCreate and onResume and
 * stops in onPause.
 */
package com.gallano.djlm.act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.gallano.djlm.AppData;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.adapter.LocationAdapter;
import com.gallano.djlm.util.LocationItem;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Also acts as the location listener itself, so fixes arrive in onReceiveLocation while this
 * activity is registered.
 */
@SuppressLint("ShowToast")
public class LocationSelectActivity extends ActionBarActivity implements
		BDLocationListener {
	/**
	 * Row showing the current fix; onReceiveLocation makes it visible once a fix with an address
	 * arrives.
	 */
	private LinearLayout currentlLayout;
	private TextView currentKey;
	private TextView currentCity;
	private ListView cityListView;

	private InputMethodManager imm;

	private LocationClient mLocClient;

	/**
	 * Name of the preferences file that holds the persisted history; it is read and written only
	 * through list and editor.
	 */
	public static String HISTORY_CITY_PREFS_NAME = "History_City";
	/**
	 * Cap on history length: adding a new key when the list already has five entries drops the
	 * oldest.
	 */
	public static final int HISTORY_ITEM_SIZE = 5;

	private ListView historyListView;
	private LinearLayout historyLayout;
	/**
	 * Most recent pick first; index i here matches the "history*" + i keys in the preferences
	 * file.
	 */
	private ArrayList<LocationItem> history = new ArrayList<LocationItem>();
	private LocationAdapter historyAdapter;

	private SharedPreferences list;
	private SharedPreferences.Editor editor;

	private LinearLayout resultLayout;
	/**
	 * Container for the current-location and history sections; hidden while search results are
	 * shown.
	 */
	private LinearLayout locaitonLayout;
	private LocationAdapter resultAdapter;

	/**
	 * One reused object that every selection path fills before broadcasting. The geocode callback
	 * completes lati/logi on it asynchronously.
	 */
	private LocationItem mReturnItem;

	private PoiSearch mSearch = null;
	private AddressMKSearchListener mAddressMKSearchListener = null; // 地址搜索监听类

	private MainApp mMainApp;

	private ActionBar actionBar;
	private View actionbarLayout;
	private EditText actionSearchText;
	private ImageButton actionSearchButton;
	private ActionBar.LayoutParams lp;
	private ActionBar.LayoutParams lp2;

	/**
	 * Caller-supplied tag that is passed back unchanged in every result broadcast, so the receiver
	 * can tell which screen asked.
	 */
	private String from = null;

	/**
	 * Must run before any text is typed, because afterTextChanged and onDestroy both use mSearch.
	 */
	private void initMKSearch() {
		// 初始化搜索模块，注册搜索事件监听
		mSearch = PoiSearch.newInstance();
		mAddressMKSearchListener = new AddressMKSearchListener();
		mSearch.setOnGetPoiSearchResultListener(mAddressMKSearchListener);
	}

	private class AddressMKSearchListener implements OnGetPoiSearchResultListener {
		@Override
		public void onGetPoiResult(PoiResult res) {
			// An empty or missing result leaves the screen as it was, so earlier results stay
			// visible.
			if (res == null || res.getAllPoi() == null
					|| res.getAllPoi().size() == 0) {
				return;
			} else {
				resultLayout.setVisibility(RelativeLayout.VISIBLE);
				locaitonLayout.setVisibility(RelativeLayout.GONE);
				int nSize = res.getAllPoi().size();
				ArrayList<LocationItem> mItems = new ArrayList<LocationItem>();
				for (int i = 0; i < nSize; i++) {
					PoiInfo poi = res.getAllPoi().get(i);
					// Places without coordinates are skipped, so the list can be shorter than
					// nSize.
					if (poi.location != null) {
						LocationItem item = new LocationItem();
						item.district = poi.address;
						item.key = poi.name;
						// Coordinates are stored as strings, matching the string form used in the
						// saved history.
						item.lati = "" + poi.location.latitude;
						item.logi = "" + poi.location.longitude;
						mItems.add(item);
					}
				}
				// A new adapter replaces the previous results on each callback rather than
				// appending to them.
				resultAdapter = new LocationAdapter(LocationSelectActivity.this,
						mItems);
				cityListView.setAdapter(resultAdapter);
			}
		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult result) {}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (null == location) {
			mMainApp.getAppData().mGeoLatitude = 0;
			mMainApp.getAppData().mGeoLongitude = 0;
			mMainApp.getAppData().mGeoPos = "";
		} else if (!(location.getLatitude() * location.getLongitude() > 0.0000001)) {
			mMainApp.getAppData().mGeoLatitude = 0;
			mMainApp.getAppData().mGeoLongitude = 0;
			mMainApp.getAppData().mGeoPos = "";
		} else {
			// Coordinates alone are not enough: without an address string the fix is discarded and
			// a retry message is shown, while the periodic scan keeps running.
			if (null == location.getAddrStr()
					|| location.getAddrStr().equals("")) {
				currentKey.setText("获取位置失败，正在重试...");
				mMainApp.getAppData().mGeoLatitude = 0;
				mMainApp.getAppData().mGeoLongitude = 0;
				mMainApp.getAppData().mGeoPos = "";
			} else {
				// The city saved here scopes later place searches and history geocoding; until a
				// fix sets it, those calls use whatever value AppData already holds.
				mMainApp.getAppData().mCurrentCity = location.getCity();
				// Null parts are skipped, so the stored text is city, district, street and number
				// joined with no separators.
				String pos = "";
				if (location.getCity() != null) {
					pos += location.getCity();
				}
				if (location.getDistrict() != null) {
					pos += location.getDistrict();
				}
				if (location.getStreet() != null) {
					pos += location.getStreet();
				}
				if (location.getStreetNumber() != null) {
					pos += location.getStreetNumber();
				}
				this.currentlLayout.setVisibility(RelativeLayout.VISIBLE);
				// Objects.toString with "" keeps a missing part from showing as the text "null".
				currentCity.setText(Objects.toString(location.getCity(), "")
						+ Objects.toString(location.getDistrict(), ""));
				currentKey.setText(Objects.toString(location.getStreet(), "")
						+ Objects.toString(location.getStreetNumber(), ""));
				mMainApp.getAppData().mGeoLatitude = location.getLatitude();
				mMainApp.getAppData().mGeoLongitude = location.getLongitude();
				mMainApp.getAppData().mGeoPos = pos;
			}
		}
		// Runs after every branch above, even when location was null. Merchant users always get
		// their stored address and name as the current location, which overwrites any fix.
		if (AppData.userType == AppData.USER_TYPE_MERCHANT_EMPLOYEE || AppData.userType == AppData.USER_TYPE_MERCHANT) {
			currentCity.setText(mMainApp.getAppData().mCurrentUser.mAddress);
			currentKey.setText(mMainApp.getAppData().mCurrentUser.mName);
			mMainApp.getAppData().mGeoLatitude = mMainApp.getAppData().mCurrentUser.mAddressLat;
			mMainApp.getAppData().mGeoLongitude = mMainApp.getAppData().mCurrentUser.mAddressLng;
			mMainApp.getAppData().mGeoPos = mMainApp.getAppData().mCurrentUser.mName;
		}
	}

	/**
	 * Deduplicates by key: a repeated pick moves to the front, and a new one is inserted at the
	 * front. With five entries [A,B,C,D,E], picking F gives [F,A,B,C,D], while picking C gives
	 * [C,A,B,D,E]. The whole list is then written out again.
	 */
	void saveHistoryRecord(LocationItem record) {
		if (history.size() != 0) {
			int mark = -1;
			for (int i = 0; i < history.size(); i++) {
				if (history.get(i).key.equals(record.key)) {
					mark = i;
					break;
				}
			}
			if (mark != -1) {
				history.remove(mark);
				history.add(0, record);
			} else {
				history.add(0, record);
				if (history.size() == (HISTORY_ITEM_SIZE + 1)) {
					history.remove(HISTORY_ITEM_SIZE);
				}
			}
		} else {
			history.add(record);
		}
		// Writes size plus four strings per index; onCreate reads back only indices below size, so
		// leftover higher-indexed keys are ignored.
		editor.putInt("size", history.size());
		for (int i = 0; i < history.size(); i++) {
			editor.putString("historyd" + i, history.get(i).district);
			editor.putString("historyk" + i, history.get(i).key);
			editor.putString("historylati" + i, history.get(i).lati);
			editor.putString("historylogi" + i, history.get(i).logi);
		}
		// commit writes synchronously on the calling thread before the broadcast and finish that
		// follow in callers.
		editor.commit();
	}

	@Override
	public void onDestroy() {
		mLocClient.unRegisterLocationListener(this);
		mSearch.destroy();
		geoCoder.destroy();
		editor.commit();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		mLocClient.stop();
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ShowToast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locatin_select);

		mMainApp = (MainApp) getApplication();
		// History preferences are opened through the application, so every instance of this screen
		// shares the same file.
		list = mMainApp.getSharedPreferences(
				LocationSelectActivity.HISTORY_CITY_PREFS_NAME,
				MODE_PRIVATE);
		editor = list.edit();

		mReturnItem = new LocationItem();

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle("选择商户地址");

		actionbarLayout = LayoutInflater.from(this).inflate(
				R.layout.actionbar_location_search, null);
		actionSearchText = (EditText) actionbarLayout
				.findViewById(R.id.location_select_search);
		actionSearchButton = (ImageButton) actionbarLayout
				.findViewById(R.id.action_bar_city_search);
		// lp keeps the custom bar compact for the collapsed search button, and lp2 stretches it to
		// full width while the text field is shown.
		lp = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		lp2 = new ActionBar.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		actionBar.setCustomView(actionbarLayout, lp);

		// Tapping the search icon expands the field and opens the keyboard; clearing the text
		// collapses it again in afterTextChanged.
		actionSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				actionBar.setCustomView(actionbarLayout, lp2);
				actionSearchButton.setVisibility(View.GONE);
				actionSearchText.setVisibility(View.VISIBLE);
				actionSearchText.requestFocus();
				imm.showSoftInput(actionSearchText, 0);
			}
		});

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		Intent intent = this.getIntent();
		if (null != intent) {
			from = intent.getStringExtra("from");
		}

		// Uses the location client shared through AppData. This activity registers itself here and
		// unregisters in onDestroy.
		mLocClient = mMainApp.mAppData.mLocationClient;
		mLocClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// "all" asks for full address data, which the address checks in onReceiveLocation depend
		// on. bd09ll sets the coordinate type, and the scan span repeats fixes every 20000 ms.
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setScanSpan(20000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		mLocClient.requestLocation();

		initMKSearch();

		currentKey = (TextView) findViewById(R.id.booking_curr_city_key);
		currentCity = (TextView) findViewById(R.id.booking_curr_city_name);
		currentlLayout = (LinearLayout) findViewById(R.id.layout_booking_cur_city);

		historyLayout = (LinearLayout) findViewById(R.id.layout_booking_history);
		resultLayout = (LinearLayout) findViewById(R.id.layout_booking_search);
		locaitonLayout = (LinearLayout) findViewById(R.id.layout_booking_location);

		// The search key only hides the keyboard; the searches themselves are fired by the text
		// watcher below.
		actionSearchText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean consumed = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					consumed = true;
				}
				return consumed;
			}
		});

		actionSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every change to non-blank text fires a new search of up to 10 places in
				// mCurrentCity. Blank text instead restores the collapsed bar and the location
				// sections.
				String testString = s.toString();
				if (testString.trim().length() > 0) {
					mSearch.searchInCity(new PoiCitySearchOption()
							.city(mMainApp.getAppData().mCurrentCity)
							.keyword(testString).pageCapacity(10));
				} else {
					actionBar.setCustomView(actionbarLayout, lp);
					actionSearchButton.setVisibility(View.VISIBLE);
					actionSearchText.setVisibility(View.GONE);
					resultLayout.setVisibility(RelativeLayout.GONE);
					locaitonLayout.setVisibility(RelativeLayout.VISIBLE);
					// The history section is shown only when there is at least one saved entry.
					if (history.size() == 0) {
						historyLayout.setVisibility(RelativeLayout.GONE);
					} else {
						historyLayout.setVisibility(RelativeLayout.VISIBLE);
					}
					imm.hideSoftInputFromWindow(
							actionSearchText.getWindowToken(), 0);
				}
			}
		});

		currentlLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only after currentCity has text, which happens once onReceiveLocation has
				// shown a fix or a merchant address.
				String city = currentCity.getText().toString().trim();
				if (null != city && city.length() > 0) {
					// Coordinates and the full position text come from AppData, so they reflect
					// the latest accepted fix or the merchant override.
					mReturnItem.pos = mMainApp.getAppData().mGeoPos;
					mReturnItem.lati = mMainApp.getAppData().mGeoLatitude + "";
					mReturnItem.logi = mMainApp.getAppData().mGeoLongitude + "";
					mReturnItem.district = currentCity.getText().toString();
					mReturnItem.key = currentKey.getText().toString();
					saveHistoryRecord(mReturnItem);
					Intent intentSend = new Intent(
							"com.gallano.djlm.locationselect");
					intentSend.putExtra("from", from);
					intentSend.putExtra("location", mReturnItem);
					mMainApp.getApplicationContext().sendBroadcast(intentSend);
					finish();
				}
			}
		});

		historyListView = (ListView) this
				.findViewById(R.id.booking_history_city_listview);

		cityListView = (ListView) this.findViewById(R.id.booking_city_listview);
		cityListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item comes from whichever adapter the list holds, which is the latest search
				// results.
				LocationItem item = (LocationItem) parent.getAdapter().getItem(
						position);
				saveHistoryRecord(item);
				// pos joins key and district with a dash; for example key "Station" and district
				// "Road 1" give "Station-Road 1".
				mReturnItem.pos = item.key + "-" + item.district;
				mReturnItem.lati = item.lati;
				mReturnItem.logi = item.logi;
				Intent intentSend = new Intent(
						"com.gallano.djlm.locationselect");
				intentSend.putExtra("from", from);
				intentSend.putExtra("location", mReturnItem);
				mMainApp.getApplicationContext().sendBroadcast(intentSend);
				finish();
			}
		});

		// Returning false lets the list still handle scrolling and item clicks after the keyboard
		// is hidden.
		cityListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				imm.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);
				return false;
			}
		});

		historyListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LocationItem item = (LocationItem) parent.getAdapter().getItem(
						position);
				saveHistoryRecord(item);
				mReturnItem.pos = item.key + "-" + item.district;
				mReturnItem.lati = item.lati;
				mReturnItem.logi = item.logi;
				// Entries loaded without coordinates read back as "", so they are geocoded by
				// district plus key within the current city. The broadcast then happens in
				// geoListener rather than here.
				if (TextUtils.isEmpty(item.lati)) {
					geoCoder.setOnGetGeoCodeResultListener(geoListener);
					geoCoder.geocode(new GeoCodeOption().city(mMainApp
							.getAppData().mCurrentCity)
							.address(item.district + item.key));
				} else {
					Intent intentSend = new Intent(
							"com.gallano.djlm.locationselect");
					intentSend.putExtra("from", from);
					intentSend.putExtra("location", mReturnItem);
					mMainApp.getApplicationContext().sendBroadcast(intentSend);
					finish();
				}
			}
		});

		// Rebuilds the history from the persisted size and the indexed keys that saveHistoryRecord
		// writes.
		int size = list.getInt("size", 0);
		for (int i = 0; i < size; i++) {
			String historyd = list.getString("historyd" + i, "");
			String historyk = list.getString("historyk" + i, "");
			LocationItem item = new LocationItem();
			item.district = historyd;
			item.key = historyk;
			item.lati = list.getString("historylati" + i, "");
			item.logi = list.getString("historylogi" + i, "");
			// isHistory is set only on items loaded here; items added later through
			// saveHistoryRecord keep their own value.
			item.isHistory = true;
			history.add(item);
		}
		if (history.size() == 0) {
			historyLayout.setVisibility(RelativeLayout.GONE);
		} else {
			historyLayout.setVisibility(RelativeLayout.VISIBLE);
			historyAdapter = new LocationAdapter(this, history);
			historyListView.setAdapter(historyAdapter);
		}
	}

	/**
	 * Created when the activity is constructed and released in onDestroy.
	 */
	GeoCoder geoCoder = GeoCoder.newInstance();
	OnGetGeoCoderResultListener geoListener = new OnGetGeoCoderResultListener() {

		// On failure, a toast appears and the screen stays open so the user can pick again. On
		// success, the coordinates are filled in and the normal broadcast-and-finish follows.
		public void onGetGeoCodeResult(GeoCodeResult result) {

			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(LocationSelectActivity.this, "查询地址信息失败，请重试",
						Toast.LENGTH_SHORT).show();
			} else {
				mReturnItem.lati = String.valueOf(result.getLocation().latitude);
				mReturnItem.logi = String
						.valueOf(result.getLocation().longitude);
				Intent intentSend = new Intent("com.gallano.djlm.locationselect");
				intentSend.putExtra("from", from);
				intentSend.putExtra("location", mReturnItem);
				mMainApp.getApplicationContext().sendBroadcast(intentSend);
				finish();
			}
		}

		// Handled the same way as forward geocoding: the coordinates come from the result's
		// location.
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(LocationSelectActivity.this, "查询地址信息失败，请重试",
						Toast.LENGTH_SHORT).show();
			} else {
				mReturnItem.lati = String.valueOf(result.getLocation().latitude);
				mReturnItem.logi = String
						.valueOf(result.getLocation().longitude);
				Intent intentSend = new Intent("com.gallano.djlm.locationselect");
				intentSend.putExtra("from", from);
				intentSend.putExtra("location", mReturnItem);
				mMainApp.getApplicationContext().sendBroadcast(intentSend);
				finish();
			}
		}

	};

	@Override
	public void onResume() {
		mLocClient.start();
		mLocClient.requestLocation();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button closes the screen without sending any location broadcast.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
