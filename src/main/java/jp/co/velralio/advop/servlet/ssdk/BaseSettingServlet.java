/*
 * Provides the shared plumbing for JSON settings servlets: it parses HTTP Basic credentials,
 * checks admin rights, validates request headers and writes CORS headers with JSON bodies. A
 * subclass such as LauncherSettingServlet validates size and Content-Type, then calls
 * hasAdminRole; on true it does its work and answers through printResponseJSONBodyWithCredential,
 * and on false the error reply has already been written. Every JSON reply passes through
 * printResponseJSONBody, which echoes the Origin only for the machine's own host. SystemReceiver
 * separately answers power-mode ordered broadcasts.
 */
package jp.co.velralio.advop.servlet.ssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

@SuppressWarnings("serial")
public class BaseSettingServlet extends HttpServlet {
	private static final String TAG = "base";
	private static final long serialVersionUID = -112953855171850101L;

	/**
	 * Body limit in bytes, 10*1024 = 10240, compared against the declared Content-Length.
	 */
	protected static final int MAX_REQUEST_SIZE = 10*1024;
	/**
	 * Milliseconds a subclass waits for a broadcast reply (10 seconds), as passed to Object.wait.
	 */
	protected static final int MAX_WAIT_TIME = 10*1000;

	/**
	 * Gives the Origin back only for a page of the machine itself (the request's host, any scheme
	 * or port); any other site gets "*", with which a browser shares no credentialed response.
	 */
	private String getResponseOriginHeaderValue(String requestOriginHeaderValue, String serverName) {
		// A missing or empty Origin, as from a non-browser client, gets the wildcard.
		if (requestOriginHeaderValue == null || requestOriginHeaderValue.length() <= 0) {
			return "*";
		}

		try {
			if (!serverName.equalsIgnoreCase(new URI(requestOriginHeaderValue).getHost())) {
				return "*";
			}
		} catch (URISyntaxException e) {
			return "*";
		}
		return requestOriginHeaderValue;
	}

	/**
	 * Builds {"errors": {"message_id": ..., "message": ...}}; detail names the offending header or
	 * parameter, or is empty.
	 */
	protected Map<String, Object> createErrorsMap(String messageId, String detail) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		HashMap<String, String> errors = new HashMap<String, String>();
		errors.put("message_id", messageId);
		errors.put("message", detail);
		response.put("errors", errors);

