/*
 * Lets the user find a merchant by name. Each edit of the name field runs a keyword place search
 * in the current city, and the results fill the list. A tap on a result fixes the name, address
 * and coordinates that the next button passes on to MerchantsInformation. While the screen lives
 * it also listens to the app's shared location client and writes each fix, or zeros when a fix is
 * unusable, into the app data. The city from that data scopes later searches, and the coordinates
 * stand in when no result was picked.
 */
package com.gallano.djlm.act;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.adapter.MerchantsSearchAdapter;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.util.LocationItem;
import com.gallano.djlm.widget.LineEditText;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.util.ArrayList;

public class MerchantsSearch extends BaseAct implements BDLocationListener{
	
	private Button next,back,manually_add;
	private LineEditText name_tv;
	private LocationClient mLocClient;  
	private MainApp mMainApp;
	private ListView listView;
	private TextView prompt,info;
	private InputMethodManager imm;
	private MerchantsSearchAdapter merchantsAdapter;
	/**
	 * The result last tapped in the list; it stays null until a tap and is reset to null by every
	 * edit, which makes the next button fall back to the app's own coordinates.
	 */
	private LocationItem locationItem;
	private ProgressDialog loadingPd;
	
	/**
	 * Name and address sent on by the next button; name follows the text field until a tapped
	 * result replaces it, and address stays null until a result is tapped.
	 */
	private String name;	
	private String address;
	
	private final String TIP_LOADING = "数据加载中，请稍等...";
	private final int MSG_GET_MERCHANTS_SUCCESSFUL = 1;
	private final int MSG_GET_MERCHANTS_FAILED = 2;
	
