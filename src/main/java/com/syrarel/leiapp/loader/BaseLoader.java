/*
 * Runs HTTP GET, POST, PUT and DELETE requests and file downloads for subclasses, either on a
 * background thread with results delivered through an Android Handler, or on the caller's own
 * thread. Each request builds a new Apache HttpClient, reads the whole body as UTF-8, stores it
 * with setResponse, and lets the subclass decide success through handleResponse. The async paths
 * then post succeed or fail, followed by destroy, to the handler. cancel() clears mHttpHandler,
 * and both the worker thread and the handler compare themselves against that field, so a
 * superseded request delivers no callbacks. File downloads write to the path held in mFile and
 * report the total length and running progress as messages.
 */
package com.syrarel.leiapp.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.WebURLConstans;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class BaseLoader {

	/**
	 * Handler message codes shared by every async path; CONTENT_LENGTH is also sent by the
	 * no-network handlers, which ignore the code and always report failure.
	 */
	private static final int HTTP_HANDLER_MESSAGE_CONTENT_LENGTH = 0;
	private static final int HTTP_HANDLER_MESSAGE_SUCCEED = 1;
	private static final int HTTP_HANDLER_MESSAGE_FAIL = 2;
	private static final int HTTP_HANDLER_MESSAGE_DESTROY = 3;
	private static final int HTTP_HANDLER_MESSAGE_PROCESS = 4;
	/**
	 * Codes written into err_msg by executeHttpFile instead of a readable message, so subclasses
	 * can compare err_msg against them inside handleFail.
	 */
	protected static final String ERROR_CODE_NO_SPACE = "0";
	protected static final String ERROR_CODE_REQUEST_RECORESE = "1";
	protected static final String ERROR_CODE_EXTRACT = "2";
	protected static final String ERROR_CODE_NETWORK_STOP = "3";

	/**
	 * Copied from WebURLConstans once, when the class loads; later changes to the WebURLConstans
	 * field do not reach this copy.
	 */
	public static String BACKEND_SERVICE_HOST = WebURLConstans.BACKEND_SERVICE_HOST;

	/**
	 * 60 seconds in milliseconds; createHttpClient uses it for socket and connect timeouts, and
	 * executeHttpFile uses it as the download connect timeout.
	 */
	protected static int HTTP_TIME_OUT = 60 * 1000;
	/**
	 * Handler of the request that is current; null after cancel(). Workers and handlers compare
	 * against this field by identity to tell whether their request is still current.
	 */
	protected Handler mHttpHandler;
	protected Thread mHttpThread;
	protected Context mContext;
	/**
	 * Holds either a readable error text or one of the ERROR_CODE values; it is only assigned
	 * here, never cleared, so it may still hold an earlier request's value.
	 */
	public String err_msg;
	protected String mUrl;
	/**
	 * GET and POST reload it from the account manager before each request; PUT and DELETE send
	 * whatever value is already stored.
	 */
	private String mToken;
	private String timestamp;
	private String mResponse;
	private int mTimeout;
	private String mFile;

	/**
	 * When it has entries, POST sends them as a URL-encoded form and ignores the body string.
	 */
	protected HashMap<String, String> pMap;
	public int request_type;

	/**
	 * When its size is positive, that size replaces the server's Content-Length in the download's
	 * length message; executeHttpFile reads it, so set it before calling executeFile.
	 */
	private StoreCourse mStoreCourse;

	/**
	 * True only when an active network exists and is connected or connecting; false when the
	 * connectivity service is unavailable. mContext must be non-null.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectManager != null) {
			NetworkInfo netWorkInfo = connectManager.getActiveNetworkInfo();
			return null != netWorkInfo && netWorkInfo.isConnectedOrConnecting();
		}
		return false;
	}

	public BaseLoader(Context context) {
		mContext = context;
		mTimeout = HTTP_TIME_OUT;
	}

	/**
	 * Every request gets its own client with 60-second socket and connect timeouts, HTTP/1.1, and
	 * schemes for http on port 80 and https on port 443; each exit path must release it with
	 * destroyHttpClient.
	 */
	private HttpClient createHttpClient() {
		// 设置连接参数
		HttpParams params = new BasicHttpParams();
		params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, HTTP_TIME_OUT);
		params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
				HTTP_TIME_OUT);
		HttpConnectionParams.setConnectionTimeout(params, HTTP_TIME_OUT);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// 设置连接管理器
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		// 创建httpClient
		return new DefaultHttpClient(cm, params);

	}

	/**
	 * Shutting down the connection manager closes its connections; a null client is ignored.
	 */
	private void destroyHttpClient(HttpClient client) {
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
	}

	public StoreCourse getStoreCourse() {
		return mStoreCourse;
	}

	public void setStoreCourse(StoreCourse storeCourse) {
		this.mStoreCourse = storeCourse;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String mToken) {
		this.mToken = mToken;
	}

	/**
	 * Response body of the last request (URL-decoded for POST); the async paths set it to null
	 * after handleDestroy, so read it in handleResponse or handleSucceed.
	 */
	protected String getResponse() {
		return mResponse;
	}

	public void setResponse(String response) {
		this.mResponse = response;
	}

	public void setTimeout(int timeout) {
		this.mTimeout = timeout;
	}

	public int getTimeout() {
		return mTimeout;
	}

	/**
	 * 异步段get
	 */
	public void executeGet() {
		// Ends any running request so that its callbacks are suppressed; handleCancel runs even
		// when nothing was running.
		cancel();
		if (isNetworkAvailable()) {
			// The Handler binds to the calling thread's Looper, so this must be called from a
			// thread that has one, such as the main thread; every callback below runs there.
			mHttpHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Drops messages from a request that cancel() has replaced or cleared.
					if (this != mHttpHandler) {
						return;
					}
					if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						handleSucceed();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						handleFail();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						handleDestroy();
						mResponse = null;
					}
				}

			};
			// Local copy that the worker compares with mHttpHandler once the request finishes.
			final Handler handler = mHttpHandler;
			mHttpThread = new Thread() {
				@Override
				public void run() {
					boolean isSucceed = false;
					try {
						// handleResponse already runs on this worker thread inside executeHttpGet,
						// before SUCCEED is posted.
						isSucceed = executeHttpGet(mUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// cancel() clears or replaces this field, so a cancelled request posts no callbacks.
					if (mHttpHandler == handler) {
						if (isSucceed) {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						} else {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}
						// DESTROY always follows SUCCEED or FAIL, and the handler processes them
						// in order, so handleSucceed still sees the response before
						// handleDestroy's branch nulls it.
						try {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			mHttpThread.start();
		} else {
			// Offline path: a one-off handler fires after 200 ms so the caller still gets
			// callbacks asynchronously; it sets the no-connection message, then calls handleFail
			// and handleDestroy.
			Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					err_msg = mContext.getResources().getString(
							R.string.login_error_message_no_connection);
					handleFail();
					handleDestroy();
					mResponse = null;
				}

			};
			handler.sendEmptyMessageDelayed(
					HTTP_HANDLER_MESSAGE_CONTENT_LENGTH, 200);
		}
	}

	/**
	 * 同步端get
	 */
	public boolean executeGetOnThread() {
		// Runs on the caller's thread and blocks it, so on Android it must run off the main
		// thread; no handleSucceed or handleFail callback follows, but handleResponse still runs.
		// Returns false without network and leaves err_msg unchanged.
		cancel();
		boolean isSucceed = false;
		if (isNetworkAvailable()) {
			try {
				isSucceed = executeHttpGet(mUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSucceed;
	}

	/**
	 * 异步post
	 */
	public void executePost(String body) {
		// Same flow as executeGet, except the worker sends the given body through executeHttpPost.
		cancel();
		if (isNetworkAvailable()) {
			mHttpHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (this != mHttpHandler) {
						return;
					}
					if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						handleSucceed();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						handleFail();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						handleDestroy();
						mResponse = null;
					}
				}

			};
			final Handler handler = mHttpHandler;
			mHttpThread = new Thread() {
				@Override
				public void run() {
					boolean isSucceed = false;
					try {
						isSucceed = executeHttpPost(mUrl, body);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (mHttpHandler == handler) {
						if (isSucceed) {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						} else {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}
						try {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			mHttpThread.start();
		} else {
			Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					err_msg = mContext.getResources().getString(
							R.string.login_error_message_no_connection);
					handleFail();
					handleDestroy();
					mResponse = null;
				}

			};
			handler.sendEmptyMessageDelayed(
					HTTP_HANDLER_MESSAGE_CONTENT_LENGTH, 200);
		}
	}

	/**
	 * 同步post
	 */
	public boolean executePostOnThread(String body) {
		// Blocking POST. Unlike executeGetOnThread it does not call cancel(), so an async request
		// that is already running keeps its handler and callbacks.
		boolean isSucceed = false;
		if (isNetworkAvailable()) {
			isSucceed = executeHttpPost(mUrl, body);
		}
		return isSucceed;
	}

	/**
	 * 异步put
	 */
	public void executePut() {
		// Same flow as executeGet but sends a PUT with no body; its offline handler reports
		// failure without setting err_msg.
		cancel();
		if (isNetworkAvailable()) {
			mHttpHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (this != mHttpHandler) {
						return;
					}
					if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						handleSucceed();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						handleFail();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						handleDestroy();
						mResponse = null;
					}
				}

			};
			final Handler handler = mHttpHandler;
			mHttpThread = new Thread() {
				@Override
				public void run() {
					boolean isSucceed = false;
					try {
						isSucceed = executeHttpPut(mUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (mHttpHandler == handler) {
						if (isSucceed) {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						} else {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}
						try {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			mHttpThread.start();
		} else {
			Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					handleFail();
					handleDestroy();
					mResponse = null;
				}

			};
			handler.sendEmptyMessageDelayed(
					HTTP_HANDLER_MESSAGE_CONTENT_LENGTH, 200);
		}
	}

	/**
	 * delete
	 */
	public void executeDelete() {
		// Same flow as executeGet, but sends a DELETE.
		cancel();
		if (isNetworkAvailable()) {
			mHttpHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (this != mHttpHandler) {
						return;
					}
					if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						handleSucceed();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						handleFail();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						handleDestroy();
						mResponse = null;
					}
				}

			};
			final Handler handler = mHttpHandler;
			mHttpThread = new Thread() {
				@Override
				public void run() {
					boolean isSucceed = false;
					try {
						isSucceed = executeHttpDelete(mUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (mHttpHandler == handler) {
						if (isSucceed) {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						} else {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}
						try {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			mHttpThread.start();
		} else {
			Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					err_msg = mContext.getResources().getString(
							R.string.login_error_message_no_connection);
					handleFail();
					handleDestroy();
					mResponse = null;
				}

			};
			handler.sendEmptyMessageDelayed(
					HTTP_HANDLER_MESSAGE_CONTENT_LENGTH, 200);
		}
	}

	/**
	 * 异步下载文件
	 */
	public void executeFile(String file) {
		// mFile is set before the network check, and the offline branch does not clear it.
		cancel();
		mFile = file;
		LogUtil.debug(mFile);
		if (isNetworkAvailable()) {
			mHttpHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (this != mHttpHandler) {
						return;
					}

					// CONTENT_LENGTH and PROCESS carry a boxed Long in obj, which executeHttpFile
					// supplies; any other type here would fail the cast.
					if (msg.what == HTTP_HANDLER_MESSAGE_CONTENT_LENGTH) {
						long length = (Long) msg.obj;
						handleContentLength(length);
					} else if (msg.what == HTTP_HANDLER_MESSAGE_SUCCEED) {
						handleSucceed();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_PROCESS) {
						long length = (Long) msg.obj;
						handleProcess(length);
					} else if (msg.what == HTTP_HANDLER_MESSAGE_FAIL) {
						handleFail();
					} else if (msg.what == HTTP_HANDLER_MESSAGE_DESTROY) {
						// A download also clears mFile when it finishes.
						handleDestroy();
						mResponse = null;
						mFile = null;
					}
				}

			};
			final Handler handler = mHttpHandler;
			mHttpThread = new Thread() {
				@Override
				public void run() {
					boolean isSucceed = false;
					try {
						// The handler is passed in so the download can post length and progress
						// messages while it runs.
						isSucceed = executeHttpFile(mUrl, handler);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (mHttpHandler == handler) {
						if (isSucceed) {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_SUCCEED);
						} else {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_FAIL);
						}
						try {
							handler
									.sendEmptyMessage(HTTP_HANDLER_MESSAGE_DESTROY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			mHttpThread.start();
		} else {
			Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					handleFail();
					handleDestroy();
					mResponse = null;
				}

			};
			handler.sendEmptyMessageDelayed(
					HTTP_HANDLER_MESSAGE_CONTENT_LENGTH, 200);
		}
	}

	/**
	 * Clearing mHttpHandler is what stops the callbacks: workers check it before posting results,
	 * and the download loop checks it after each chunk. interrupt() only sets the worker's
	 * interrupt flag. handleCancel is called on every call, including the one at the start of each
	 * async execute method.
	 */
	public void cancel() {
		try {
			if (mHttpThread != null) {
				mHttpThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mHttpThread = null;
		mHttpHandler = null;
		handleCancel();
	}

	/**
	 * Sends the body (or the pMap form) and checks the status. The body is read, URL-decoded and
	 * stored, then handleResponse decides the result. Every failure returns false after shutting
	 * down the client.
	 */
	private boolean executeHttpPost(String url, String body) {
		LogUtil.err(String.format("HttpPost=%s %s", url, body));
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = createHttpClient();
		try {
			HttpPost request = new HttpPost(url);
			// The JSON Content-Type and Accept headers are left off only when the URL contains
			// "/studyrecord/update".
			if (url.lastIndexOf("/studyrecord/update") == -1) {
				request
						.addHeader("Content-Type",
								"application/json;charset=UTF-8");
				request.addHeader("Accept", "application/json;charset=UTF-8");
			}
			request.addHeader("User-Agent", "ANDROID");
			request.addHeader("encode", "1");
			// Reloads the token on each POST; when present it goes out as "oauth2 <token>".
			mToken = ManagerFactory.managerFactory().accountManager()
					.getAccount().getToken();
			if (mToken != null) {
				request.addHeader("Authorization",
						String.format("oauth2 %s", mToken));
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (pMap != null) {
				Iterator<String> keys = pMap.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					params.add(new BasicNameValuePair(key, pMap.get(key)));
				}
			}

			// form parameters take precedence over the raw body
			if (params.size() > 0) {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} else {
				request.setEntity(new StringEntity(body, "UTF-8"));
			}
			HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			// Codes from 200 to 300 inclusive pass. Example: 204 continues; 404 or 503 set the
			// "system upgrading, try again later" message and return false; 302 returns false with
			// err_msg unchanged.
			if (status.getStatusCode() < 200 || status.getStatusCode() > 300) {
				if (status.getStatusCode() >= 400
						&& status.getStatusCode() < 500) {
					err_msg = "系统正在升级中，请稍后再试";
					destroyHttpClient(httpClient);
					return false;
				} else if (status.getStatusCode() >= 500
						&& status.getStatusCode() < 600) {
					err_msg = "系统正在升级中，请稍后再试";
					destroyHttpClient(httpClient);
					return false;
				}
				destroyHttpClient(httpClient);
				return false;
			}
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent(), "UTF-8"));
			// Response text is read in chunks of up to 20 K characters and appended to sb.
			CharBuffer bos = CharBuffer.allocate(20 * 1024);
			try {
				while (in.read(bos) != -1) {
					bos.flip();
					sb.append(bos.toString());
				}
			} catch (IOException e) {
				// Read errors are reported through MobclickAgent as well as printed.
				MobclickAgent.reportError(mContext, e);
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		} catch (Exception e) {
			MobclickAgent.reportError(mContext, e);
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					MobclickAgent.reportError(mContext, e1);
					e1.printStackTrace();
				}
			}
			destroyHttpClient(httpClient);
			return false;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				MobclickAgent.reportError(mContext, e);
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		}
		String response = sb.toString();
		try {
			// Only POST responses are URL-decoded; for example "a%20b+c" becomes "a b c". If
			// decoding throws, the raw text is kept.
			response = URLDecoder.decode(response, "utf-8");
		} catch (Exception e) {
			MobclickAgent.reportError(mContext, e);
			e.printStackTrace();
		}
		setResponse(response);
		LogUtil.debug(String.format("%s", response));
		destroyHttpClient(httpClient);
		// The subclass's verdict on the body is the return value; for async calls it runs on the
		// worker thread.
		return handleResponse(response);
	}

	/**
	 * Sends the PUT with no body. Only status 200 counts as success, no err_msg is set on failure,
	 * and the response is stored without URL decoding.
	 */
	private boolean executeHttpPut(String url) {
		LogUtil.debug(String.format("HttpPut=%s", url));
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();

		HttpClient httpClient = createHttpClient();
		try {
			HttpPut request = new HttpPut(url);
			request.addHeader("Content-Type", "application/json;charset=UTF-8");
			request.addHeader("Accept", "application/json;charset=UTF-8");
			request.addHeader("User-Agent", "ANDROID");
			if (mToken != null) {
				request.addHeader("Authorization",
						String.format("oauth2 %s", mToken));
			}
			// The role header is sent on GET, PUT and DELETE, but not on POST.
			request.addHeader("role", "9");

			HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			LogUtil.debug(String.format("StatusCode=%d", status.getStatusCode()));

			if (200 != status.getStatusCode()) {
				destroyHttpClient(httpClient);
				return false;
			}
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent(), "UTF-8"));
			CharBuffer bos = CharBuffer.allocate(20 * 1024);
			try {
				while (in.read(bos) != -1) {
					bos.flip();
					sb.append(bos.toString());
				}
			} catch (IOException e) {
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			destroyHttpClient(httpClient);
			return false;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		}
		String response = sb.toString();
		setResponse(response);
		LogUtil.debug(String.format("%s", response));
		destroyHttpClient(httpClient);
		return handleResponse(response);
		
	}

	/**
	 * The url argument becomes the request URI, while the log line shows mUrl; the status range
	 * check matches executeHttpPost, and the response is not URL-decoded.
	 */
	private boolean executeHttpGet(String url) throws Exception {
		LogUtil.err(String.format("HttpGet=%s", mUrl));
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();

		HttpClient httpClient = createHttpClient();

		try {
			HttpGet request = new HttpGet();
			request.addHeader("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			request.addHeader("User-Agent", "ANDROID");
			mToken = ManagerFactory.managerFactory().accountManager()
					.getAccount().getToken();
			if (mToken != null) {
				request.addHeader("Authorization",
						String.format("oauth2 %s", mToken));
			}
			// The timestamp header is sent only after setTimestamp has set a non-null value.
			if (timestamp != null)
				request.addHeader("timestamp", timestamp);
			request.addHeader("role", "9");
			// An illegal URL (for example, one containing a space) throws URISyntaxException here;
			// the catch below turns that into false.
			request.setURI(new URI(url));

			HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			LogUtil.debug(String.format("StatusCode=%d", status.getStatusCode()));

			if (status.getStatusCode() < 200 || status.getStatusCode() > 300) {
				if (status.getStatusCode() >= 400
						&& status.getStatusCode() < 500) {
					err_msg = "系统正在升级中，请稍后再试";
					destroyHttpClient(httpClient);
					return false;
				} else if (status.getStatusCode() >= 500
						&& status.getStatusCode() < 600) {
					err_msg = "系统正在升级中，请稍后再试";
					destroyHttpClient(httpClient);
					return false;
				}
				destroyHttpClient(httpClient);
				return false;
			}
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent(), "UTF-8"));
			CharBuffer bos = CharBuffer.allocate(20 * 1024);
			try {
				while (in.read(bos) != -1) {
					bos.flip();
					sb.append(bos.toString());
				}
			} catch (IOException e) {
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			destroyHttpClient(httpClient);
			return false;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		}
		String response = sb.toString();
		setResponse(response);
		LogUtil.debug(String.format("%s", response));
		destroyHttpClient(httpClient);
		return handleResponse(response);
	}

	/**
	 * Same flow as executeHttpPut but with the URL set on the request; only status 200 succeeds
	 * and err_msg is left unchanged.
	 */
	private boolean executeHttpDelete(String url) throws Exception {
		LogUtil.debug(String.format("HttpDelete=%s", mUrl));
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = createHttpClient();
		try {
			HttpDelete request = new HttpDelete();
			request.addHeader("Content-Type", "application/json;charset=UTF-8");
			request.addHeader("Accept", "application/json;charset=UTF-8");
			request.addHeader("User-Agent", "ANDROID");
			if (mToken != null) {
				request.addHeader("Authorization",
						String.format("oauth2 %s", mToken));
			}
			request.addHeader("role", "9");
			request.setURI(new URI(url));

			HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			LogUtil.debug(String.format("StatusCode=%d", status.getStatusCode()));
			if (200 != status.getStatusCode()) {
				destroyHttpClient(httpClient);
				return false;
			}
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent(), "UTF-8"));
			CharBuffer bos = CharBuffer.allocate(20 * 1024);
			try {
				while (in.read(bos) != -1) {
					bos.flip();
					sb.append(bos.toString());
				}
			} catch (IOException e) {
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			destroyHttpClient(httpClient);
			return false;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				destroyHttpClient(httpClient);
				return false;
			}
		}
		String response = sb.toString();
		setResponse(response);
		LogUtil.debug(String.format("%s", response));
		destroyHttpClient(httpClient);
		return handleResponse(response);
	}

	/**
	 * Downloads the URL into mFile through HttpURLConnection, without the auth headers. It posts
	 * the total length first, then the cumulative byte count after each chunk, and returns true
	 * only when the stream reaches its end.
	 */
	private boolean executeHttpFile(String url, Handler handler) throws Exception {
		LogUtil.debug(String.format("HttpFile=%s", mUrl));
		long fileOffset = 0;
		File fileObject = new File(mFile);
		// An existing file is deleted and recreated, so every download starts from an empty file
		// and fileOffset is 0 at the seek below.
		if (!fileObject.exists()) {
			try {
				fileObject.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			fileObject.delete();
			fileObject.createNewFile();
		}
		InputStream is = null;
		// Opened outside the try, so a failure here propagates to the worker's catch in
		// executeFile.
		RandomAccessFile fos = new RandomAccessFile(fileObject, "rw");
		try {
			URL httpUrl = new URL(url);
			HttpURLConnection uc = (HttpURLConnection) httpUrl
					.openConnection();
			uc.setRequestMethod("GET");
			uc.setConnectTimeout(HTTP_TIME_OUT);
			uc.setRequestProperty("User-Agent",
					" Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");
			// Asking for identity encoding keeps the received bytes equal to Content-Length;
			// getContentLength returns -1 when the server omits it.
			uc.setRequestProperty("Accept-Encoding", "identity");
			fos.seek(fileOffset);
			int contentLength = uc.getContentLength();
			Message msg = Message.obtain();
			msg.what = HTTP_HANDLER_MESSAGE_CONTENT_LENGTH;
			// Example: the server reports 1000 and the stored course size is 5000, so 5000 is
			// sent; a size of 0 or less keeps the server's value, which may be -1.
			if (mStoreCourse.getSize() > 0) {
				contentLength = (int) mStoreCourse.getSize();
			}
			msg.obj = (long) contentLength;
			handler.sendMessage(msg);
			is = uc.getInputStream();
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					int readLen = is.read(buffer);
					if (readLen == -1) {
						break;
					}
					// Progress is cumulative: chunks of 1024, 1024 and 300 bytes post 1024, 2048
					// and 2348.
					fileOffset += readLen;
					fos.write(buffer, 0, readLen);
					// handler cleared or replaced by cancel(): abort the download
					if (mHttpHandler != handler) {
						fos.close();
						// The outer catch turns this into ERROR_CODE_REQUEST_RECORESE and false;
						// since the handler is no longer current, the worker posts nothing.
						throw new Exception();
					}
					msg = Message.obtain();
					msg.what = HTTP_HANDLER_MESSAGE_PROCESS;
					msg.obj = fileOffset;
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				// "unexpected end of stream" is mapped to ERROR_CODE_NETWORK_STOP; any other read
				// or write IOException is mapped to ERROR_CODE_NO_SPACE.
				if (e instanceof IOException && e.getMessage() != null
						&& e.getMessage().trim().equals("unexpected end of stream")) {
					err_msg = ERROR_CODE_NETWORK_STOP;
				} else {
					err_msg = ERROR_CODE_NO_SPACE;
				}
				e.printStackTrace();
				fos.close();
				is.close();

				return false;
			}
		} catch (Exception e) {
			// Reached for a bad URL, a failed connection or stream open, and a cancelled download.
			err_msg = ERROR_CODE_REQUEST_RECORESE;
			e.printStackTrace();
			fos.close();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				fos.close();
				return false;
			}
		}
		fos.close();
		// Downloads never call handleResponse; success depends only on reaching the end of the
		// stream.
		return true;
	}

	/**
	 * Optional hooks with empty defaults; executeFile's handler calls them with the cumulative
	 * byte count and the total length.
	 */
	public void handleProcess(long length) {

	}

	public void handleContentLength(long length) {

	}

	/**
	 * handleCancel runs on the thread that calls cancel(); handleSucceed, handleFail and
	 * handleDestroy run on the handler's thread, with handleDestroy always last.
	 */
	public abstract void handleCancel();

	public abstract void handleDestroy();

	/**
	 * Gets the raw body (URL-decoded for POST) and returns whether the request counts as
	 * successful; it runs on the thread performing the request.
	 */
	public abstract boolean handleResponse(String response);

	public abstract void handleSucceed();

	public abstract void handleFail();
}
