/*
 * Shows a list of SubAction topics as rows with an image, a name and an optional description.
 * Tapping a row opens TopicDetailActivity with that SubAction in the "SUB_ACTION" extra. Rows are
 * recycled through an ItemHolder kept as the view tag; update rebinds the holder to the new topic
 * and redraws it.
 */
package com.dranovel.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.net.SubAction;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.AsyncImageCache.NetworkImageGenerator;
import com.dranovel.market.ui.TopicDetailActivity;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;

import java.util.List;

/**
 * 专题adapter
 */
public class TopicAdapter extends BaseAdapter {

	private Context context;
	private List<SubAction> listData;
	private AsyncImageCache asyncImageCache;

	public TopicAdapter(Context context, List<SubAction> list, AsyncImageCache asyncImageCache) {
		this.context = context;
		this.listData = list;
		this.asyncImageCache = asyncImageCache;
	}
	
	@Override
	public int getCount() {
		// Assumes listData is non-null, unlike getItem.
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		// Yields null rather than throwing for a null list or an out-of-range position.
		SubAction info = null;
		try {
			info = listData == null ? null : listData.get(position);
		} catch (IndexOutOfBoundsException e) {
		}
		return info;
	}

	@Override
	public long getItemId(int position) {
		// All rows share id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SubAction info = listData.get(position);
		final ItemHolder holder;
		// A new row injects views and draws once; a recycled row reuses its holder and redraws
		// with the new topic.
		if (convertView == null) 
		{
			holder = new ItemHolder(info);
			convertView = View.inflate(context, R.layout.topic_item, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
			holder.refresh();
		} 
		else 
		{
			holder = (ItemHolder) convertView.getTag();
			holder.update(info);
		}
		
		// The listener is set again on each bind, so the captured info matches the current
		// position rather than the row's earlier use.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(context,TopicDetailActivity.class);				
				it.putExtra("SUB_ACTION", info);
				context.startActivity(it);
			}
		});
		
		return convertView;
	}
	
	private class ItemHolder{

		@ViewInject(R.id.topic_img)
		ImageView icon;

		@ViewInject(R.id.topic_name)
		TextView name;

		@ViewInject(R.id.topic_desc)
		TextView brief;
		
		private SubAction info;

		public ItemHolder(SubAction info) {
			this.info = info;
		}

		public void update(SubAction info) {
			this.info = info;
			refresh();
		}

		public void refresh() {
			//change text of UI
			name.setText(info.getName());
			String text = info.getDesc();
			// An empty description hides the text view so the row collapses. Visibility is
			// restored when text appears, because a recycled row may still have it hidden.
			if(TextUtils.isEmpty(text)){
				if(brief.getVisibility() == View.VISIBLE){
					brief.setVisibility(View.GONE);
				}
			}else{
				if(brief.getVisibility() == View.GONE){
					brief.setVisibility(View.VISIBLE);
				}
				brief.setText(text);
			}
			// Skips the image load and logs when the cache or the injected ImageView is null,
			// leaving the previous image in place.
			if (asyncImageCache != null && icon != null)
			{
				asyncImageCache.displayImage(true, icon, R.drawable.item_default_logo, 
						new NetworkImageGenerator(info.getImgUrl(), info.getImgUrl()), false);
			}else{
				Log.e("gchk", "asyncImageCache =  "+asyncImageCache + "icon = " + icon);
			}
		}
	}
}
