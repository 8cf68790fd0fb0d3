/*
 * Edits the signed-in user's profile on a screen whose rows, title and validation depend on
 * AppData.userType. onCreate builds the form, copies the stored avatar into tempIcon and asks
 * CoreLayer for the merchant category list on a worker thread. Every onResume refills the fields
 * from the stored user, the cached name and any location that arrived through the broadcast
 * receiver. Saving checks the visible fields, may upload a newly picked avatar, and then calls
 * doUserEdit. Both core calls answer through mCoreListener, and the receiver registered in
 * initControls must be unregistered in onDestroy.
 */
package com.gallano.djlm.act;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CELMClassification;
import com.gallano.djlm.AppData;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.entity.UserEditBean;
import com.gallano.djlm.helper.TitleHelper;
import com.gallano.djlm.util.AppUtils;
import com.gallano.djlm.util.HttpClientC;
import com.gallano.djlm.util.LocationItem;
import com.cf.mediachooser.BucketHomeFragmentActivity;
import com.cf.mediachooser.HomeFragmentActivity;
import com.cf.mediachooser.MediaChooserConstants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoSetAct extends BaseAct {
	Context context;
	private MainApp mMainApp;

	private ImageView icon_bg;
	private ImageView iconV;
	private TextView nameInfoV;
	private TextView userTypeV;
	private EditText nameV;
	private View addressAllV;
	private TextView addressV;
	private EditText phoneV;
	private ProgressDialog loadingPd;
	private LinearLayout categoryAllV;// 商家类型的总布局，方便显示和隐藏
	private EditText categoryV;
	private View sfzAllV;
	private EditText sfzV;
	private View contactAllV;
	private EditText contactV;
	private ImageView name_im;
	/**
	 * Default labels shown until doShangjiaTypesRet replaces this array with the server's names.
	 * Its indexes must stay aligned with categoryArr, which is null until then, so doCategory
	 * refuses to open the picker before isCategoryReady is set.
	 */
	String[] categoryNameArr={"餐馆","酒吧","KTV/夜总会","茶馆","按摩/足疗","宾馆","其他"};
	private boolean isCategoryReady=false;
	/**
	 * Index pre-checked in the picker: the entry whose name matches the user's company_id,
	 * otherwise the last one tapped, starting at 0.
	 */
	private int categoryWhich=0;
	/**
	 * Sent as company_id by save for merchant users; it stays 0 if nothing matched and nothing was
	 * picked.
	 */
	private int category;//  商家类型
	/**
	 * Holds the typed name across onPause, so setInfo does not overwrite an unsaved edit with the
	 * stored name when the screen resumes, for example after returning from the location picker.
	 */
	private String name="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_info_set);
		context = this;
		mMainApp = (MainApp) getApplication();

		TitleHelper.initTitle(context, findViewById(R.id.title_all), "信息设置");
		initControls();
		// Starts tempIcon from the stored avatar so setAvatar shows it first; a successful upload
		// in save replaces it with the returned img value.
		mMainApp.mAppData.tempIcon = mMainApp.mAppData.mCurrentUser.avatar;
		MainApp.executorService.execute(new Runnable() {

			@Override
			public void run() {
				// The reply arrives as event 464 in mCoreListener; until it does, tapping the
				// category field only shows a wait toast.
				CoreLayer.getInstance().doShangjiaTypes(mCoreListener,mMainApp.mCoreData, new HashMap<String, String>());
			}
		});
		name=mMainApp.mAppData.mCurrentUser.mName;
		//从用户ＡＰＰ信息中获取出发地的经纬度
		receiveItem.lati=mMainApp.mAppData.mCurrentUser.mAddressLat+"";
		receiveItem.logi=mMainApp.mAppData.mCurrentUser.mAddressLng+"";
	}


	private void initControls() {
		findViewById(R.id.replace_phone).setOnClickListener(mClickListener);
		
		iconV = (ImageView) findViewById(R.id.icon);
		findViewById(R.id.to_choose_icon).setOnClickListener(mClickListener);
		icon_bg = (ImageView)findViewById(R.id.icon_bg);
		loadingPd=new ProgressDialog(AppUtils.getLightThemeDialogContext(this));
		loadingPd.setCancelable(true);
		loadingPd.setMessage("请稍候...");
		
		findViewById(R.id.save).setOnClickListener(mClickListener);
		nameV = (EditText) findViewById(R.id.name);
		addressAllV=findViewById(R.id.address_all);
		addressV = (TextView) findViewById(R.id.address);
		phoneV = (EditText) findViewById(R.id.phone);
		name_im = (ImageView) findViewById(R.id.name_im);
		//监听从目的地选择界面返回的结果
		reactionFromLocationProcess = new ReactionFromLocationSelectProcess();
		// The location picker's choice comes back as a broadcast on this action, tagged with the
		// from extra set below; the receiver is unregistered in onDestroy.
		IntentFilter reactionfilter = new IntentFilter();
		reactionfilter.addAction("com.gallano.djlm.locationselect");
		registerReceiver(reactionFromLocationProcess, reactionfilter);
		//选择目的地地址
		addressV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InfoSetAct.this,LocationSelectActivity.class);
				// ReactionFromLocationSelectProcess applies the result to addressV only when this
				// tag comes back in the broadcast.
				intent.putExtra("from", "booking_order_loc");
				startActivity(intent);
			}
		});
		 categoryAllV = (LinearLayout) findViewById(R.id.category_all);
		categoryV = (EditText) findViewById(R.id.category);
		categoryV.setOnClickListener(mClickListener);
		sfzAllV = findViewById(R.id.sfz_all);
		sfzV = (EditText) findViewById(R.id.sfz);
		contactAllV = findViewById(R.id.contact_all);
		contactV = (EditText) findViewById(R.id.contact);
		nameInfoV = (TextView) findViewById(R.id.name_info);
		userTypeV = (TextView) findViewById(R.id.user_type);
		initUserTypeView();//根据不同的身份，设置界面的显示效果，文字的的变化
		
	}

	private void initUserTypeView() {
		// Merchant has no break and shares the merchant-employee branch. Each branch hides the
		// rows that save does not check for that type and retitles the screen over the onCreate
		// title. A type that matches no case leaves every row visible, and save then sends an
		// unfilled UserEditBean.
		switch (AppData.userType) {
		case AppData.USER_TYPE_MERCHANT://车主
			
		case AppData.USER_TYPE_MERCHANT_EMPLOYEE://商户
			userTypeV.setText("商户信息");
			TitleHelper.initTitle(context, findViewById(R.id.title_all), "商户信息");
			sfzAllV.setVisibility(View.GONE);
			contactAllV.setVisibility(View.GONE);	
			break;
			
		case AppData.USER_TYPE_PARTNER://合伙人
			userTypeV.setText("合伙人信息");
			TitleHelper.initTitle(context, findViewById(R.id.title_all), "合伙人信息");
			nameInfoV.setText("您的姓名");
			contactAllV.setVisibility(View.GONE);
			categoryAllV.setVisibility(View.GONE);
			addressAllV.setVisibility(View.GONE);
			name_im.setImageDrawable(getResources().getDrawable(R.drawable.huming));
			nameV.setHint("请输入您的姓名");
			
			break;
		case AppData.USER_TYPE_COMPANY://公司司机
			userTypeV.setText("公司信息");
			TitleHelper.initTitle(context, findViewById(R.id.title_all), "公司信息");
			nameInfoV.setText("公司名称");
			name_im.setImageDrawable(getResources().getDrawable(R.drawable.shanghuleixing));
			contactV.setHint("请填写负责人姓名");
			nameV.setHint("请填写公司名称");
			sfzV.setHint("请填写负责人身份证号码");
			categoryAllV.setVisibility(View.GONE);
			addressAllV.setVisibility(View.GONE);
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the fields are refilled each time.
		setInfo();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(reactionFromLocationProcess);
	}
	private void setInfo() {
		nameV.requestFocus();
		// For company users, nameV holds the company name and contactV the person's name, matching
		// how save maps them back.
		if (AppData.userType==AppData.USER_TYPE_COMPANY) {
			nameV.setText(mMainApp.mAppData.mCurrentUser.company);
		}else {
			nameV.setText(name);
		}
		
		addressV.setText(mMainApp.mAppData.mCurrentUser.mAddress);
		phoneV.setText(mMainApp.mAppData.mCurrentUser.mMobile);
		setAvatar();
		
		if(AppData.userType==AppData.USER_TYPE_COMPANY){
			contactV.setText(mMainApp.mAppData.mCurrentUser.mName);
		}
		// Phone, ID number and contact are always reloaded from the stored user, while name and
		// address keep in-screen edits through name and receiveItem.
		sfzV.setText(mMainApp.mAppData.mCurrentUser.id_card);
		// A picked location wins over the stored address, because pos is non-empty once the
		// receiver has stored a location.
		if(null!=receiveItem.pos&&receiveItem.pos.length()>0){
			addressV.setText(receiveItem.pos);
		}
	}
	
	/**
	 * Picks the image source in the order tempIcon, stored avatar, bundled drawable, and loads it
	 * asynchronously. Each listener sets the bitmap as iconV's background and uses the white ring
	 * on icon_bg only when a bitmap arrived. Failures and cancellations leave the current image in
	 * place.
	 */
	private void setAvatar() {
		//判断是否是从本地更改了头像
		if(!TextUtils.isEmpty(mMainApp.mAppData.tempIcon)){
			ImageLoader.getInstance().loadImage(mMainApp.mAppData.tempIcon,new ImageLoadingListener() {
	
				@Override
				public void onLoadingStarted(
						String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri,
						View view, FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri,
						View view, Bitmap bitmap) {
					iconV.setBackgroundDrawable(new BitmapDrawable(bitmap));
					if(bitmap!=null){//设置头像的边框改变
						icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circlewhite));
					}else{
						icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circle));
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri,
						View view) {
					
				}
			});
		}else if (!TextUtils.isEmpty(mMainApp.mAppData.mCurrentUser.avatar)) {
			//如果本地没有更改头像，就显示用户原有的头像
			ImageLoader.getInstance().loadImage(mMainApp.mAppData.mCurrentUser.avatar,new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(
						String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri,
						View view, FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri,
						View view, Bitmap bitmap) {
					iconV.setBackgroundDrawable(new BitmapDrawable(bitmap));
					if(bitmap!=null){//设置头像的边框改变
						icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circlewhite));
					}else{
						icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circle));
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri,
						View view) {
					
				}
			});
		}else {
			String drawable = "drawable://2130837594";
			ImageLoader.getInstance().loadImage(drawable,new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(
						String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri,
						View view, FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri,
						View view, Bitmap bitmap) {
					iconV.setBackgroundDrawable(new BitmapDrawable(bitmap));
					if(bitmap!=null){//设置头像的边框改变
						icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circlewhite));
					}else{
						icon_bg.setImageDrawable(getResources().getDrawable(R.drawable.round_circle));
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri,
						View view) {
					
				}
			});
		}
	}



	@Override
	protected void onPause() {
		super.onPause();

		// An empty field is not cached, so clearing the name and leaving brings the previous value
		// back on resume.
		if (!TextUtils.isEmpty(nameV.getText().toString()))
		{
			name = nameV.getText().toString();
		}

	}

	private void doCategory() {
		// categoryArr is filled only by a successful category reply; this guard keeps the picker
		// from indexing a null array.
		if (!isCategoryReady) {
			Toast.makeText(context, "请稍候", Toast.LENGTH_SHORT).show();
		}else {
			new AlertDialog.Builder(context).setTitle("请选择").setIcon(android.R.drawable.ic_dialog_info)
			.setSingleChoiceItems(categoryNameArr, categoryWhich, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					categoryWhich=which;
					// which indexes both arrays, which doShangjiaTypesRet sizes from the same
					// list.
					category=categoryArr[which];
					categoryV.setText(categoryNameArr[which]);
					dialog.dismiss();
				}
			}).setNegativeButton("取消", null).show();
		}
	}

	private void save() {
		// Fields left unset keep UserEditBean's defaults; which ones are filled depends on the
		// user type.
		final UserEditBean userEdit = new UserEditBean();
		// Merchant falls through to merchant-employee. Every branch returns with a toast if any
		// required visible field is empty, before the progress dialog is shown.
		switch (AppData.userType) {
		case AppData.USER_TYPE_MERCHANT://车主
			
		case AppData.USER_TYPE_MERCHANT_EMPLOYEE://商家
			if (!TextUtils.isEmpty(categoryV.getText().toString())&&!TextUtils.isEmpty(nameV.getText().toString())&&!TextUtils.isEmpty(addressV.getText().toString())&&!TextUtils.isEmpty(phoneV.getText().toString())) {
				userEdit.fanli_type="yongjin";
				userEdit.name=nameV.getText().toString();
				// For merchants, company_id carries the category id, which is 0 when nothing was
				// matched or picked.
				userEdit.company_id=""+category;
			}else {
				Toast.makeText(context, "输入不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case AppData.USER_TYPE_PARTNER://合伙人
			if (!TextUtils.isEmpty(nameV.getText().toString())&&!TextUtils.isEmpty(sfzV.getText().toString())&&!TextUtils.isEmpty(phoneV.getText().toString())) {
				userEdit.fanli_type="personal";
				userEdit.name=nameV.getText().toString();
				userEdit.id_card=sfzV.getText().toString();
			}else {
				Toast.makeText(context, "输入不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case AppData.USER_TYPE_COMPANY://公司
			if (!TextUtils.isEmpty(nameV.getText().toString())&&!TextUtils.isEmpty(contactV.getText().toString())&&!TextUtils.isEmpty(sfzV.getText().toString())&&!TextUtils.isEmpty(phoneV.getText().toString())) {
				userEdit.fanli_type="daijia";
				// For companies, the person's name goes in name and nameV's text goes in company,
				// matching how setInfo filled the two fields.
				userEdit.name=contactV.getText().toString();
				userEdit.company=nameV.getText().toString();
				userEdit.id_card=sfzV.getText().toString();
			}else {
				Toast.makeText(context, "输入不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		}
		// Dismissed by mCoreListener or by the failure paths in the worker below.
		loadingPd.show();
		MainApp.executorService.execute(new Runnable() {
			
			@Override
			public void run() {
				
				// An avatar is uploaded only when exactly one image was picked. toChooseIcon
				// resets pathL and caps the chooser at one, so in every other case the profile
				// edit is sent directly.
				if (HomeFragmentActivity.pathL.size() == 1) { 
					String url = "https://m.service.example/api/data.php";
					HashMap<String, String> params = new HashMap<String, String>();
					HttpClientC.addDefaultData(params, mMainApp.mCoreData);
					params.put("type", "upload_avatar");
					params.put("uid", mMainApp.getAppData().mCurrentUser.mToken);
					params.put("orderid", "1");
					ArrayList<String> filenameL = new ArrayList<String>();
					ArrayList<Bitmap> bitmapL = new ArrayList<Bitmap>();
					int i;
					for (i = 0; i < HomeFragmentActivity.pathL.size(); i++) {
						//补充对图片的处理
						try {
							String path = HomeFragmentActivity.pathL.get(i);
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;// 先取得图片的尺寸
							BitmapFactory.decodeFile(path, options);
							int outWidth = options.outWidth;
							// 求出长宽应当缩放的倍数，inSampleSize应该为倍数的2^n
							BitmapFactory.Options options1 = new BitmapFactory.Options();
							// Subsamples to roughly 320 pixels wide, using the width from the
							// bounds-only pass. A 1280-wide photo gives 4 and a 1000-wide one
							// gives 3. Anything under 320 gives 0, which BitmapFactory treats as
							// full size.
							options1.inSampleSize = outWidth / 320;	
								
							Bitmap bitmap = BitmapFactory.decodeFile(path, options1);// 按缩放比例解码图片
							bitmapL.add(bitmap);
							filenameL.add("imgs" + i);
						}catch (Error e) {
							e.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					
					// Each bitmap is posted under the matching filenameL name, which is imgs0 for
					// the single avatar.
					String res = HttpClientC.postBmpAsJpg(url, params,filenameL, bitmapL);
					boolean suc=false;
					if (!res.equals(HttpClientC.HTTP_CLIENT_FAIL)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(res);
							if (jsonObject!=null) {
								// getString throws if the reply lacks an error key; that lands in
								// the catch and counts as a failure, just like a code other than
								// 200.
								jsonObject.getString("error");
								int code=jsonObject.getInt("code");
								if (code==200) {
									suc=true;
									// toChooseIcon sets uploadImgType to 100; only then does the
									// returned img replace tempIcon for setAvatar.
									if(mMainApp.mAppData.uploadImgType==100){//修改用户头像
										mMainApp.mAppData.tempIcon=jsonObject.optString("img");
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (!suc) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								loadingPd.dismiss();
								Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
							}
						});
						// A failed upload stops here, so the profile fields are not sent either.
						return;
					}
				}
				//修改用户信息
				if (AppData.userType==AppData.USER_TYPE_MERCHANT||AppData.userType==AppData.USER_TYPE_MERCHANT_EMPLOYEE) {
					// Double.parseDouble throws on text that is not a number. The catch turns that
					// into a prompt to pick the location again instead of an edit request.
					try {
						CoreLayer.getInstance().doUserEdit(mCoreListener, mMainApp.mCoreData, 
								AppUtils.getDoUserEditParams(
										mMainApp.getAppData().mCurrentUser.mToken,
										mMainApp.getAppData().mCurrentUser.mID,
										addressV.getText().toString().trim(),
										Double.parseDouble(receiveItem.lati),
										Double.parseDouble(receiveItem.logi),
										userEdit,mMainApp.getAppData().mCurrentUser.recommender));
					}catch (Exception e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadingPd.dismiss();
								Toast.makeText(context, "经纬度为空，请重新选择出发地", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}else {
					CoreLayer.getInstance().doUserEdit(mCoreListener, mMainApp.mCoreData, 
							AppUtils.getDoUserEditParams(
									mMainApp.getAppData().mCurrentUser.mToken,
									mMainApp.getAppData().mCurrentUser.mID,
									addressV.getText().toString().trim(),
									mMainApp.getAppData().mGeoLatitude,
									mMainApp.getAppData().mGeoLongitude,
									userEdit,mMainApp.getAppData().mCurrentUser.recommender));
				}
			}
		});
		
		
	}

	private ReactionFromLocationSelectProcess reactionFromLocationProcess;
	/**
	 * Receives the location picker's result. It stores whatever location arrives but shows it in
	 * addressV only when the from tag matches; the next setInfo also prefers receiveItem.pos.
	 */
	private class ReactionFromLocationSelectProcess extends BroadcastReceiver{

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			if(intent.getAction().equals("com.gallano.djlm.locationselect")){
				String froms = intent.getStringExtra("from");
				receiveItem = (LocationItem) intent.getSerializableExtra("location");

				if(null!=receiveItem && froms.equals("booking_order_loc")){
					addressV.setText(receiveItem.pos);
				}
			}
		}
	}
	
	
	
	/**
	 * Category ids parallel to categoryNameArr; null until the first successful category reply.
	 */
	int[] categoryArr;

	/**
	 * Handles both core replies. A successful profile edit replaces mCurrentUser with the returned
	 * user and persists it before confirming; any other code shows the server's message. A
	 * successful category list goes to doShangjiaTypesRet, while a failed one leaves
	 * isCategoryReady false.
	 */
	CoreMsgListener mCoreListener = new CoreMsgListener() {

		@Override
		public void onCoreMsg(CoreMsg cmsg) {
			loadingPd.dismiss();
			if (cmsg.mEventType == 455) {// 修改用户信息
				if (cmsg.mEventCode == 200) {
					CEDJDataBox data_box = (CEDJDataBox) cmsg.mEventObject;
					mMainApp.getAppData().mCurrentUser = data_box.mUser;
					mMainApp.mAppData.saveDefault_info(context);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loadingPd.dismiss();
							Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loadingPd.dismiss();
							Toast.makeText(context, cmsg.mEventMsg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else if (cmsg.mEventType == 464) {// 商家类型列表
				if (cmsg.mEventCode == 200) {
					doShangjiaTypesRet(cmsg);
				}
			}
		}
	};
	
	/**
	 * Rebuilds both arrays from the server list, parsing each entry's name as the numeric id and
	 * using its value as the label. The entry whose name equals the user's company_id becomes the
	 * preselected index, and its label is posted to categoryV on the UI thread. isCategoryReady is
	 * set only after both arrays are complete.
	 */
	private void doShangjiaTypesRet(CoreMsg cmsg) {
		List<CELMClassification> classificationL=(List<CELMClassification>) cmsg.mEventObject;
		categoryNameArr=new String[classificationL.size()];
		categoryArr=new int[classificationL.size()];
		for (int i = 0; i < classificationL.size(); i++) {
			 CELMClassification classification	=classificationL.get(i);
			categoryNameArr[i]=classification.value;
			categoryArr[i]=Integer.valueOf(classification.name);
			if(mMainApp.mAppData.mCurrentUser.company_id.equals(classification.name)){
				categoryWhich=i;
				category=categoryArr[i];
				final String currentCategoryName=classification.value;//用户所选的商户名称
				runOnUiThread(new Runnable() {
					// 更新界面
					@Override
					public void run() {
						categoryV.setText(currentCategoryName);
					}
				});
			}
		}
		isCategoryReady=true;
	}


	
	
	
	/**
	 * Prepares shared chooser state before opening the picker. A fresh empty pathL drops any
	 * earlier pick, the limit of one matches the single-image check in save, and uploadImgType 100
	 * tells save's upload to update tempIcon.
	 */
	private void toChooseIcon() {
		mMainApp.mAppData.needToImgChooseFolder = true;
		Intent intent = new Intent(context,
				BucketHomeFragmentActivity.class);
		//标记是头像上传过啦
		mMainApp.getAppData().uploadImgType=100;
		mMainApp.mAppData.needFinishBucketImgChoose = false;
		MediaChooserConstants.MAX_MEDIA_LIMIT = 1;
		MediaChooserConstants.SELECTED_MEDIA_COUNT = 0;
		HomeFragmentActivity.pathL = new ArrayList<String>();
		context.startActivity(intent);

	}

	LocationItem receiveItem = new LocationItem();

	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.to_choose_icon:
				toChooseIcon();// 获取头像
				break;
			case R.id.category:
				doCategory();//选择类型
				break;
			
			case R.id.replace_phone:
				replacephone();
				break;
			case R.id.save:
				save();//保存
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 切换手机号
	 */
	private void replacephone(){
		// Phone changes go through LoginAct; this screen only reloads the stored mobile in
		// setInfo.
		Intent intent = new Intent(context,LoginAct.class);
		intent.putExtra("tag", 3);
		context.startActivity(intent);
	}

}
