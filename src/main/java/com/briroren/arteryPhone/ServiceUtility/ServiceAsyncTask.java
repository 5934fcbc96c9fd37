/*
 * Two AsyncTasks for self-update share one HTTP helper: post sends an empty POST and returns the
 * body only for status 200. AsyncGetApkInfoTask parses the JSON reply into a ServiceApkInfo.
 * AsyncDownloadApkFile streams the body to a file while posting percent progress to a
 * notification. Both do network work in doInBackground and report on the UI thread through a
 * callback interface, passing failures as values instead of throwing them.
 */
package com.briroren.arteryPhone.ServiceUtility;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.briroren.phone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 升级用的异步任务：取服务器上的 apk 信息，下载 apk 文件。
 */
public class ServiceAsyncTask {

	/** 服务器上的 apk 信息 */
	public static class ServiceApkInfo {
		public int apkVersionCode;
	}

	private static HttpEntity post(String url) throws Exception {
		HttpResponse response = new DefaultHttpClient().execute(new HttpPost(url));
		// Any status but 200 becomes a ClientProtocolException, which both tasks report as a
		// failure.
		if (response.getStatusLine().getStatusCode() != 200)
			throw new ClientProtocolException();
		return response.getEntity();
	}

	/**
	 * 取 apk 信息，execute(url)。
	 */
	public static class AsyncGetApkInfoTask extends AsyncTask<String, Void, Object> {

		public interface AsyncGetApkInfoIfc {
			void onGetApkInfoSuccess(ServiceApkInfo apkInfo);

			void onGetApkInfoFailed(Exception e);
		}

		private AsyncGetApkInfoIfc mCallback;

		public AsyncGetApkInfoTask(Context context, AsyncGetApkInfoIfc callback) {
			mCallback = callback;
		}

		@Override
		protected Object doInBackground(String... urls) {
			try {
				// Expects an object with success, msg and obj.apkVersionCode, reading the body as
				// UTF-8.
				JSONObject result = new JSONObject(EntityUtils.toString(post(urls[0]), "UTF-8"));
				// A false or missing success becomes a returned Exception carrying msg, so it
				// takes the same path as network errors.
				if (!result.optBoolean("success")) {
					return new Exception(result.optString("msg"));
				}
				ServiceApkInfo info = new ServiceApkInfo();
				info.apkVersionCode = result.getJSONObject("obj").getInt("apkVersionCode");
				return info;
			} catch (Exception e) {
				// Returning the exception lets onPostExecute, on the UI thread, pick the callback
				// by the result's type.
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof ServiceApkInfo) {
				mCallback.onGetApkInfoSuccess((ServiceApkInfo) result);
			} else {
				mCallback.onGetApkInfoFailed((Exception) result);
			}
		}
	}

	/**
	 * 下载 apk 到 filePath，通知栏显示进度，execute(url)。
	 */
	public static class AsyncDownloadApkFile extends AsyncTask<String, Integer, Exception> {

		public interface AsyncDownloadApkFileIfc {
			void onDownloadApkFileSuccess(String filePath);

			void onDownloadApkFileFailed(Exception e);
		}

		private static final int NOTIFY_ID = 1;
		private Context mContext;
		private AsyncDownloadApkFileIfc mCallback;
		private String mFilePath;
		private NotificationManager mNotification;

		public AsyncDownloadApkFile(Context context, AsyncDownloadApkFileIfc callback,
				String filePath, NotificationManager notification) {
			mContext = context;
			mCallback = callback;
			mFilePath = filePath;
			mNotification = notification;
		}

		@Override
		protected Exception doInBackground(String... urls) {
			File file = new File(mFilePath);
			try {
				HttpEntity entity = post(urls[0]);
				// getContentLength is negative when the server sends no length; then total > 0
				// fails and no progress appears.
				long total = entity.getContentLength();
				file.getParentFile().mkdirs();
				InputStream in = entity.getContent();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buf = new byte[8192];
					long done = 0;
					int percent = -1;
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
						done += len;
						// 百分比变化时才更新通知
						if (total > 0 && done * 100 / total != percent) {
							// For a 2,000,000-byte file each percent is 20,000 bytes, so about 100
							// notifications are posted instead of one per 8 KB buffer.
							percent = (int) (done * 100 / total);
							publishProgress(percent);
						}
					}
				} finally {
					// Both streams close even when a read or write throws.
					out.close();
					in.close();
				}
				return null;
			} catch (Exception e) {
				// A failed download leaves no partial file behind.
				file.delete();
				return e;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Notification notification = new Notification.Builder(mContext)
					.setSmallIcon(R.drawable.app_icon)
					.setContentTitle(mContext.getString(R.string.apk_update_alert_title))
					.setContentText(values[0] + "%")
					.setProgress(100, values[0], false)
					.build();
			// Reusing NOTIFY_ID replaces the previous progress notification instead of stacking
			// new ones.
			mNotification.notify(NOTIFY_ID, notification);
		}

		@Override
		protected void onPostExecute(Exception e) {
			// The progress notification is removed before either callback runs.
			mNotification.cancel(NOTIFY_ID);
			if (e == null) {
				mCallback.onDownloadApkFileSuccess(mFilePath);
			} else {
				mCallback.onDownloadApkFileFailed(e);
			}
		}
	}
}