	private AddressMKSearchListener mAddressMKSearchListener = null;
	private PoiSearch mSearch = null;  // 搜索模块
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.act_merchantssearch);
    	addActivity(this);
    	// Views must be found before initClick attaches listeners, and initData comes last because
    	// setting the text fires the watcher, which needs the search object created in initView.
    	initView();
    	initClick();
    	initData();
    }
    
    private void initClick() {//初始化事件

    	next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The text is checked untrimmed, so a name made only of spaces still passes.
				if(name_tv.getText().toString().length()>0){
					Intent intent=new Intent(MerchantsSearch.this, MerchantsInformation.class);	
					intent.putExtra("name",name);
					intent.putExtra("address",address);
					// A picked result sends its coordinates as the strings built in
					// onGetPoiResult; otherwise the app's last fix is sent, which
					// onReceiveLocation sets to 0 when a fix is unusable.
					if(locationItem!=null){						
						intent.putExtra("lat",locationItem.lati);
						intent.putExtra("lng",locationItem.logi);
					}else{
						intent.putExtra("lat",mMainApp.getAppData().mGeoLatitude);
						intent.putExtra("lng",mMainApp.getAppData().mGeoLongitude);
					}
					startActivity(intent);	
				}
			}
		});
    	
    	back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
    	
    	/**
    	 * 键盘回车监听
    	 */
    	name_tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent arg2) {
				boolean ret = false;
				// Only the search key is consumed, and it just hides the keyboard, since searches
				// already run on every edit; other actions return false so the default handling
				// goes on.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);		
					ret = true;
				}
				return ret;
			}
		});
    	
    	/**
    	 * 内容输入监听
    	 */
    	name_tv.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				name = text;
				// An edit drops the earlier pick, so its place no longer goes with the new name.
				locationItem = null;
				address = null;
				// A blank or spaces-only text starts no search and leaves the list as it was; any
				// other text shows the loading dialog, which onGetPoiResult dismisses, and asks
				// for at most 10 places matching the text in the city last stored by
				// onReceiveLocation.
				if(text.trim().length() > 0) {
					loadingPd.show();
					mSearch.searchInCity((new PoiCitySearchOption())
						    .city(mMainApp.getAppData().mCurrentCity)
						    .keyword(text)
						    .pageCapacity(10));	
				} else {
					imm.hideSoftInputFromWindow(name_tv.getWindowToken(), 0);
				}
			}
		});
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {			
				merchantsAdapter.setPosition(position);
				// The address joins the place name and its address with a dash, e.g. key "Tea
				// House" and district "5 North Road" give "Tea House-5 North Road"; an empty
				// district leaves just the name.
				locationItem = (LocationItem)merchantsAdapter.getItem(position);   
				name = locationItem.key;
				if(locationItem.district.length()>0){					
					address=locationItem.key+"-"+locationItem.district;
				}else{
					address=locationItem.key;
				}
				// The next button starts disabled in initView and is enabled only here, by a tap
				// on a result.
				next.setEnabled(true);
			}
		});
    	
    	/**
    	 * 手工添加
    	 */
    	manually_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opens the information screen with no extras, for a merchant entered by hand.
				Intent intent=new Intent(MerchantsSearch.this, MerchantsInformation.class);	
				startActivity(intent);
			}
		});
    }
    
    private void initView() {//初始化控件方法
    	loadingPd = new ProgressDialog(AppUtils.getLightThemeDialogContext(this));
    	info = (TextView) this.findViewById(R.id.info);
    	prompt = (TextView) this.findViewById(R.id.prompt);
    	listView = (ListView) this.findViewById(R.id.list);
    	// A transparent selector hides the list's default row highlight.
    	listView.setSelector(new ColorDrawable(0));
    	loadingPd.setMessage(TIP_LOADING);
    	name_tv = (LineEditText) this.findViewById(R.id.name);
    	next = (Button) this.findViewById(R.id.next);
    	back= (Button) this.findViewById(R.id.back);
    	next.setEnabled(false);
		mMainApp = (MainApp) getApplication(); 
		merchantsAdapter = new MerchantsSearchAdapter(this);
		listView.setAdapter(merchantsAdapter);
		manually_add = (Button) this.findViewById(R.id.manually_add);
    	imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The location client lives in the app data and is shared; this activity adds itself as a
		// listener here and removes itself in onDestroy. The options ask for GPS, address details,
		// bd09ll coordinates and a repeat every 20000 ms, that is one fix every 20 seconds, and
		// requestLocation asks for one right after start.
		mLocClient = mMainApp.mAppData.mLocationClient; 
		mLocClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setScanSpan(20000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		mLocClient.requestLocation();
		initMKSearch();
		next.setEnabled(false);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	// Unregistering stops the shared client from calling into this finished activity; the
    	// search object is destroyed because initMKSearch creates one per screen.
    	mLocClient.unRegisterLocationListener(this); 
    	mSearch.destroy();
    	super.onDestroy();
    	removeActivity(this);
    }

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Only a product of latitude and longitude above 1e-7 counts as a fix: 39.9 × 116.4 ≈ 4644
		// passes, while a zero coordinate or coordinates of opposite sign fail. On failure the
		// stored fix is reset to zeros and an empty position.
		if(location == null || !((location.getLatitude() *
			location.getLongitude()) > 1e-7)) {
			mMainApp.getAppData().mGeoLatitude = 0;
			mMainApp.getAppData().mGeoLongitude = 0;	
			mMainApp.getAppData().mGeoPos = "";
	        return;	        
		}
		
		// A fix without an address string is treated the same way, and the stored city is left
		// unchanged.
		if(location.getAddrStr() == null || location.getAddrStr().equals("")) {
			mMainApp.getAppData().mGeoLatitude = 0;
			mMainApp.getAppData().mGeoLongitude = 0;
			mMainApp.getAppData().mGeoPos = "";
	        return;
		}
		
		mMainApp.getAppData().mCurrentCity = location.getCity();
		
		// The position text joins city, district, street and street number with no separator,
		// skipping any that are null, e.g. city "Hangzhou", a null district and street "Wensan Rd"
		// give "HangzhouWensan Rd".
		String posStr = "";
        if(location.getCity() != null) {
        	posStr += location.getCity();
        }
        if(location.getDistrict() != null) {
        	posStr += location.getDistrict();
        }
        if(location.getStreet() != null) {
        	posStr += location.getStreet();
        }
        if(location.getStreetNumber() != null) {
        	posStr += location.getStreetNumber();
        }	
        mMainApp.getAppData().mGeoLatitude = location.getLatitude();
        mMainApp.getAppData().mGeoLongitude = location.getLongitude();	
        mMainApp.getAppData().mGeoPos = posStr; 
	}

	private void initMKSearch() {//初始化地图请求
		mSearch = PoiSearch.newInstance();
		mAddressMKSearchListener = new AddressMKSearchListener();
		mSearch.setOnGetPoiSearchResultListener(mAddressMKSearchListener);	
	}
	
	private void initData(){//做跳转时的初始化工作
		// Prefills the name passed in by the caller; because the watcher is already attached, a
		// non-blank name starts a search at once.
		name_tv.setText(getIntent().getStringExtra("name"));
		imm.hideSoftInputFromWindow(name_tv.getWindowToken(), 0);
	}
	
    private class AddressMKSearchListener implements OnGetPoiSearchResultListener{
		
		@Override
		public void onGetPoiResult(PoiResult res) {
			// The dialog is closed before the result is checked, so an empty or failed search does
			// not leave it showing; such a result returns early and the list keeps its previous
			// rows.
			if(loadingPd.isShowing()) {
				loadingPd.dismiss();
			}
			if(res == null || res.getAllPoi() == null ||
				res.getAllPoi().size() == 0) {
				return;
			}
			
			int nSize = res.getAllPoi().size();
			ArrayList<LocationItem> mItems = new ArrayList<LocationItem>();
			
			for(int i = 0; i < nSize; ++i) {
				PoiInfo poi = res.getAllPoi().get(i);
				LocationItem item = new LocationItem();
				item.district = poi.address;
				item.key = poi.name;
				// Coordinates are kept as strings, and these are what the next button sends once
				// this item is picked.
				item.lati = "" + poi.location.latitude;
				item.logi = "" + poi.location.longitude;
				mItems.add(item);
			}
			// The whole list is replaced, not appended to, so each search shows only its own
			// results.
			merchantsAdapter.itemList = mItems;
			merchantsAdapter.notifyDataSetChanged();
		}

		/**
		 * This screen never asks for place details, so nothing is done here.
		 */
		@Override
		public void onGetPoiDetailResult(PoiDetailResult arg0) {			
		}
	}
}
