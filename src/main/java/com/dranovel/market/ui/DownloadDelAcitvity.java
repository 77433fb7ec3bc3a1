/*
 * Lets the user tick downloading and downloaded entries in an expandable list and delete them one
 * after another behind a progress overlay. After confirmation, deleteItem snapshots the selected
 * count and calls deleteOne, which asks DownloadManager to delete entries; each completed cancel
 * reaches DownloadDelCallBack, which posts a message to delWaitingHandler. The handler advances
 * the counter and either requests the next deletion or posts the stop message that hides the
 * overlay. onResume attaches these cancel callbacks, onPause clears UI callbacks and tags, and
 * onDestroy removes the cancel callbacks.
 */
package com.dranovel.market.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.download.DownloadCallBack;
import com.dranovel.market.download.DownloadHandler;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;
import com.dranovel.market.download.DownloadManager.ManagerCallBack;
import com.dranovel.market.download.IDownloadTaskCancelCallBack;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.tools.CustomSimpleDiloag;
import com.dranovel.market.tools.T;
import com.dranovel.market.ui.adapter.DownloadDelAdapter;
import com.dranovel.market.view.DelProDialog;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.util.Arrays;
import java.util.List;

@ContentView(R.layout.download_delete_activity)
public class DownloadDelAcitvity extends Activity {
	@ViewInject(R.id.list)
	private ExpandableListView listView;
	@ViewInject(R.id.backImageView)
	private View backImg;
	@ViewInject(R.id.download_delete_activity)
	private FrameLayout deleteLayout;
	@ViewInject(R.id.selete_all)
	private ImageButton mSeleteAll;
	@ViewInject(R.id.selete_number)
	private TextView mSeleteNumber;
	@ViewInject(R.id.delete_btn)
	private TextView mDeleteBtn;

	private DownloadDelAdapter mAdapter;
	private AsyncImageCache asyncImageCache;
	private static final String TAG = "gchk";

	@OnClick(R.id.backImageView)
	public void onClick(View v) {
		finish();
	}

	private DelProDialog delProDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		asyncImageCache = AsyncImageCache.from(this);
		delProDialog = new DelProDialog(this,
				R.string.app_download_deleting, deleteLayout);
		
