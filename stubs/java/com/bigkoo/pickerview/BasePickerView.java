// Stand-in for Android-PickerView's BasePickerView, built in code from the app's callers: a panel
// laid over the activity's content (android.R.id.content), dimming the screen, with a bar of
// "取消", the title and "确定" above a row of wheels (plain NumberPickers). "确定" hands the
// wheels to the subclass, then both buttons take the panel away.
package com.bigkoo.pickerview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.utils.GravityUtil;

public abstract class BasePickerView {
	protected final Context context;
	protected final TextView tvTitle;
	private final ViewGroup decorView;
	private final FrameLayout rootView;
	private final LinearLayout contentContainer;
	private final LinearLayout wheelsLayout;

	public BasePickerView(Context context) {
		this.context = context;
		decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView()
				.findViewById(android.R.id.content);

		rootView = new FrameLayout(context);
		rootView.setBackgroundColor(0x60000000);
		rootView.setClickable(true); // 挡住下层界面的点击

		contentContainer = new LinearLayout(context);
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		contentContainer.setBackgroundColor(Color.WHITE);
		rootView.addView(contentContainer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));

		LinearLayout topBar = new LinearLayout(context);
		topBar.setGravity(Gravity.CENTER_VERTICAL);
		topBar.setBackgroundColor(Color.parseColor("#f5f5f5"));
		Button btnCancel = new Button(context);
		btnCancel.setText("取消");
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		tvTitle = new TextView(context);
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setTextSize(18);
		tvTitle.setTextColor(Color.parseColor("#333333"));
		Button btnSubmit = new Button(context);
		btnSubmit.setText("确定");
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit();
				dismiss();
			}
		});
		topBar.addView(btnCancel);
		topBar.addView(tvTitle, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		topBar.addView(btnSubmit);
		contentContainer.addView(topBar);

		wheelsLayout = new LinearLayout(context);
		wheelsLayout.setGravity(Gravity.CENTER);
		contentContainer.addView(wheelsLayout);
	}

	/** Adds a wheel and the label after it; returns the label for setting its text. */
	protected TextView addWheel(NumberPicker wheel) {
		wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); // 只滚动，不弹键盘
		wheelsLayout.addView(wheel);
		TextView label = new TextView(context);
		label.setTextSize(16);
		label.setTextColor(Color.parseColor("#333333"));
		wheelsLayout.addView(label);
		return label;
	}

	/** Called by "确定" before the panel goes away. */
	protected abstract void onSubmit();

	public void show() {
		if (rootView.getParent() != null) {
			return;
		}
		decorView.addView(rootView);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
		if (GravityUtil.hasBottomGravity(params.gravity)) { // 从底部滑入
			Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
					Animation.RELATIVE_TO_SELF, 0);
			in.setDuration(250);
			contentContainer.startAnimation(in);
		}
	}

	/**
	 * Removes the panel at once and is private; Android-PickerView's dismiss() is public and
	 * slides the panel out before removing it.
	 */
	private void dismiss() {
		decorView.removeView(rootView);
	}
}
