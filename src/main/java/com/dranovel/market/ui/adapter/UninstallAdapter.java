/*
 * Adapter that lists installed apps for uninstalling, one row for each GetAppInfo. Rows are
 * inflated from uninstall_item, their views are bound by annotation injection into an ItemHolder
 * kept as the view's tag, and rows are reused through convertView. notify swaps in a new list and
 * redraws; each bind gives the row's button an UninstallClickListener for that row's app.
 */
package com.dranovel.market.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.net.req.GetAppInfo;
import com.dranovel.market.tools.Tools;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ViewInject;

import java.util.List;

/**
 * 本地应用卸载列表adapter
 * 每行显示图标、名称、版本和大小，卸载按钮交给{@link UninstallClickListener}
 */
public class UninstallAdapter extends BaseAdapter {

	/**
	 * UninstallClickListener用它打开系统卸载界面
	 */
	Context context;
	/**
	 * May be null, which getCount treats as an empty list.
	 */
	private List<GetAppInfo> listData;

	/**
	 * The list is stored by reference, so changes the caller makes to it appear at the next
	 * notifyDataSetChanged.
	 */
	public UninstallAdapter(Context context, List<GetAppInfo> list, ListView listView) {
		this.context = context;
		this.listData = list;
	}

	/**
	 * 换成新的应用列表并刷新
	 */
	public void notify(List<GetAppInfo> list) {
		this.listData = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listData == null ? 0 : listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GetAppInfo info = listData.get(position);
		ItemHolder holder;
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = View.inflate(context, R.layout.uninstall_item, null);
			// Fills the holder's @ViewInject fields from the inflated row. The holder is then
			// stored as the tag so later binds skip the view lookups.
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		holder.refresh(info);
		return convertView;
	}

	/**
	 * A non-static inner class, so refresh can use the adapter's context and pass the adapter
	 * itself to the listener.
	 */
	private class ItemHolder {
		@ViewInject(R.id.appIcon)
		private ImageView icon;
		@ViewInject(R.id.appName)
		private TextView name;
		@ViewInject(R.id.appVersion)
		private TextView version;
		@ViewInject(R.id.appSize)
		private TextView size;
		@ViewInject(R.id.unninstallApp)
		private Button uninstall;

		public void refresh(GetAppInfo info) {
			icon.setImageDrawable(info.getIcon());
			name.setText(info.getAppName());
			version.setText(context.getString(R.string.uninstall_app_version, info.getVersion()));
			size.setText(Tools.convertBToBig(info.getSize()));
			// 每次绑定都换监听器，复用的行卸载的是当前显示的应用
			uninstall.setOnClickListener(new UninstallClickListener(UninstallAdapter.this, info));
		}
	}
}
