/*
 * Holds the app's shared user and location state, saves it to the private "df" preferences file
 * and restores it at startup. init loads the saved fields into mCurrentUser and the geo fields,
 * then opens the "app_settings" preferences. saveDefault_info writes the same keys back, first
 * deriving the static userType from fanli_type and sub_mobile. Because userType is static, every
 * instance and any class reading AppData.userType sees the value from the latest load or save.
 */
package com.gallano.djlm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.gartetia.taxi.core.djentity.CEDJPrice;
import com.gartetia.taxi.core.djentity.CEDJUser;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;

public class AppData {

	public static final int UPLOAD_IMG_TYPE_AVATAR = 100;
	/**
	 * User type codes stored under df_user_type; dealUserType picks one of these six from
	 * fanli_type and from whether sub_mobile is empty.
	 */
	public static final int USER_TYPE_MERCHANT = 1;
	public static final int USER_TYPE_MERCHANT_EMPLOYEE = 2;
	public static final int USER_TYPE_PARTNER = 3;
	public static final int USER_TYPE_COMPANY = 4;
	public static final int USER_TYPE_PARTNER_EMPLOYEE = 5;
	public static final int USER_TYPE_COMPANY_EMPLOYEE = 6;
	/**
	 * Static, so shared by all instances; starts as USER_TYPE_MERCHANT, is overwritten by
	 * getDefault_info, and is overwritten by saveDefault_info when fanli_type is one of the three
	 * values dealUserType knows.
	 */
	public static int userType = USER_TYPE_MERCHANT;
	
	// 用户信息
	public CEDJUser mCurrentUser = null;

	/**
	 * Created by MainApp.initBaiduLoc only when running in the app's own process; in any other
	 * process it stays null and mLocationInit stays false.
	 */
	public LocationClient mLocationClient;
	public boolean mLocationInit;
	public LocationClientOption mLocationClientOption;
	public long mGeoTime = 0;
	/**
	 * Written by the location listener; saved as float, so a latitude such as 39.9151234 comes
	 * back only to within about 0.000004.
	 */
	public double mGeoLatitude = 0.0;
	public double mGeoLongitude = 0.0;
	public String mGeoPos = "";

	public int uploadImgType;
	public String uploadImgOrderIdStr = "";
	/**
	 * Opened in init with MODE_MULTI_PROCESS, separate from the "df" file that holds the user
	 * fields; null until init runs.
	 */
	public SharedPreferences mSettings;
	public boolean needFinishBucketImgChoose = false;
	public boolean needToImgChooseFolder = true;
	public String tempIcon = "";
	public String mCurrentCity = "";
	public String recommender ="";
	public ArrayList<CEDJPrice> priceArr=new ArrayList<CEDJPrice>();
	public String djx = "";

	/**
	 * Starts with an empty CEDJUser so the save, load and isLogin paths can dereference
	 * mCurrentUser; its fields hold saved values only after init.
	 */
	public AppData() {
		mCurrentUser = new CEDJUser();
	}

