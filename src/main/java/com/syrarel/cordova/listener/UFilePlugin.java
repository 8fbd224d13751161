/*
 * Connects the web page to native file work: it picks local files, uploads the selected set on a
 * background thread, downloads remote files one at a time into the app's download directory, and
 * reports progress and results by running JavaScript functions through sendJsMethod. The selection
 * is held in mSelectedFiles. onActivityResult fills it after the picker opened by selectFile
 * returns, and checks it against the size limit sent with that call. upload, delete and
 * clearSelectFiles read it. Downloads wait as MyDownload entries in mDownloadList. startDownload
 * runs the head entry and calls itself again from each success or failure callback. Finished
 * downloads are recorded in a database table, so a later request for the same remote path can be
 * answered from disk.
 */
package com.syrarel.cordova.listener;

import android.content.Intent;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.hw.ui.SelectFileActivity;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.FileUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.UploadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFilePlugin extends BaseCordovaListener {
	/**
	 * The database is named after the login name read at construction, so download records are
	 * kept per account.
	 */
	private DbUtils mDbUtils;
	private final String ACTION_UPLOAD = "upload";
	private final String ACTION_STOP_UPLOAD = "stopUpload";
	private final String ACTION_GET_DOWNLOAD_FILEPATH = "getDownloadFilePath";
	private final String ACTION_DOWNLOAD = "download";
	private final String ACTION_CANCEL_DOWNLOAD = "cancelDownload";
	private final String ACTION_DELETE = "delete";
	private final String ACTION_FILE_DETAIL = "fileDetail";
	private final String ACTION_SELECT_FILES = "selectFile";
	private final String ACTION_CLEAR_SELECTED_FILES = "clearSelectFiles";

	/**
	 * Templates for sendJsMethod. String arguments are passed through JSONObject.quote before
	 * formatting, so they reach the page as JavaScript string literals.
	 */
	private final String JS_METHOD_UPLOAD_FILE_PROGRESS = "javascript:uploadFileProgress(%s, %d)";
	private final String JS_METHOD_UPLOAD_PROGRESS = "javascript:uploadProgress(%d)";
	private final String JS_METHOD_CLIENT_ERROR = "javascript:clientError(%d, %s)";
	private final String JS_METHOD_ONUPLOAD_SUCCESS = "javascript:onUploadSuccessed(%s, %s)";
	private final String JS_METHOD_DOWNLOAD = "javascript:download(%s, %d)";
	private final String JS_METHOD_DOWNLOAD_PRO = "javascript:download(%d)";

	/**
	 * Pending downloads. The head entry is the one in progress, and it is removed only when its
	 * request succeeds or fails.
	 */
	private Vector<MyDownload> mDownloadList = new Vector<MyDownload>();
	/**
	 * Upload progress counted in hundredths of a file: the current file's index times 100, plus
	 * that file's percent.
	 */
	private int mTotalPro;
	/**
	 * Queue length recorded after the last enqueue. It is the divisor for overall download
	 * percent.
	 */
	private int mDownloadSize;
	private Thread mUploadThread;
	private UploadUtil mUploadUtil = new UploadUtil();
	/**
	 * Set by cancelDownload and cleared by download. startDownload and onLoading check it.
	 */
	private boolean cancelDownload = false;

	private HashSet<String> mSelectedFiles;
	/**
	 * Size limit in megabytes, taken from selectFile's second argument and compared by
	 * validFileSize. It stays 0 until such a call arrives.
	 */
	private int mTotalFileSize;
	/**
	 * Latest percent for each remote path. The values are summed and divided by mDownloadSize. The
	 * map is cleared only when a batch starts on an empty queue.
	 */
	private HashMap<String, Integer> mDownloadPro = new HashMap<String, Integer>();

	public UFilePlugin() {
		mDbUtils = DbUtils.create(LEIApplication.getInstance().getBaseContext(),
				ManagerFactory.managerFactory().accountManager().getLoginName());
		try {
			// Creating the table only when it is missing lets a new plugin instance keep the
			// records already stored.
			mDbUtils.createTableIfNotExist(DownloadFile.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean execute(String action, final CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		// Every action in this overload reads its first argument as a path. A missing or null
		// argument leaves an empty string.
		String filePath = "";

		if (null != args && !args.isNull(0)) {
			filePath = args.getString(0);
		}

		if (ACTION_UPLOAD.equals(action)) {
			// Upload needs a selection from an earlier selectFile. The error callback is its only
			// reply; progress and results go through JavaScript functions.
			if (mSelectedFiles == null || mSelectedFiles.size() == 0) {
				callbackContext.error("未选择文件");
			} else {
				if (null != mUploadUtil) {
					// Clears the flag set by stopUpload, because the new thread's loop checks it
					// before each file.
					mUploadUtil.cancel = false;
				}
				uploadFile();
			}
		} else if (ACTION_STOP_UPLOAD.equals(action)) {
			if (null != mUploadUtil) {
				mUploadUtil.cancel = true;
			}

			// Nulling mUploadThread makes the running loop see that it is no longer current. It
			// then stops before its next file and ignores further progress callbacks.
			if (mUploadThread != null && mUploadThread.isAlive()) {
				mUploadThread.interrupt();
				mUploadThread = null;
				callbackContext.success();
			} else {
				callbackContext.success();
			}
		} else if (ACTION_CANCEL_DOWNLOAD.equals(action)) {
			// Each queued handler is cancelled. The flag then makes any later startDownload report
			// cancellation instead of starting another entry. No callback reply is sent for this
			// action.
			for (MyDownload downloader : mDownloadList) {
				downloader.cancel();
			}
			cancelDownload = true;
			this.mDownloadList.clear();
		} else if (ACTION_DELETE.equals(action)) {
			// A path that is not in the selection gets no callback at all.
			if (null != mSelectedFiles && mSelectedFiles.contains(filePath)) {
				mSelectedFiles.remove(filePath);

				sendOnSelectedFiles();
				callbackContext.success();
			}
		} else if (ACTION_FILE_DETAIL.equals(action)) {
			// A missing file still produces a result, because File.length and lastModified return
			// 0 for it.
			File file = new File(filePath);

			JSONObject resultJson = new JSONObject();
			try {
				resultJson.put("filename", file.getName());
				resultJson.put("filesize", file.length());
				resultJson.put("lastModified", file.lastModified());
				resultJson.put("filepath", file.getAbsolutePath());

				callbackContext.success(resultJson);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			}
		} else if (ACTION_CLEAR_SELECTED_FILES.equals(action)) {
			if (null != mSelectedFiles) {
				mSelectedFiles.clear();
			}
		} else if (ACTION_GET_DOWNLOAD_FILEPATH.equals(action)) {
			// Replies only when a recorded download still exists on disk; otherwise no callback is
			// sent.
			DownloadFile file = this.checkDownloadFile(filePath);
			if (null != file) {
				callbackContext.success(file.filePath);
			}
		} else {
			return super.execute(action, args, callbackContext);
		}

		return true;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (ACTION_DOWNLOAD.equals(action)) {
			// Resets the cancel flag and the totals. Success replies at once with the download
			// directory, before any file finishes.
			cancelDownload = false;
			mTotalPro = 0;
			downloadFile(args);
			callbackContext.success(LEIApplication.getInstance().getBaseDir() + "/download");
		} else if (ACTION_SELECT_FILES.equals(action)) {
			String type = "*";
			// Type and limit are read only when there are at least two arguments. Otherwise the
			// type is "*" and the previous limit stays. A JavaScript null arrives as the string
			// "null", so it falls back to "*" just like an empty string does.
			if (null != args && args.length() > 1) {
				type = args.getString(0);
				if (type.equals("null") || type.equals("")) {
					type = "*";
				}
				mTotalFileSize = args.getInt(1);
			}

			Intent intent = new Intent(webView.getContext(), SelectFileActivity.class);
			// The current selection is passed to the picker. The picker's result replaces it in
			// onActivityResult, which is tied here by request code 10.
			intent.putExtra("selectFiles", mSelectedFiles);
			intent.putExtra("type", type);

			cordova.setActivityResultCallback(this);
			cordova.getActivity().startActivityForResult(intent, 10);
		} else {
			// The other actions are handled by the CordovaArgs overload, through the parent.
			return super.execute(action, args, callbackContext);
		}

		return true;
	}

	/**
	 * Uploads a copy of the selection, one file after another, on a new thread. Changes made to
	 * mSelectedFiles later do not affect a running upload.
	 */
	private void uploadFile() {
		mTotalPro = 0;
		final ArrayList<String> files = new ArrayList<String>(mSelectedFiles);
		mUploadThread = new Thread() {

			@Override
			public void run() {
				// Starting a new upload or calling stopUpload replaces mUploadThread. An older
				// thread then fails this identity check and ends at its next check.
				final Thread self = this;
				for (final String file : files) {
					if (!StringUtil.valid(file) || mUploadUtil.cancel || mUploadThread != self) {
						break;
					}
					// The call blocks this thread until the file finishes. The value "error" marks
					// a failure; any other value is sent to the page as the file's result.
					String result = mUploadUtil.upload2Qiniu(new File(file), 2,
							new UploadUtil.UploaderProgressInteger() {

								@Override
								public void onUploading(String key, double percent) {
									if (self != mUploadThread)
										return;

									int filePro = (int) (percent * 100);
									// Example: with 3 files and the second at 40%, indexOf gives
									// 1, so mTotalPro is 140 and the overall value sent is 140/3 =
									// 46.
									mTotalPro = files.indexOf(file) * 100 + filePro;

									sendJsMethod(String.format(JS_METHOD_UPLOAD_FILE_PROGRESS, JSONObject.quote(file), filePro));
									sendJsMethod(String.format(JS_METHOD_UPLOAD_PROGRESS, mTotalPro / files.size()));
								}
							});

					if (null == mUploadUtil)
						break;

					// A failed file is reported, and the loop goes on to the next file.
					if ("error".equals(result)) {
						sendJsMethod(String.format(JS_METHOD_CLIENT_ERROR, 1, JSONObject.quote("上传失败")));
					} else {
						sendJsMethod(String.format(JS_METHOD_ONUPLOAD_SUCCESS, JSONObject.quote(file), JSONObject.quote(result)));
					}
				}
			}
		};
		mUploadThread.start();
	}

	/**
	 * Queues every path that has no existing downloaded copy. Paths already on disk are skipped
	 * with no notice. The chain starts only if the queue was empty on entry; otherwise the new
	 * entries join the running chain.
	 */
	private void downloadFile(JSONArray filesJsonArray) {
		if (null == filesJsonArray || filesJsonArray.length() <= 0)
			return;

		boolean idle = mDownloadList.isEmpty();
		if (idle)
			mDownloadPro.clear();
		for (int i = 0; i < filesJsonArray.length(); i++) {
			try {
				String remoteFilePath = filesJsonArray.getString(i);
				DownloadFile file = checkDownloadFile(remoteFilePath);
				if (null == file) {
					String fileName = remoteFilePath.substring(remoteFilePath.lastIndexOf("/") + 1);
					File downloadDir = new File(LEIApplication.getInstance().getBaseDir() + "/download");
					if (!downloadDir.exists()) {
						downloadDir.mkdirs();
					}
					String target = downloadDir.getAbsolutePath() + "/" + fileName;

					MyDownload downloader = new MyDownload();
					downloader.remoteFilePath = remoteFilePath;
					downloader.filePath = target;
					mDownloadList.add(downloader);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The count includes the entry already in progress.
		mDownloadSize = mDownloadList.size();
		if (idle)
			startDownload();
	}

	private void startDownload() {
		if (cancelDownload) {
			sendJsMethod("javascript:cancelDownloadSuccessed()");
			return;
		}

		if (mDownloadList.size() <= 0) {
			sendJsMethod("javascript:onDownloadAllSuccessed()");
			return;
		}

		// The head entry stays in the list until its callback removes it, so a second call while
		// it runs would not start a parallel request.
		final MyDownload downloader = mDownloadList.get(0);

		// The handler is stored so cancel can abort this request.
		downloader.handler = downloader.download(downloader.remoteFilePath, downloader.filePath, new RequestCallBack<File>() {

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				DownloadFile file = new DownloadFile();
				file.remoteFilePath = downloader.remoteFilePath;
				file.filePath = downloader.filePath;
				// Records the mapping before removing the entry and moving on, so
				// checkDownloadFile can find it afterward.
				saveDownloadFile(file);

				mDownloadList.remove(downloader);
				startDownload();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				String errorMsg = "下载失败，请重试！";

				// A 404 gets its own message. Either way the entry is dropped and the chain
				// continues with the next one.
				if (error.getExceptionCode() == 404) {
					errorMsg = "没找到文件！";
				}

				sendJsMethod(String.format(JS_METHOD_CLIENT_ERROR, 1, JSONObject.quote(errorMsg)));

				mDownloadList.remove(downloader);
				startDownload();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				if (cancelDownload)
					return;

				// Example: current 512 of total 2048 gives 25. With two files at 100 and 25 and
				// mDownloadSize 2, the overall value is 125/2 = 62.
				int pro = (int) (((float) current / total * 100));
				mDownloadPro.put(downloader.remoteFilePath, pro);
				sendJsMethod(String.format(JS_METHOD_DOWNLOAD, JSONObject.quote(downloader.remoteFilePath), pro));

				// If mDownloadSize is 0, this file's own percent is used to avoid dividing by
				// zero.
				if (mDownloadSize != 0) {
					Iterator<Integer> proIterator = mDownloadPro.values().iterator();
					int totalPro = 0;
					while (proIterator.hasNext()) {
						totalPro += proIterator.next();
					}
					sendJsMethod(String.format(JS_METHOD_DOWNLOAD_PRO, totalPro / mDownloadSize));
				} else {
					sendJsMethod(String.format(JS_METHOD_DOWNLOAD_PRO, pro));
				}
			}
		});
	}

	/**
	 * A record whose file has been deleted counts as not downloaded. A database error also returns
	 * null, so the file is fetched again.
	 */
	private DownloadFile checkDownloadFile(String remoteFilePath) {
		try {
			DownloadFile file = mDbUtils.findFirst(Selector.from(DownloadFile.class).where("remoteFilePath", "=", remoteFilePath));

			if (null != file) {
				if (FileUtil.existFile(file.filePath)) {
					return file;
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		return null;
	}

	private void saveDownloadFile(DownloadFile file) {
		try {
			// A failure is only logged, so this file will be downloaded again on the next request.
			mDbUtils.saveOrUpdate(file);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Table(name = "t_downloadfile_tab")
	static class DownloadFile {
		/**
		 * Primary key for xUtils. Lookups use remoteFilePath, not this id.
		 */
		@Id
		int id;
		String remoteFilePath;
		String filePath;
	}

	/**
	 * Each entry is its own HttpUtils instance and holds the handler returned by its download
	 * call.
	 */
	class MyDownload extends HttpUtils {
		String remoteFilePath;
		String filePath;
		HttpHandler<File> handler;

		public void cancel() {
			if (null != this.handler) {
				this.handler.cancel();
			}
		}
	}

	/**
	 * Sends the count, a readable total size from FileUtil.getFileSize, and the item array as a
	 * quoted JSON string, which the page must parse. Nothing is sent while the selection is null.
	 */
	private void sendOnSelectedFiles() {
		if (null != mSelectedFiles) {
			long totalSize = 0;

			JSONArray fileItems = new JSONArray();
			for (String file : mSelectedFiles) {
				File selectedFile = new File(file);
				totalSize += selectedFile.length();

				JSONObject fileJson = new JSONObject();
				try {
					fileJson.put("filepath", file);
					fileJson.put("filename", selectedFile.getName());
					fileJson.put("length", selectedFile.length());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				fileItems.put(fileJson);
			}

			sendJsMethod(String.format("javascript:onSelectedFiles(%d, %s, %s)", mSelectedFiles.size(),
					JSONObject.quote(String.valueOf(FileUtil.getFileSize(totalSize))), JSONObject.quote(fileItems.toString())));
		}
	}

	private boolean validFileSize() {
		boolean valid = true;

		long size = 0;
		if (mSelectedFiles != null) {
			for (String filepath : mSelectedFiles) {
				size += new File(filepath).length();
			}

			// Rounds to whole megabytes. For example, 5.4 MB becomes 5 and passes a limit of 5,
			// while 5.6 MB becomes 6 and fails. Math.rint rounds halves to even, so 2.5 becomes 2.
			size = (long) Math.rint(size / 1024f / 1024f);
			if (size > mTotalFileSize) {
				valid = false;
			}
		}

		return valid;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (null != intent) {
			// Any returned intent replaces the selection, whatever the request or result code. If
			// the extra is missing, the selection becomes null, validFileSize passes, and nothing
			// is sent.
			mSelectedFiles = (HashSet<String>) intent.getSerializableExtra("selectFiles");

			if (!validFileSize()) {
				// When over the limit, the whole selection is cleared rather than trimmed, and the
				// page then receives an empty list.
				mSelectedFiles.clear();
				Toast.makeText(cordova.getActivity(), "文件大小超过限制", Toast.LENGTH_SHORT).show();
			}

			sendOnSelectedFiles();
		}
	}
}
