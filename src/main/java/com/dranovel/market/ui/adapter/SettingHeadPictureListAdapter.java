/*
 * Shows a list of strings, one per row, in dialog_listitem rows. Each string goes into the row's
 * setting_head_picture_item text view, which is kept as the row's tag so recycled rows skip the
 * lookup.
 */
package com.dranovel.market.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranovel.market.R;

import java.util.ArrayList;

public class SettingHeadPictureListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> data;
	private LayoutInflater mInflater;
	/**
	 * Holds the text view of the row being bound; getView reassigns it on every call.
	 */
	private TextView headPictureItem;

	public SettingHeadPictureListAdapter(Context context, ArrayList<String> data) {
		this.context = context;
		this.data = data;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dialog_listitem,
					null);
			headPictureItem = (TextView) convertView.findViewById(R.id.setting_head_picture_item);
			convertView.setTag(headPictureItem);
		}else {
			headPictureItem = (TextView) convertView.getTag();
		}
		headPictureItem.setText(data.get(position));
		
		return convertView;
	}

}