	/**
	 * Every key written here must match the key read in getDefault_info, or that value is lost on
	 * the next start.
	 */
	public void saveDefault_info(Context context) {
		SharedPreferences settings = context.getSharedPreferences("df",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("recommender", mCurrentUser.recommender);
		editor.putString("df_mobile", mCurrentUser.mMobile);
		editor.putString("df_uid", mCurrentUser.mToken);
		editor.putInt("df_total", mCurrentUser.mOrderTotal);
		editor.putInt("df_show", mCurrentUser.mOrderShow);
		editor.putInt("df_noshow", mCurrentUser.mOrderNoshow);
		editor.putInt("df_userid", mCurrentUser.mID);
		editor.putLong("df_score", mCurrentUser.mScore);

		// SharedPreferences has no double type, so coordinates are narrowed to float here and
		// widened again on load.
		editor.putFloat("df_geolatitude", (float) mGeoLatitude);
		editor.putFloat("df_geolongitude", (float) mGeoLongitude);
		editor.putString("df_geopos", mGeoPos);

		editor.putString("df_invitecode", mCurrentUser.mInviteCode);

		editor.putString("fanli_type", mCurrentUser.fanli_type);

		editor.putString("df_name", mCurrentUser.mName);
		editor.putString("df_gender", mCurrentUser.mGender);
		editor.putInt("df_coupons", mCurrentUser.mCouponNum);

		editor.putFloat("df_addresslat", (float) mCurrentUser.mAddressLat);
		editor.putFloat("df_addresslng", (float) mCurrentUser.mAddressLng);
		editor.putString("df_address", mCurrentUser.mAddress);

		editor.putFloat("df_workaddrlat", (float) mCurrentUser.mWorkAddressLat);
		editor.putFloat("df_workaddrlng", (float) mCurrentUser.mWorkAddressLng);
		editor.putString("df_workadd", mCurrentUser.mWorkAddress);
		editor.putString("df_avatar", mCurrentUser.avatar);
		editor.putString("template_id", mCurrentUser.template_id);
		editor.putString("df_company", mCurrentUser.company);
		editor.putString("df_id_card", mCurrentUser.id_card);
		editor.putString("df_company_id", mCurrentUser.company_id);
		editor.putString("df_sub_mobile", mCurrentUser.sub_mobile);
		
		// userType is recomputed just before it is stored, so the saved df_user_type matches the
		// saved fanli_type and sub_mobile whenever fanli_type is a known value.
		dealUserType(mCurrentUser);
		editor.putInt("df_user_type", userType);
		
		// commit writes synchronously, so the values are on disk before this method returns.
		editor.commit();
	}

	/**
	 * fanli_type chooses the pair and sub_mobile the member: empty sub_mobile gives the first
	 * type, non-empty gives the employee type. For example "personal" with sub_mobile "" yields
	 * USER_TYPE_PARTNER (3). Any other fanli_type, including empty or null, leaves userType as it
	 * was. The parameter shadows the field of the same name.
	 */
	private void dealUserType(CEDJUser mCurrentUser) {
		String yongjin = "yongjin";
		String personal = "personal";
		String companyfanli = "daijia";
		
		if (yongjin.equals(mCurrentUser.fanli_type)) {
			if (TextUtils.isEmpty(mCurrentUser.sub_mobile)) {	//商家
				userType = USER_TYPE_MERCHANT;
			}else {
				userType = USER_TYPE_MERCHANT_EMPLOYEE;	//商家员工
			}
		} else if (personal.equals(mCurrentUser.fanli_type)) {	//返钱
			if (TextUtils.isEmpty(mCurrentUser.sub_mobile)) {
				userType = USER_TYPE_PARTNER;
			} else {	
				userType = USER_TYPE_PARTNER_EMPLOYEE;
			}
		} else if (companyfanli.equals(mCurrentUser.fanli_type)) {	//公司返佣
			if (TextUtils.isEmpty(mCurrentUser.sub_mobile)) {
				userType = USER_TYPE_COMPANY;
			}else {
				userType = USER_TYPE_COMPANY_EMPLOYEE;
			}
		}
		
		
	}

	/**
	 * Loads the saved state first, then opens app_settings; callers must run this before reading
	 * mSettings.
	 */
	public void init(Context context) {
		getDefault_info(context);
		mSettings = context.getSharedPreferences("app_settings",
				Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Unsaved keys fall back to empty strings and zeros, gender to "1" and userType to 1,
	 * USER_TYPE_MERCHANT. sub_mobile is loaded too, so a later saveDefault_info recomputes the
	 * same userType.
	 */
	public void getDefault_info(Context context) {
		SharedPreferences settings = context.getSharedPreferences("df",
				Context.MODE_PRIVATE);
		mCurrentUser.recommender = settings.getString("recommender", "");
		mCurrentUser.mMobile = settings.getString("df_mobile", "");
		mCurrentUser.mToken = settings.getString("df_uid", "");
		mCurrentUser.mOrderTotal = settings.getInt("df_total", 0);
		mCurrentUser.mOrderShow = settings.getInt("df_show", 0);
		mCurrentUser.mOrderNoshow = settings.getInt("df_noshow", 0);
		mCurrentUser.mID = settings.getInt("df_userid", 0);
		mCurrentUser.mScore = settings.getLong("df_score", 0);
		mCurrentUser.fanli_type = settings.getString("fanli_type", "");

		mGeoPos = settings.getString("df_geopos", "");
		mGeoLatitude = settings.getFloat("df_geolatitude", 0);
		mGeoLongitude = settings.getFloat("df_geolongitude", 0);

		mCurrentUser.mInviteCode = settings.getString("df_invitecode", "");

		mCurrentUser.mName = settings.getString("df_name", "");
		mCurrentUser.mGender = settings.getString("df_gender", "1");
		mCurrentUser.mCouponNum = settings.getInt("df_coupons", 0);

		mCurrentUser.mAddress = settings.getString("df_address", "");
		mCurrentUser.mAddressLat = settings.getFloat("df_addresslat", 0);
		mCurrentUser.mAddressLng = settings.getFloat("df_addresslng", 0);

		mCurrentUser.mWorkAddress = settings.getString("df_workadd", "");
		mCurrentUser.mWorkAddressLat = settings.getFloat("df_workaddrlat", 0);
		mCurrentUser.mWorkAddressLng = settings.getFloat("df_workaddrlng", 0);

		mCurrentUser.avatar = settings.getString("df_avatar", "");
		mCurrentUser.template_id = settings.getString("template_id", "");
		mCurrentUser.company = settings.getString("df_company", "");
		mCurrentUser.id_card = settings.getString("df_id_card", "");
		mCurrentUser.company_id = settings.getString("df_company_id", "");
		mCurrentUser.sub_mobile = settings.getString("df_sub_mobile", "");
		userType = settings.getInt("df_user_type", USER_TYPE_MERCHANT);
	}

	/**
	 * A never-saved token loads as "", so a fresh install reports not logged in.
	 */
	public boolean isLogin() {
		return mCurrentUser != null && mCurrentUser.mToken != null
				&& mCurrentUser.mToken.length() > 0;
	}

	
}
