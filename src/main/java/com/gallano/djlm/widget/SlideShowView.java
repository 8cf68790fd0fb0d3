/*
 * Shows a swipeable image carousel with page dots laid over its bottom edge. init builds the
 * ViewPager and the dot row once. setdata rebuilds the image views and dots from the list,
 * installs a fresh SlideAdapter and restarts the timer. imageViews and dots share indices, so page
 * i lights dot i. slideRunnable reposts itself on handler until setdata or detaching from the
 * window removes it.
 */
package com.gallano.djlm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gartetia.taxi.core.entity.ADInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片轮播：服务器给的 ADInfo 图片逐张显示，可左右滑动，每隔几秒自动切到下一张；
 * 底部小圆点标出当前页。
 */
public class SlideShowView extends FrameLayout {

	/**
	 * Milliseconds between automatic page changes.
	 */
	private static final int INTERVAL = 4000;

	private ViewPager viewPager;
	private LinearLayout dotLayout;
	/**
	 * Replaced by the caller's own list in setdata.
	 */
	private List<ADInfo> adList = new ArrayList<ADInfo>();
	/**
	 * Page views read by SlideAdapter, index-matched to dots.
	 */
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private List<View> dots = new ArrayList<View>();
	/**
	 * Bound to the thread that creates the view, so slideRunnable runs there.
	 */
	private Handler handler = new Handler();

	public SlideShowView(Context context) {
		super(context);
		init(context);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dotLayout = new LinearLayout(context);
		dotLayout.setOrientation(LinearLayout.HORIZONTAL);
		dotLayout.setGravity(Gravity.CENTER);
		// Padding in pixels; at density 2.0 this is 20.
		int pad = dp(10);
		dotLayout.setPadding(pad, pad, pad, pad);
		addView(dotLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));
		// Both manual swipes and automatic changes arrive here, which keeps the lit dot in step
		// with the page.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
	}

	/**
	 * 填入要轮播的图片；loadingImg 是加载中的占位图，第一张图片加载完成后隐藏
	 */
	public void setdata(List<ADInfo> list, final RoundImageView loadingImg) {
		// Rebuilds from scratch: the old views and dots are dropped before the new ones are added.
		adList = list;
		imageViews.clear();
		dots.clear();
		dotLayout.removeAllViews();
		for (int i = 0; i < adList.size(); i++) {
			ADInfo info = adList.get(i);
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Only the first image's completion hides loadingImg; later images finishing do
			// nothing to it.
			final boolean first = i == 0;
			ImageLoader.getInstance().displayImage(info.getUrl(), imageView, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (first) {
						loadingImg.setVisibility(View.GONE);
					}
				}
			});
			imageViews.add(imageView);

			// A bare 8dp square; showDot gives it an oval background so it renders round.
			View dot = new View(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
			lp.leftMargin = dp(4);
			lp.rightMargin = dp(4);
			dotLayout.addView(dot, lp);
			dots.add(dot);
		}
		// A new adapter makes the pager read getCount again and build its pages from the new
		// imageViews.
		viewPager.setAdapter(new SlideAdapter());
		// Lights the first dot, matching the page a freshly set adapter shows first.
		showDot(0);
		// Removing the old callback first stops a second timer chain when setdata is called again.
		// A single image never advances on its own.
		handler.removeCallbacks(slideRunnable);
		if (imageViews.size() > 1) {
			handler.postDelayed(slideRunnable, INTERVAL);
		}
	}

	private Runnable slideRunnable = new Runnable() {
		@Override
		public void run() {
			// Wraps to the first page after the last: with 3 pages, 2 goes to (2+1) % 3 = 0.
			viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageViews.size());
			// Reposts itself, so pages keep changing every INTERVAL whatever the user swipes.
			handler.postDelayed(this, INTERVAL);
		}
	};

	/**
	 * Gives every dot a new oval drawable: opaque white for the selected page and semi-transparent
	 * grey for the others.
	 */
	private void showDot(int position) {
		for (int i = 0; i < dots.size(); i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == position ? 0xffffffff : 0x80888888);
			dots.get(i).setBackgroundDrawable(dot);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the timer once the view leaves the window. Attaching again does not restart it;
		// only setdata does.
		handler.removeCallbacks(slideRunnable);
	}

	/**
	 * Converts dp to pixels and truncates the result; 8dp at density 1.5 gives 12.
	 */
	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	/**
	 * The pages are the prebuilt imageViews. instantiateItem attaches one, and destroyItem
	 * detaches it, so the same view can be added again later.
	 */
	class SlideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = imageViews.get(position);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
