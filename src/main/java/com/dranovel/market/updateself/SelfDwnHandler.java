/*
 * Downloads an update package on an AsyncTask background thread into a fixed folder, naming the
 * file from the app name and the given version code, and reports through a DwnCb. The callbacks
 * run on that background thread, not the UI thread. On success the order is onDownloading(0,
 * size), onStart, onDownloading after each chunk, then onSuccess. A status other than 200 or 206,
 * or any I/O error, gives onFailed instead.
 */
package com.dranovel.market.updateself;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import com.dranovel.market.Market;
import com.dranovel.market.R;
import com.dranovel.market.tools.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;

/**
 * @Description: 下载升级包
 */
public class SelfDwnHandler extends AsyncTask<Void, Object, Void> {
    
    /**
     * SelfUpdateUtils rebuilds the same folder plus name_version.apk path on its own, so the
     * naming here and there must stay in step.
     */
    public static final String UPDATE_PATH = FileUtils.getSDPath() + "/PhiCommMarket/"
            + "update/";
    
    private String mDownloadUrl;
    private int mVersionCode;
    private DwnCb callback;
    
    public SelfDwnHandler(String download_url, int version_code, DwnCb cb) {
        callback = cb;
        mDownloadUrl = download_url;
        mVersionCode = version_code;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    @Override
    protected Void doInBackground(Void... params) {

        InputStream instream = null;
        HttpResponse response;
        AndroidHttpClient client = null;
        long curr_pos = 0;
        RandomAccessFile randomAccessFile = null;
        try {
            // The client is closed in finally whether the download succeeds or fails.
            client = AndroidHttpClient.newInstance("");
            
            // Bounds only the connection setup at 5000 ms; reading the body has no limit set here.
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            HttpGet httpGet = new HttpGet(mDownloadUrl);
            response = client.execute(httpGet);
            
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK
                    || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {

                // Is -1 when the server sends no length. Preallocation is then skipped, and
                // callbacks receive -1 as the total.
                long file_size = response.getEntity().getContentLength();
                File file = new File(UPDATE_PATH);
                if (!file.exists()) {
                    file.mkdirs();
                }
                
                String filePath = UPDATE_PATH 
                        + Market.mInstance.getString(R.string.app_name)
                        + "_" + mVersionCode + ".apk";
                
                File apkFile = new File(filePath);
                
                // Any earlier file for the same version is discarded, so the download always
                // starts from byte zero rather than resuming.
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                
                apkFile.createNewFile();
                randomAccessFile = new RandomAccessFile(apkFile, "rwd");
                
                if (file_size > 0) {
                    // Preallocates the full size on disk before any bytes arrive.
                    randomAccessFile.setLength(file_size);
                }
                randomAccessFile.close();
                
                callback.onDownloading(0, file_size);
                // Reopened in "rwd" mode, so each write of content goes to storage synchronously.
                randomAccessFile = new RandomAccessFile(filePath, "rwd");
                instream = response.getEntity().getContent();
                byte[] buf = new byte[1024 * 4];
                int len = 0;
                
                callback.onStart();
                // Reads in 4 KB chunks. curr_pos is the running byte total passed to each progress
                // callback.
                while ((len = instream.read(buf)) != -1) {
                    curr_pos += len;
                    randomAccessFile.write(buf, 0, len);
                    callback.onDownloading(curr_pos, file_size);
                }
                
                callback.onSuccess();
                
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } else {
                // A status such as 404 reports failure without creating or touching the file.
                callback.onFailed();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            callback.onFailed();
            Log.d("gchk", e.toString());
        } catch (IOException e) {
            Log.d("gchk", e.toString());
            e.printStackTrace();
            callback.onFailed();
        } finally {
            Log.d("gchk", "finally");
            
            if (client != null) {
                client.close();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }
    
    @Override
    protected void onCancelled() {
        
    }
}
