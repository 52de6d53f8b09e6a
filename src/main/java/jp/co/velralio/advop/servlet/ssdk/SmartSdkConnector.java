/*
 * Asks a Web API over HTTPS for a user's roles and decides whether the user holds the
 * machine_administrator role. hasAdminRole calls getRoleType, which builds a credential JSON body
 * with getCredentialJSON, creates a new client with getHttpsClient, posts to a fixed host, port
 * and path, and decodes the roleType list from a 200 response. Null arguments, JSON encoding
 * failures, non-200 statuses and empty role lists surface as IllegalArgumentException or
 * AuthException. Transport and TLS setup failures propagate as checked exceptions. The class keeps
 * no state between calls.
 */
package jp.co.velralio.advop.servlet.ssdk;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class SmartSdkConnector {
	private static final String TAG = "con";
	private static final String HOST = "gw.machine.address";
	private static final String HTTPS_SCHEME = "https";
	private static final String ContentTypeKey="Content-Type";
	/**
	 * Evaluates to "application/json; charset=utf-8" from the two shared constants.
	 */
	private static final String JSONContentType = ServletCommonDefine.JSON_MIME_TYPE + "; charset=" + ServletCommonDefine.CHARACTER_TYPE;
	/**
	 * Used both as the registered https scheme port and in the request URI, so the two stay in
	 * step.
	 */
	private static final int HTTPS_PORT = 54443;
	// 本体Web-APIタイムアウト(msec)
	private static final int MAX_WEB_API_TIMEOUT = 10 * 1000;

	public SmartSdkConnector() {

	}
	/**
	 * 引数のログイン名とパスワードからJSONを作成して返却する
	 * @param userId ログイン名
	 * @param password パスワード
	 * @param extCredential カードタッチ情報
	 * @return ログイン名とパスワードのJSON
	 */
	private String getCredentialJSON(String userId, String password, String extCredential) {
		String jsonText = "";

		Map<String, Object> jsonData = new HashMap<String, Object>();
		Map<String,String> credential = new HashMap<String, String>();
		credential.put("userID", userId);
		credential.put("password", password);
		jsonData.put("credential", credential);
		// extCredential is optional; when it is null the key is left out entirely, giving
		// {"credential":{"userID":...,"password":...}}.
		if (extCredential != null) {	// カードタッチの場合
			jsonData.put("extCredential", extCredential);
		}
		try {
			jsonText = JSON.encode(jsonData);
		} catch (JSONException jsone) {
			Log.e(TAG, "getCredentialJSON failed", jsone);
			// A JSONException becomes a null result, which getRoleType turns into an
			// IllegalArgumentException.
			jsonText = null;
		}

		return jsonText;
	}
	/**
	 * 証明書がなくても通信できるHttpClientを取得する
	 * @return HttpClient
	 * @throws KeyStoreException キーストアエラー
	 * @throws CertificateException 証明書エラー
	 * @throws NoSuchAlgorithmException 通信エラー
	 * @throws IOException IO例外
	 * @throws UnrecoverableKeyException キーなしエラー
	 * @throws KeyManagementException キー管理エラー
	 */
	private HttpClient getHttpsClient() throws KeyStoreException, CertificateException,
		NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {
		KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) initializes an empty key store; a KeyStore must be loaded before it can
		// be handed to the SSLSocketFactory constructor.
		trustStore.load(null, null);

		SSLSocketFactory sf = new NoCheckSSLSocketFactory(trustStore);
		sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

		//httpsのポートを設定
		SchemeRegistry registry = new SchemeRegistry();
		// Only https is registered, so this client can only open https connections; the port given
		// is the scheme's default for URIs without an explicit port.
		registry.register(new Scheme(HTTPS_SCHEME, sf, HTTPS_PORT));

		HttpParams params = new BasicHttpParams();
		// ThreadSafeClientConnManager allows one client to serve several threads, though each
		// getRoleType call builds its own client.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(cm, params);
	}
	/**
	 * 証明書のチェックを行わないSocketFactoryクラス。
	 *
	 */
	private class NoCheckSSLSocketFactory extends SSLSocketFactory {
		private final SSLContext mSslContext = SSLContext.getInstance("TLS");
		public NoCheckSSLSocketFactory( KeyStore trustStore ) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
		{
			super(trustStore);

			TrustManager tm = new X509TrustManager()
			{
				@Override
				public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException
				{
				}
				@Override
				public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException
				{
				}
				@Override
				public X509Certificate[] getAcceptedIssuers()
				{
					return null;
				}
			};
			mSslContext.init(null, new TrustManager[]{ tm }, null);
		}
		@Override
		public Socket createSocket() throws IOException
		{
			// Returns an unconnected socket that the connection manager connects later. The
			// four-argument form below layers TLS over an already open socket.
			return mSslContext.getSocketFactory().createSocket();
		}
		@Override
		public Socket createSocket( Socket socket, String host, int port, boolean autoClose ) throws IOException
		{
			return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}
	}
	/**
	 * 引数のログイン名とパスワードで本体Web-APIに認証要求し、ロール種別一覧を返却する
	 * @param userId ログイン名
	 * @param password パスワード
	 * @param extCredential カードタッチ情報
	 * @return ロール種別一覧
	 * @throws URISyntaxException URIエラー
	 * @throws IOException IO例外
	 * @throws CertificateException 証明書エラー
	 * @throws UnrecoverableKeyException 暗号化例外
	 * @throws NoSuchAlgorithmException 通信アルゴリズムエラー
	 * @throws KeyStoreException キーストアエラー
	 * @throws KeyManagementException キー管理エラー
	 * @throws AuthException 権限エラー
	 */
	List<String> getRoleType(String userId, String password, String extCredential)
			throws URISyntaxException, IOException, CertificateException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException, KeyManagementException, AuthException {
		List<String> roleType = null;
		HttpClient client = null;
		HttpPost request = null;
		HttpResponse res = null;
		// Checked before any network work, so a null never reaches the JSON body.
		if ((userId == null) || (password == null)) {
			throw new IllegalArgumentException("getRoleType parameter is null");
		}

		String inputJSON = getCredentialJSON(userId, password, extCredential);
		if (inputJSON == null) {
			throw new IllegalArgumentException("getRoleType parameter json failed.");
		}
		request = new HttpPost();
		URI ruri = new URI(HTTPS_SCHEME, null, HOST, HTTPS_PORT, "/rws/system/auth/userAuthRequest", null, null);
		request.setURI(ruri);
		request.addHeader(ContentTypeKey, JSONContentType);
		client = getHttpsClient();
		StringEntity se = new StringEntity(inputJSON);
		request.setEntity(se);
		HttpParams httpParams = client.getParams();
		// Timeouts are set on the client's own params after it is created and before execute, so
		// connecting and each socket read wait at most 10,000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParams, MAX_WEB_API_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, MAX_WEB_API_TIMEOUT);
		res = client.execute(request);
		// Only status 200 counts as success. Any other status, for example 401, raises
		// AuthException with the message "admin check response status is not 200.[401]".
		if (res.getStatusLine().getStatusCode() == 200) {
			byte[] bytData = EntityUtils.toByteArray(res.getEntity());
			// The body bytes are decoded as UTF-8 before JSON parsing; the expected shape is
			// {"userRole":{"roleType":[...]}}.
			String jsonData = new String(bytData,"UTF-8");
			Map<String, Map<String, List<String>>> map = JSON.decode(jsonData, Map.class);
			roleType = map.get("userRole").get("roleType");
		} else {
			Log.i(TAG, "response[" + res.getStatusLine().getStatusCode() + "]");
			throw new AuthException("admin check response status is not 200.[" + res.getStatusLine().getStatusCode() + "]");
		}

		return roleType;
	}

	/**
	 * システム管理者権限チェック
	 * @param userId ログインユーザー名
	 * @param password ログインパスワード
	 * @return true=システム管理者権限あり  false=システム管理者権限なし
	 * @throws AuthException ログイン不許可
	 * @throws IOException IO例外
	 * @throws URISyntaxException URIエラー
	 * @throws GeneralSecurityException 通信エラー
	 */
	boolean hasAdminRole(String userId, String password) throws AuthException, GeneralSecurityException, IOException, URISyntaxException {
		boolean result = false;
		List<String> roleArray = null;
		if ((userId == null) || (password == null)) {
			throw new IllegalArgumentException("hasAdminRole param is null");
		}
		// extCredential is always null here, so card-touch data is never sent from this path.
		roleArray = getRoleType(userId, password, null);	// 一般操作
		// An absent or empty role list is treated as a failed login and throws, so a false result
		// always means roles came back without the admin one.
		if ((roleArray != null) && (roleArray.size() > 0)) {
			for (String roleTypeLabel: roleArray) {
				// Exact, case-sensitive match. For ["general","machine_administrator"] the loop
				// sets true on the second entry and stops.
				if ("machine_administrator".equals(roleTypeLabel)) {
					result = true;
					break;
				}
			}
		} else {
			throw new AuthException("response has not roles");
		}
		return result;
	}

}
