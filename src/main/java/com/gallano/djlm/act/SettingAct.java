/*
 * Builds the settings screen, which shows the current user's name and phone and sets which menu
 * entries are visible for each user type on every resume. On creation it fetches extra profile
 * text on the shared executor; `mCoreListener` turns the reply into a message for `mHandler`,
 * which updates the view on the main thread. Tapping the charge entry keeps a template on the
 * server, stores the returned template id, reloads prices through `ParamSetHelper`, and only then
 * opens the charge screen. The loading dialog and the entry's clickable flag are held across that
 * chain until it succeeds or fails.
 */
package com.gallano.djlm.act;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.entity.LMClerkAndYJ;
import com.gallano.djlm.AppData;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.helper.ParamSetHelper;
import com.gallano.djlm.helper.TitleHelper;
import com.gallano.djlm.util.AppUtils;

import java.util.HashMap;

/**
 * Most work runs on `MainApp.executorService`, and all view changes are sent back to the main
 * thread.
 */
public class SettingAct extends BaseAct
{
	private MainApp mainApp;
	private Context context;
	private View cumtomerAllV;
	private TextView zhiweiV;
	/**
	 * Set only when the profile fetch succeeds; its `more` text fills the `gaoji_info` view.
	 */
	private LMClerkAndYJ lmClerkAndYJ;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting);

		context = this;
		mainApp = ((MainApp) getApplication());

		TitleHelper.initTitle(context, findViewById(R.id.title_all), "设置");

		initControls();
		
		// Not cancelable, so the user cannot close it; it is dismissed only on a keep-template
		// failure or on the template-success message.
		loadingPd = new ProgressDialog(context);
		loadingPd.setMessage("请稍候...");
		loadingPd.setCancelable(false);
		
    	// Starts the profile fetch once per creation, not on each resume.
    	MainApp.executorService.execute(mGetWebRunnable);
	}
	
	private void initControls()
	{
		findViewById(R.id.to_info).setOnClickListener(mClickListener);
		findViewById(R.id.to_charge).setOnClickListener(mClickListener);
		findViewById(R.id.to_order).setOnClickListener(mClickListener);
		findViewById(R.id.logout).setOnClickListener(mClickListener);
		findViewById(R.id.to_yongjin).setOnClickListener(mClickListener);
		findViewById(R.id.to_employer).setOnClickListener(mClickListener);
		findViewById(R.id.to_yongjin_set).setOnClickListener(mClickListener);
		findViewById(R.id.bind_wx).setOnClickListener(mClickListener);
		
		zhiweiV = (TextView) findViewById(R.id.zhiwei);
		cumtomerAllV = findViewById(R.id.to_customer);
		cumtomerAllV.setOnClickListener(mClickListener);
	}
	
	/**
	 * Shared by `keep_template` and the reply handlers, so there is at most one visible loading
	 * dialog.
	 */
	private ProgressDialog loadingPd;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so a change of user type or name made elsewhere shows when the
		// user returns.
		setInfo();
	}

	private void setInfo()
	{
		// Company accounts and their employees show the company name; every other type shows the
		// personal name.
		if (AppData.userType == AppData.USER_TYPE_COMPANY || AppData.userType == AppData.USER_TYPE_COMPANY_EMPLOYEE)
			((TextView) findViewById(R.id.name)).setText(mainApp.mAppData.mCurrentUser.company);
		else
			((TextView) findViewById(R.id.name)).setText(mainApp.mAppData.mCurrentUser.mName);
		
		((TextView) findViewById(R.id.phone)).setText(mainApp.mAppData.mCurrentUser.mMobile);

		// Each branch only sets the views it names, so any view a branch leaves alone keeps its
		// layout default or its state from an earlier call.
		if (AppData.userType == AppData.USER_TYPE_MERCHANT)
		{
			zhiweiV.setText("");
			zhiweiV.setBackgroundResource(R.drawable.jinglibiaoqian);
			findViewById(R.id.to_order).setVisibility(View.VISIBLE);
			findViewById(R.id.to_info).setVisibility(View.VISIBLE);
			findViewById(R.id.to_charge).setVisibility(View.VISIBLE);
			findViewById(R.id.to_yongjin).setVisibility(View.VISIBLE);
			findViewById(R.id.to_employer).setVisibility(View.VISIBLE);
			findViewById(R.id.to_yongjin_set).setVisibility(View.VISIBLE);
			cumtomerAllV.setVisibility(View.GONE);
		}
		else if (AppData.userType == AppData.USER_TYPE_MERCHANT_EMPLOYEE || AppData.userType == AppData.USER_TYPE_PARTNER_EMPLOYEE || AppData.userType == AppData.USER_TYPE_COMPANY_EMPLOYEE)
		{
			zhiweiV.setText("");
			zhiweiV.setBackgroundResource(R.drawable.yuangongbiaoqian);
			findViewById(R.id.to_order).setVisibility(View.VISIBLE);
			findViewById(R.id.to_info).setVisibility(View.GONE);
			findViewById(R.id.to_charge).setVisibility(View.GONE);
			findViewById(R.id.to_yongjin).setVisibility(View.GONE);
			findViewById(R.id.to_employer).setVisibility(View.GONE);
			findViewById(R.id.to_yongjin_set).setVisibility(View.GONE);
			findViewById(R.id.bind_wx).setVisibility(View.GONE);
			cumtomerAllV.setVisibility(View.GONE);
		}
		else if (AppData.userType == AppData.USER_TYPE_COMPANY)
		{
			zhiweiV.setText("");
			zhiweiV.setBackgroundResource(R.drawable.gongsibiaoqian);
			cumtomerAllV.setVisibility(View.VISIBLE);
			// The advanced-info view is made visible only for companies; the profile fetch fills
			// in its text.
			findViewById(R.id.gaoji_info).setVisibility(View.VISIBLE);
		}
		else if (AppData.userType == AppData.USER_TYPE_PARTNER)
		{
			zhiweiV.setText("");
			zhiweiV.setBackgroundResource(R.drawable.hehuorenbiaoqian);
			cumtomerAllV.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.to_info:
					toInfo();
					break;
				case R.id.to_charge:
					// Disabled at once so repeated taps cannot send several keep requests; it is
					// enabled again on failure or on the template-success message.
					findViewById(R.id.to_charge).setClickable(false);
					keep_template();

					break;
				case R.id.to_order:
					toOrder();
					break;
				case R.id.logout:
					logout();
					break;
				case R.id.to_yongjin:
					yongjin();
					break;
				case R.id.to_employer:
					employer();
					break;
				case R.id.to_customer:
					toCustomer();
					break;
				case R.id.to_yongjin_set:
					toYongSet();
					break;
				case R.id.bind_wx:
					bindwx();
					break;
				default:
					break;
				}
		}

	};

	private void toCustomer()
	{
		Intent intent = new Intent(context, WebviewAct.class);
		// The tag values 5, 2 and 1 pick different pages in `WebviewAct`, and this class gives no
		// meaning for them.
		intent.putExtra("tag", 5);
		context.startActivity(intent);
	}

	protected void bindwx()
	{
		Intent intent = new Intent(context, BindWX.class);
		context.startActivity(intent);		
	}

	private void toYongSet()
	{
		Intent intent = new Intent(context, YongJinSetAct.class);
		context.startActivity(intent);
	}

	private void logout()
	{
		new AlertDialog.Builder(context).setTitle("提示").setMessage("确定退出登录?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{

						// `commit` writes synchronously, so auto-login is already off before the
						// login screen starts.
						getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
								.putBoolean("is_auto_login", false).commit();
						Intent intent = new Intent(context, LoginAct.class);
						intent.putExtra("tag", 0);
						// Clearing the task removes this screen and the others beneath it, so Back
						// cannot return to a logged-out session.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				}).show();
	}

	private void toOrder()
	{
		Intent intent = new Intent(context, OrderQuery.class);
		context.startActivity(intent);
	}

	private void toCharge()
	{
		Intent intent = new Intent(context, FragAct.class);
		// Only merchants get the template id and mode extras; for any other type `FragAct` starts
		// with no extras.
		if (AppData.userType == AppData.USER_TYPE_MERCHANT)
		{
			mainApp.mAppData.mSettings.edit()
					.putString("edit_template_id", mainApp.mAppData.mCurrentUser.template_id).commit();
			intent.putExtra("type", 2);
			mainApp.mAppData.mSettings.edit().putBoolean("add", false).commit();
		}
		context.startActivity(intent);
	}

	private void toInfo()
	{
		Intent intent = new Intent(context, InfoSetAct.class);
		context.startActivity(intent);
	}

	private void employer()
	{
		Intent intent = new Intent(context, WebviewAct.class);
		intent.putExtra("tag", 2);
		context.startActivity(intent);
	}

	private void yongjin()
	{
		Intent intent = new Intent(context, WebviewAct.class);
		intent.putExtra("tag", 1);
		context.startActivity(intent);
	}


	/**
	 * Shows the dialog on the main thread and then sends the request off it. The reply comes back
	 * through `KeepTemplateListener`.
	 */
	private void keep_template()
	{
		final HashMap<String, String> params = new HashMap<String, String>();
		loadingPd.show();
		params.put("uid", mainApp.mAppData.mCurrentUser.mToken);
		params.put("action", "default");
		
		MainApp.executorService.execute(new Runnable()
		{
			@Override
			public void run()
			{
				CoreLayer.getInstance().doKeepTemplate(KeepTemplateListener, mainApp.mCoreData, params);
			}
		});

	}

	private void keepTemplateRet(CoreMsg coreMsg)
	{
		// Event code 200 is treated as success here and in `mCoreListener`.
		if (coreMsg.mEventCode == 200)
		{
			 final CEDJDataBox data_box = (CEDJDataBox) coreMsg.mEventObject;
			 
			 // Moves to the main thread before updating the user's template id and saving it. The
			 // price load then reports back through `mHandler`.
			 runOnUiThread(new Runnable(){

				@Override
				public void run()
				{
					mainApp.getAppData().mCurrentUser.template_id = data_box.template_id;
					mainApp.getAppData().saveDefault_info(context);
					ParamSetHelper.loadPriceFromServer(context, mainApp, mHandler);
				}
				 
			 });
		}
		else
		{
			// On failure the button and dialog are reset here, and the error text is shown as a
			// toast through the `MSG_GET_WEB_FAILED` path below.
			runOnUiThread(new Runnable(){

				@Override
				public void run()
				{
					findViewById(R.id.to_charge).setClickable(true);
					loadingPd.dismiss();
				}

			});
			mHandler.obtainMessage(MSG_GET_WEB_FAILED, coreMsg.mEventMsg).sendToTarget();
		}
	}
	
	/**
	 * Message codes for `mHandler`. Because the switch also uses
	 * `ParamSetHelper.MSG_TEMPLATE_VIEW_SUC`, its value must differ from these three, or the
	 * duplicate case label will not compile.
	 */
	private final int MSG_GET_WEB_SUCCESS = 0;
	private final int MSG_GET_WEB_FAILED = 1;
	private final int MSG_GET_WEB_FAILED_TOKEN = 2;
	
	private Runnable mGetWebRunnable = new Runnable(){

		@Override
		public void run()
		{
			//根据用户的id来获取个人信息
			CoreLayer.getInstance().doGetWeb(mCoreListener, mainApp.mCoreData, AppUtils.getWebParams(mainApp.getAppData().mCurrentUser.mToken, mainApp.getAppData().mCurrentUser.mID, mainApp.getAppData().mCurrentUser.sub_mobile));
		}	
	};
	
    private CoreMsgListener mCoreListener = new CoreMsgListener() 
    {
		@Override
		public void onCoreMsg(CoreMsg coreMsg) 
		{
			if(coreMsg.mEventCode == 200)
			{
				// On success only the clerk entry is passed on; the rest of the data box is
				// dropped.
				CEDJDataBox dataBox = (CEDJDataBox)coreMsg.mEventObject;
				mHandler.obtainMessage(MSG_GET_WEB_SUCCESS, dataBox.lmClerkAndYJ).sendToTarget();
			}
			// 8010: the login token is no longer valid
			else if (coreMsg.mEventCode == 8010)
				mHandler.obtainMessage(MSG_GET_WEB_FAILED_TOKEN, coreMsg.mEventMsg).sendToTarget();
			else
				mHandler.obtainMessage(MSG_GET_WEB_FAILED, coreMsg.mEventMsg).sendToTarget();
		}
    };
    /**
     * Created when the activity is built, so it is bound to the main thread's looper and can
     * safely update views from replies that arrive off that thread.
     */
    private Handler mHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case MSG_GET_WEB_SUCCESS:
				lmClerkAndYJ = (LMClerkAndYJ)msg.obj;
				((TextView)findViewById(R.id.gaoji_info)).setText(lmClerkAndYJ.more);
				break;
			case MSG_GET_WEB_FAILED:
				AppUtils.toastMessageShort(SettingAct.this, (String) msg.obj);
				break;
			case MSG_GET_WEB_FAILED_TOKEN:
				// An invalid token sends the user back to login with the server's message.
				AppUtils.gotoLogin(SettingAct.this, (String) msg.obj);
				break;
			// sent once the default template has been kept and its prices loaded
			case ParamSetHelper.MSG_TEMPLATE_VIEW_SUC:
				findViewById(R.id.to_charge).setClickable(true);
				loadingPd.dismiss();
				// The charge screen opens only after the template is kept and its prices are
				// loaded, so it sees the updated template id.
				toCharge();
				break;
			default:
				break;
			}
		}
		
    };
    
    /**
     * Only event type 462 is handled; any other event reaching this listener is ignored, which
     * leaves the dialog up and the button disabled.
     */
    CoreMsgListener KeepTemplateListener = new CoreMsgListener() {
		
		@Override
		public void onCoreMsg(CoreMsg msg) {
			// 462: reply to the keep-template request
			if (msg.mEventType == 462) {
				keepTemplateRet(msg);
			}
		}
	};
}
