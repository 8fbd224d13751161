/*
 * Drives an in-app update. checkUpdate compares version codes and opens the notice dialog; its
 * update button opens the progress dialog and starts a worker thread that downloads the apk. The
 * worker reports progress, completion and failure through a main-thread Handler, which moves the
 * bar, launches the installer or shows the failure toast. Callers must set the data, version
 * codes, name and description before checkUpdate. The progress bar, download dialog, apk file and
 * cancel flag are shared between the dialog code, the worker and the handler.
 */
package com.syrarel.leiapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.adapter.UpdateContentAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * App update: a dialog with the new version's description, then the download of the apk (data
 * "url", saved under the name in data "name") with a progress dialog, then the installer. With
 * data "isForce" "true" neither dialog can be dismissed; a failed download shows the first one
 * again.
 */
public class UpdateManager {
	/**
	 * Message codes the worker sends to mHandler; DOWNLOAD carries the percent in arg1.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAIL = 3;

	private Activity mContext;
	private HashMap<String, String> mData = new HashMap<String, String>();
	private int mServerVersionCode;
	private int mVersionCode;
	private String mVersionName;
	private String mVersionDesc;

	private ProgressBar mProgressBar;
	private AlertDialog mDownloadDialog;
	private File mApkFile;
	/**
	 * Set by the cancel button on the main thread and polled by the download loop on the worker,
	 * hence volatile.
	 */
	private volatile boolean mCancelUpdate;

	/**
	 * Bound to the main looper so dialog and progress updates run on the UI thread although the
	 * messages come from the download thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				// arg1 runs from 0 to 100, computed from the bytes read over the content length.
				mProgressBar.setProgress(msg.arg1);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAIL:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败，请重试！", Toast.LENGTH_SHORT).show();
				if (isForce()) {
					showNoticeDialog();
				}
				break;
			}
		}
	};

	public UpdateManager(Activity context) {
		this.mContext = context;
	}

	public void putData(String key, String value) {
		mData.put(key, value);
	}

	/**
	 * serverVersionCode is the newest version on the server, versionCode the installed one.
	 */
	public void setVersionCode(int serverVersionCode, int versionCode) {
		this.mServerVersionCode = serverVersionCode;
		this.mVersionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.mVersionName = versionName;
	}

	public String getVersionDesc() {
		return mVersionDesc;
	}

	public void setVersionDesc(String versionDesc) {
		this.mVersionDesc = versionDesc;
	}

	/**
	 * Shows the update dialog when the server's version code is newer than the installed one.
	 */
	public void checkUpdate() {
		// Equal codes show nothing; nothing is downloaded until the user presses update.
		if (mServerVersionCode > mVersionCode) {
			showNoticeDialog();
		}
	}

	private boolean isForce() {
		return "true".equals(mData.get("isForce"));
	}

	private void showNoticeDialog() {
		// The description list is drawn by UpdateContentAdapter, which is handed this manager and
		// can read getVersionDesc.
		View view = LayoutInflater.from(mContext).inflate(R.layout.update, null);
		((ListView) view.findViewById(R.id.update_content_listView1)).setAdapter(new UpdateContentAdapter(mContext,
				this));
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.new_version) + " " + mVersionName);
		builder.setView(view);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		if (!isForce()) {
			builder.setNegativeButton(R.string.soft_update_later, null);
		}
		// A forced update has no later button and is not cancelable, so back and outside taps
		// cannot close it; update is the only way on.
		builder.setCancelable(!isForce());
		builder.create().show();
	}

	private void showDownloadDialog() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		// Kept in a field so the handler can move the bar; each new download dialog replaces it.
		mProgressBar = (ProgressBar) view.findViewById(R.id.update_progress);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		builder.setView(view);
		if (!isForce()) {
			builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCancelUpdate = true;
				}
			});
		}
		// Never cancelable, so back cannot close the dialog without setting the cancel flag;
		// non-forced updates get the explicit cancel button instead.
		builder.setCancelable(false);
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// Cleared before the thread starts so an earlier cancel does not stop this download.
		mCancelUpdate = false;
		// Any existing file of that name is overwritten when the download opens it.
		mApkFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), mData.get("name"));
		new Thread() {
			@Override
			public void run() {
				downloadApk();
			}
		}.start();
	}

	/**
	 * Runs on its own thread. A cancelled download leaves a partial file that the next download
	 * overwrites.
	 */
	private void downloadApk() {
		HttpURLConnection connection = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(mData.get("url")).openConnection();
			connection.setConnectTimeout(10 * 1000);
			// -1 when the server sends no length; then no progress messages go out and the bar
			// stays where it is.
			long length = connection.getContentLength();
			in = connection.getInputStream();
			mApkFile.getParentFile().mkdirs();
			out = new FileOutputStream(mApkFile);
			byte[] buffer = new byte[8192];
			long count = 0;
			int read;
			// The flag is checked before each read, so a cancel takes effect within one 8 KB
			// chunk.
			while (!mCancelUpdate && (read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				count += read;
				if (length > 0) {
					// E.g. 4,000,000 of 8,000,000 bytes gives 50. The product is a long, so it
					// does not overflow for files past about 21 MB as an int would.
					mHandler.obtainMessage(DOWNLOAD, (int) (count * 100 / length), 0).sendToTarget();
				}
			}
			// Closed before the finish message so the installer sees the complete file; the second
			// close in finally does nothing.
			out.close();
			in.close();
			connection.disconnect();
			// A cancelled download sends no message; the cancel button has already dismissed the
			// dialog.
			if (!mCancelUpdate) {
				mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a missing url or an output file that cannot be opened, ends
			// here and shows the failure toast.
			mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// from Android 7 a file: URI can't be handed to another app; the installer reads it through the provider
		Uri apk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", mApkFile) : Uri.fromFile(mApkFile);
		intent.setDataAndType(apk, "application/vnd.android.package-archive");
		// The read grant gives the installer temporary access to the content URI built above.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mContext.startActivity(intent);
	}
}
