/*
 * Holds shared constants for the servlets in this package: the JSON media type and charset, HTTP
 * and CORS header names, error-response keys and message ids, HTTP method names, request and
 * response JSON keys, and the action names, extra names and result codes for launcher,
 * custom-authentication and monitor-service intents. Nothing here has state or behaviour. The
 * nested classes only group constants, so callers write paths such as
 * ServletCommonDefine.AuthIntent.SET_CUSTOM_AUTH.IN.REQUEST_ID.
 */
package jp.co.velralio.advop.servlet.ssdk;

/**
 * Package-private, so only code in this package can read these constants.
 */
class ServletCommonDefine {
	// JSON
	public static final String CHARACTER_TYPE = "utf-8";
	/**
	 * SmartSdkConnector joins this with CHARACTER_TYPE into the header value "application/json;
	 * charset=utf-8".
	 */
	public static final String JSON_MIME_TYPE = "application/json";
	// http
	public static final String CONTENT_TYPE_HEADER = "Content-Type";
	public static final String AUTHORIZATION_HEADER = "Authorization";
	/**
	 * Under HTTP Basic authentication, a challenge response names its scheme in WWW-Authenticate,
	 * and the client's Authorization header starts with the same scheme word.
	 */
	public static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
	public static final String WWW_AUTHENTICATE_BASIC_VALUE = "Basic";
	// 開発用フラグ
	public static final boolean IS_DEBUG = true;
	public static final boolean IS_STUB = false;

	/**
	 * The private constructor blocks instantiation; every member is a static constant reached
	 * through the class name.
	 */
	private ServletCommonDefine() {}

	/**
	 * CORSヘッダ定義
	 *
	 */
	public class CorsDefine {
		/**
		 * Standard CORS response header names only; the values sent with them are chosen by the
		 * code that uses them.
		 */
		public static final String ALLOW_ORIGIN_HEADER = "Access-Control-Allow-Origin";
		public static final String ALLOW_CREDENTIAL_HEADER = "Access-Control-Allow-Credentials";
		public static final String ALLOW_HEADERS_HEADER = "Access-Control-Allow-Headers";
		public static final String ALLOW_METHODS_HEADER = "Access-Control-Allow-Methods";
		public static final String MAX_AGE_HEADER = "Access-Control-Max-Age";
	}

	/**
	 * ERRORS_KEY, ERROR_MESSAGE_ID_KEY and ERROR_MESSAGE_KEY are key names, while every constant
	 * below them is a message-id value with the "error." prefix.
	 */
	public class ErrorDefine {
		public static final String ERRORS_KEY = "errors";
		public static final String ERROR_MESSAGE_ID_KEY = "message_id";
		public static final String ERROR_MESSAGE_KEY = "message";

		public static final String LOGIN_FAILED_ERROR = "error.login_failed";
		public static final String NOT_INPUT_AUTHENTICATION_ERROR = "error.not_input_authentication";
		public static final String NOT_AUTHORIZED_ERROR = "error.not_authorized";
		public static final String PACKAGE_NOT_FOUND_ERROR = "error.package_not_found";
		public static final String INVALID_PACKAGE_ERROR = "error.invalid_package";
		public static final String INDISPENSABLE_HEADER_ERROR = "error.no_indispensable_header";
		public static final String INDISPENSABLE_QUERY_ERROR = "error.no_indispensable_query";
		public static final String INDISPENSABLE_PARAM_ERROR = "error.no_indispensable_param";
		public static final String INVALID_HEADER_VALUE_ERROR = "error.invalid_header_value";
		public static final String INVALID_QUERY_VALUE_ERROR = "error.invalid_query_value";
		public static final String INVALID_PARAM_VALUE_ERROR = "error.invalid_param_value";
		public static final String INVALID_CONTENT_TYPE_ERROR = "error.invalid_content_type";
		public static final String SYSTEM_BUSY_ERROR = "error.system_busy";
	}

	// サーブレット共通定義
	public class ServletDefine {
		/**
		 * Upper-case, the form HttpServletRequest.getMethod() returns for standard methods, so
		 * plain equals comparisons match.
		 */
		public static final String METHOD_POST = "POST";
		public static final String METHOD_GET = "GET";
		public static final String METHOD_PUT = "PUT";
		public static final String METHOD_DELETE = "DELETE";

		// Request JSON-key
		public static final String PACKAGE_NAME_KEY = "packageName";
		// Response JSON-key
		public static final String NEXT_PACKAGE_NAME_KEY = "nextPackageName";
	}

	/**
	 * ランチャー設定系Intent定義
	 *
	 */
	public class LauncherIntent {
		/** カスマイズランチャー設定 */
		public class SET_CUSTOMIZE_LAUNCHER {

			// IN
			/** インテントアクション名 */
			public static final String ACTION_NAME = "com.android.launcher.action.SET_CUSTOMIZE_LAUNCHER";
			// インテントExtra定義
			public class IN {
				/** カスタマイズランチャーパッケージ名Extra名 */
				public static final String PACKAGE_NAME = "PACKAGE_NAME";
				public static final String CUSTOMIZE_LAUNCHER = "CUSTOMIZE_LAUNCHER";
			}
			// OUT
			// インテントExtra定義
			public class OUT {
				/** 更新結果Extra */
				public static final String RESULT = "RESULT";
			}
			/**
			 * Result codes are small integers reused across actions. 1 is a parameter error here
			 * and in every other intent group, but 2 and 3 differ: 2 is not-found here and busy in
			 * GET_CUSTOM_AUTH. A code must therefore be read together with the action that
			 * produced it.
			 */
			public static final int PARAM_ERROR_CODE = 1;
			public static final int NOT_FOUND_ERROR_CODE = 2;
			public static final int NOT_LAUNCHER_ERROR_CODE = 3;
		}