		return response;
	}

	/**
	 * Returns {user, password} from an "Authorization: Basic" header, or null when the header is
	 * missing, uses another scheme or is not valid Base64.
	 */
	protected String[] getAuthorizationParam(HttpServletRequest request) {
		String[] result = null;
		String auth = request.getHeader("Authorization");
		if (auth == null || auth.length() <= 0) {
			return result;
		}

		auth = auth.trim();
		// After trimming, "Basic " collapses to "Basic" (5 characters), so any value of 6 or fewer
		// characters carries no credentials.
		if (auth.length() <= 6) {
			return result;
		}

		String basic = auth.substring(0, 6);
		if (!"Basic ".toUpperCase().equals(basic.toUpperCase())) {
			return result;
		}

		try {
			auth = auth.substring(6);
		} catch (Exception e) {
			return result;
		}

		if (auth == null || auth.length() <= 0) {
			return result;
		}
		auth = auth.trim();

		try {
			auth = new String(Base64.decode(auth, Base64.DEFAULT));
		} catch (Exception e) {
			return result;
		}

		// Split at the first colon only: a password may hold colons.
		String[] userinfo = auth.split(":", 2);
		if (userinfo.length < 1) {
			return result;
		}

		// For example, decoded "admin:a:b" gives {"admin", "a:b"}, while decoded "admin" gives
		// {"admin", ""}.
		if (userinfo.length == 1) {
			result = new String[] {userinfo[0], ""};
		} else {
			result = userinfo;
		}

		return result;
	}

	/**
	 * Returns true only when the credentials parse and the connector reports an admin role. On
	 * every false return the error reply is already written, so the caller must write nothing
	 * more: 401 for missing credentials or a failed login, 403 for a non-admin and 503 for any
	 * other failure.
	 */
	protected boolean hasAdminRole(HttpServletRequest request, HttpServletResponse response) {
		Log.d(TAG, "Start machine admin check");
		boolean result = false;
		String[] userinfo = getAuthorizationParam(request);
		if (userinfo == null)
		{
			Log.e(TAG, "machine admin check: failed split");
			printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_UNAUTHORIZED, response, createErrorsMap("error.not_input_authentication", ""));

		} else {
			try {
				SmartSdkConnector connector = new SmartSdkConnector();
				if (!connector.hasAdminRole(userinfo[0], userinfo[1])) {
					Log.e(TAG, "machine admin check: user has not admin role");
					printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_FORBIDDEN, response, createErrorsMap("error.not_authorized", ""));
				} else {
					result = true;
				}
			} catch (AuthException ae) {
				Log.e(TAG, "machine admin check: fail to login", ae);
				printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_UNAUTHORIZED, response, createErrorsMap("error.login_failed", ""));
			} catch (Exception e) {
				Log.e(TAG, "machine admin check: fail to connect", e);
				printResponseJSONBodyWithCredential(request, HttpServletResponse.SC_SERVICE_UNAVAILABLE, response, createErrorsMap("error.system_busy", ""));
			}
		}
		return result;
	}

	/**
	 * Matches a substring and ignores case, so "Application/JSON; charset=utf-8" matches
	 * "application/json"; a null or empty argument throws instead of returning false.
	 */
	protected boolean hasContentType(String content, String expected) {
		if (content == null || content.length() <= 0 ||
				expected == null || expected.length() <= 0) {
			throw new IllegalArgumentException("Parameter is null");
		}

		return content.toUpperCase().contains(expected.toUpperCase());
	}

	/**
	 * Returns false only for a declared length within the limit. An unknown length (-1) counts as
	 * over, so with size 10240 a body of 10240 bytes passes, while 10241 bytes or no
	 * Content-Length is refused.
	 */
	protected boolean isOverContentLength(HttpServletRequest request, int size) {
		if (request == null || size <= 0) {
			throw new IllegalArgumentException("Parameter is null");
		}

		boolean result = true;
		if (request.getContentLength() == -1) {
			Log.e(TAG, "isOverContentLength: Content-Length can't find.");
		} else if (request.getContentLength() <= size) {
			result = false;
		}

		return result;
	}

	/**
	 * Answers a CORS preflight with status 200 and no body; Max-Age 3600 lets the browser reuse
	 * the answer for an hour.
	 */
	protected void printCorsHeader(HttpServletRequest request,
			HttpServletResponse response,
			String allowedMethods,
			boolean printCredentials) {
		if (response == null) {
			throw new IllegalArgumentException("parameter is null");
		}

		String origin = request.getHeader("Origin");
		origin = getResponseOriginHeaderValue(origin, request.getServerName());
		response.addHeader("Access-Control-Allow-Origin", origin);
		response.addHeader("Access-Control-Allow-Methods", allowedMethods);
		response.addHeader("Access-Control-Allow-Headers", "Authorization,Content-Type,Origin,X-HTTP-Method-Override");
		response.addHeader("Access-Control-Max-Age", "3600");
		if (printCredentials) {
			response.addHeader("Access-Control-Allow-Credentials", "true");
		}
		response.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * Writes the Origin header, the status and a UTF-8 JSON content type, then printObj encoded as
	 * JSON; a null printObj sends headers only.
	 */
	protected void printResponseJSONBody(HttpServletRequest request,
			int status, HttpServletResponse response, Object printObj) {
		if (status < 0 || status > 999 || response == null) {
			throw new IllegalArgumentException("parameter is null");
		}

		String origin = request.getHeader("Origin");
		origin = getResponseOriginHeaderValue(origin, request.getServerName());
		response.addHeader("Access-Control-Allow-Origin", origin);
		response.setStatus(status);
		response.setContentType("application/json");
		response.setCharacterEncoding("utf-8");

		// A 401 carries the Basic challenge so a browser can prompt for credentials.
		if (HttpServletResponse.SC_UNAUTHORIZED == status) {
			response.addHeader("WWW-Authenticate", "Basic");
		}

		if (printObj != null) {
			try {
				PrintWriter pw = response.getWriter();
				pw.println(JSON.encode(printObj));
			} catch (IOException e) {
				Log.e(TAG, "HttpServletResponse#getWrinter() failed.", e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.setContentType("");
			}
		}
	}

	/**
	 * Adds Allow-Credentials before delegating; the echoed-Origin rule in
	 * getResponseOriginHeaderValue still decides which page may read the reply.
	 */
	protected void printResponseJSONBodyWithCredential(HttpServletRequest request,
			int status, HttpServletResponse response, Object printObj) {
		if (status < 0 || status > 999 || response == null) {
			throw new IllegalArgumentException("parameter is null");
		}

		response.addHeader("Access-Control-Allow-Credentials", "true");
		printResponseJSONBody(
				request, status, response, printObj);
	}

	/**
	 * For POWER_MODE 4 or 5, records this app's package name in the result extras and stops the
	 * ordered broadcast from reaching later receivers. Any other value, including -1 when the
	 * extra is absent, passes through untouched.
	 */
	public static class SystemReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			Log.d(TAG, "receive[" + s + "]");

			if ("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK".equals(s)) {
				final int cause = intent.getIntExtra("POWER_MODE", -1);
				if (cause == 4 ||
						cause == 5) {
					// getResultExtras(true) creates the result bundle if no earlier receiver set
					// one.
					getResultExtras(true).putString("RESPONCE_APPLI_NAME", context.getPackageName());
					//このアプリケーションのリソースを開放できない場合は、abortBroadcast()を呼び遷移を阻止します。
					abortBroadcast();
					//このアプリケーションのリソースを開放できる場合は、何も実装する必要はありません。
				}
			}
		}
	}
}
