/*
 * Keeps two system notifications in step with download events: one ongoing notification for active
 * downloads and one dismissable notification for failed ones. Other code posts messages, from any
 * thread, to the Handler returned by getHandler. The messages are processed on the main looper,
 * where they update two insertion-ordered maps keyed by download URL, and then both notifications
 * are rebuilt. A notification with no tasks is cancelled, one task shows its file name, and
 * several tasks show a count. The first call to getInstance or getHandler creates the singleton
 * and its Handler, so Market.mInstance must already be set at that point.
 */
package com.dranovel.market.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dranovel.market.MainActivity;
import com.dranovel.market.Market;
import com.dranovel.market.R;
import com.dranovel.market.download.DownloadHandler.State;
import com.dranovel.market.download.DownloadInfo;
import com.dranovel.market.download.DownloadManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 下载通知：正在下载的任务和下载失败的任务各用一条通知显示
 * 消息：20011 刷新(按下载管理中的任务)，20012 开始，20013 暂停，20014 取消/删除，20015 成功，20016 失败
 */
public class NotificationHandler {

	public static final int MSG_REFRESH = 20011;
	public static final int MSG_START = 20012;
	public static final int MSG_STOP = 20013;
	public static final int MSG_CANCEL = 20014;
	public static final int MSG_SUCCESS = 20015;
	public static final int MSG_FAILED = 20016;

	private static final int NOTIFY_ID_DOWNLOADING = 20010;
	private static final int NOTIFY_ID_FAILED = 20017;

	private static NotificationHandler sInstance = null;

	/**
	 * Static so that getHandler can return it. It is created in the constructor, which is why
	 * getHandler calls getInstance first.
	 */
	private static Handler sHandler = null;

	private Context mContext;
	private NotificationManager mNotificationManager;

	/**
	 * 以下载地址为key，只在主线程中访问
	 */
	private Map<String, DownloadInfo> mDownloading = new LinkedHashMap<String, DownloadInfo>();
	/**
	 * A URL leaves this map when the same download starts again or is cancelled, so a retried task
	 * moves back into the downloading map.
	 */
	private Map<String, DownloadInfo> mFailed = new LinkedHashMap<String, DownloadInfo>();

	public static synchronized NotificationHandler getInstance() {
		if (sInstance == null) {
			sInstance = new NotificationHandler();
		}
		return sInstance;
	}

	/**
	 * 接收下载通知消息的Handler(运行在主线程)，可在任意线程发送消息
	 */
	public static Handler getHandler() {
		getInstance();
		return sHandler;
	}

	private NotificationHandler() {
		mContext = Market.mInstance;
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		sHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onMessage(msg);
			}
		};
	}

	private void onMessage(Message msg) {
		// Read before the switch. MSG_REFRESH does not use it and may be sent with a null obj;
		// every other handled message needs a DownloadInfo.
		DownloadInfo info = (DownloadInfo) msg.obj;
		switch (msg.what) {
		case MSG_REFRESH:
			// Rebuilds the active set from the download manager's list, keeping only waiting,
			// started and downloading tasks. The failed map is not touched.
			mDownloading.clear();
			for (DownloadInfo task : DownloadManager.getInstance().getDownloadingList()) {
				State state = task.getState();
				if (state == State.WAITING || state == State.STARTED
						|| state == State.DOWNLOADING) {
					mDownloading.put(task.getDownUrl(), task);
				}
			}
			break;
		case MSG_START:
			mDownloading.put(info.getDownUrl(), info);
			mFailed.remove(info.getDownUrl());
			break;
		case MSG_STOP:
		// Paused and finished downloads just drop out of the downloading notification; neither one
		// is added to the failed list.
		case MSG_SUCCESS:
			mDownloading.remove(info.getDownUrl());
			break;
		case MSG_CANCEL:
			mDownloading.remove(info.getDownUrl());
			mFailed.remove(info.getDownUrl());
			break;
		case MSG_FAILED:
			mDownloading.remove(info.getDownUrl());
			mFailed.put(info.getDownUrl(), info);
			break;
		default:
			// Unknown message codes return here, before the notifications are redrawn.
			return;
		}
		// Both notifications are redrawn after every handled message, even when only one of the
		// maps changed.
		refreshNotification(NOTIFY_ID_DOWNLOADING, mDownloading,
				R.string.notify_download_going_single, R.string.notify_download_going_total, true);
		refreshNotification(NOTIFY_ID_FAILED, mFailed, R.string.notify_download_failed_single,
				R.string.notify_download_failed_total, false);
	}

	private void refreshNotification(int id, Map<String, DownloadInfo> tasks, int singleResId,
			int totalResId, boolean ongoing) {
		// An empty map cancels the notification, for example when the last failed task is started
		// again.
		if (tasks.isEmpty()) {
			mNotificationManager.cancel(id);
			return;
		}
		String title;
		// With one task the single-task string is formatted with that task's file name; with two
		// or more tasks the total string is formatted with the count, for example 3.
		if (tasks.size() == 1) {
			title = mContext.getString(singleResId, tasks.values().iterator().next().getFileName());
		} else {
			title = mContext.getString(totalResId, tasks.size());
		}
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notify_market_app_downloading);
		contentView.setTextViewText(R.id.notify_header, title);
		contentView.setTextViewText(R.id.notify_summary,
				mContext.getString(R.string.notify_download_summary));

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		// ongoing is true for the downloading notification, so the user cannot swipe it away. The
		// failed notification can be swiped away and is removed when tapped.
		builder.setContent(contentView).setSmallIcon(R.drawable.download).setTicker(title)
				.setWhen(System.currentTimeMillis()).setOngoing(ongoing).setAutoCancel(!ongoing);
		// 点击通知打开主界面的管理页(tab_page 3)
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.putExtra("tab_page", 3);
		// Needed because the activity is started from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 together with FLAG_UPDATE_CURRENT means both notifications share one
		// PendingIntent, and its extras are updated on each build.
		builder.setContentIntent(PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));
		Notification notification = builder.build();
		mNotificationManager.notify(id, notification);
	}
}
