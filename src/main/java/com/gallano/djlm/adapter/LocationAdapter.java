package com.gallano.djlm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallano.djlm.R;
import com.gallano.djlm.util.LocationItem;

import java.util.ArrayList;

/**
 * 地点列表（搜索结果和历史记录）：每行显示名称 key 和地址 district
 */
public class LocationAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<LocationItem> itemList;

	public LocationAdapter(Context context, ArrayList<LocationItem> items) {
		inflater = LayoutInflater.from(context);
		itemList = items;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.location_item, parent, false);
			holder = new Holder();
			holder.location_name = (TextView) convertView.findViewById(R.id.location_name);
			holder.location_address = (TextView) convertView.findViewById(R.id.location_address);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		LocationItem item = itemList.get(position);
		holder.location_name.setText(item.key);
		holder.location_address.setText(item.district);
		return convertView;
	}

	class Holder {
		TextView location_name;
		TextView location_address;
	}
}
