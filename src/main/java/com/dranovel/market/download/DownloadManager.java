/*
 * Tracks download tasks in two URL-keyed maps and a database, runs each task on a shared thread
 * pool and passes its progress back to a listener. Calls from the app post numbered events to a
 * worker Looper thread, which updates the maps and the database one event at a time and then
 * replies to the singleton itself. The singleton's handleMessage runs on the thread that first
 * called getInstance and forwards each reply to the base callback held in the task's
 * ManagerCallBack. Task handlers report through ManagerCallBack, which posts the same events, so a
 * listener hears of an event only after the worker has stored it. getInstance must first run on a
 * thread that has a Looper, because the instance is itself a Handler built with the no-argument
 * constructor and is the reply target.
 */
package com.dranovel.market.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dranovel.market.Market;
import com.dranovel.market.download.DownloadHandler.State;
import com.dranovel.market.settings.MarketSettingInfo;
import com.dranovel.market.tools.DataAcquisition;
import com.dranovel.market.tools.FileUtils;
import com.dranovel.market.tools.NotificationHandler;
import com.dranovel.market.tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download manager.
 *
 * 功能描述</br> 下载管理的主类，逻辑与界面没有直接的交互，而是提供接口给界面调用<br>
 *
 */
public class DownloadManager extends Handler {
	/**
	 * Message payload used by both threads: handler is where the worker sends its reply, which
	 * every sender here sets to mInstance, and info is the task the event is about.
	 */
	protected static final class WorkerArgs {
		public Handler handler;
		public DownloadInfo info;
	}
	/**
	 * Each event code is put in both what and arg1 of a message; both handlers switch on arg1, and
	 * the worker's reply copies what and arg1 unchanged.
	 */
	private static final int EVENT_ARG_TASK_CREATE_ = 1;
	private static final int EVENT_ARG_TASK_START_ = 2;
	private static final int EVENT_ARG_TASK_DOWNLOADING_ = 3;
	private static final int EVENT_ARG_TASK_STOP_ = 4;
	private static final int EVENT_ARG_TASK_FAILED_ = 5;
	private static final int EVENT_ARG_TASK_SUCCESSED_ = 6;
	private static final int EVENT_ARG_TASK_CANCELED_ = 7;
	private static final int EVENT_ARG_TASK_STOPPING_ = 8;
	/**
	 * Built lazily by getInstance and used as the reply target in every WorkerArgs.
	 */
	private static DownloadManager mInstance;
	/**
	 * Both maps are keyed by download URL, so two tasks with the same URL share one entry.
	 * Insertion order is kept, and putting an existing key again keeps its position.
	 * 工作线程和界面线程都会访问，遍历时要锁住map
	 */
	private Map<String, DownloadInfo> downloadingList = Collections.synchronizedMap(new LinkedHashMap<String, DownloadInfo>());
	private Map<String, DownloadInfo> downloadedList = Collections.synchronizedMap(new LinkedHashMap<String, DownloadInfo>());

