/*
 * Downloads one file over HTTP on an AsyncTask, resuming from a partial file with a Range header
 * when possible. onPreExecute marks the info WAITING and calls onStart. doInBackground streams the
 * body into a pre-sized .apk file and publishes progress per chunk. onProgressUpdate turns that
 * into throttled onDownloading calls, one onSuccess, or onFailed. pauseTask, stopTask and
 * cancelTask only set volatile flags, which the read loop checks between chunks. The shared
 * DownloadInfo carries state, sizes and paths between the threads.
 */
package com.dranovel.market.download;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;

public class DownloadHandler extends
		AsyncTask<Void, Object, Void> {

	/**
	 * Written from the caller's thread and read by the worker, hence volatile; each control method
	 * sets exactly one of the three flags.
	 */
	private volatile boolean isCancel = false;
	private volatile boolean isStop = false;
	private volatile boolean isPause = false;
	/**
	 * When set together with isPause before the task is run, doInBackground returns at once
	 * without touching the network.
	 */
	private volatile boolean notRun = false;

	/**
	 * Set on the worker and read in onPostExecute, which reports FAILURE only through this flag.
	 */
	private boolean error = false;
	// 成功只通知一次
	private boolean successNotified = false;
	
	/**
	 * Time of the last onDownloading call, used to limit progress callbacks to about one per
	 * second.
	 */
	private long lasttime = 0;

	private DownloadCallBack callback;

	private DownloadInfo mDownloadInfo;

	public static enum State implements Serializable {
		WAITING(0), STARTED(1), DOWNLOADING(2), FAILURE(3), CANCELLED(4), SUCCESS(
				5), STOP(6), STOPPING(7), NONE(-1);

		private int value = 0;

		private State(int value) {
			this.value = value;
		}

		/**
		 * Any unknown number maps to FAILURE, so stored or corrupt values never yield null.
		 */
		public static State valueOf(int value) {
			switch (value) {
			case 0:
				return WAITING;
			case 1:
				return STARTED;
			case 2:
				return DOWNLOADING;
			case 3:
				return FAILURE;
			case 4:
				return CANCELLED;
			case 5:
				return SUCCESS;
			case 6:
				return STOP;
			case 7:
				return STOPPING;
			case -1:
				return NONE;
			default:
				return FAILURE;
			}
		}

		public int value() {
			return this.value;
		}
	}

	public DownloadHandler(DownloadInfo info, DownloadCallBack callback) {
		this.callback = callback;
		mDownloadInfo = info;
		isCancel = false;
		isStop = false;
		isPause = false;
		error = false;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// 交给线程池后先排队等待，线程开始执行时才是STARTED
		mDownloadInfo.setState(State.WAITING);
		if (null != callback) {
			callback.onStart(mDownloadInfo);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.i("gchk",mDownloadInfo.getFileName() + "开始启动");
		// Only a pause issued with notRun=true skips the run; a plain pause before start still
		// downloads until the first chunk is read.
		if (isPause && notRun) {
			return null;
		}
		mDownloadInfo.setState(State.STARTED);
		AndroidHttpClient httpClient = null;
		InputStream is = null;
		HttpResponse httpResp;
		HttpGet request;
		try {
			httpClient = AndroidHttpClient.newInstance("");
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			request = new HttpGet(mDownloadInfo.getDownUrl());
			// Sends a Range header so that only the remaining bytes are requested, while the
			// partial file is still there.
			if (mDownloadInfo.getFinishedSize() > 0
					&& new File(mDownloadInfo.getDownloadFilePath()).exists()) {
                // 只请求剩余部分，实现断点续传
				request.addHeader("Range", "bytes="
						+ mDownloadInfo.getFinishedSize() + "-");
			}
			httpResp = httpClient.execute(request);
			int code = httpResp.getStatusLine().getStatusCode();
			// A 200 reply restarts at zero, and a 206 reply continues at the stored offset; any
			// other code counts as an error.
			if (code == HttpStatus.SC_OK || code == HttpStatus.SC_PARTIAL_CONTENT) {
				// -1 when the length is not sent (chunked)
				long fileSize = httpResp.getEntity().getContentLength();
				// 200 is the whole file (Range ignored or not sent), so writing starts from zero.
				if (code == HttpStatus.SC_OK) {
					mDownloadInfo.setFinishedSize(0);
				}
				// On a 206 response, Content-Length covers only the remaining part. The total size
				// is therefore taken only when starting from zero, and only when it is sent.
				if (mDownloadInfo.getFinishedSize() == 0 && fileSize >= 0) {
					mDownloadInfo.setFileSize(fileSize);
				}
                // From here on, fileSize is the stored total, which may be an earlier value on a
                // resume or non-positive if no length was ever known.
                fileSize = mDownloadInfo.getFileSize();

				// 没有SD卡时没有下载目录，按失败处理
				if (mDownloadInfo.getFilePath() == null) {
					throw new IOException("no SD card");
				}
				File outFile = new File(mDownloadInfo.getFilePath());
				if (!outFile.exists()) {
					outFile.mkdirs();
				}
				// The target name is directory + name + "_" + version code + ".apk", so each
				// version of a file has its own partial file.
				String fileName = mDownloadInfo.getFilePath()
						+ mDownloadInfo.getFileName() + "_"
						+ mDownloadInfo.getVerCode() + ".apk";
				outFile = new File(fileName);
				if (!outFile.exists()) {
					outFile.createNewFile();
					// If the file vanished, the stored offset is reset so the seek below starts at
					// 0; any Range already sent is not undone.
					mDownloadInfo.setFinishedSize(0);
				}

                // Pre-sizes the file to the known total so writes at any offset fit; with an
                // unknown size, the file is left as is.
                RandomAccessFile currentWriter = new RandomAccessFile(outFile,
                        "rwd");
                if (fileSize > 0) {
                    currentWriter.setLength(fileSize);
                }
                currentWriter.close();

				mDownloadInfo.setState(State.DOWNLOADING);
				publishProgress(mDownloadInfo, 0L);

				RandomAccessFile raf = new RandomAccessFile(fileName, "rwd");

				is = httpResp.getEntity().getContent();
				long total = mDownloadInfo.getFinishedSize();
				// Writing continues at the stored offset, which matches the Range start sent
				// above.
				raf.seek(total);

				byte[] buf = new byte[4096];
				int length = -1;
				long time = System.currentTimeMillis();
				long now = time;
				Log.i("gchk", "start writing data to file.");
                // Offset at the start of this run, so the speed reflects only bytes fetched now.
                long flow = mDownloadInfo.getFinishedSize();

				while ((length = is.read(buf)) != -1) {
					// Flags are checked after a chunk is read but before it is written, so that
					// chunk is dropped and finishedSize stays at the last written byte.
					if (isPause) {
						mDownloadInfo.setState(State.STOP);
						if (null != callback) {
							callback.onStop(mDownloadInfo);
						}
						break;
					} else if (isStop) {
						mDownloadInfo.setState(State.STOP);
						if (null != callback) {
							callback.onStop(mDownloadInfo);
						}
						break;
					} else if (isCancel) {
						mDownloadInfo.setState(State.CANCELLED);
						if (null != callback) {
							callback.onCancel(mDownloadInfo);
							Log.i("gchk", mDownloadInfo.getFileName()
									+ "取消中");
						}
						break;
					}
					total += length;
					raf.write(buf, 0, length);
					mDownloadInfo.setFinishedSize(total);
					mDownloadInfo.setState(State.DOWNLOADING);
					now = System.currentTimeMillis();
					// The divisor has 1 added so it never reaches zero; e.g. 100000 new bytes over
					// 999 ms gives 100000*1024/1000 = 102400, /1000 = 102.
					long speed = (total - flow) * 1024l / 1000l
							/ (1l + (now - time));
					publishProgress(mDownloadInfo, speed);
				}
				// Success is recorded only when the stream ended without a pause, stop or cancel,
				// and with the whole file; a stream cut short is a failure.
				if (!isPause && !isCancel && !isStop && total < fileSize) {
					// With a non-positive stored size, total can never be less, so any fully read
					// stream counts as success.
					error = true;
				} else if (!isPause && !isCancel && !isStop) {
					mDownloadInfo.setFinishedSize(total);
					mDownloadInfo.setState(State.SUCCESS);
					publishProgress(mDownloadInfo, 0L);
				} else {
                    Log.i("gchk", mDownloadInfo.getFileName() + "取消中2,要退出了");
				}
				if (null != raf) {
					raf.close();
				}
			} else {
				error = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d("gchk", e.toString());
			error = true;
		} catch (IOException e) {
			Log.d("gchk", e.toString());
			e.printStackTrace();
			error = true;
		} finally {
			Log.d("gchk", "finally");
			if (null != httpClient) {
				httpClient.close();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (error) {
			mDownloadInfo.setState(State.FAILURE);
			if (null != callback) {
				callback.onFailed(mDownloadInfo);
			}
		}
		Log.i("gchk", mDownloadInfo.getFileName() + "线程结束");
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// Only an exact match with the total leads to onSuccess, and only after the state is
		// SUCCESS; the flag keeps it to one call.
		if (mDownloadInfo.getFinishedSize() == mDownloadInfo.getFileSize()) {
			// The last chunk and the final publish both get here; success is told once, after
			// the stream has ended.
			if (null != callback && mDownloadInfo.getState() == State.SUCCESS && !successNotified) {
				successNotified = true;
				callback.onSuccess(mDownloadInfo);
			}
		} else if (mDownloadInfo.getFinishedSize() > mDownloadInfo.getFileSize()) {
			if (null != callback) {
				callback.onFailed(mDownloadInfo);
			}
		} else {
			long curr = System.currentTimeMillis();
			// Intermediate progress is dropped unless more than 1000 ms have passed since the last
			// report.
			if (curr - lasttime > 1000) {
				lasttime = curr;
				if (null != callback) {
					callback.onDownloading(mDownloadInfo, (Long) values[1]);
				}
			}
		}
	}

	@Override
	protected void onCancelled() {
	}

	/**
	 * Clearing the other two flags makes the latest control call win; e.g. a cancel followed by a
	 * pause ends in STOP.
	 */
	public void pauseTask() {
		isCancel = false;
		isStop = false;
		isPause = true;
	}

	/**
	 * @param notRun 等待中的任务：为true时任务轮到执行时也不再下载
	 */
	public void pauseTask(boolean notRun) {
		pauseTask();
		this.notRun = notRun;
	}

	public void stopTask() {
		isCancel = false;
		isStop = true;
		isPause = false;
	}

	public void cancelTask() {
		isCancel = true;
		isStop = false;
		isPause = false;
	}

	public DownloadCallBack getCallBack() {
		return callback;
	}

}
