/*
 * Shows a list of CEDJCustomer rows, each with its customer_name and a selection marker. The row
 * whose id equals the stored id gets the selected drawable, and every other row gets the default
 * one. setid changes the stored id without notifying the list, so the new marker appears only when
 * rows are next bound.
 */
package com.gallano.djlm.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartetia.taxi.core.djentity.CEDJCustomer;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;

import java.util.ArrayList;

public class OriginAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Activity act;
	private MainApp mainApp;
	public ArrayList<Object> itemList = new ArrayList<Object>();

	public OriginAdapter(Context context) {
		this.act = (Activity) context;
		this.mainApp = (MainApp) act.getApplication();
		inflater = LayoutInflater.from(context);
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

	private String id = "";

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every entry is cast to CEDJCustomer, so itemList must hold only that type.
		CEDJCustomer obj = (CEDJCustomer) getItem(position);
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.origin_item, parent, false);
			holder = new Holder();
			holder.origin_name = (TextView) convertView.findViewById(R.id.origin_name);
			holder.selected_tv = (TextView) convertView.findViewById(R.id.selected_tv);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		initOrderItemV(holder, obj, position);

		return convertView;
	}

	@SuppressLint("NewApi")
	private void initOrderItemV(Holder holder, CEDJCustomer row, int pos) {
		// id is never null, so this comparison cannot throw; a null row.id simply counts as not
		// selected.
		if (id.equals(row.id)) {
			holder.selected_tv.setBackground(act.getResources().getDrawable(R.drawable.list_icon_zidingyi_xuanzhong));
		} else {
			holder.selected_tv.setBackground(act.getResources().getDrawable(R.drawable.list_icon_zidingyi_moren));
		}
		holder.origin_name.setText(row.customer_name);
	}

	class Holder {
		TextView origin_name;
		TextView selected_tv;
	}

	/**
	 * A null argument is stored as the empty string, which keeps id non-null for the equals call
	 * in initOrderItemV.
	 */
	public void setid(String id1) {
		if (id1 != null) {
			id = id1;
		} else {
			id = "";
		}
	}
}
