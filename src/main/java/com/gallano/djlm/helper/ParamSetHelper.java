/*
 * Static helpers for price templates and their time ranges. loadPriceFromServer fetches templates
 * on the shared executor and, on success, stores them in mainApp.mAppData.priceArr. The lookup and
 * naming methods read that same list, so they see whatever the latest successful load put there.
 * checkTime24 checks whether start and end times typed in paired fields join up to cover a whole
 * day.
 */
package com.gallano.djlm.helper;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.EditText;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEDJPrice;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.util.TimeC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ParamSetHelper {
	public static final String PARAM_SET_EDIT_TEMPLATE_ID = "edit_template_id";
	public static final String PARAM_TEMPLATE = "add";
	/**
	 * Message code sent to the caller's handler once a template load has stored its results.
	 */
	public static final int MSG_TEMPLATE_VIEW_SUC = 3232001;

	/**
	 * One range of the day in minutes from midnight, both ends inclusive, so values run from 0 to
	 * 1439.
	 */
	static class TimeSpan{
		int sta;
		int end;
	}

	//判断是否能够拼凑成24小时
	public static boolean checkTime24(EditText[] v1Arr, EditText[] v2Arr){
		ArrayList<TimeSpan> arr = new ArrayList<ParamSetHelper.TimeSpan>();

		// v1Arr and v2Arr are read as paired start and end fields, so v2Arr must be at least as
		// long as v1Arr; a pair with either side blank is skipped.
		for (int i = 0; i < v1Arr.length; i++) {
			if(TextUtils.isEmpty(v1Arr[i].getText().toString()) ||
					TextUtils.isEmpty(v2Arr[i].getText().toString())){
				continue;
			}
			int sta = TimeC.hhmm2Minute(v1Arr[i].getText().toString());
			int end = TimeC.hhmm2Minute(v2Arr[i].getText().toString());
			if(end >= sta){
				TimeSpan timeSpan = new TimeSpan();
				timeSpan.sta = sta;
				timeSpan.end = end;
				arr.add(timeSpan);
			}else{
				TimeSpan timeSpan1 = new TimeSpan();
				timeSpan1.sta = sta;
				timeSpan1.end = 23*60 + 59;
				arr.add(timeSpan1);

				TimeSpan timeSpan2 = new TimeSpan();
				timeSpan2.sta = 0;
				timeSpan2.end = end;
				arr.add(timeSpan2);				
			}
		}

		//没有填写任何时间段时无法覆盖24小时
		if (arr.isEmpty()) {
			return false;
		}

		Collections.sort(arr, new Comparator<TimeSpan>() {
			public int compare(TimeSpan v1, TimeSpan v2) {
				return v1.sta >= v2.sta ? 1 : -1;
			}
		});

		// Full coverage needs the first span to start at 00:00, the last sorted span to end at
		// 23:59, and each span to begin exactly one minute after the previous one ends, so gaps
		// and overlaps both fail; e.g. 08:00–20:00 plus 20:01–07:59 sort to 0–479, 480–1200,
		// 1201–1439 and return true.
		if (arr.get(0).sta == 0 && arr.get(arr.size()-1).end == 23*60 + 59) {
			for (int i = 1; i < arr.size(); i++) {
				if (arr.get(i-1).end + 1 != arr.get(i).sta) {
					return false;
				}
			}

			return true;
		}			

		return false;
	}


	//加载模板
	public static void loadPriceFromServer(final Context context, final MainApp mainApp, final Handler handler){
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", mainApp.mAppData.mCurrentUser.mToken);

		final CoreMsgListener msgListener = new CoreMsgListener() {
			@Override
			public void onCoreMsg(CoreMsg cmsg) {
				// Only event code 200 is handled; any other result leaves the stored templates as
				// they were and sends no message.
				if (cmsg.mEventCode == 200) {
					CEDJDataBox data_box = (CEDJDataBox) cmsg.mEventObject;
					try{
						//加载具体模板的时候
						mainApp.mAppData.priceArr = data_box.priceArr;
						mainApp.mAppData.djx = data_box.djx;

						// Sent only after both fields are stored, so the handler sees the new
						// data.
						handler.sendEmptyMessage(MSG_TEMPLATE_VIEW_SUC);
					}catch (Exception e) {
						e.printStackTrace();
					}		
				}
			}

		};
		// The request runs off the calling thread, so this method returns before any result
		// arrives.
		MainApp.executorService.execute(new Runnable() {
			public void run() {
				CoreLayer.getInstance().doTemplateView(msgListener,
						mainApp.mCoreData, params);
			}
		});
	}


	//获取当前正在使用的模板
	public static CEDJPrice getCurrentPriceTemplate(MainApp mainApp){
		CEDJPrice cedjPrice = null;

		// Returns the first template whose template_id equals the current user's, or null when
		// none match, including when priceArr is empty.
		for (CEDJPrice priceTemp : mainApp.mAppData.priceArr) {
			if(mainApp.getAppData().mCurrentUser.template_id.equals(priceTemp.prices.template_id)){
				cedjPrice = priceTemp;
				break;
			}
		}

		return cedjPrice;
	}


	//根据模板ID获取模板
	public static CEDJPrice getPriceTemplateByTemplateId(MainApp mainApp, String template_id){
		CEDJPrice cedjPrice = null;

		for (CEDJPrice priceTemp : mainApp.mAppData.priceArr) {
			// template_id must not be null, because equals is called on it.
			if(template_id.equals(priceTemp.prices.template_id)){
				cedjPrice = priceTemp;
				break;
			}
		}

		return cedjPrice;
	}



	//获得新的模板名称
	public static String getNewTemplateName(MainApp mMainApp) {
		// n starts at the list size plus one and goes up until no template has the prefix followed
		// by n as its name; e.g. with two templates, one already named with suffix 3, the result
		// ends in 4.
		int n = mMainApp.mAppData.priceArr.size()+1;
		while(true){
			String defalutStr = "自定义模板"+n;
			boolean isExist = false;
			for (CEDJPrice cedjPrice : mMainApp.mAppData.priceArr) {
				if(defalutStr.equals(cedjPrice.prices.name)){
					isExist = true;
				}
			}
			if(!isExist){
				return defalutStr;
			}
			n++;
		}		
	}


}
