/*
 * Reads and writes the yongjin, user_income and taxi_income integers in the lmsp preferences file,
 * returning 70, 50 and 50 for keys not yet stored.
 */
package com.gallano.djlm.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {

	/**
	 * Cached on first use and then shared by all later calls, whatever context they pass.
	 */
	private static SharedPreferences sp;
	private static final String SP_NAME = "lmsp";

	/**
	 * 得到 yongjin value
	 * */
	public static int getYongjin(Context context) {
		sp = getSp(context);
		return sp.getInt("yongjin", 70);
	}

	public static int getUser_income(Context context) {
		sp = getSp(context);
		return sp.getInt("user_income", 50);
	}

	public static int getTaxi_income(Context context) {
		sp = getSp(context);
		return sp.getInt("taxi_income", 50);
	}

	/**
	 * 存储 yongjin value
	 * */
	public static void setYongjin(Context context, int yongjin, int user_income,
			int taxi_income) {
		sp = getSp(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("yongjin", yongjin);
		edit.putInt("user_income", user_income);
		edit.putInt("taxi_income", taxi_income);
		// commit writes all three values in one synchronous write before the method returns.
		edit.commit();
	}

	/**
	 * Changes only yongjin; user_income and taxi_income keep their stored values.
	 */
	public static void setYongjin(Context context, int yongjin) {
		sp = getSp(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("yongjin", yongjin);
		edit.commit();
	}

	// 得到SharedPreferences
	private static SharedPreferences getSp(Context context) {
		// Double-checked lock so that first calls made at the same time create one instance; only
		// the first caller's context is ever used.
		if (sp == null) {
			synchronized (SPUtil.class) {
				if (sp == null) {
					sp = context.getSharedPreferences(SP_NAME,
							Context.MODE_PRIVATE);
					return sp;
				}
			}
		}
		return sp;
	}

}