	/**
	 * Handler on the shared DownloadMgr Looper; the map puts on state events, all database writes
	 * and the pool submissions for created tasks run through it, one message at a time.
	 */
	private Handler mWorkerThreadHandler;
	private NotificationHandler mNotifyHandler;
	/**
	 * Static so the DownloadMgr thread is started only once per process, even if another instance
	 * were built.
	 */
	private static Looper sLooper = null;
	/**
	 * Created during field initialisation, before the constructor body reads from it with
	 * queryAllList.
	 */
	private DownloadSQL database = new DownloadSQL(Market.mInstance, "download.db");
	/**
	 * Names pool threads "AsyncTask #1", "AsyncTask #2" and so on; the atomic counter keeps the
	 * names unique when several threads are created at once.
	 */
	private final static ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	};
	/**
	 * Holds at most 1024 waiting tasks. Because the core size is set equal to the maximum, tasks
	 * beyond the running limit wait here instead of starting extra threads.
	 */
	private static BlockingQueue<Runnable> queue = new LinkedBlockingDeque<Runnable>(
			1024);
	/**
	 * Starts with 3 core threads and no practical thread cap, but the constructor immediately sets
	 * core and maximum to the user's setting; idle threads above the core size end after 3
	 * seconds.
	 */
	public static ThreadPoolExecutor executor = new ThreadPoolExecutor(3,
			Integer.MAX_VALUE, 3L, TimeUnit.SECONDS, queue, sThreadFactory);
	ExecutorService pool = Executors.newCachedThreadPool(sThreadFactory);

	/**
	 * Builds the worker-thread handler; a subclass can override it to supply another Handler on
	 * the same Looper.
	 */
	protected Handler createHandler(Looper looper) {
		return (new WorkerHandler(looper));
	}

	/**
	 * Drops worker messages with this what code that are still waiting; an event already being
	 * handled is unaffected.
	 */
	public final void cancelOperation(int op) {
		mWorkerThreadHandler.removeMessages(op);
	}

	/**
	 * Receives each worker reply after the maps and database are updated. It forwards to the
	 * ManagerCallBack's base callback, not to the ManagerCallBack itself, whose methods would post
	 * the event to the worker again. Nothing is forwarded when the task has no handler, when its
	 * callback is some other DownloadCallBack, or when no base callback is set.
	 */
	@Override
	public void handleMessage(Message msg) {
		WorkerArgs args = (WorkerArgs) msg.obj;
		int op = msg.arg1;
		ManagerCallBack callback = null;
		DownloadHandler dh = args.info.getHandler();
		if (dh != null) {
			DownloadCallBack taskCallBack = dh.getCallBack();
			if (taskCallBack instanceof ManagerCallBack)
				callback = (ManagerCallBack) taskCallBack;

		}
		switch (op) {
		case EVENT_ARG_TASK_CREATE_:
			if (callback != null && callback.getBaseCallBack() != null)
				callback.getBaseCallBack().onCreate(args.info);
			break;
		case EVENT_ARG_TASK_START_:
			if (callback != null && callback.getBaseCallBack() != null)
				callback.getBaseCallBack().onStart(args.info);
			break;
		case EVENT_ARG_TASK_STOP_:
			if (callback != null && callback.getBaseCallBack() != null)
				callback.getBaseCallBack().onStop(args.info);
			break;
		case EVENT_ARG_TASK_SUCCESSED_:
			if (callback != null && callback.getBaseCallBack() != null)
				callback.getBaseCallBack().onSuccess(args.info);
			break;
		case EVENT_ARG_TASK_FAILED_:
			if (callback != null && callback.getBaseCallBack() != null)
				callback.getBaseCallBack().onFailed(args.info);
			break;
		// WorkerArgs carries no speed, so the listener always receives 0 here, whatever speed the
		// task reported.
		case EVENT_ARG_TASK_DOWNLOADING_:
			if (callback != null && callback.getBaseCallBack() != null)
				callback.getBaseCallBack().onDownloading(args.info, 0);
			break;
		case EVENT_ARG_TASK_CANCELED_:
			if (callback != null && callback.getBaseCallBack() != null)
				callback.getBaseCallBack().onCancel(args.info);
			if (null != callback && null != callback.getCancelCallBack()) {
				callback.getCancelCallBack().doWhenOnCancel(args.info);
			}
			// Detaches the handler after both listeners run, so later events for this task find no
			// callback to forward to.
			args.info.setHandler(null);
			break;
		case EVENT_ARG_TASK_STOPPING_:
			if (callback != null && callback.getBaseCallBack() != null)
				callback.getBaseCallBack().onStopping(args.info);
			break;
		default:
			break;
		}
	}

	/**
	 * Makes core and maximum equal, so at most number downloads run at once and the rest wait in
	 * the queue.
	 */
	public static void setThreadPoolCoreNumber(int number) {
		// 调大时先调大最大线程数，核心线程数不能超过最大线程数
		if (number > executor.getMaximumPoolSize())
			executor.setMaximumPoolSize(number);
		// When shrinking, core is lowered before maximum so core never exceeds maximum at any
		// step: going from 5 to 2 sets core 2, then max 2, while growing from 3 to 5 sets max 5,
		// core 5, then max 5.
		executor.setCorePoolSize(number);
		executor.setMaximumPoolSize(number);
	}

	/**
	 * Runs once, under getInstance's lock. It restores every stored task, putting unfinished ones
	 * into downloadingList and finished ones into downloadedList, each with a fresh
	 * DownloadHandler whose ManagerCallBack has no base callback yet.
	 */
	private DownloadManager() {
		// The class lock guards sLooper, which is static and shared by all instances.
		synchronized (DownloadManager.class) {
			if (sLooper == null) {
				HandlerThread thread = new HandlerThread("DownloadMgr");
				thread.start();
				sLooper = thread.getLooper();
			}
		}
		mWorkerThreadHandler = createHandler(sLooper);
		// 设置在同一时间能够同时下载的任务数
		setThreadPoolCoreNumber(MarketSettingInfo.getInstance().getMaxDownloadtaskNum());
		List<DownloadInfo> dataList = database.queryAllList();
		for (DownloadInfo downloadInfo : dataList) {
			// Tasks stored in an active state come back as STOP in memory only; nothing is written
			// to the database here, so the stored rows keep their earlier state.
			if (downloadInfo.getState() != State.SUCCESS) {
				if(downloadInfo.getState() == State.DOWNLOADING || 
						downloadInfo.getState() == State.STARTED || 
						downloadInfo.getState() == State.WAITING || 
						downloadInfo.getState() == State.STOPPING){
					//将下载中任务状态，改为暂停状态
					downloadInfo.setState(State.STOP);
				}
				// If the stored list holds the same URL twice, the map keeps only the last record,
				// at the position of the first one.
				downloadingList.put(downloadInfo.getDownUrl(), downloadInfo);
			} else {
				downloadedList.put(downloadInfo.getDownUrl(), downloadInfo);
			}
			DownloadHandler downloadHandler = new DownloadHandler(downloadInfo,
					new ManagerCallBack());
			downloadInfo.setHandler(downloadHandler);
		}

		Log.e("gchk", "download manager start!!!");
		if (mNotifyHandler == null)
			mNotifyHandler = NotificationHandler.getInstance();
	}

	/**
	 * Synchronized so that two threads cannot both build an instance, which would also read the
	 * database twice.
	 */
	public static synchronized DownloadManager getInstance() {
		if (mInstance == null) {
			mInstance = new DownloadManager();
		}
		return mInstance;
	}

	/**
	 * Looks in downloadingList first, then downloadedList; returns null for an unknown URL.
	 */
	public DownloadInfo queryDownloadInfo(String downUrl) {
		if (downloadingList.containsKey(downUrl))
			return downloadingList.get(downUrl);
		else if (downloadedList.containsKey(downUrl))
			return downloadedList.get(downUrl);
		return null;
	}

	/**
	 * 获取所有下载中的任务
	 */
	public List<DownloadInfo> getDownloadingList() {
		// Copies the values in map order while holding the map's lock, so the caller gets a
		// snapshot it can iterate while the worker keeps changing the map.
		List<DownloadInfo> infoList = new ArrayList<DownloadInfo>();
		synchronized (downloadingList) {
			Set<Map.Entry<String, DownloadInfo>> set = downloadingList.entrySet();
			for (Iterator<Map.Entry<String, DownloadInfo>> it = set.iterator(); it
					.hasNext();) {
				DownloadInfo downloadInfo = it.next().getValue();
				infoList.add(downloadInfo);
			}
		}
		return infoList;
	}

	/**
	 * 获取所有下载完毕的任务
	 */
	public List<DownloadInfo> getDownloadedList() {
		// Same snapshot as getDownloadingList, taken for finished tasks.
		List<DownloadInfo> infoList = new ArrayList<DownloadInfo>();
		synchronized (downloadedList) {
			Set<Map.Entry<String, DownloadInfo>> set = downloadedList.entrySet();
			for (Iterator<Map.Entry<String, DownloadInfo>> it = set.iterator(); it
					.hasNext();) {
				DownloadInfo downloadInfo = it.next().getValue();
				infoList.add(downloadInfo);
			}
		}
		return infoList;
	}

	/**
	 * Starts a known task over from zero. Removing the URL from both maps first is what lets
	 * startDownload pass its isExisted check; the create event then puts the task back and updates
	 * its existing database row. Null input is ignored.
	 */
	public void reStartDownload(DownloadInfo downloadInfo) {
		if (downloadInfo != null) {
			downloadingList.remove(downloadInfo.getDownUrl());
			downloadedList.remove(downloadInfo.getDownUrl());
			downloadInfo.setFinishedSize(0);
			downloadInfo.setState(State.WAITING);
			downloadInfo.setPercent(0);
			downloadInfo.setDownTm(downloadInfo.getDownTm());
			String sdPath= FileUtils.getSDPath();
			// TextUtils.equals against null is true only when sdPath is itself null, so missing
			// storage leaves the file path null.
			if(TextUtils.equals(sdPath,null)){
				downloadInfo.setFilePath(null);
			}else{
				downloadInfo.setFilePath(FileUtils.getSDPath()+"/PhiCommMarket/download/");
			}
			startDownload(downloadInfo);
		}
	}

	/**
	 * Submits a task only when its URL is in neither map; otherwise it does nothing. The task
	 * joins downloadingList only when the worker handles the create event, so isExisted stays
	 * false until then. The new ManagerCallBack has no base callback, so nothing reaches a
	 * listener until one is set on it.
	 */
	public void startDownload(DownloadInfo downloadInfo) {
		if (isExisted(downloadInfo) == false) {
			ManagerCallBack callback = new ManagerCallBack();
			downloadInfo.setHandler(new DownloadHandler(downloadInfo, callback));
			Message msg = mWorkerThreadHandler.obtainMessage(EVENT_ARG_TASK_CREATE_);
			msg.arg1 = EVENT_ARG_TASK_CREATE_;
			WorkerArgs args = new WorkerArgs();
			args.handler = mInstance;
			args.info = downloadInfo;
			msg.obj = args;
			mWorkerThreadHandler.sendMessage(msg);
		}
	}

	/**
	 * WAITING tasks are switched to STOP here: the handler is flagged, the state is set, the
	 * callback is told, and a STOP event is posted so the worker stores the new state. For any
	 * other state only pauseTask(false) is sent, and the state change is left to the handler.
	 * Tasks with no handler are ignored.
	 */
	public void pauseDownload(DownloadInfo downloadInfo) {
		if (downloadInfo != null) {
			if (downloadInfo.getHandler() != null) {
				if(downloadInfo.getState() == State.WAITING) {
					downloadInfo.getHandler().pauseTask(true);
					downloadInfo.setState(State.STOP);
					downloadInfo.getHandler().getCallBack().onStop(downloadInfo);
					Message msg = mWorkerThreadHandler.obtainMessage(EVENT_ARG_TASK_STOP_);
					msg.arg1 = EVENT_ARG_TASK_STOP_;
					WorkerArgs rgs = new WorkerArgs();
					rgs.handler = mInstance;
					rgs.info = downloadInfo;
					msg.obj = rgs;
					mWorkerThreadHandler.sendMessage(msg);
				} else {
					downloadInfo.getHandler().pauseTask(false);
				}
			}
		}
	}

	/**
	 * Unlike startDownload, this makes no existence check and always replaces the handler before
	 * posting a create event; the worker updates the stored row if one exists. downloadInfo must
	 * not be null, and the fresh ManagerCallBack drops any base callback that was set on the old
	 * one.
	 */
	public void resumeDownload(DownloadInfo downloadInfo) {
		ManagerCallBack callback = new ManagerCallBack();
		downloadInfo.setHandler(new DownloadHandler(downloadInfo, callback));
		Message msg = mWorkerThreadHandler.obtainMessage(EVENT_ARG_TASK_CREATE_);
		msg.arg1 = EVENT_ARG_TASK_CREATE_;
		WorkerArgs args = new WorkerArgs();
		args.handler = mInstance;
		args.info = downloadInfo;
		msg.obj = args;
		mWorkerThreadHandler.sendMessage(msg);

	}

	/**
	 * Same as pauseDownload; nothing is cancelled or deleted.
	 */
	public void stopDownload(DownloadInfo downloadInfo) {
		pauseDownload(downloadInfo);

	}

	/**
	 * Removal from both maps, deletion of the database row and deletion of the downloaded file all
	 * happen in the worker's CANCELED case. WAITING and every other state post that event here.
	 * For DOWNLOADING only cancelTask is called, so the cleanup runs only if a CANCELED event is
	 * posted later, for example through ManagerCallBack.onCancel. A task with no handler is left
	 * untouched.
	 */
	public void deleteDownload(DownloadInfo downloadInfo) {
		if (downloadInfo != null) {
			if (downloadInfo.getHandler() != null) {
				if (downloadInfo.getState() == State.DOWNLOADING) {
					downloadInfo.getHandler().cancelTask();
				} else if(downloadInfo.getState() == State.WAITING) {
						downloadInfo.getHandler().cancelTask();

					Message msg = mWorkerThreadHandler.obtainMessage(EVENT_ARG_TASK_CANCELED_);
					msg.arg1 = EVENT_ARG_TASK_CANCELED_;
					WorkerArgs rgs = new WorkerArgs();
					rgs.handler = mInstance;
					rgs.info = downloadInfo;
					msg.obj = rgs;
					mWorkerThreadHandler.sendMessage(msg);
				} else {
					Message msg = mWorkerThreadHandler.obtainMessage(EVENT_ARG_TASK_CANCELED_);
					msg.arg1 = EVENT_ARG_TASK_CANCELED_;
					WorkerArgs rgs = new WorkerArgs();
					rgs.handler = mInstance;
					rgs.info = downloadInfo;
					msg.obj = rgs;
					mWorkerThreadHandler.sendMessage(msg);
				}
			}
		}
	}


	/**
	 * True when the URL is in either map; a null downloadInfo throws.
	 */
	public boolean isExisted(DownloadInfo downloadInfo) {
		if (downloadingList.containsKey(downloadInfo.getDownUrl()) || downloadedList.containsKey(downloadInfo.getDownUrl())) {
			return true;
		}
		return false;
	}

	/**
	 * The callback given to every task handler built here. Each event method posts to the worker
	 * thread instead of acting on the calling thread, and the listener set as base callback is
	 * reached only through the manager's handleMessage, after the worker has stored the event.
	 */
	public class ManagerCallBack extends DownloadCallBack {

		private IDownloadTaskCancelCallBack cancelCallBack;
		private DownloadCallBack baseCallBack;

		public DownloadCallBack getBaseCallBack() {
			return baseCallBack;
		}

		public void setBaseCallBack(DownloadCallBack baseCallBack) {
			this.baseCallBack = baseCallBack;
		}
		
		public IDownloadTaskCancelCallBack getCancelCallBack() {
			return cancelCallBack;
		}
		
		public void setCancelCallBack(IDownloadTaskCancelCallBack cancelCallBack) {
			this.cancelCallBack = cancelCallBack;
		}

		/**
		 * The tag lives on the base callback; with none set, getTag returns null and setTag is
		 * dropped.
		 */
		@Override
		public Object getTag() {
			return baseCallBack == null ? null : baseCallBack.getTag();
		}

		@Override
		public void setTag(Object tag) {
			if (baseCallBack != null)
				baseCallBack.setTag(tag);
		}

		/**
		 * Posts the same create event as startDownload, so the worker stores the task and submits
		 * its handler to the pool again.
		 */
		@Override
		public void onCreate(DownloadInfo downloadInfo) {
			Message msg = mWorkerThreadHandler
					.obtainMessage(EVENT_ARG_TASK_CREATE_);
			msg.arg1 = EVENT_ARG_TASK_CREATE_;
			WorkerArgs args = new WorkerArgs();
			args.handler = mInstance;
			args.info = downloadInfo;
			msg.obj = args;
			mWorkerThreadHandler.sendMessage(msg);
		}

		@Override
		public void onStart(DownloadInfo downloadInfo) {
			Message msg = mWorkerThreadHandler
					.obtainMessage(EVENT_ARG_TASK_START_);
			msg.arg1 = EVENT_ARG_TASK_START_;
			WorkerArgs args = new WorkerArgs();
			args.handler = mInstance;
			args.info = downloadInfo;
			msg.obj = args;
			mWorkerThreadHandler.sendMessage(msg);

			// onStart, onStop, onFailed and onSuccess also send a notification message; the cancel
			// notification is sent by the worker instead.
			if (mNotifyHandler != null) {
				Handler mHandler = NotificationHandler.getHandler();
				Message msgNoty = new Message();
				msgNoty.what = NotificationHandler.MSG_START;
				msgNoty.obj = downloadInfo;
				mHandler.sendMessage(msgNoty);
			}
		}

		/**
		 * The speed argument is not passed on.
		 */
		@Override
		public void onDownloading(DownloadInfo downloadInfo, long speed) {
			Message msg = mWorkerThreadHandler
					.obtainMessage(EVENT_ARG_TASK_DOWNLOADING_);
			msg.arg1 = EVENT_ARG_TASK_DOWNLOADING_;
			WorkerArgs args = new WorkerArgs();
			args.handler = mInstance;
			args.info = downloadInfo;
			msg.obj = args;
			mWorkerThreadHandler.sendMessage(msg);

		}

		@Override
		public void onStop(DownloadInfo downloadInfo) {
			Message msg = mWorkerThreadHandler.obtainMessage(EVENT_ARG_TASK_STOP_);
			msg.arg1 = EVENT_ARG_TASK_STOP_;
			WorkerArgs args = new WorkerArgs();
			args.handler = mInstance;
			args.info = downloadInfo;
			msg.obj = args;
			mWorkerThreadHandler.sendMessage(msg);
			if (mNotifyHandler != null) {
				Handler mHandler = NotificationHandler.getHandler();
				Message msgNoty = new Message();
				msgNoty.what = NotificationHandler.MSG_STOP;
				msgNoty.obj = downloadInfo;
				mHandler.sendMessage(msgNoty);
			}
		}

		@Override
		public void onFailed(DownloadInfo downloadInfo) {
			Message msg = mWorkerThreadHandler
					.obtainMessage(EVENT_ARG_TASK_FAILED_);
			msg.arg1 = EVENT_ARG_TASK_FAILED_;
			WorkerArgs args = new WorkerArgs();
			args.handler = mInstance;
			args.info = downloadInfo;
			msg.obj = args;
			mWorkerThreadHandler.sendMessage(msg);
			if (mNotifyHandler != null) {
				Handler mHandler = NotificationHandler.getHandler();
				Message msgNoty = new Message();
				msgNoty.what = NotificationHandler.MSG_FAILED;
				msgNoty.obj = downloadInfo;
				mHandler.sendMessage(msgNoty);
			}
		}

		@Override
		public void onSuccess(DownloadInfo downloadInfo) {
			Message msg = mWorkerThreadHandler.obtainMessage(EVENT_ARG_TASK_SUCCESSED_);
			msg.arg1 = EVENT_ARG_TASK_SUCCESSED_;
			WorkerArgs rgs = new WorkerArgs();
			rgs.handler = mInstance;
			rgs.info = downloadInfo;
			msg.obj = rgs;
			mWorkerThreadHandler.sendMessage(msg);
			if (mNotifyHandler != null) {
				Handler mHandler = NotificationHandler.getHandler();
				Message msgNoty = new Message();
				msgNoty.what = NotificationHandler.MSG_SUCCESS;
				msgNoty.obj = downloadInfo;
				mHandler.sendMessage(msgNoty);
			}
		}

		/**
		 * Only posts the event; the worker sends the cancel notification and clears the maps, the
		 * row and the file, and the manager then calls both the base and the cancel callback.
		 */
		@Override
		public void onCancel(DownloadInfo downloadInfo) {
			Message msg = mWorkerThreadHandler.obtainMessage(EVENT_ARG_TASK_CANCELED_);
			msg.arg1 = EVENT_ARG_TASK_CANCELED_;
			WorkerArgs rgs = new WorkerArgs();
			rgs.handler = mInstance;
			rgs.info = downloadInfo;
			msg.obj = rgs;
			mWorkerThreadHandler.sendMessage(msg);


		}

		@Override
		public void onStopping(DownloadInfo downloadInfo) {
			Message msg = mWorkerThreadHandler.obtainMessage(EVENT_ARG_TASK_STOPPING_);
			msg.arg1 = EVENT_ARG_TASK_STOPPING_;
			WorkerArgs rgs = new WorkerArgs();
			rgs.handler = mInstance;
			rgs.info = downloadInfo;
			msg.obj = rgs;
			mWorkerThreadHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the DownloadMgr thread, so the database access and map updates it makes happen one
	 * at a time, in posting order.
	 */
	protected class WorkerHandler extends Handler {
		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// With no database the message is dropped and no reply is sent.
			if (database == null)
				return;
			WorkerArgs args = (WorkerArgs) msg.obj;
			int token = msg.what;
			int op = msg.arg1;
			switch (op) {
			case EVENT_ARG_TASK_CREATE_:
				// put adds a new task, or replaces the entry for a known URL without moving it;
				// the row is updated if the URL is already stored, and inserted otherwise.
				downloadingList.put(args.info.getDownUrl(), args.info);
				if (database.query(args.info.getDownUrl()) != null)
					database.update(args.info);
				else
					database.insert(args.info);
				// Covers infos sent without a handler, such as one whose handler was cleared by a
				// cancel.
				if (args.info.getHandler() == null){
					DownloadHandler downloadHandler = new DownloadHandler(args.info, new ManagerCallBack());
					args.info.setHandler(downloadHandler);
				}

				try {
					args.info
							.getHandler()
							.executeOnExecutor(executor, new Void[] {});

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			// Progress, start, stop, failure and stopping events only store the task's current
			// state; put keeps the entry at its position.
			case EVENT_ARG_TASK_DOWNLOADING_:
				downloadingList.put(args.info.getDownUrl(), args.info);
				database.update(args.info);
				break;
			case EVENT_ARG_TASK_START_:
				downloadingList.put(args.info.getDownUrl(), args.info);
				database.update(args.info);
				break;
			case EVENT_ARG_TASK_STOP_:
				downloadingList.put(args.info.getDownUrl(), args.info);
				database.update(args.info);
				break;
			case EVENT_ARG_TASK_SUCCESSED_:
				// Acts only when the URL was still in downloadingList, so a second success event
				// for the same task does not count or install the download again.
				if (downloadingList.remove(args.info.getDownUrl()) != null) {
					DataAcquisition.DataAppDownload(args.info.getAppId());
					downloadedList.put(args.info.getDownUrl(), args.info);
					database.update(args.info);
					//应用下载后自动安装应用
					autoInstallApp(args.info);
				}
				break;
			case EVENT_ARG_TASK_FAILED_:
				downloadingList.put(args.info.getDownUrl(), args.info);
				database.update(args.info);
				break;
			// Notifies, removes the task from both maps and the database, deletes its file, then
			// sets the state to NONE.
			case EVENT_ARG_TASK_CANCELED_:
				if (mNotifyHandler != null) {
					Handler mHandler = NotificationHandler.getHandler();
					Message msgNoty = new Message();
					msgNoty.what = NotificationHandler.MSG_CANCEL;
					msgNoty.obj = args.info;
					mHandler.sendMessage(msgNoty);
				}
				downloadingList.remove(args.info.getDownUrl());
				downloadedList.remove(args.info.getDownUrl());
				database.delete(args.info);

				// getDownloadFilePath must not return null here, since new File(null) throws.
				String path = args.info.getDownloadFilePath();
				File deleteFile = new File(path);
				if (deleteFile.exists()) {
					deleteFile.delete();
				}
				args.info.setState(DownloadHandler.State.NONE);
				break;
			case EVENT_ARG_TASK_STOPPING_:
				downloadingList.put(args.info.getDownUrl(), args.info);
				database.update(args.info);
				break;
			default:
				break;
			}
			// Every handled message gets a reply, even one with an unknown code; what and arg1
			// keep the event code, so the manager's switch sees the same event.
			Message reply = args.handler.obtainMessage(token);
			reply.obj = args;
			reply.arg1 = msg.arg1;
			reply.sendToTarget();
		}
	}

	/**
	 * 获取remove的APK文件路径
	 *
	 * @param packageName
	 * @param versionCode
	 */
	public String getRemoveApkFilePath(String packageName, int versionCode) {
		// Returns the stored file path when the given version is at least the stored one: with
		// stored version 5, versionCode 5 or 6 gives the path and 4 gives null. A null name, a
		// negative version or no stored record also give null.
		if (packageName == null || versionCode < 0) {
			return null;
		}
		DownloadInfo downloadInfo = database.queryByPackageName(packageName);
		if (downloadInfo != null) {
			int verCode = downloadInfo.getVerCode();
			if (versionCode >= verCode) {
				return downloadInfo.getDownloadFilePath();
			}
		}
		return null;
	}

	/**
	 * 数据采集包括的打点：应用安装
	 *
	 * @param packageName
	 * @param versionCode
	 */
	public void setDataAcquisition(String packageName, int versionCode) {
		// Records an install only when the installed version equals the downloaded one exactly; a
		// newer or older version records nothing.
		if (packageName == null || versionCode < 0) {
			return;
		}
		DownloadInfo downloadInfo = database.queryByPackageName(packageName);
		if (downloadInfo != null) {
			int verCode = downloadInfo.getVerCode();
			if (versionCode == verCode) {
				DataAcquisition.DataAppInstall(downloadInfo.getAppId());
			}
		}
	}

	/**
	 * set max download task's number.
	 *
	 * @param num
	 *            max download task's number.
	 */
	public void setMaxDownloadTaskNum(int num) {
		// Ignores zero or negative counts, and skips resizing when the core size already equals
		// num, for example core 3 and num 3.
		if (num <= 0) {
			return;
		}
		int poolSize = executor.getCorePoolSize();
		if (poolSize != num) {
			setThreadPoolCoreNumber(num);
		}

	}

	/**
	 * get has task download?
	 *
	 * @return has task download return true,otherwise false.
	 */
	public boolean hasTaskDownload() {
		// Counts queued plus running pool tasks; getActiveCount is approximate, so the result can
		// lag behind a task that has just started or ended.
		if (executor == null) {
			return false;
		}
		int waittingTask = 0;
		if (null != executor.getQueue()) {
			waittingTask = executor.getQueue().size();
		}
		int runningTask = executor.getActiveCount();

		// 正在下载的任务和等待下载的任务都为0的时候，下载完毕
		return (runningTask != 0 || waittingTask != 0) ? true : false;
	}
	/**
	 * 根据设置中的 下载后操作 来自动进行安装应用操作
	 * @param downloadInfo
	 */
	public void autoInstallApp(DownloadInfo downloadInfo) {
		// Installs only when the after-download setting is "hint"; other values do nothing, and a
		// null setting would throw at equals.
		if (downloadInfo == null) {
			return;
		}
		
		String key = MarketSettingInfo.getInstance().getOperationAfterDownload();
		if(key.equals("hint")) {
			Tools.installApp(downloadInfo);
		}
		
	}
	
	/**
	 * 暂停所有下载中的任务
	 */
	public void pauseAllDownloadTask() {
		// The map's lock is held for the whole loop. pauseDownload only posts messages, so the
		// worker's puts wait for the lock until the loop ends, and the map is not changed during
		// iteration.
		synchronized (downloadingList) {
			Set<Map.Entry<String, DownloadInfo>> set = downloadingList.entrySet();
			for (Iterator<Map.Entry<String, DownloadInfo>> it = set.iterator(); it.hasNext();) {
				DownloadInfo downloadInfo = it.next().getValue();
				if(downloadInfo == null) continue;
				if (downloadInfo.getHandler() != null) {
					if (downloadInfo.getState() == State.DOWNLOADING) {
						// 下载中的任务，不修改状态，交给handler自动的更新
						downloadInfo.getHandler().pauseTask(false);
					} else if(downloadInfo.getState() == State.WAITING) {
						// 等待状态的任务，handler不去执行该任务，与点击暂停一样改为暂停状态
						pauseDownload(downloadInfo);
					} 
				} 
			}
		}
	}

	/**
	 * 开始所有暂停的任务/失败的任务
	 */
	public void startAllDownloadTask(){
		// Restarts STOP and FAILURE tasks under the map's lock; the worker's create puts wait
		// until the loop ends, so the iteration is not disturbed.
		synchronized (downloadingList) {
			Set<Map.Entry<String, DownloadInfo>> set = downloadingList.entrySet();
			for (Iterator<Map.Entry<String, DownloadInfo>> it = set.iterator(); it.hasNext();) {
				DownloadInfo downloadInfo = it.next().getValue();
				if(downloadInfo == null) continue;
				if (downloadInfo != null) {
					if (downloadInfo.getState() == State.STOP || downloadInfo.getState() == State.FAILURE) {
						// Reuses the task's ManagerCallBack so that a listener already set as its
						// base callback keeps receiving events; a new one is made only when there
						// is none.
						DownloadCallBack callback = null;
						DownloadHandler dh = downloadInfo.getHandler();
						if (dh != null) {
							DownloadCallBack taskCallBack = dh.getCallBack();
							if (taskCallBack instanceof ManagerCallBack)
								callback = taskCallBack;

						}
						if(callback == null ) {
							callback = new ManagerCallBack();
						}
						// A new DownloadHandler is built for each restart instead of executing the
						// old one again.
						downloadInfo.setHandler(new DownloadHandler(downloadInfo, callback));
						Message msg = mWorkerThreadHandler.obtainMessage(EVENT_ARG_TASK_CREATE_);
						msg.arg1 = EVENT_ARG_TASK_CREATE_;
						WorkerArgs args = new WorkerArgs();
						args.handler = mInstance;
						args.info = downloadInfo;
						msg.obj = args;
						mWorkerThreadHandler.sendMessage(msg);
					}
				}
			}
		}
	}

	/**
	 * 恢复下载中的任务
	 */
	public void resumeDownloadingTask() {
		// Reads the tasks from the database, not from the maps, so each state comes from the
		// stored row rather than from the in-memory STOP set by the constructor.
		List<DownloadInfo> dataList = database.queryDownloadingList();
		for (DownloadInfo downloadInfo : dataList) {
			// Copies the stored state onto the object held in the map, for anyone still holding
			// that object; the create event then puts the database object under the same URL,
			// replacing it in the map.
			DownloadInfo listedInfo = downloadingList.get(downloadInfo.getDownUrl());
			if(listedInfo != null) {
				listedInfo.setState(downloadInfo.getState());
			}
			// Each task gets a new ManagerCallBack, so base callbacks set on the replaced objects
			// are not carried over.
			ManagerCallBack callback = new ManagerCallBack();
			downloadInfo.setHandler(new DownloadHandler(downloadInfo, callback));
			Message msg = mWorkerThreadHandler.obtainMessage(EVENT_ARG_TASK_CREATE_);
			msg.arg1 = EVENT_ARG_TASK_CREATE_;
			WorkerArgs args = new WorkerArgs();
			args.handler = mInstance;
			args.info = downloadInfo;
			msg.obj = args;
			mWorkerThreadHandler.sendMessage(msg);
		}
		//手动启动下载Notification
		Handler mHandler = NotificationHandler.getHandler();
		// The refresh notification is sent even when no task was resumed.
		Message msgNoty = new Message();
		msgNoty.what = NotificationHandler.MSG_REFRESH;
		mHandler.sendMessage(msgNoty);
	}
}
