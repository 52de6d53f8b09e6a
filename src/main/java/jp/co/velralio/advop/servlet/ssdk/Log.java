/*
 * Wraps android.util.Log so every tagged call prefixes the caller's tag with "SrvServ:ssdk:"; for
 * example, tag "launcher" is logged as "SrvServ:ssdk:launcher". Each method passes its arguments
 * through and returns the platform's result.
 */
package jp.co.velralio.advop.servlet.ssdk;

public class Log {
	/**
	 * The prefix joined to each caller's tag.
	 */
	private static String TAG = "SrvServ:ssdk:";

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private Log() {
		//do nothing
	}

	public static int d(String tag, String msg) {
		return android.util.Log.d(TAG + tag, msg);
	}
	public static int d(String tag, String msg, Throwable tr) {
		return android.util.Log.d(TAG + tag, msg, tr);
	}
	public static int e(String tag, String msg) {
		return android.util.Log.e(TAG + tag, msg);
	}
	public static int e(String tag, String msg, Throwable tr) {
		return android.util.Log.e(TAG + tag, msg, tr);
	}
	/**
	 * The only method without a tag, so no prefix applies.
	 */
	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}
	public static int i(String tag, String msg) {
		return android.util.Log.i(TAG + tag, msg);
	}
	public static int i(String tag, String msg, Throwable tr) {
		return android.util.Log.i(TAG + tag, msg, tr);
	}
	/**
	 * Checks the prefixed tag, the same one the logging methods write, so a log-level setting must
	 * name the full prefixed tag.
	 */
	public static boolean isLoggable(String tag, int level) {
		return android.util.Log.isLoggable(TAG + tag, level);
	}
	public static int println(int priority, String tag, String msg) {
		return android.util.Log.println(priority, TAG + tag, msg);
	}
	public static int v(String tag, String msg) {
		return android.util.Log.v(TAG + tag, msg);
	}
	public static int v(String tag, String msg, Throwable tr) {
		return android.util.Log.v(TAG + tag, msg, tr);
	}
	public static int w(String tag, String msg) {
		return android.util.Log.w(TAG + tag, msg);
	}
	public static int w(String tag, String msg, Throwable tr) {
		return android.util.Log.w(TAG + tag, msg, tr);
	}
	public static int w(String tag, Throwable tr) {
		return android.util.Log.w(TAG + tag, tr);
	}
	public static int wtf(String tag, String msg) {
		return android.util.Log.wtf(TAG + tag, msg);
	}
	public static int wtf(String tag, String msg, Throwable tr) {
		return android.util.Log.wtf(TAG + tag, msg, tr);
	}
	public static int wtf(String tag, Throwable tr) {
		return android.util.Log.wtf(TAG + tag, tr);
	}

	/**
	 * Copies of the platform priority levels, for use with println and isLoggable.
	 */
	public final static int ASSERT = android.util.Log.ASSERT;
	public final static int DEBUG = android.util.Log.DEBUG;
	public final static int ERROR = android.util.Log.ERROR;
	public final static int INFO = android.util.Log.INFO;
	public final static int VERBOSE = android.util.Log.VERBOSE;
	public final static int WARN = android.util.Log.WARN;
}
