/*
 * Color and background setters that resolve resource ids through the given context, plus a format
 * check for ID card numbers.
 */
package com.gallano.djlm.util;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class TextUtils {
	public static void setTextColor(TextView tv,int color,Context mContext){
		// color is a color resource id, not a color value; it is looked up in the context's
		// resources.
		tv.setTextColor(mContext.getResources().getColor(color));
	}
	
	public static void setTextColor(Button bt,int color,Context mContext){
		bt.setTextColor(mContext.getResources().getColor(color));
	}
	
	public static void setEditColor(EditText ed,int color,Context mContext){
		ed.setTextColor(mContext.getResources().getColor(color));
	}
	
	public static void setBackgroundColor(ScrollView sv,int color,Context mContext){
		sv.setBackgroundColor(mContext.getResources().getColor(color));
	}
	

	/**
	 * Unlike the other setters, this takes a drawable id and does not use the context.
	 */
	public static void setBackground(Button bv,int drawable,Context mContext){
		bv.setBackgroundResource(drawable);
	}
	
	/**
	 * 校验身份证号
	 * @param text 身份证号
	 * @return 是否符合格式
	 */
	public static boolean personIdValidation(String text) {  
        // Accepts exactly 15 digits, exactly 18 digits, or 17 digits followed by a lowercase x; an
        // uppercase X or any separator fails, and a null text throws.
        String regx = "[0-9]{17}x";  
        String reg1 = "[0-9]{15}";  
        String regex = "[0-9]{18}";  
        return text.matches(regx) || text.matches(reg1) || text.matches(regex);  
	}
}