		// Drives the delete loop on the main thread. Example with 3 selected: each cancel message
		// raises currNumber to 1, then 2, refreshing the list and deleting again; at 3 the stop
		// message is posted instead.
		Handler.Callback callback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_SHOWING_PROGRESSDIALOG:
					currNumber++;
					delProDialog.setDelDialogText(getResources().getString(R.string.app_download_deleting) + "(" + currNumber + "/" + originNumber.checked + ")");
					if (currNumber == originNumber.checked) {
						delWaitingHandler.sendEmptyMessageDelayed(
								STOP_SHOWING_PROGRESSDIALOG, 0);
					} else {
						mAdapter.updateAdapter();
						deleteOne();
					}
					break;
				case STOP_SHOWING_PROGRESSDIALOG:
					// Stop hides the overlay and refreshes the list once more before checking
					// whether anything remains.
					delProDialog.setLayoutVisibility(LinearLayout.GONE);
					mAdapter.updateAdapter();
					if (mAdapter.getSelectedListNumber().total == 0) {
						finish();//如果没有任务，就关闭该activity
					}
					break;
 				}
				return true;
			}
		};
		this.delWaitingHandler = new Handler(callback);
		
		// Delete opens a shared confirmation dialog; only the positive button starts deleteItem,
		// and both buttons dismiss the dialog.
		mDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final CustomSimpleDiloag customSimpleDiloag = CustomSimpleDiloag
						.getInstance();
				customSimpleDiloag.initCustomDialog(DownloadDelAcitvity.this);
				customSimpleDiloag.getTvTitle().setVisibility(View.GONE);
				customSimpleDiloag.getDivideLine().setVisibility(View.GONE);
				customSimpleDiloag.getTvMessage().setText(
						R.string.app_confirm_delete);
				customSimpleDiloag.getBtnPositive().setText(R.string.ok);
				customSimpleDiloag.getBtnNegative().setText(R.string.cancel);

				// setOnClickListener replaces any earlier listener, so each tap binds this
				// activity's handlers to the shared dialog instance.
				customSimpleDiloag.getBtnPositive().setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								customSimpleDiloag.getCustomDialog().dismiss();
								deleteItem();
							}
						});

				customSimpleDiloag.getBtnNegative().setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								customSimpleDiloag.getCustomDialog().dismiss();
							}
						});
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter == null) {//判断成立的话，就是第一次从其他activity通过startActiviy跳过来。
			mAdapter = new DownloadDelAdapter(asyncImageCache,mSeleteAll,mSeleteNumber,mDeleteBtn);
			listView.setAdapter(mAdapter);
		} else {//如果是其他activity上又转了一圈回到这里，不必重新初始化
			mAdapter.updateAdapter();
		}
		
		// Every group is expanded on each resume, after the adapter has been created or refreshed.
		for (int index = 0; index < mAdapter.getListData().size(); index++) {
			listView.expandGroup(index);//展开列表
		}

		// A null group indicator removes the expand/collapse arrows, and a null divider removes
		// the row separators.
		listView.setGroupIndicator(null);
		listView.setDivider(null);
		// Cancel callbacks are attached on every resume to the items that have none yet.
		addCancelCallBack();
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while the deleting overlay is visible, so the activity cannot be left
		// partway through the delete loop.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& delProDialog.getLayoutVisibilty() == LinearLayout.VISIBLE) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void addCancelCallBack(){
		// Only ManagerCallBacks without a cancel callback get one, so repeated resumes keep the
		// existing instance instead of replacing it.
		List<DownloadInfo> downl = DownloadManager.getInstance()
				.getDownloadingList();
		for(DownloadInfo info:downl){
			DownloadHandler handler = info.getHandler();
			if(handler != null){
				DownloadCallBack callBack = handler.getCallBack();
				if( callBack instanceof  ManagerCallBack){
					ManagerCallBack callBackEx = (ManagerCallBack)callBack;
					if( callBackEx.getCancelCallBack() == null ){
						callBackEx.setCancelCallBack(new DownloadDelCallBack());
					}
				}
			}
		}
		// Finished downloads are covered too, since the selection can include entries from both
		// lists.
		List<DownloadInfo> downed = DownloadManager.getInstance()
				.getDownloadedList();
		for(DownloadInfo info:downed){
			DownloadHandler handler = info.getHandler();
			if(handler != null){
				DownloadCallBack callBack = handler.getCallBack();
				if( callBack instanceof  ManagerCallBack){
					ManagerCallBack callBackEx = (ManagerCallBack)callBack;
					if( callBackEx.getCancelCallBack() == null ){
						callBackEx.setCancelCallBack(new DownloadDelCallBack());
					}
				}
			}
		}
	  }
	@Override
	public void onPause() {
		super.onPause();
		// Clears callbacks and tags on both lists. The cancel callbacks stay until onDestroy, so a
		// cancel arriving while paused is still counted and the delete loop goes on.
		List<DownloadInfo> downl = DownloadManager.getInstance()
				.getDownloadingList();
		for(DownloadInfo info:downl){
			DownloadHandler handler = info.getHandler();
			if(handler != null){
				DownloadCallBack callBack = handler.getCallBack();
				if(callBack instanceof ManagerCallBack){
					ManagerCallBack callBackEx = (ManagerCallBack)callBack;
					if(callBackEx.getBaseCallBack() !=null ){
						callBackEx.setBaseCallBack(null);
					}
				}
				callBack.setTag(null);
			}
		}
		List<DownloadInfo> downed = DownloadManager.getInstance()
				.getDownloadedList();
		for(DownloadInfo info:downed){
			DownloadHandler handler = info.getHandler();
			if(handler != null){
				DownloadCallBack callBack = handler.getCallBack();
				if(callBack instanceof ManagerCallBack){
					ManagerCallBack callBackEx = (ManagerCallBack)callBack;
					if(callBackEx.getBaseCallBack() !=null ){
						callBackEx.setBaseCallBack(null);
					}
				}
				callBack.setTag(null);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancel callbacks are cleared on every ManagerCallBack in both lists, whoever set them,
		// undoing addCancelCallBack.
		for (List<DownloadInfo> list : Arrays.asList(DownloadManager.getInstance().getDownloadingList(),
				DownloadManager.getInstance().getDownloadedList())) {
			for (DownloadInfo info : list) {
				if (info.getHandler() != null && info.getHandler().getCallBack() instanceof ManagerCallBack) {
					((ManagerCallBack) info.getHandler().getCallBack()).setCancelCallBack(null);
				}
			}
		}
		// The image cache is stopped and released before the superclass teardown.
		if (asyncImageCache != null) {
			asyncImageCache.stop();
			asyncImageCache = null;
		}
		super.onDestroy();
	}

	/**
	 * Selection counts taken when deletion starts; checked is the denominator in the progress text
	 * and the count that ends the loop.
	 */
	private DownloadDelAdapter.CheckedNumber originNumber;
	private int currNumber = 0;
	/**
	 * Message codes for delWaitingHandler; only their being distinct matters.
	 */
	private static final int UPDATE_SHOWING_PROGRESSDIALOG = 4098;
	private static final int STOP_SHOWING_PROGRESSDIALOG = 4097;
	/**
	 * Delay in milliseconds before a cancel is turned into a progress update.
	 */
	private static final int DELAY_MS = 100;

	private Handler delWaitingHandler;

	private void deleteItem() {
		originNumber = mAdapter.getSelectedListNumber();
		currNumber = 0;
		// With nothing selected, only a toast is shown and no deletion starts.
		if (originNumber.checked == 0) {
			T.showShort(this, R.string.app_select_delete);
		} else {
			// The overlay is hidden and shown again, restyled as white text on a black background
			// at alpha 180, starting at (0/N).
			if (delProDialog != null && delProDialog.isShowing()) {
				delProDialog.setLayoutVisibility(LinearLayout.GONE);
			}
			if (delProDialog != null) {
				delProDialog.setLayoutVisibility(LinearLayout.VISIBLE);
				delProDialog.setDelDialogText(getResources().getString(R.string.app_download_deleting) + "(" + currNumber + "/" + originNumber.checked + ")");
				delProDialog.setDelDialogTextColor(getResources().getColor(
						R.color.white));
				delProDialog.setLayoutBackgroundColor(getResources().getColor(
						R.color.black));
				delProDialog.setLayoutBackgroundAplha(180);
			}
			deleteOne();
		}
	}
	
	// 每个分组中删除第一个被选中的下载项
	private void deleteOne() {
		// The deletion is only requested here; the count advances when the cancel callback fires,
		// not when this returns.
		for (int i = 0; i < mAdapter.getListData().size(); i++) {
			for (int j = 0; j < mAdapter.getListData().get(i).size(); j++) {
				if (mAdapter.getListData().get(i).get(j).checked) {
					DownloadManager.getInstance().deleteDownload(
							mAdapter.getListData().get(i).get(j).info);
					break;
				}
			}
		}
	}
	
	/**
	 * Attached per task by addCancelCallBack; each cancel posts one update message after DELAY_MS,
	 * so one cancel advances the counter by exactly one.
	 */
	public class DownloadDelCallBack implements  IDownloadTaskCancelCallBack{
		@Override
		public void doWhenOnCancel(DownloadInfo info) {
			Log.e(TAG, "doWhenOnCancel " + info.getFileName() );
			delWaitingHandler.sendEmptyMessageDelayed(
					UPDATE_SHOWING_PROGRESSDIALOG, DELAY_MS);
			}  
	}
}
