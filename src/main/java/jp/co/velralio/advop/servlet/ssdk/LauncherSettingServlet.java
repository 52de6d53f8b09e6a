/*
 * Serves the launcher customization setting over HTTP: GET reads the current and next launcher
 * package, POST sets one from a JSON body, and OPTIONS answers the CORS preflight. GET and POST
 * both register a static SystemReceiver with the Android Context from the servlet context and
 * check admin rights. Each then sends an ordered broadcast whose final result receiver is a
 * per-request inner receiver, and blocks up to MAX_WAIT_TIME for it. The receiver hands its result
 * from the broadcast side to the waiting request thread under its own monitor. The request maps
 * that result to a JSON reply before destroyReceiver unregisters the static receiver.
 */
package jp.co.velralio.advop.servlet.ssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

@SuppressWarnings("serial")
public class LauncherSettingServlet extends BaseSettingServlet {
	private static final String TAG = "launcher";
	private static final long serialVersionUID = -438767867755458566L;

	/**
	 * Static, so one receiver and one Context are shared by all requests; initReceiver overwrites
	 * them and destroyReceiver clears them.
	 */
	private static SystemReceiver mSystemReceiver;
	private static Context mContext;

	/**
	 * Throws on a null Context before any state is touched; each call registers a fresh
	 * SystemReceiver for POWER_MODE_ASK.
	 */
	private static void initReceiver(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		mContext = context;

		mSystemReceiver = new SystemReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK");
		mContext.registerReceiver(mSystemReceiver, filter);
	}

	/**
	 * Unregisters only when both fields are set, so a repeated call just clears the fields.
	 */
	public static void destroyReceiver() {
		if (mContext != null && mSystemReceiver != null) {
			Log.d(TAG, "Release Receiver");
			mContext.unregisterReceiver(mSystemReceiver);
		}

		mSystemReceiver = null;
		mContext = null;
	}

	/*
	 * routing available method.
	 */
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Log.i(TAG, "doGet");
		// The Android Context is read from this servlet-context attribute and is used both to
		// register the receiver and to send the broadcast.
		Context context = (Context) getServletContext().getAttribute("org.mortbay.ijetty.context");
		initReceiver(context);

