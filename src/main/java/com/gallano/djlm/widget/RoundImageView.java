/*
 * Draws the view's image as the largest circle that fits inside the padding, with the image scaled
 * to cover the whole circle. onDraw gets a bitmap through getBitmap, builds a scale-and-centre
 * transform in mMatrix and paints the circle with a clamped BitmapShader that carries that
 * transform. With no drawable it falls back to ImageView's own drawing.
 */
package com.gallano.djlm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片：把图片缩放铺满后裁成控件内最大的圆
 */
public class RoundImageView extends ImageView {

	/**
	 * Anti-aliased so the circle's edge is smooth; its shader is replaced on every draw.
	 */
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused across draws; setScale resets it each time, so no earlier transform carries over.
	 */
	private Matrix mMatrix = new Matrix();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = getBitmap(getDrawable());
		if (bitmap == null) {
			super.onDraw(canvas);
			return;
		}
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// The diameter is the shorter content side; for example, a 200x120 content box gives a
		// 120-pixel circle centred in the box.
		int size = Math.min(w, h);
		// When padding leaves no room, nothing at all is drawn, not even the default image.
		if (size <= 0) {
			return;
		}
		// 缩放到铺满圆并居中
		float scale = Math.max((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		// The larger ratio makes the shorter bitmap side match the diameter: a 400x200 bitmap with
		// size 100 gets scale max(0.25, 0.5) = 0.5, so it becomes 200x100 and its sides are
		// cropped.
		mMatrix.setScale(scale, scale);
		// Moves the scaled bitmap's centre onto (cx, cy); in the example, a 200-wide image centred
		// at cx = 60 starts at x = -40.
		mMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		canvas.drawCircle(cx, cy, size / 2f, mPaint);
	}

	/**
	 * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new ARGB_8888
	 * bitmap, and this happens on every onDraw.
	 */
	private Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		// Drawables without an intrinsic size use the view's size, at least 1x1, because
		// createBitmap rejects zero dimensions.
		if (dw <= 0 || dh <= 0) {
			dw = Math.max(getWidth(), 1);
			dh = Math.max(getHeight(), 1);
		}
		Bitmap bitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, dw, dh);
		drawable.draw(canvas);
		return bitmap;
	}
}
