/*
 * Runs the home screen where a signed-in user builds and places a designated-driver order. The
 * screen collects a pickup point, destination, phone, departure time, driver count and pricing
 * choice, and checks them against the user type in tryOrder. An order passes through a chain of
 * background CoreLayer calls whose replies return through two listeners. mCoreListener takes the
 * order-list, order, customer-list, commission and profile replies, and the activity's own
 * onCoreMsg takes the price-template replies. UI work from those replies goes through handler or
 * runOnUiThread. A set of boolean fields carries state between the order button, onResume, the
 * location broadcast receiver and onActivityResult.
 */
package com.gallano.djlm.act;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJCustomer;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEDJOrderInfo;
import com.gartetia.taxi.core.djentity.CEDJPrice;
import com.gartetia.taxi.core.djentity.CEDJQibu;
import com.gartetia.taxi.core.entity.LMCheckYongJIn;
import com.gallano.djlm.AppData;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.entity.AgentOrder;
import com.gallano.djlm.entity.UserEditBean;
import com.gallano.djlm.helper.ParamSetHelper;
import com.gallano.djlm.helper.TitleHelper;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.util.LocationItem;
import com.gallano.djlm.util.SPUtil;
import com.gallano.djlm.util.TimeC;
import com.gallano.djlm.widget.EllipsizeText;
import com.gallano.djlm.widget.FreeDialog;
import com.gallano.djlm.widget.RoundImageView;
import com.gallano.djlm.widget.SlideShowView;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.cf.picker.OptionBean;
import com.cf.update.CfUpdateAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MainAct extends BaseAct implements CoreMsgListener {
	
	private LinearLayout jifen_lay,yikoujia_lay;
	private TextView orderV;//下单
	private View orderChooseAllV;
	private TextView orderMyV,orderAllV;//选择下单方式
	private EditText timeV;//时间
	private EditText numberV;//人数
	private TextView nameV;//人名
	private TextView zhiweiV;//职位
	private EditText yikoujiaV;//一口价价格
	private EllipsizeText order_end_place;//目的地
	private ImageView iconV,icon_bg;//头像位置
	private ImageView to_origin_sel;
	private OptionsPickerView ruleOpPickerV;//规则和一口价选择器
	private OptionsPickerView numberOpPickerV;//人数选择器
	private TimePickerView timePickerView;//时间选择器
	private EditText curOptionV;//当前选择器
	private ArrayList<OptionBean> numberItemS = new ArrayList<>();//人数数据源
	private ProgressDialog loadingPd;
	private Context context;
	private MainApp mainApp;
	private final int MSG_GET_SAVE_FAILED = 2;
	private final int MSG_GET_YJ_SUCCESSFUL = 3;
	private final int MSG_GET_TEMPLATE_URL_DONE = 5960001;
	/**
	 * Departure time in epoch seconds, not milliseconds. It starts at "now" and is overwritten by
	 * the time picker, and again by tryOrder when the time field still shows the leave-now text.
	 */
	private long selTime = 0;//选择时间
	/**
	 * Driver count taken from the picker, from 1 to 5 because initOptionS builds five entries.
	 */
	private int selNum = 1;//选择人数
	private final int PAY_JIFEI = 1;
	private final int PAY_YIKOUJIA = 2;
	private ImageView chooseJifeiV,chooseYikoujiaV,mJifeiModel,mYikoujiaModel;
	private TextView jifeiNameV;
	private EditText orderPhoneV;
	private EllipsizeText placeV;
	/**
	 * Selects which price field order() sends. PAY_JIFEI sends an empty one_origin; PAY_YIKOUJIA
	 * sends the typed fixed price.
	 */
	private int payType = PAY_JIFEI;
	private Dialog dialog;
	private SlideShowView slideShowView;
	private RoundImageView loading_img;
	private final int MSG_GET_ORIGIN_LIST_SUCCESS = 4;
	private View placeAllV,yikoujiaEditAllV;
	/**
	 * Pickup point for every non-customer order. Merchant types fill it from their stored address;
	 * others fill it from the location-select broadcast.
	 */
	LocationItem receiveItem = new LocationItem();//起始位置
	LocationItem endItem = new LocationItem();//目的地
	/**
	 * Set by whichever order button was tapped and read only by order() for company types: empty
	 * for the plain button, the user's daijia_type for order_my, "all" for order_all.
	 */
	private String push_type="";
	/**
	 * Once a contact has been picked, setInfo stops resetting the phone field to the user's own
	 * number on each resume; setDefault clears it.
	 */
	private boolean isRetFromContactSel = false;
	private ArrayList<OptionBean> ruleItemS = new ArrayList<>();//规则和一口价数据源
	/**
	 * URL from the last keep-template reply that had one; showJiFei opens it in a web view.
	 */
	private String templateUrl = "";
	/**
	 * Marks that the keep-template request came from a tap on the rule name, so its reply should
	 * open the rule page instead of only updating the template id.
	 */
	private boolean showJifei = false;
	/**
	 * True while the pickup is a saved customer from OriginList instead of a map location. It
	 * switches tryOrder, order(), setInfo and setModeName to the customer's fields.
	 */
	private boolean isOrigin = false;//是否是客户
	private CEDJCustomer customer;
	/**
	 * Set only by setCustomer when a refreshed list still contains the chosen customer's id.
	 * onResume clears it so a stale match cannot pass tryOrder.
	 */
	private boolean havaCustomer = false;
	/**
	 * Marks that the customer list was fetched because of an order tap, so setCustomer continues
	 * into tryOrder rather than only refreshing the fields.
	 */
	private boolean isorder = false;
	/**
	 * Set by the location receiver so that the next initMerchant call keeps the chosen point
	 * instead of restoring the stored merchant address. initMerchant and onPause both clear it.
	 */
	private boolean isAddress = false;
	/**
	 * False after a pickup coordinate check has failed. The next chosen location with a nonzero
	 * coordinate turns it back to true and triggers saveAddress.
	 */
	private boolean Latitudeandlongitude = true;
	/**
	 * Limits the slideshow fill in the commission reply to the first reply after onCreate; later
	 * resumes refresh only the numbers.
	 */
	private boolean isfirst = false;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it still gets results while
	 * LocationSelectActivity covers this screen.
	 */
	private ReactionFromLocationSelectProcess reactionFromLocationProcess = new ReactionFromLocationSelectProcess();
	private class ReactionFromLocationSelectProcess extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// LocationSelectActivity reports back by broadcast, and the "from" extra says which
			// field the point is for, as set by toOrderPlace or toOrderEndPlace.
			if(intent.getAction().equals("com.gallano.djlm.locationselect")){
				String from = intent.getStringExtra("from");
				LocationItem item = (LocationItem)intent.getSerializableExtra("location");
				if(item!=null){
					if(from.equals("order_place")){
						receiveItem = item;
						// This receiver runs before onResume, which calls initMerchant; the flag
						// stops initMerchant from replacing this point with the stored merchant
						// address.
						isAddress = true;
						placeV.setText(receiveItem.pos);
						// Tag -1 stands in for a customer id, so toOrigin passes "-1" as the
						// current selection.
						placeV.setTag(-1);
						isOrigin = false;
						// A saved address counts as fixed only when a pickup check failed earlier
						// and the new point has nonblank latitude and longitude, at least one of
						// them nonzero. Only then is it sent to the server as the user's address.
						if(	Latitudeandlongitude == false){
							if(receiveItem.lati.length() > 0 && receiveItem.logi.length() > 0){
								if(Double.parseDouble(receiveItem.lati) != 0 || Double.parseDouble(receiveItem.logi) != 0){
									Latitudeandlongitude = true;
									saveAddress();
								}
							}
						}
					}else if(from.equals("order_end_place")){
						// The destination is only stored and shown here. order() sends endItem and
						// the trimmed label with every order request.
						endItem = item;
						order_end_place.setText(item.pos);
					}
				}
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		// Arms the one-time slideshow fill done by the first commission reply.
		isfirst = true;
		context = this;
		mainApp = (MainApp) getApplication();
		initVars();
		initControls();
		
		//软件升级
		CfUpdateAgent.update(this,true);	
		
		// Only the location-select action is registered, so onReceive's action check always
		// matches.
		IntentFilter reactionFilter = new IntentFilter();
		reactionFilter.addAction("com.gallano.djlm.locationselect");
		// From Android 13 registerReceiver takes an export flag, and RECEIVER_NOT_EXPORTED limits
		// delivery to broadcasts from this app. Older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(reactionFromLocationProcess, reactionFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(reactionFromLocationProcess, reactionFilter);
		}
	
		// Merchant types cannot pick a saved customer, and their pickup defaults to the stored
		// account address. A zero latitude or longitude marks the location as failed and shows the
		// hint.
		if(AppData.userType== AppData.USER_TYPE_MERCHANT_EMPLOYEE||AppData.userType== AppData.USER_TYPE_MERCHANT){
			to_origin_sel.setClickable(false);
			if(mainApp.getAppData().mCurrentUser.mAddressLat!=0&&mainApp.getAppData().mCurrentUser.mAddressLng!=0){
				placeV.setText(mainApp.getAppData().mCurrentUser.mName);
			}else{
				placeV.setText("");
				placeV.setHint("定位失败,请点击选择出发地");
				Latitudeandlongitude = false;
			}
			// Even when a coordinate is zero it becomes a non-empty string here, so it is
			// tryOrder's parse-to-zero check that stops the order, not its length check.
			receiveItem.pos = mainApp.getAppData().mCurrentUser.mName;
			receiveItem.lati = mainApp.getAppData().mCurrentUser.mAddressLat+"";
			receiveItem.logi = mainApp.getAppData().mCurrentUser.mAddressLng+"";
		}else{
			to_origin_sel.setImageDrawable(getResources().getDrawable(R.drawable.shanghu));
		}
		// Builds and shows the slideshow dialog on each launch; the commission reply fills its
		// content later.
		showShufling();
	}
	
	/**
	 * The dialog is sized to 80% of the screen in each direction, so 1080×1920 gives 864×1536. It
	 * cannot be cancelled and closes through its dismiss button, or with the screen in onDestroy.
	 */
	private void showShufling(){
		 // The dialog is kept in a field so that the header icon and settings taps can show it
		 // again and onDestroy can dismiss it.
		 dialog = new Dialog(context,R.style.NoTitleDialog);
		 View layout  = LayoutInflater.from(context).inflate(R.layout.head_dialog, null);
		 slideShowView = (SlideShowView)layout.findViewById(R.id.slideshowView);
		 ImageView dialog_dimiss = (ImageView) layout.findViewById(R.id.dialog_dimiss);
		 loading_img = (RoundImageView) layout.findViewById(R.id.loading_img);
		 dialog_dimiss.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(layout);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		// 为获取屏幕宽、高
		WindowManager.LayoutParams p = dialogWindow.getAttributes();

		p.height = (int) (d.getHeight() * 0.8); // 高度设置为屏幕的0.8
		p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
		dialogWindow.setAttributes(p);
		dialog.setCancelable(false);
		// The show is guarded because the same instance is reused by the re-show taps in
		// mClickListener.
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}
	/**
	 * Runs from every onResume. For merchant types without a fresh map pick it resets the pickup
	 * to the stored address again, repeating the onCreate logic.
	 */
	private void initMerchant(){
		if((AppData.userType == AppData.USER_TYPE_MERCHANT_EMPLOYEE&&!isAddress)||(AppData.userType == AppData.USER_TYPE_MERCHANT&&!isAddress)){
			if(mainApp.getAppData().mCurrentUser.mAddressLat!=0&&mainApp.getAppData().mCurrentUser.mAddressLng!=0){
					placeV.setHint("请选择客户出发地");
				placeV.setText(mainApp.getAppData().mCurrentUser.mName);
			}else{
				Latitudeandlongitude = false;
				placeV.setText("");
				placeV.setHint("定位失败,请点击选择出发地");
			}
			receiveItem.pos = mainApp.getAppData().mCurrentUser.mName;
			receiveItem.lati = mainApp.getAppData().mCurrentUser.mAddressLat+"";
			receiveItem.logi = mainApp.getAppData().mCurrentUser.mAddressLng+"";
		}
		// Cleared every time, so a map pick only protects against the one resume that follows it.
		isAddress = false;
	}
	/**
	 * The order of setup matters: setPay needs the pay views found above it, and dealOrderChoose
	 * must assign orderV before any placeV text change, because the watcher's checkCanOrder uses
	 * it. onCreate sets placeV text only after this method returns.
	 */
	private void initControls() {
		
		TitleHelper.initTitle(context, findViewById(R.id.title_all), "代驾联盟");
		mJifeiModel = (ImageView) findViewById(R.id.jifei_model);
		mYikoujiaModel = (ImageView) findViewById(R.id.yikoujia_model);
		((ImageView)findViewById(R.id.title_seting)).setImageDrawable(getResources().getDrawable(R.drawable.huodong));
		findViewById(R.id.title_seting).setOnClickListener(mClickListener);
		findViewById(R.id.title_seting).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.back)).setImageDrawable(getResources().getDrawable(R.drawable.shezhi));
		((ImageView)findViewById(R.id.back)).setOnClickListener(mClickListener);
		
		// One shared, cancellable spinner. It is shown before network work and dismissed by
		// whichever reply or error path ends that work.
		loadingPd = new ProgressDialog(AppUtils.getLightThemeDialogContext(this));
		loadingPd.setCancelable(true);
		loadingPd.setMessage("请稍候...");
		
		timeV = (EditText)findViewById(R.id.time);
		numberV = (EditText)findViewById(R.id.number);
		to_origin_sel = (ImageView) findViewById(R.id.to_origin_sel);
		to_origin_sel.setOnClickListener(mClickListener);
		timeV.setOnClickListener(mClickListener);
		numberV.setOnClickListener(mClickListener);
		initOptionView();
		
		order_end_place = (EllipsizeText) findViewById(R.id.order_end_place);
		order_end_place.setOnClickListener(mClickListener);
		
		iconV = (ImageView)findViewById(R.id.icon);
		icon_bg = (ImageView) findViewById(R.id.icon_bg);
		iconV.setOnClickListener(mClickListener);
		
		jifen_lay = (LinearLayout) findViewById(R.id.jifen_lay);
		mJifeiModel.setOnClickListener(mClickListener);
		yikoujia_lay = (LinearLayout) findViewById(R.id.yikoujia_lay);
		mYikoujiaModel.setOnClickListener(mClickListener);
		findViewById(R.id.to_setting).setOnClickListener(mClickListener);
		findViewById(R.id.order).setOnClickListener(mClickListener);
		findViewById(R.id.icon_bg).setOnClickListener(mClickListener);
		
		// Defaults: depart now and one driver, matching the field texts set here. tryOrder later
		// refreshes selTime when the leave-now text is still shown.
		selTime = System.currentTimeMillis()/1000;
		timeV.setText("现在出发");
		selNum = 1;
		numberV.setText("1位代驾");
		zhiweiV = (TextView)findViewById(R.id.zhiwei);
		orderPhoneV = (EditText)findViewById(R.id.order_phone);
		
		//选择一口价支付，或者计费规则支付
		chooseJifeiV = (ImageView) findViewById(R.id.choose_jifei);
		chooseJifeiV.setOnClickListener(mClickListener);
		chooseYikoujiaV = (ImageView) findViewById(R.id.choose_yikoujia);
		chooseYikoujiaV.setOnClickListener(mClickListener);
		yikoujiaEditAllV = findViewById(R.id.yikoujia_edit_all);
		yikoujiaV = (EditText)findViewById(R.id.yikoujia);
		
		jifeiNameV = (TextView)findViewById(R.id.jifei_name);
		jifeiNameV.getPaint().setFlags(jifeiNameV.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		jifeiNameV.getPaint().setAntiAlias(true);//抗锯齿
		jifeiNameV.setOnClickListener(mClickListener);
		
		// Applies the default PAY_JIFEI layout: rule row shown, fixed-price row and edit box
		// hidden.
		setPay();
		
		// 起始地
		placeAllV = findViewById(R.id.place_all);
		placeV = (EllipsizeText) findViewById(R.id.order_place);
		placeV.setOnClickListener(mClickListener);
		// Each text change on the pickup field recolours the order buttons.
		initPlaceV();
		findViewById(R.id.to_contact_sel).setOnClickListener(mClickListener);
		nameV = (TextView)findViewById(R.id.name);
		
		// 提交订单
		orderMyV = (TextView)findViewById(R.id.order_my);
		orderAllV = (TextView)findViewById(R.id.order_all);
		
		// dealUserType has no effect for any user type.
		dealUserType();
		dealOrderChoose();
		// With the "infoset" extra, the settings screen opens at once on top of this one.
		if(getIntent().getBooleanExtra("infoset", false)){
			Intent intent = new Intent(context, SettingAct.class);
			context.startActivity(intent);
		}
	}
	

	/**
	 * Dispatches every tap on this screen by view id. The three order buttons differ only in the
	 * push_type they set before checking.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.back:
				toSetting();
				break;
			case R.id.time:
				timeClick();
				break;
			case R.id.to_origin_sel:
				toOrigin();
				break;
			case R.id.order_place:
				toOrderPlace();
				break;
			case R.id.order_end_place:
				toOrderEndPlace();
				break;
			case R.id.to_contact_sel:
				toContactSel();
				break;
			case R.id.number:
				numberClick();
				break;
			case R.id.jifei_name:
				loadJiFei();
				break;
			case R.id.jifei_model:
				showSelectDiaalog();
				break;
			case R.id.yikoujia_model:
				showSelectDiaalog();
				break;
			// When a saved customer is the pickup, the customer list is fetched first so the order
			// uses the customer's current data. isorder makes setCustomer go on to tryOrder after
			// the refresh.
			case R.id.order:
				push_type="";
				if(isOrigin){
					isorder = true;
					getOrginlist();
				}else{
					tryOrder();
				}
				break;
			// push_type comes from the current user's daijia_type at tap time.
			case R.id.order_my:
				push_type= MainAct.this.mainApp.mAppData.mCurrentUser.daijia_type;
				if(isOrigin){
					isorder = true;
					getOrginlist();
				}else{
					tryOrder();
				}
				break;
			case R.id.order_all:
				push_type="all";
				if(isOrigin){
					isorder = true;
					getOrginlist();
				}else{
					tryOrder();
				}
				break;
			// All four header and avatar taps reopen the slideshow dialog built in onCreate.
			case R.id.to_setting:
			case R.id.icon_bg:
			case R.id.icon:
			case R.id.title_seting:
				if(dialog != null){
					dialog.show();
				}
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Only afterTextChanged does work. It calls checkCanOrder once per edit, including each
	 * setText call done in code.
	 */
	private void initPlaceV(){
		placeV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			// Keeps the order button colour in step with whether a pickup is shown.
			@Override
			public void afterTextChanged(Editable s) {
				checkCanOrder();
			}
		});
	}
	/**
	 * Merchant and partner types get the single order button; company types get the two buttons
	 * that pick push_type. Any other type leaves both as the layout sets them.
	 */
	private void dealOrderChoose(){
		orderV = (TextView) findViewById(R.id.order);
		orderChooseAllV = findViewById(R.id.order_choose_all);
		findViewById(R.id.order_all).setOnClickListener(mClickListener);
		findViewById(R.id.order_my).setOnClickListener(mClickListener);
		switch (AppData.userType) {
		case AppData.USER_TYPE_MERCHANT:
		case AppData.USER_TYPE_MERCHANT_EMPLOYEE:
		case AppData.USER_TYPE_PARTNER:
		case AppData.USER_TYPE_PARTNER_EMPLOYEE:
			orderV.setVisibility(View.VISIBLE);
			orderChooseAllV.setVisibility(View.GONE);
			break;
		case AppData.USER_TYPE_COMPANY:
		case AppData.USER_TYPE_COMPANY_EMPLOYEE:
			orderV.setVisibility(View.GONE);
			orderChooseAllV.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	private void dealUserType() {
		switch (AppData.userType) {
		case AppData.USER_TYPE_MERCHANT:
			break;
		case AppData.USER_TYPE_MERCHANT_EMPLOYEE:
			break;
		case AppData.USER_TYPE_PARTNER:
			break;
		case AppData.USER_TYPE_COMPANY:
			break;
		case AppData.USER_TYPE_PARTNER_EMPLOYEE:
			break;
		case AppData.USER_TYPE_COMPANY_EMPLOYEE:
			break;
		}
	}
	/**
	 * Payment mode sets which rows are visible. In PAY_YIKOUJIA mode both choice rows are hidden
	 * and only the price edit box shows.
	 */
	private void setPay() {
		if (payType == PAY_JIFEI) {
			chooseJifeiV.setImageResource(R.drawable.jifeiguize);
			chooseYikoujiaV.setImageResource(R.drawable.jifeiguize);
			yikoujiaEditAllV.setVisibility(View.GONE);
			jifen_lay.setVisibility(View.VISIBLE);
			yikoujia_lay.setVisibility(View.GONE);
		} else {
			chooseJifeiV.setImageResource(R.drawable.jifeiguize);
			chooseYikoujiaV.setImageResource(R.drawable.jifeiguize);
			yikoujiaEditAllV.setVisibility(View.VISIBLE);
			jifen_lay.setVisibility(View.GONE);
			yikoujia_lay.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both pickers write into curOptionV, which numberClick or timeClick sets just before showing
	 * them.
	 */
	private void initOptionView(){
		//初始化人数选择器
		numberOpPickerV = new OptionsPickerView<OptionBean>(context);
		numberOpPickerV.setPicker(numberItemS);
		numberOpPickerV.setTitle("司机人数");
		numberOpPickerV.setCyclic(false);
		numberOpPickerV.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				//返回的分别是三个级别的选中位置
				String selTxt = numberItemS.get(options1).getPickerViewText().split("位代驾")[0].toString().trim();
				// Picker texts are "N位代驾". Splitting on that suffix leaves the digit, so picking
				// "3位代驾" gives "3", selNum 3 and the same label back in the field.
				selNum = Integer.valueOf(selTxt);
				curOptionV.setText(selTxt + "位代驾");
			}
		});
		
		
		// The year range covers this year and the next, so a booking near year end can go into
		// January.
		timePickerView = new TimePickerView(context, TimePickerView.Type.MONTH_DAY_HOUR_MIN);
		//控制时间范围
		timePickerView.setCyclic(true);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int year = calendar.get(Calendar.YEAR);
		timePickerView.setRange(year, year+1);
		//时间选择后回调
		timePickerView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date) {
				// The picked time is stored even when it is rejected below; tryOrder applies the
				// same 60-second window again before it sends.
				MainAct.this.selTime = date.getTime()/1000;// 长整型时间
				// Times up to 60 seconds in the past are accepted as now. With now at 1,000,000 s,
				// 999,950 passes and 999,930 fails, because the limit is 999,940.
				if(MainAct.this.selTime < (System.currentTimeMillis()/1000 - 60)){
					Toast.makeText(context, "预约出发时间不能小于当前时间，请重新选择", Toast.LENGTH_SHORT).show();
				}else{
					curOptionV.setText(TimeC.getMMddHHmm(date.getTime()));
				}
				
			}
		});
	}
	
	/**
	 * A new picker is built on each tap, so it shows the ruleItemS list as setModeName last
	 * rebuilt it. Index 0 selects the rule mode, and any other index selects the fixed price.
	 */
	private void showSelectDiaalog(){
		ruleOpPickerV = new OptionsPickerView<OptionBean>(context);
		ruleOpPickerV.setPicker(ruleItemS);
		ruleOpPickerV.setCyclic(false);
		ruleOpPickerV.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				//返回的分别是三个级别的选中位置
				if(options1 == 0){
					// Only payType and the two model rows change here; the fixed-price edit box
					// keeps the visibility setPay gave it.
					payType = PAY_JIFEI;
					jifen_lay.setVisibility(View.VISIBLE);
					yikoujia_lay.setVisibility(View.GONE);
				}else{
					payType = PAY_YIKOUJIA;
					jifen_lay.setVisibility(View.GONE);
					yikoujia_lay.setVisibility(View.VISIBLE);
				}
			}
		});
		ruleOpPickerV.show();
	}
	
	/**
	 * The rule page URL comes from the keep-template reply. showJifei tells keepTemplateRet to
	 * open it, and a saved customer's own template id is sent in place of an empty one.
	 */
	private void loadJiFei(){
		loadingPd.show();
		showJifei = true;
		if(isOrigin ){
			keep_template(customer.price_template_id, "default");
		}else{
			keep_template("", "default");
		}
		
	}
	
	/**
	 * Runs on the main thread through MSG_GET_TEMPLATE_URL_DONE, so it can close the spinner and
	 * start the web view.
	 */
	private void showJiFei(){
		loadingPd.dismiss();
		Intent intent = new Intent(context, WebviewAct.class);
		intent.putExtra("url", templateUrl);
		context.startActivity(intent);
	}
	private void toContactSel(){
		//使用Intent.ACTION_PICK动作，并且把联系人的Uri传递进去
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);  
		// Request code 0 marks a contact pick in onActivityResult; code 1 is used for the customer
		// list.
		startActivityForResult(intent, 0);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// The contact pick is ignored when cancelled or when no data comes back.
			if (resultCode == RESULT_OK && data != null) {  
		        Uri contactData = data.getData();
		        // The cursor is placed on the first row before the phone helper reads the contact
		        // from it.
		        Cursor c = managedQuery(contactData, null, null, null, null);
		        c.moveToFirst();
		        String phoneNum = AppUtils.getContactPhone(c,context);
		        // Spaces and dashes are removed, so a contact stored as "12 34-56" fills the field
		        // as "123456".
		        orderPhoneV.setText(phoneNum.replace(" ", "").replace("-", ""));
		        
		        // Stops setInfo on the next resume from overwriting the picked number. A typed
		        // contact number also ends the saved-customer mode.
		        isRetFromContactSel = true;
		        
		        isOrigin = false;
			}
			break;
		case 1:
			if(data != null){
				 // OriginList returns the chosen customer as a serialized extra. Its id goes into
				 // the pickup tag so toOrigin can send it back as the current selection.
				 customer = (CEDJCustomer) data.getExtras().getSerializable("customer");		
				 placeV.setText(customer.customer_name);
				 placeV.setTag(customer.id);
				 isOrigin = true;
			}
		default:
			break;
		}
	}
	
	
	
	/**
	 * Closing the slideshow dialog first ties its window to this activity's life. The receiver
	 * registered in onCreate is released here.
	 */
	@Override
	protected void onDestroy() {
		dialog.dismiss();
		super.onDestroy();
		unregisterReceiver(reactionFromLocationProcess);
	}
	/**
	 * Created with the activity's main looper, so worker-thread callbacks that post here get their
	 * UI updates on the main thread. Each what value must stay distinct, including from
	 * ParamSetHelper.MSG_TEMPLATE_VIEW_SUC.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The error text travels in msg.obj as a String.
			case MSG_GET_SAVE_FAILED:
				loadingPd.dismiss();
				AppUtils.toastMessageShort(MainAct.this, (String)msg.obj);
				break;
			// Stores the commission limits on the current user and in preferences. yongjin,
			// user_income and taxi_income must be integer strings for the parse to succeed.
			case MSG_GET_YJ_SUCCESSFUL:
				LMCheckYongJIn yj = (LMCheckYongJIn) msg.obj;
				MainAct.this.mainApp.mAppData.mCurrentUser.max_yongjin = yj.max_yongjin;
				SPUtil.setYongjin(context, Integer.parseInt(yj.yongjin),Integer.parseInt(yj.user_income),Integer.parseInt(yj.taxi_income));
				MainAct.this.mainApp.mAppData.mCurrentUser.max_num = yj.max_num;
				// The slideshow is filled only once per onCreate; later resumes call getYJ again
				// but leave the shown content unchanged.
				if(isfirst){
					slideShowView.setBackgroundResource(R.drawable.dialog_bg);
					slideShowView.setdata(yj.info,loading_img);
					isfirst = false;
				}
		
				break;
			// msg.obj holds the ArrayList of customers that getOrgin posted.
			case MSG_GET_ORIGIN_LIST_SUCCESS:
					setCustomer(msg);
				break;
			// Sent only by keepTemplateRet when a rule-name tap is waiting for its URL.
			case MSG_GET_TEMPLATE_URL_DONE:
				showJiFei();
				break;
			// Posted by ParamSetHelper once prices are loaded from the server, so the rule label
			// and the option list show the current template.
			case ParamSetHelper.MSG_TEMPLATE_VIEW_SUC:	// 更新模式名称
				MainAct.this.setModeName();
				break;
			default:
				break;
			}
		}
	};
	
	private void toOrderPlace(){
		Intent locationIntent = new Intent(context,LocationSelectActivity.class);
		locationIntent.putExtra("from", "order_place");
		startActivity(locationIntent);
	}
	
	private void toOrderEndPlace(){
		Intent locationIntent = new Intent(context,LocationSelectActivity.class);
		locationIntent.putExtra("from", "order_end_place");
		startActivity(locationIntent);
	}
	/**
	 * 检测是否可以下单
	 */
	private void tryOrder(){
		//判断条件 参数是否完整 是否个人用户 有无地址
		if(AppData.userType== AppData.USER_TYPE_MERCHANT_EMPLOYEE||AppData.userType== AppData.USER_TYPE_MERCHANT){
			// Merchant types always order from receiveItem, so its coordinates must be non-empty
			// and must not parse to zero. Either failure clears the field, shows the hint and sets
			// Latitudeandlongitude false, so the next map pick saves the address.
			if(receiveItem.lati.length() == 0 || receiveItem.logi.length() == 0){
				Toast.makeText(context,"定位失败请点击选择出发地",Toast.LENGTH_SHORT).show();
				placeV.setText("");
				placeV.setHint("定位失败,请点击选择出发地");
				Latitudeandlongitude = false;
				return;
			}else{
				// Stored coordinates from onCreate or initMerchant that were zero arrive here as
				// zero-valued strings and stop the order here.
				if(Double.parseDouble(receiveItem.lati) == 0 || Double.parseDouble(receiveItem.logi) ==0 ){
					Toast.makeText(context,"定位失败请点击选择出发地",Toast.LENGTH_SHORT).show();
					placeV.setText("");
					placeV.setHint("定位失败,请点击选择出发地");
					Latitudeandlongitude = false;
					return;
				}
			}
		}else{
			// For a saved customer, the customer's own lat and lng are checked instead of
			// receiveItem, because order() sends those.
			if(isOrigin){
				if(havaCustomer){
					if(customer.lat.length() == 0 || customer.lng.length() ==0){
						Toast.makeText(context,"经纬度为空，请重新选择客户",Toast.LENGTH_SHORT).show();
						placeV.setText("");
						placeV.setHint("定位失败,请点击选择出发地");
						Latitudeandlongitude = false;
						return;
					}else{
						if(Double.parseDouble(customer.lat) == 0 || Double.parseDouble(customer.lng) ==0 ){
							Toast.makeText(context,"经纬度为0，请重新选择客户",Toast.LENGTH_SHORT).show();
							placeV.setText("");
							placeV.setHint("定位失败,请点击选择出发地");
							Latitudeandlongitude = false;
							return;
						}
					}
				}else{
					Toast.makeText(context,"请重新选择客户",Toast.LENGTH_SHORT).show();
					Latitudeandlongitude = false;
					placeV.setText("请重新选择客户");
				}
			}else{
				// Partner and company users with a map-picked pickup need a non-zero receiveItem,
				// as merchants do.
				if(receiveItem.lati.length() == 0 || receiveItem.logi.length() == 0){
					Toast.makeText(context,"定位失败请点击选择出发地",Toast.LENGTH_SHORT).show();
					placeV.setText("");
					placeV.setHint("定位失败,请点击选择出发地");
					Latitudeandlongitude = false;
					return;
				}else{
					if(Double.parseDouble(receiveItem.lati) == 0 || Double.parseDouble(receiveItem.logi) ==0 ){
						Toast.makeText(context,"定位失败请点击选择出发地",Toast.LENGTH_SHORT).show();
						placeV.setText("");
						placeV.setHint("定位失败,请点击选择出发地");
						Latitudeandlongitude = false;
						return;
					}
				}
			}
		}

		// The phone, time and driver-count fields must all be non-empty; their defaults fill the
		// last two.
		if(TextUtils.isEmpty(orderPhoneV.getText().toString())
		    ||TextUtils.isEmpty(timeV.getText().toString())
		    ||TextUtils.isEmpty(numberV.getText().toString())){
			Toast.makeText(context,"输入不完整",Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A fixed-price order also needs the price typed in, because order() sends that text as
		// one_origin.
		if(payType == PAY_YIKOUJIA 
				&& TextUtils.isEmpty(yikoujiaV.getText().toString())){
			Toast.makeText(context,"输入不完整",Toast.LENGTH_SHORT).show();
			return;
		}
		
		// For partner and company types the pickup label itself must be non-empty, matching what
		// checkCanOrder greys out.
		if((AppData.userType == AppData.USER_TYPE_PARTNER|| AppData.userType == AppData.USER_TYPE_COMPANY_EMPLOYEE
				||AppData.userType == AppData.USER_TYPE_COMPANY|| AppData.userType == AppData.USER_TYPE_COMPANY_EMPLOYEE)
				&&TextUtils.isEmpty(placeV.getText().toString())){
					Toast.makeText(context,"输入不完整",Toast.LENGTH_SHORT).show();
					return;
				}
		

		// Leave-now orders take the moment of tapping, so a screen left open for an hour does not
		// send a start time an hour old.
		if(timeV.getText().toString().equals("现在出发")){
			selTime = System.currentTimeMillis()/1000;
		}
		
		// Same 60-second tolerance as the time picker.
		if(selTime < (System.currentTimeMillis()/1000 - 60)){
			Toast.makeText(context, "预约出发时间不能小于当前时间，请重新选择", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(mainApp.mAppData.mGeoPos)){
			Toast.makeText(context,"正在定位，请稍候",Toast.LENGTH_SHORT).show();
			mainApp.mAppData.mLocationClient.requestLocation();
		}else{
			// Before ordering, the first 20 TRIP orders are fetched with action view_order.
			// userViewReceive uses them to warn about an order that is still running.
			loadingPd.show();			
			MainApp.executorService.execute(new Runnable() {
				@Override
				public void run() {
					// The reply arrives in mCoreListener as event 428.
					CoreLayer.getInstance().doLMORDERLIST(mCoreListener, mainApp.mCoreData,
							AppUtils.getDoLMOrderListParams(mainApp.getAppData().mCurrentUser.mToken,mainApp.getAppData().
									mCurrentUser.mID, "view_order", 1L,20,"TRIP",
									mainApp.getAppData().mCurrentUser.sub_mobile));
				}
			});
		}
	}

	/**
	 * Handles replies to every keep_template call: from onResume via setModeId, from
	 * doPriceTemplateRet, from a rule-name tap and from order(). The activity itself is the
	 * listener for these calls.
	 */
	private void keepTemplateRet(CoreMsg a_cmsg) {
		Message msg = new Message();
		if(a_cmsg.mEventCode == 200) {
			CEDJDataBox data_box = (CEDJDataBox)a_cmsg.mEventObject;
			// A returned user record updates template_id and saves it at once.
			if(data_box.mUser != null){
				mainApp.getAppData().mCurrentUser.template_id = data_box.mUser.template_id;
				mainApp.getAppData().saveDefault_info(context);
			}
			// A URL reply overrides the template id with data_box.template_id and saves again.
			// Only a rule-name tap, marked by showJifei, goes on to open the page.
			if(!TextUtils.isEmpty(data_box.url)){
				templateUrl = data_box.url;
				mainApp.getAppData().mCurrentUser.template_id = data_box.template_id;
				mainApp.getAppData().saveDefault_info(context);
				if(showJifei){
					handler.sendEmptyMessage(MSG_GET_TEMPLATE_URL_DONE);
					showJifei = false;
				}
			}
			// Every code-200 reply then reloads prices, which leads to MSG_TEMPLATE_VIEW_SUC and a
			// refreshed rule label.
			loadPriceTemplateFromServer();
		}else {
			msg.what = MSG_GET_SAVE_FAILED;
			msg.obj = a_cmsg.mEventMsg;
			handler.sendMessage(msg);
		}
		// A failed keep or one without a URL ends the tap too, so a later refresh opens nothing.
		showJifei = false;
	}

	/**
	 * Final step of the order chain. Code 200 opens the order list, 8010 ends the session, and any
	 * other code shows the server message.
	 */
	private void agentOrderReg(CoreMsg a_cmsg) {
		if(a_cmsg.mEventCode == 200){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					loadingPd.dismiss();
					Toast.makeText(context,"下单成功",Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(context,OrderQuery.class);
					context.startActivity(intent);
				}
			});
		}else if(a_cmsg.mEventCode == 8010){
			// Code 8010 turns off auto-login in "app_settings" and starts login with
			// NEW_TASK|CLEAR_TASK, which removes this screen and the rest of the back stack.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(context,a_cmsg.mEventMsg,Toast.LENGTH_SHORT).show();
					getSharedPreferences("app_settings", MODE_PRIVATE).edit().putBoolean("is_auto_login", false).commit();
					Intent intent = new Intent(context,LoginAct.class);
					intent.putExtra("tag", 0);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
				}
			});	
		}else{		
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					loadingPd.dismiss();
					Toast.makeText(context,a_cmsg.mEventMsg,Toast.LENGTH_SHORT).show();
				}
			});		
		}		
	}

	/**
	 * The commission result is posted to handler because it updates views and the slideshow. The
	 * 8010 and error paths use runOnUiThread directly.
	 */
	private void checkYongjinRet(CoreMsg a_cmsg) {		
		if(a_cmsg.mEventCode == 200) {
			// obtainMessage puts the reply object in msg.obj for the MSG_GET_YJ_SUCCESSFUL case.
			handler.obtainMessage(MSG_GET_YJ_SUCCESSFUL, a_cmsg.mEventObject).sendToTarget();
		}else if(a_cmsg.mEventCode == 8010){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(context,a_cmsg.mEventMsg,Toast.LENGTH_SHORT).show();
					getSharedPreferences("app_settings", MODE_PRIVATE).edit().putBoolean("is_auto_login", false).commit();
					Intent intent = new Intent(context,LoginAct.class);
					intent.putExtra("tag", 0);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
				}
			});	
		}else{
			final String err = a_cmsg.mEventMsg;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					loadingPd.dismiss();
					Toast.makeText(context,err,Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * After a default template has been created on the server, its new id is kept as the user's
	 * template. The empty action leaves "action" out of the request.
	 */
	private void doPriceTemplateRet(CoreMsg a_cmsg) {
		CEDJDataBox box_data = (CEDJDataBox) a_cmsg.mEventObject;
    	keep_template(box_data.template_id,"");
	}

	/**
	 * Checks the recent orders for one in WAITING or COMING status. If one is found, the user must
	 * confirm before a second order goes out.
	 */
	private void userViewReceive(CoreMsg a_cmsg) {
		if(a_cmsg.mEventCode == 200) {
			CEDJDataBox dataBox = (CEDJDataBox) a_cmsg.mEventObject;
			List<CEDJOrderInfo> ordersOri = dataBox.mUserOrderList;
			boolean hasOngoingOrder = false;
			// The loop stops at the first running order, so one match is enough to show the
			// dialog.
			for (CEDJOrderInfo orderInfo : ordersOri) {
				if (orderInfo.mOrder.mOrderStatus.equals("WAITING")
					|| orderInfo.mOrder.mOrderStatus.equals("COMING")) {
					hasOngoingOrder = true;
					break;
				}
			}
			// The dialog has to be built on the main thread. This method returns without ordering,
			// and only the dialog's confirm button continues.
			if (hasOngoingOrder) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FreeDialog dialog = new FreeDialog(context,R.layout.cencal_order){
							@Override
							protected void onCreate(Bundle savedInstanceState) {
								super.onCreate(savedInstanceState);
								((TextView)findViewById(R.id.textView1)).setText("当前有订单正在进行，确认需要再下一单吗？");
								TextView ok = (TextView)findViewById(R.id.ok);
								ok.setText("再下一单");
								ok.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Confirming sends the order on the executor instead of
										// the click thread, because order() makes the network call
										// directly.
										MainApp.executorService.execute(new Runnable() {
											@Override
											public void run() {
												order();
											}

										});
										dismiss();
									}
								});
								TextView cencal = (TextView)findViewById(R.id.cencal);
								cencal.setText("查看订单");
								cencal.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The other button opens the existing order list and
										// places no order.
										Intent intent = new Intent(MainAct.this.context,OrderQuery.class);
										MainAct.this.context.startActivity(intent);
										dismiss();
									}
								});
							}
						};
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
				});
				return;
			}
			// With no running order, the order goes out straight from this reply callback.
			order();
		}else {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					loadingPd.dismiss();
					Toast.makeText(context,a_cmsg.mEventMsg,Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Builds and sends the order request for the current user type. Every branch sends the same
	 * phone, driver count, departure time, destination and AgentOrder; they differ in pickup and
	 * template id.
	 */
	private void order() {
		keep_template("", "default");
		AgentOrder agentOrder = new AgentOrder();
		// Rule-priced orders send an empty one_origin, so the server falls back to the template.
		if(payType == PAY_JIFEI){
			agentOrder.one_origin = "";
		}else if(payType == PAY_YIKOUJIA){
			agentOrder.one_origin = yikoujiaV.getText().toString();
		}
		// Merchant employees send the template id stored on the user, without the null check the
		// merchant branch makes.
		if(AppData.userType == AppData.USER_TYPE_MERCHANT_EMPLOYEE ){
			//商户用户
			CoreLayer.getInstance().doAgentOrder(mCoreListener, mainApp.mCoreData,
					AppUtils.getDoAgentOrderParams(mainApp.getAppData().mCurrentUser.mToken,
							orderPhoneV.getText().toString(), 
							receiveItem.pos,
							Double.valueOf(receiveItem.lati), 
							Double.valueOf(receiveItem.logi),
							selNum, selTime, 
							mainApp.getAppData().mCurrentUser.template_id,
							mainApp.mAppData.mCurrentUser.sub_mobile,agentOrder,endItem,
							order_end_place.getText().toString().trim()));
		}else if(AppData.userType == AppData.USER_TYPE_MERCHANT){
			//读取用户信息里面的计费id
			if(mainApp.mAppData.mCurrentUser.template_id != null){
				// Merchant orders always use the stored pickup in receiveItem and the user's
				// template id.
				CoreLayer.getInstance().doAgentOrder(mCoreListener, mainApp.mCoreData,
						AppUtils.getDoAgentOrderParams(mainApp.getAppData().mCurrentUser.mToken,
								orderPhoneV.getText().toString(), 
								receiveItem.pos,
								Double.valueOf(receiveItem.lati), 
								Double.valueOf(receiveItem.logi),
								selNum, selTime,
								//展示的id
								mainApp.mAppData.mCurrentUser.template_id, 
								mainApp.mAppData.mCurrentUser.sub_mobile,agentOrder,endItem,
								order_end_place.getText().toString().trim()));
			}else{
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						loadingPd.dismiss();
						Toast.makeText(context,"暂无模板id，请检查服务器", Toast.LENGTH_SHORT).show();
					}
				});

			}
		}else if(AppData.userType == AppData.USER_TYPE_PARTNER || AppData.userType == AppData.USER_TYPE_PARTNER_EMPLOYEE){
			// Partners ordering for a saved customer send the customer's address, coordinates and
			// price template instead of their own.
			if(isOrigin){
				if(havaCustomer){
					CoreLayer.getInstance().doAgentOrder(mCoreListener, mainApp.mCoreData,
							AppUtils.getDoAgentOrderParams(mainApp.getAppData().mCurrentUser.mToken,
									orderPhoneV.getText().toString(), 
									customer.address,
									Double.parseDouble(customer.lat),
									Double.parseDouble(customer.lng),
									selNum, 
									selTime, 
									customer.price_template_id,
								mainApp.mAppData.mCurrentUser.sub_mobile,agentOrder,endItem,
								order_end_place.getText().toString().trim()));
				}
			}else{
					CoreLayer.getInstance().doAgentOrder(mCoreListener, mainApp.mCoreData,
							AppUtils.getDoAgentOrderParams(mainApp.getAppData().mCurrentUser.mToken,
									orderPhoneV.getText().toString(), 
									receiveItem.pos,
									Double.valueOf(receiveItem.lati), 
									Double.valueOf(receiveItem.logi),
									selNum, selTime, 
									mainApp.getAppData().mCurrentUser.template_id,
									mainApp.mAppData.mCurrentUser.sub_mobile,agentOrder,endItem,
									order_end_place.getText().toString().trim()));
			}
			
		}else if(AppData.userType == AppData.USER_TYPE_COMPANY || AppData.userType == AppData.USER_TYPE_COMPANY_EMPLOYEE){
			// Only company types attach push_type, which records which of the two order buttons
			// was tapped.
			agentOrder.push_type = push_type;
			if(isOrigin){
				if(havaCustomer){
					CoreLayer.getInstance().doAgentOrder(mCoreListener, mainApp.mCoreData,
							AppUtils.getDoAgentOrderParams(mainApp.getAppData().mCurrentUser.mToken,
									orderPhoneV.getText().toString(), 
									customer.address,
									Double.parseDouble(customer.lat),
									Double.parseDouble(customer.lng),
									selNum, selTime, 
									customer.price_template_id,
									mainApp.mAppData.mCurrentUser.sub_mobile,agentOrder,endItem,
									order_end_place.getText().toString().trim()));
				}
			}else{
					CoreLayer.getInstance().doAgentOrder(mCoreListener, mainApp.mCoreData,
							AppUtils.getDoAgentOrderParams(mainApp.getAppData().mCurrentUser.mToken,
									orderPhoneV.getText().toString(), 
									receiveItem.pos,
									Double.valueOf(receiveItem.lati), 
									Double.valueOf(receiveItem.logi),
									selNum, selTime, 
									mainApp.getAppData().mCurrentUser.template_id,
									mainApp.mAppData.mCurrentUser.sub_mobile,agentOrder,endItem,
									order_end_place.getText().toString().trim()));
				
			}
			

		}
	}

	private void toSetting(){
		Intent intent = new Intent(context,SettingAct.class);
		context.startActivity(intent);
	}
	/**
	 * The number picker's listener writes into curOptionV, so it is pointed at the count field
	 * first.
	 */
	private void numberClick(){
		this.curOptionV = this.numberV;
		this.numberOpPickerV.show();
	}
	
	/**
	 * The time picker's listener also writes into curOptionV, so it is pointed at the time field
	 * first.
	 */
	private void timeClick(){
		this.curOptionV = this.timeV;
		
		// When the stored time is already past, the wheel opens at the current time; otherwise it
		// keeps the last pick.
		if(selTime < System.currentTimeMillis()/1000){
			timePickerView.setTime(new Date(System.currentTimeMillis()));
		}
		
		this.timePickerView.show();
	}
	
	private void initVars() {
		// 初始化 双向选择列表数据
		initOptionS();
	}

	/**
	 * Options run from 1 to 5 ("1位代驾" to "5位代驾"), and the picker listener parses the leading digit
	 * back out.
	 */
	private void initOptionS(){
		numberItemS.clear();
		for(int i=1; i < 6; i++){
			numberItemS.add(new OptionBean(i + "位代驾"));
		}
	}
	
	/**
	 * Fetches the customer list with action "select". The reply comes back as event 468 and ends
	 * in setCustomer.
	 */
	private Runnable mGetOriginListRunnable = new Runnable() { 
		 @Override
         public void run() {
        	 CoreLayer.getInstance().
        	 doLMEditCustomer(mCoreListener, mainApp.mCoreData, 
					AppUtils.getDoLMOriginListParams(
							mainApp.getAppData().mCurrentUser.mToken,mainApp.getAppData().
							mCurrentUser.mID,
							"select"));     
         }
	};
	/**
	 * Each return to this screen refreshes the user info, template, rule label, commission figures
	 * and button colour. A chosen customer is re-fetched, and the merchant pickup may be reset.
	 */
	@Override
	protected void onResume() {
		super.onResume();	
		// Cleared before the refresh, so a customer removed on the server is not treated as still
		// valid.
		havaCustomer = false;
		setInfo();
		setModeId();
		setModeName();
		getYJ();
		checkCanOrder();
		if(isOrigin){
			getOrginlist();
		}
		// Runs after the possible location broadcast, so isAddress has already been set by then.
		initMerchant();
	}
	private void  getOrginlist(){	
		MainApp.executorService.execute(mGetOriginListRunnable);		
	}
	
	/**
	 * Only changes colours; tryOrder still does the actual input checks. Merchant types are not
	 * affected.
	 */
	private void checkCanOrder(){
		if(AppData.userType == AppData.USER_TYPE_PARTNER||AppData.userType == AppData.USER_TYPE_PARTNER_EMPLOYEE){
			if(TextUtils.isEmpty(placeV.getText().toString())){
				orderV.setBackgroundResource(R.drawable.oval_grey);
			}else{
				orderV.setBackgroundResource(R.drawable.button_bg_cui);
			}
		}
		if(AppData.userType == AppData.USER_TYPE_COMPANY||AppData.userType == AppData.USER_TYPE_COMPANY_EMPLOYEE){
			if(TextUtils.isEmpty(placeV.getText().toString())){
				orderMyV.setBackgroundResource(R.drawable.gray_bg);
				orderAllV.setBackgroundResource(R.drawable.gray_bg);
			}else{
				orderMyV.setBackgroundResource(R.drawable.blue_selector);
				orderAllV.setBackgroundResource(R.drawable.blue_selector);
			}
		}
	}
	
	/**
	 * The reply comes back as event 466 and is handled in checkYongjinRet.
	 */
	private void getYJ(){
		final HashMap<String,String> params = new HashMap<String, String>();
		params.put("uid", mainApp.mAppData.mCurrentUser.mToken);
		
		MainApp.executorService.execute(new Runnable() {
			@Override
			public void run() {
				CoreLayer.getInstance().doCheckYongJin(mCoreListener, mainApp.mCoreData, params);
			}
		});

	}
	
	/**
	 * The label shows the stored price template, or the saved customer's template name when one is
	 * chosen. ruleItemS is rebuilt each time, so the picker's first option follows the current
	 * template.
	 */
	private void setModeName(){
		CEDJPrice price = ParamSetHelper.getCurrentPriceTemplate(mainApp);
		if(price != null)
			jifeiNameV.setText(price.prices.name);
		if(isOrigin){
			jifeiNameV.setText(customer.price_template_name);
		}
		// When no template is stored, the list holds only the fixed-price option, at index 0.
		ruleItemS.clear();
		if(price != null)
			ruleItemS.add(new OptionBean("当前计费规则为："+price.prices.name));
		ruleItemS.add(new OptionBean("一口价"));
	}
	/**
	 * Fills the header and phone field. The user's own number is the default, a picked contact
	 * keeps its number, and a chosen customer's mobile overrides both.
	 */
	private void setInfo(){
		((TextView)findViewById(R.id.phone)).setText(mainApp.mAppData.mCurrentUser.mMobile);
		if(!isRetFromContactSel)
			orderPhoneV.setText(mainApp.mAppData.mCurrentUser.mMobile);
		if(isOrigin && customer != null){
			orderPhoneV.setText(customer.mobile);
		}
		if(AppData.userType == AppData.USER_TYPE_COMPANY|| AppData.userType == AppData.USER_TYPE_COMPANY_EMPLOYEE){
			nameV.setText(mainApp.mAppData.mCurrentUser.company);
		}else{
			nameV.setText(mainApp.mAppData.mCurrentUser.mName);
		}
	
		if(AppData.userType == AppData.USER_TYPE_MERCHANT){
			zhiweiV.setText("");
			zhiweiV.setBackgroundResource(R.drawable.jinglibiaoqian);
		}else if(AppData.userType == AppData.USER_TYPE_MERCHANT_EMPLOYEE){
			zhiweiV.setText("");
			zhiweiV.setBackgroundResource(R.drawable.yuangongbiaoqian);
		}else if(AppData.userType == AppData.USER_TYPE_COMPANY){
			zhiweiV.setText("");
			zhiweiV.setBackgroundResource(R.drawable.gongsibiaoqian);
		}else if(AppData.userType == AppData.USER_TYPE_COMPANY_EMPLOYEE){
			zhiweiV.setText("");
			zhiweiV.setBackgroundResource(R.drawable.yuangongbiaoqian);
		}else if(AppData.userType == AppData.USER_TYPE_PARTNER){
			zhiweiV.setText("");
			zhiweiV.setBackgroundResource(R.drawable.hehuorenbiaoqian);
		}else if(AppData.userType == AppData.USER_TYPE_PARTNER_EMPLOYEE){
			zhiweiV.setText("");
			zhiweiV.setBackgroundResource(R.drawable.yuangongbiaoqian);
		}
		if(!TextUtils.isEmpty(mainApp.mAppData.mCurrentUser.avatar))
		ImageLoader.getInstance().loadImage(mainApp.mAppData.mCurrentUser.avatar, new ImageLoadingListener() {			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onLoadingComplete(String arg0, View arg1,Bitmap bitmap) {
				iconV.setBackgroundDrawable(new BitmapDrawable(bitmap));
				if(bitmap != null){
					icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circle));
				}else{
					icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circle));
				}
			}			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			}
		});
		else{
			// The default image sets a white ring when a bitmap arrives and falls back to the
			// plain ring when the bitmap is null.
			ImageLoader.getInstance().loadImage("drawable://"+R.drawable.driver, new ImageLoadingListener() {			
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					}
					
					@SuppressWarnings("deprecation")
					@Override
					public void onLoadingComplete(String arg0, View arg1,Bitmap bitmap) {
						iconV.setBackgroundDrawable(new BitmapDrawable(bitmap));
						if(bitmap != null){
							icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circlewhite));
						}else{
							icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circle));
						}
					}			
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
					}
				});
		
		}
	}

	/**
	 * Leaving the screen resets the map-pick marker, so only a pick that arrives while paused
	 * protects the next initMerchant.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isAddress = false;
	}

	/**
	 * Receives only template replies: event 453 from doPriceTemplate and 462 from doKeepTemplate.
	 * All other events go to mCoreListener.
	 */
	@Override
	public void onCoreMsg(CoreMsg a_cmsg) {
		if(a_cmsg.mEventType == 453){
			doPriceTemplateRet(a_cmsg);
		}else if(a_cmsg.mEventType == 462) {
			keepTemplateRet(a_cmsg);
		}
	}
	
	/**
	 * 保持计费规则
	 * @param template_id
	 */
	private void keep_template(final String template_id,final String action){
    	//保存模式
    	final HashMap<String,String> params = new HashMap<String, String>();
    	// Empty arguments are left out of the request instead of sent as blank keys.
    	// keep_template("", "default") therefore sends only uid and action.
    	if(!TextUtils.isEmpty(template_id))
    	params.put("template_id", template_id);
    	params.put("uid", mainApp.mAppData.mCurrentUser.mToken);
		if(!TextUtils.isEmpty(action))
    	params.put("action", action);
    	
    	// The request runs on the shared executor; the reply reaches onCoreMsg as event 462.
    	MainApp.executorService.execute(new Runnable() {
			
			@Override
			public void run() {
				CoreLayer.getInstance().doKeepTemplate(MainAct.this, mainApp.mCoreData, params);
			}
		});
    	
	}
	
	/**
	 * A user without a template id gets the server's default template, renamed and saved as a new
	 * template, which starts the 453→462 chain. A user with an id only re-keeps the current one.
	 */
	private void setModeId(){
		if(TextUtils.isEmpty(mainApp.mAppData.mCurrentUser.template_id)){
			//获取默认模板
			final HashMap<String,String> params = new HashMap<String, String>();
			params.put("uid", mainApp.mAppData.mCurrentUser.mToken);
			
			// This listener handles only the default-template reply; the save it starts replies to
			// the activity's onCoreMsg.
			CoreMsgListener defaultTemplateListener = new CoreMsgListener(){
				@Override
				public void onCoreMsg(CoreMsg a_cmsg) {
					if(a_cmsg.mEventCode == 200){
						try{
							CEDJDataBox data_box = (CEDJDataBox) a_cmsg.mEventObject;
							// Only the first price in the default list is used. An empty list
							// throws into the catch below, and then no template is created.
							CEDJPrice price = data_box.priceArr.get(0);	
							price.prices.name = ParamSetHelper.getNewTemplateName(mainApp);
							
							final HashMap<String,String> params = new HashMap<String, String>();	
							params.put("uid", mainApp.mAppData.mCurrentUser.mToken+"");
							params.put("user_id", mainApp.mAppData.mCurrentUser.mID+"");
							// Start-fee tiers are joined as "time,price" pairs separated by "|".
							// Tiers (10,30) and (20,50) give "10,30|20,50|", and the trailing bar
							// is cut to "10,30|20,50".
							String qbStr = "";
							for(CEDJQibu qibu : price.mArrQibu){
								qbStr += qibu.mQbTime+","+qibu.mQbPrice+"|";
							}
							// With no tiers the string stays empty and is sent as an empty qb.
							if(qbStr.length() > 0)
								qbStr = qbStr.substring(0,qbStr.length()-1);
							params.put("qb", qbStr);
							params.put("plus", price.prices.plus);
							params.put("qb_distance", price.prices.qb_distance+"");
							params.put("distance_plus", price.prices.distance_plus+"");
							params.put("wait", price.prices.wait);
							params.put("wait_minute", price.prices.wait_minute);
							params.put("taxi_income", price.prices.yong_jin+"");
							params.put("name", price.prices.name);
							params.put("modeType", data_box.default_modetype);
							
							// This call already runs on the executor thread that delivered the
							// default-template reply, so it is not posted again.
							CoreLayer.getInstance().doPriceTemplate(MainAct.this, mainApp.mCoreData, params);
							
						}catch(Exception e){
							// Any failure while building the request is only printed, and the user
							// keeps an empty template id until the next resume tries again.
							e.printStackTrace();
						}
					}
				}
				
			};
			
			MainApp.executorService.execute(new Runnable() {
				
				@Override
				public void run() {
					CoreLayer.getInstance().doDefaultTemplate(defaultTemplateListener, mainApp.mCoreData, params);
				}
			});
		}else{
			// Re-keeping the current template still leads to loadPriceTemplateFromServer, which
			// refreshes the rule label.
			keep_template("", "default");
		}
	}
	
	/**
	 * ParamSetHelper posts MSG_TEMPLATE_VIEW_SUC to handler when loading succeeds.
	 */
	private void loadPriceTemplateFromServer(){
		ParamSetHelper.loadPriceFromServer(context, mainApp,handler);
	}
	
	/**
	 * The current pickup tag is passed as "id": a customer id after a customer pick, or -1 after a
	 * map pick.
	 */
	private void toOrigin(){
		Intent intent = new Intent(context,OriginList.class);
		// Before any pick the tag is null, so no id is sent.
		if(placeV.getTag() != null){
			intent.putExtra("id", placeV.getTag()+"");
		}
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Turns the customer-list reply into a main-thread message. On 8010 it disables auto-login and
	 * returns to login without a toast.
	 */
	private void getOrgin(CoreMsg a_cmsg){
		CEDJDataBox dataBox = (CEDJDataBox) a_cmsg.mEventObject;
		if(a_cmsg.mEventCode == 200){
			// dataBox.customers becomes msg.obj, and setCustomer casts it back to an ArrayList.
			handler.obtainMessage(MSG_GET_ORIGIN_LIST_SUCCESS, dataBox.customers).sendToTarget();
		}else if(a_cmsg.mEventCode == 8010){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					getSharedPreferences("app_settings", MODE_PRIVATE).edit().putBoolean("is_auto_login", false).commit();
					Intent intent = new Intent(context,LoginAct.class);
					intent.putExtra("tag", 0);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
				}
			});	
		}else{
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(context,a_cmsg.mEventMsg,Toast.LENGTH_SHORT).show();
				}
			});		
		}
	}
	/**
	 * Looks for the chosen customer's id in the fresh list and replaces the held object with the
	 * server copy. No match, or an empty list, drops the customer and restores the defaults.
	 */
	private void setCustomer(Message msg){
		ArrayList<CEDJCustomer> list = (ArrayList<CEDJCustomer>) msg.obj;
		if(list.size() > 0){
			for(int i = 0; i < list.size(); i++){
				// Ids are compared as strings; if ids repeat, the last match wins.
				if(customer.id.equals(list.get(i).id)){
					customer = list.get(i);
					havaCustomer = true;
				}
			}
			if(havaCustomer){
				orderPhoneV.setText(customer.mobile);
				placeV.setText(customer.customer_name);
				jifeiNameV.setText(customer.price_template_name);
				// An order tap that started this fetch goes on to tryOrder only after a match, so
				// the order uses the refreshed data.
				if(isorder){
					isorder = false;
					tryOrder();
				}
			}else{
				if(isorder){
					isorder = false;
					Toast.makeText(context,"请重新选择客户",Toast.LENGTH_SHORT).show();
				}
				// Ends the customer mode: the user's own phone, an empty pickup, and the stored
				// template name.
				setDefault();
			}
		}else{
			if(isorder){
				isorder = false;
				Toast.makeText(context,"请重新选择客户",Toast.LENGTH_SHORT).show();
			}
			setDefault();
		}
	}
	/**
	 * Clearing isRetFromContactSel lets the next setInfo put the user's own number back.
	 */
	private void setDefault(){
		isRetFromContactSel = false;
		isOrigin = false;
		havaCustomer = false;
		orderPhoneV.setText(mainApp.mAppData.mCurrentUser.mMobile);
		placeV.setText("");
		CEDJPrice price = ParamSetHelper.getCurrentPriceTemplate(mainApp);
		if(price != null)
			jifeiNameV.setText(price.prices.name);
	}
	
	/**
	 * Sends the pickup chosen after a failed location check as the user's saved address. The
	 * profile fields depend on the user type, and the reply arrives as event 455 in saveInfo.
	 */
	private void saveAddress(){
		final UserEditBean userEdit = new UserEditBean();
		// Employee types add no profile fields, so their edit sends only the address data.
		switch (AppData.userType) {
		case AppData.USER_TYPE_MERCHANT:
		case AppData.USER_TYPE_MERCHANT_EMPLOYEE:
			userEdit.fanli_type = "yongjin";
			userEdit.name = mainApp.getAppData().mCurrentUser.mName;
			userEdit.company_id = mainApp.getAppData().mCurrentUser.company_id;
			break;
		case AppData.USER_TYPE_PARTNER:
			userEdit.fanli_type = "personal";
			userEdit.name = mainApp.getAppData().mCurrentUser.mName;
			userEdit.id_card = mainApp.getAppData().mCurrentUser.id_card;
			break;
		case AppData.USER_TYPE_COMPANY:
			userEdit.fanli_type = "daijia";
			userEdit.name = mainApp.getAppData().mCurrentUser.mName;
			userEdit.company = mainApp.getAppData().mCurrentUser.company;
			userEdit.id_card = mainApp.getAppData().mCurrentUser.id_card;
			break;
		case AppData.USER_TYPE_PARTNER_EMPLOYEE:
			break;
		case AppData.USER_TYPE_COMPANY_EMPLOYEE:
			break;
		default:
			break;
		}
		
		// Merchant types save the picked point's own coordinates, parsed from receiveItem inside
		// the task.
		if(AppData.userType ==  AppData.USER_TYPE_MERCHANT || AppData.userType ==  AppData.USER_TYPE_MERCHANT_EMPLOYEE){
			try {
			MainApp.executorService.execute(new Runnable(){
				@Override
				public void run() {
					CoreLayer.getInstance().doUserEdit(mCoreListener, mainApp.mCoreData,
							AppUtils.getDoUserEditParams(mainApp.getAppData().mCurrentUser.mToken,mainApp.getAppData().
									mCurrentUser.mID,
								MainAct.this.receiveItem.pos, Double.parseDouble(MainAct.this.receiveItem.lati), 
								Double.parseDouble(MainAct.this.receiveItem.logi) ,userEdit,
								mainApp.getAppData().mCurrentUser.recommender));
				}
			});	
			}catch(Exception e){
				Toast.makeText(context,"经纬度为空，请重新定位",Toast.LENGTH_SHORT).show();
			}
		}else{
			// Other types save the picked label together with the app's current geocoded position
			// instead of the picked point's coordinates.
			MainApp.executorService.execute(new Runnable(){
			@Override
			public void run() {
				CoreLayer.getInstance().doUserEdit(mCoreListener, mainApp.mCoreData,
						AppUtils.getDoUserEditParams(mainApp.getAppData().mCurrentUser.mToken,mainApp.getAppData().
								mCurrentUser.mID,
						MainAct.this.receiveItem.pos,mainApp.getAppData().mGeoLatitude, 
						mainApp.getAppData().mGeoLongitude, userEdit,
						mainApp.getAppData().mCurrentUser.recommender));
				}
			});	
		}
		
	}
	
	/**
	 * On code 200 the server's user record replaces the current user completely and is saved as
	 * the default info.
	 */
	private void saveInfo(CoreMsg a_cmsg){
		if(a_cmsg.mEventCode == 200) {
			CEDJDataBox data_box = (CEDJDataBox) a_cmsg.mEventObject;
			// Later reads of mCurrentUser, such as mAddressLat in initMerchant, see the updated
			// address.
			mainApp.getAppData().mCurrentUser = data_box.mUser;		
			mainApp.getAppData().saveDefault_info(context);				
		}else {
			runOnUiThread(new Runnable(){		
			@Override
			public void run() {
					loadingPd.dismiss();
					Toast.makeText(context,a_cmsg.mEventMsg,Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Handles every reply that is not about templates. The spinner is closed before dispatch, so
	 * each branch only needs to report its result.
	 */
	CoreMsgListener mCoreListener = new CoreMsgListener() {
		public void onCoreMsg(CoreMsg a_cmsg) {
			// Event types: 456 order, 428 order list, 466 commission, 468 customer list, 455
			// profile edit. Any other type only closes the spinner.
			loadingPd.dismiss();
			if(a_cmsg.mEventType == 456){
				agentOrderReg(a_cmsg);
			}else if(a_cmsg.mEventType == 428){
				userViewReceive(a_cmsg);
			}else if(a_cmsg.mEventType == 466) {
				checkYongjinRet(a_cmsg);
			}else if(a_cmsg.mEventType == 468){
				getOrgin(a_cmsg);
			}else if(a_cmsg.mEventType == 455){
				saveInfo(a_cmsg);
			}
		}
	};
}