		// On false, hasAdminRole has already written the error reply, so that branch only cleans
		// up.
		if (hasAdminRole(request, response)){
			Log.d(TAG, "send broadcast[com.android.launcher.action.GET_CUSTOMIZE_LAUNCHER]");
			LauncherGetReceiver receiver = new LauncherGetReceiver();
			{
				Intent intent = new Intent("com.android.launcher.action.GET_CUSTOMIZE_LAUNCHER");
				intent.putExtra("PACKAGE_NAME", context.getPackageName());
				// As the ordered broadcast's final result receiver, it runs last, even if an
				// earlier receiver aborts, and sees the result extras the others filled.
				context.sendOrderedBroadcast(intent, null, receiver, null, 0, null, null);
			}

			Log.d(TAG, "wait for request result");
			try {
				// Returns on the receiver's notify or after 10 seconds; a timeout leaves the
				// receiver's defaults (false, -1, null) in place.
				receiver.waitForReceive(MAX_WAIT_TIME);
			} catch (InterruptedException e) {
				Log.e(TAG, "receive failed.", e);
			}

			// Every failure, whatever its error code, is answered with 503 system_busy.
			if (!receiver.getReceivedResult()) {
				//any Error
				int errorCode = receiver.getReceivedErrorCode();
				//「システムがビジーです。（ERROR_SYSTEM_BUSY）」等への「Error Code」の変換処理を追加してください。
				printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_SERVICE_UNAVAILABLE, response, createErrorsMap("error.system_busy", ""));
				destroyReceiver();

			} else {
				//Success
				Object printBody = receiver.getReceivedSettings();
				printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_OK, response, printBody);
				destroyReceiver();
			}
		} else {
			destroyReceiver();
		}
	}

	@Override
	protected void doOptions(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Log.i(TAG, "doOptions");
		printCorsHeader(request, response, "POST", true);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Log.i(TAG, "doPost");
		Context context = (Context) getServletContext().getAttribute("org.mortbay.ijetty.context");
		// Holds packageName from the body; the header checks and parsing all finish before
		// initReceiver, so their early returns have nothing to unregister.
		String param = null;

		//Content-Length header check
		if (isOverContentLength(request, MAX_REQUEST_SIZE)) {
			Log.e(TAG, "Request size over " + MAX_REQUEST_SIZE + ".");
			// An oversized body, or one with no Content-Length, gets a bare 400 with no JSON.
			printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response, null);
			return;
		}
		//Content-Type header check
		String ct = request.getHeader("Content-Type");
		if (ct == null || ct.length() <= 0) {
			Log.e(TAG, "Content-Type header can't find.");
			printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response, createErrorsMap("error.no_indispensable_header", "Content-Type"));
			return;
		}
		if (!hasContentType(ct, "application/json")) {
			Log.e(TAG, "Content-Type can't find.");
			printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response, createErrorsMap("error.invalid_header_value", ""));
			return;
		}

		BufferedReader br = null;
		try {
			StringBuilder sb = new StringBuilder();
			br = new BufferedReader(request.getReader());
			String line;
			//应用请求参数
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			Object params = JSON.decode(sb.toString());
			// Only a top-level object can supply packageName. An array, a scalar or an object
			// without the key leaves param null and leads to 400 no_indispensable_param; a
			// non-string value is passed on as its toString text.
			if (params instanceof Map) {
				Object obj = ((Map<?, ?>)params).get("packageName");
				if (obj != null) {
					param = obj.toString();
				}
			}

		} catch (JSONException e){
			// Malformed JSON and read failures both answer 400 invalid_content_type.
			Log.e(TAG, "Request Body parse failed.", e);
			printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response, createErrorsMap("error.invalid_content_type", ""));
			return;
		} catch (Exception e) {
			Log.e(TAG, "Read request body failed.", e);
			printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response, createErrorsMap("error.invalid_content_type", ""));
			return;
		} finally {
			// Also runs on the early returns in the catch blocks; an IOException from close
			// propagates out of doPost.
			if (br != null) {
				br.close();
			}
		}

		if (param == null) {
			Log.e(TAG, "No Indispensable Param failed.");
			printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response, createErrorsMap("error.no_indispensable_param", "packageName"));
			return;
		}

		initReceiver(context);

		if (hasAdminRole(request, response)){
			Log.d(TAG, "send broadcast[com.android.launcher.action.SET_CUSTOMIZE_LAUNCHER]");
			LauncherSetReceiver receiver = new LauncherSetReceiver();
			{
				Intent intent = new Intent("com.android.launcher.action.SET_CUSTOMIZE_LAUNCHER");
				intent.putExtra("PACKAGE_NAME", context.getPackageName());
				// The requested package goes in CUSTOMIZE_LAUNCHER, while PACKAGE_NAME identifies
				// this app as the requester.
				intent.putExtra("CUSTOMIZE_LAUNCHER", param);
				context.sendOrderedBroadcast(intent, null, receiver, null, 0, null, null);
			}
			Log.d(TAG, "wait for request result");
			try {
				receiver.waitForReceive(MAX_WAIT_TIME);
			} catch (InterruptedException e) {
				Log.e(TAG, "receive failed.", e);
			}

			if (!receiver.getReceivedResult()) {

				//any Error
				int errorCode = receiver.getReceivedErrorCode();
				//「システムがビジーです。（ERROR_SYSTEM_BUSY）」等への「Error Code」の変換処理を追加してください。
				switch (errorCode) {
					// Two codes from ServletCommonDefine become 400 replies with specific
					// messages; any other code becomes 503 system_busy.
					case ServletCommonDefine.LauncherIntent.SET_CUSTOMIZE_LAUNCHER.NOT_FOUND_ERROR_CODE:
						printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response, createErrorsMap("error.package_not_found", ""));
						break;
					case ServletCommonDefine.LauncherIntent.SET_CUSTOMIZE_LAUNCHER.NOT_LAUNCHER_ERROR_CODE:
						printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_BAD_REQUEST, response, createErrorsMap("error.invalid_package", ""));
						break;
					default:
						printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_SERVICE_UNAVAILABLE, response, createErrorsMap("error.system_busy", ""));
						break;
				}
				destroyReceiver();

			} else {
				//Success
				printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_OK, response, null);
				destroyReceiver();
			}
		} else {
			// hasAdminRole has already written the error reply.
			destroyReceiver();
		}
	}
	
	/**
	 * {@link LauncherSettingServlet#doGet(HttpServletRequest, HttpServletResponse)}にて使用されるレシーバです。
	 * 起動画面設定の取得リクエストの実行結果を受け取ります。
	 */
	private class LauncherGetReceiver extends BroadcastReceiver {
		/**
		 * The defaults mean "no answer": after a timeout the request reads false, -1 and null.
		 */
		private boolean isReceived = false;
		private boolean receivedResult = false;
		private int receivedErrorCode = -1;
		private Object receivedSettings = null;

		/**
		 * レシーバですはリクエストの実行結果を受け取った際に実行されます。
		 * 
		 * @param context コンテキスト
		 * @param intent Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			Log.d(TAG, "receive[" + s + "]");
			if ("com.android.launcher.action.GET_CUSTOMIZE_LAUNCHER".equals(s)) {
				Bundle resultExtras = getResultExtras(true);
				// Stays -1 when RESULT is absent, so such a reply counts as a failure.
				int result = -1;
				String packageName = null;
				String nextPackageName = null;
				HashMap<String, Object> response = null;
				if (resultExtras != null) {
					result = resultExtras.getInt("RESULT", -1);
					packageName = resultExtras.getString("CURRENT_CUSTOMIZE_LAUNCHER_NAME");
					nextPackageName = resultExtras.getString("NEXT_CUSTOMIZE_LAUNCHER_NAME");
					response = new HashMap<String, Object>();
					response.put("packageName", packageName);
					response.put("nextPackageName", nextPackageName);
				}
				Log.i(TAG, "result[" + result + "], packageName[" + packageName + "," + nextPackageName + "]");

				// The fields are written under the receiver's monitor, and notifyAll wakes the
				// request thread blocked in waitForReceive.
				synchronized (this) {
					// RESULT 0 is the only success and the only case that keeps the settings map;
					// the error code keeps the raw RESULT either way.
					this.receivedResult = (result == 0);
					this.receivedErrorCode = result;
					this.receivedSettings = (result == 0) ?response :null;
					this.isReceived = true;
					notifyAll();
				}
			} else {
				//Unknown Intent
				Log.e(TAG, "Unknown Intent[" + s + "]");
				// Any other action still releases the waiter, reporting failure with -1.
				synchronized (this) {
					this.receivedResult = false;
					this.receivedErrorCode = -1;
					this.receivedSettings = null;
					this.isReceived = true;
					notifyAll();
				}
			}
		}
		/**
		 * リクエストの実行結果にて設定された各種情報を取得します。
		 * 
		 * @return リクエスト実行結果
		 */
		public boolean getReceivedResult() {
			return this.receivedResult;
		}
		/**
		 * リクエストの実行結果にて設定された各種情報を取得します。
		 * 
		 * @return リクエスト実行結果のエラーコード
		 */
		public int getReceivedErrorCode() {
			return this.receivedErrorCode;
		}
		/**
		 * リクエストの実行結果にて設定された各種情報を取得します。
		 * 
		 * @return 現在設定されている起動画面のパッケージ名・次回設定するパッケージ名
		 */
		public Object getReceivedSettings() {
			return this.receivedSettings;
		}
		/**
		 * レシーバーにデータが帰ってくるまで待機します。
		 * 設定したタイムアウト時間内に帰ってこなかった場合は処理を抜けます。
		 * 
		 * @throws InterruptedException
		*/
		public void waitForReceive(long timeout) throws InterruptedException {
			synchronized (this) {
				// Checking isReceived under the same monitor keeps a reply that arrived before the
				// wait from costing the full timeout; the single wait returns on notify or when
				// the timeout ends.
				if (!isReceived) {
					wait(timeout);
				}
			}
		}
	}
	/**
	 * {@link LauncherSettingServlet#doPost(HttpServletRequest, HttpServletResponse)}にて使用されるレシーバです。
	 * 起動画面設定リクエストの実行結果を受け取ります。
	 */
	private class LauncherSetReceiver extends BroadcastReceiver {
		/**
		 * The same no-answer defaults as LauncherGetReceiver, without a settings value.
		 */
		private boolean isReceived = false;
		private boolean receivedResult = false;
		private int receivedErrorCode = -1;
		/**
		 * レシーバですはリクエストの実行結果を受け取った際に実行されます。
		 * 
		 * @param context コンテキスト
		 * @param intent Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			Log.d(TAG, "receive[" + s + "]");

			if ("com.android.launcher.action.SET_CUSTOMIZE_LAUNCHER".equals(s)) {
				Bundle resultExtras = getResultExtras(true);
				int result = -1;
				if (resultExtras != null) {
					result = resultExtras.getInt("RESULT", -1);
				}
				Log.i(TAG, "result[" + result + "]");

				synchronized (this) {
					// RESULT 0 means success; other codes reach the switch in doPost.
					this.receivedResult = (result == 0);
					this.receivedErrorCode = result;
					this.isReceived = true;
					notifyAll();
				}
			} else {
				//Unknown Intent
				Log.e(TAG, "Unknown Intent[" + s + "]");
				synchronized (this) {
					this.receivedResult = false;
					this.receivedErrorCode = -1;
					this.isReceived = true;
					notifyAll();
				}
			}
		}
		/**
		 * リクエストの実行結果にて設定された各種情報を取得します。
		 * 
		 * @return リクエスト実行結果
		 */
		public boolean getReceivedResult() {
			return this.receivedResult;
		}
		/**
		 * リクエストの実行結果にて設定された各種情報を取得します。
		 * 
		 * @return リクエスト実行結果のエラーコード
		 */
		public int getReceivedErrorCode() {
			return this.receivedErrorCode;
		}
		/**
		 * レシーバーにデータが帰ってくるまで待機します。
		 * 設定したタイムアウト時間内に帰ってこなかった場合は処理を抜けます。
		 * @throws InterruptedException
		*/
		public void waitForReceive(long timeout) throws InterruptedException {
			synchronized (this) {
				// The same pre-check as in LauncherGetReceiver.waitForReceive.
				if (!isReceived) {
					wait(timeout);
				}
			}
		}
	}
}
