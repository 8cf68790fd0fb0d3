/*
 * Dialog that shows one layout and sizes and places its window from that layout root's own
 * layout_width, layout_height and layout_gravity. Unless an animation style is given, it picks a
 * slide animation from the resolved vertical gravity, defaulting to bottom.
 */
package com.gallano.djlm.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.gallano.djlm.R;
import com.bigkoo.pickerview.utils.GravityUtil;

public class FreeDialog extends Dialog {

    private final int mLayoutId;
    private final int mAnimStyle;

    public FreeDialog(Context context, int layoutId) {
        // -1 asks onCreate to choose the animation from the gravity.
        this(context, layoutId, -1);
    }

    public FreeDialog(Context context, int layoutId, int animStyleId) {
        super(context, R.style.FreeDialog);
        mLayoutId = layoutId;
        mAnimStyle = animStyleId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating against a FrameLayout parent without attaching makes the root's layout
        // attributes parse into FrameLayout.LayoutParams, which the cast below relies on.
        FrameLayout frameLayout = new FrameLayout(context);
        View view = inflater.inflate(mLayoutId, frameLayout, false);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        setContentView(view);

        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = layoutParams.width;
        attributes.height = layoutParams.height;
        // -1 is FrameLayout's value when the layout sets no gravity, so such dialogs sit at the
        // bottom.
        attributes.gravity = layoutParams.gravity == -1 ? Gravity.BOTTOM : layoutParams.gravity;
        // Below zero picks by gravity, above zero uses the given style, and zero keeps the theme's
        // animation. Example: layout_gravity "top|center_horizontal" is top, so it slides in from
        // above.
        if(mAnimStyle < 0) {
            if(GravityUtil.hasCenterVerticalGravity(attributes.gravity)) {
                attributes.windowAnimations = R.style.FreeDialogAnimationFromDownParent50;
            } else if(GravityUtil.hasTopGravity(attributes.gravity)) {
                attributes.windowAnimations = R.style.FreeDialogAnimationFromUpSelf100;
            } else {// 默认从底部向上滑动显示
                attributes.windowAnimations = R.style.FreeDialogAnimationFromDownSelf100;
            }
        } else if(mAnimStyle > 0) {
            attributes.windowAnimations = mAnimStyle;
        }
        window.setAttributes(attributes);
    }

}
