/*
 * Backs a single-choice list of LocationItem rows, showing each row's key and marking one chosen
 * row. Callers fill the public itemList directly and call setPosition to move the mark.
 * setPosition invalidates the list, so every visible row is rebuilt through getView and
 * initOrderItemV.
 */
package com.gallano.djlm.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.util.LocationItem;

import java.util.ArrayList;

public class MerchantsSearchAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Activity act;
	private MainApp mainApp;
	public ArrayList<LocationItem> itemList = new ArrayList<LocationItem>();

	public MerchantsSearchAdapter(Context context) {
		this.act = (Activity) context;
		this.mainApp = (MainApp) act.getApplication();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Position of the marked row. The starting value of -1 matches no position, so no row is
	 * marked until setPosition is called.
	 */
	private int cur = -1;

	public void setPosition(int pos) {
		cur = pos;
		// Invalidating makes rows already on screen bind again, which clears the mark from the
		// previously chosen row.
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	public Object getItem(int position) {
		return itemList.get(position);
	}

	private static final int TYPE_INFO = 0;
	private static final int TYPE_ORDER = 1;
	private static final int TYPE_NUM = 2;

	/**
	 * Rows are split by whether the entry is a String; a LocationItem entry always falls into
	 * TYPE_ORDER.
	 */
	public int getItemViewType(int position) {
		Object obj = getItem(position);
		if (obj instanceof String) {
			return TYPE_INFO;
		} else {
			return TYPE_ORDER;
		}
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_NUM;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocationItem obj = (LocationItem) getItem(position);
		final Holder holder;
		// A recycled view keeps its Holder in its tag, so the findViewById lookups run only once
		// per inflated row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.merchantssearch_item, parent, false);
			holder = new Holder();
			holder.merchants_item = (RelativeLayout) convertView.findViewById(R.id.merchants_item);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.choose = (ImageView) convertView.findViewById(R.id.choose);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		initOrderItemV(holder, obj, position);

		return convertView;
	}

	@SuppressLint({ "ResourceAsColor", "NewApi" })
	private void initOrderItemV(Holder holder, LocationItem row, int pos) {
		// Both branches set visibility and background, because a recycled row may still carry the
		// mark of another position.
		if (cur == pos) {
			holder.choose.setVisibility(View.VISIBLE);
			holder.merchants_item.setBackground(act.getResources().getDrawable(R.color.color457fb6));
		} else {
			holder.choose.setVisibility(View.GONE);
			holder.merchants_item.setBackground(null);
		}
		holder.title.setText(row.key);
	}

	class Holder {
		TextView title;
		ImageView choose;
		RelativeLayout merchants_item;
	}
}