		/** カスマイズ状態取得 */
		public class GET_CUSTOMIZE_LAUNCHER {
			// IN
			/** インテントアクション名 */
			public static final String ACTION_NAME = "com.android.launcher.action.GET_CUSTOMIZE_LAUNCHER";
			// インテントExtra定義
			public class IN {
				/** パッケージ名 */
				public static final String PACKAGE_NAME = "PACKAGE_NAME";
			}
			// OUT
			// インテントExtra定義
			public class OUT {
				/** 取得結果Extra */
				public static final String RESULT = "RESULT";
				/** カスマイズランチャー名 */
				public static final String CURRENT_CUSTOMIZE_LAUNCHER_NAME = "CURRENT_CUSTOMIZE_LAUNCHER_NAME";
				/** 次回起動カスマイズランチャー名 */
				public static final String NEXT_CUSTOMIZE_LAUNCHER_NAME = "NEXT_CUSTOMIZE_LAUNCHER_NAME";
			}

			public static final int PARAM_ERROR_CODE = 1;
		}
	}

	/**
	 * 認証設定系Intent定義
	 *
	 */
	public class AuthIntent {
		/** カスタム認証設定 */
		public class SET_CUSTOM_AUTH {
			// IN
			/** インテントアクション名 */
			public static final String ACTION_NAME = "jp.co.velralio.advop.auth.UPDATE_CUSTOM_AUTH_APP_SETTING";

			// インテントExtra定義
			public class IN {
				/** リクエストIDExtra名 */
				public static final String REQUEST_ID = "request_id";
				/** パッケージ名Extra名 */
				public static final String PACKAGE_NAME = "request_package_name";
				/** カスタム認証パッケージ名Extra名 */
				public static final String AUTH_PACKAGE = "package_name";
				/** 簡易認証使用フラグExtra */
				public static final String IS_SIMPLE_AUTH = "is_simple_auth";
			}
			// OUT

			// インテントExtra定義
			public class OUT {
				/** 更新結果Extra */
				public static final String RESULT = "result";
				/** エラーコードExtra */
				public static final String ERROR_CODE = "error_code";
			}
			/**
			 * Extra names in this group are lower-case, while the launcher extras are upper-case.
			 * In IN above, PACKAGE_NAME carries "request_package_name" and AUTH_PACKAGE carries
			 * "package_name", so a constant's name does not match the string it holds.
			 */
			public static final int PARAM_ERROR_CODE = 1;
			public static final int NOT_FOUND_ERROR_CODE = 2;
			public static final int NOT_AUTH_ERROR_CODE = 3;
		}

		/** カスタム認証取得 */
		public class GET_CUSTOM_AUTH {
			// IN
			/** インテントアクション名 */
			public static final String ACTION_NAME = "jp.co.velralio.advop.auth.REQUEST_GET_CUSTOM_AUTH_APP_SETTING";

			// インテントExtra定義
			public class IN {
				/** リクエストIDExtra名 */
				public static final String REQUEST_ID = "request_id";
				/** パッケージ名Extra名 */
				public static final String PACKAGE_NAME = "request_package_name";
				/** 簡易認証使用フラグExtra */
				public static final String IS_SIMPLE_AUTH = "is_simple_auth";
			}
			// OUT

			// インテントExtra定義
			public class OUT {
				/** 取得結果Extra */
				public static final String RESULT = "result";
				/** カスタム認証パッケージ名Extra名 */
				public static final String CURRENT_CUSTOM_AUTH_NAME = "package_name";
				/** 次回起動カスタム認証パッケージ名Extra名 */
				public static final String NEXT_CUSTOM_AUTH_NAME = "next_package_name";
				/** エラーコードExtra */
				public static final String ERROR_CODE = "error_code";
			}
			/**
			 * GET_CUSTOM_AUTH.OUT.CURRENT_CUSTOM_AUTH_NAME carries "package_name", the same string
			 * that SET_CUSTOM_AUTH sends as IN.AUTH_PACKAGE.
			 */
			public static final int PARAM_ERROR_CODE = 1;
			public static final int BUSY_ERROR_CODE = 2;
		}
	}

	/**
	 * モニター系サービスのIntent定義
	 *
	 */
	public class MonitorServiceIntent {
		/** パワーモード受付要求 */
		public class POWER_MODE_ASK {
			// IN
			/** インテントアクション名 */
			public static final String ACTION_NAME = "jp.co.velralio.advop.monitorservice.POWER_MODE_ASK";
			// インテントExtra定義
			public class IN {
				/** パワーモードExtra名 */
				public static final String POWER_MODE = "POWER_MODE";
			}
			// OUT

			// インテントExtra定義
			public class OUT {
				/** 応答アプリ名Extra */
				public static final String RESPONCE_APPLI_NAME = "RESPONCE_APPLI_NAME";
			}
		}
	}

}
