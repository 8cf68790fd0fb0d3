package com.gallano.djlm.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 单行显示，过长的文字在末尾显示省略号（用于出发地、目的地）
 */
public class EllipsizeText extends TextView {

	public EllipsizeText(Context context) {
		super(context);
		init();
	}

	public EllipsizeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
