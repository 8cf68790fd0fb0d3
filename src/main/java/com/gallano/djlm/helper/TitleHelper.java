/*
 * Sets a screen's title text and wires its back button to an action chosen by a type code.
 */
package com.gallano.djlm.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.gallano.djlm.R;
import com.gallano.djlm.act.FragAct;

public class TitleHelper {
	public static final int TYPE_FINISH = 100;
	public static final int TYPE_PARAM_SET_SEL = 101;

	//自动设置UI
	public static void initTitle(final Context context, View view, String title, final int type){
		((TextView)view.findViewById(R.id.title)).setText(title);
		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBack(context, type);
			}
		});

	}

	
	/**
	 * TYPE_FINISH closes the context only when it is an Activity; TYPE_PARAM_SET_SEL needs a
	 * FragAct context, or the cast throws; any other code does nothing.
	 */
	private static void doBack(Context context, int type) {
		switch (type) {
		case TYPE_FINISH:
			if(context instanceof Activity){
				((Activity)context).finish();
			}
			break;
		case TYPE_PARAM_SET_SEL:
			((FragAct)context).doToParamSet();
			break;
		default:
			break;
		}
	}

	/**
	 * Uses finishing the activity as the default back action.
	 */
	public static void initTitle(final Context context, View view, String title){
		initTitle(context, view, title, TYPE_FINISH);
	}

}
