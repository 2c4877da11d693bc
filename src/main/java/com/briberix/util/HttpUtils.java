/*
 * Sends form-encoded POST requests to a server whose base address lives in static fields of
 * Constants, and turns its encrypted replies back into JSON text. Outgoing parameters pass through
 * md5Params, which packs them into one RC4-encrypted, Base64-encoded "data" field. Replies take
 * the reverse path: Base64-decode, RC4 with the same key, drop the first six characters and cut
 * after the last '}'. sendPostRequest tries the current base address and then the fallbacks in
 * Constants.urlss, writing the last one tried back into Constants.urls. The POST methods share one
 * static HttpClient and are synchronized on the class, so no two of them run at once.
 */
package com.briberix.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.briberix.speed.Constants;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

	private static final String TAG = "HttpUtils";
	/**
	 * Milliseconds; used as the connect timeout for the GET and for most POST variants, while read
	 * timeouts are set per method.
	 */
	private static final int TIMEOUT = 5 * 1000;

	/**
	 * Shared by every POST method, so each one aborts its request when done to hand the connection
	 * back for the next call.
	 */
	public static HttpClient httpClient = new DefaultHttpClient();

	/**
	 * Returns the body stream only for HTTP 200; any other status or any exception gives null, and
	 * the caller must close the stream it receives.
	 */
	public static InputStream getStreamFromURL(String imageURL) {

		InputStream in = null;

		try {

			URL url = new URL(imageURL);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only the connect phase is bounded here; no read timeout is set.
			conn.setConnectTimeout(TIMEOUT);
			conn.setRequestMethod("GET");

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				in = conn.getInputStream();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}

	/**
	 * Used both to encrypt requests and to decrypt replies, since RC4 with the same key undoes
	 * itself.
	 */
	static String key = "RC4_KEY_PLACEHOLDER";
	
	public static Map<String, String> md5Params(Map<String, ? extends Object> params) {

		JSONObject param = new JSONObject(params);
		String contentJson = param.toString();

		// Math.random() is in [0,1), so this is in [100000, 999999] and always six digits; for
		// example 0.5 gives (1 + 4.5) * 100000 = 550000.
		int randomNum = (int) ((1 + Math.random() * 9) * 100000);

		// The digest covers only the JSON, not the "01" marker or the random number.
		String md5String = MD5.getMD5ofStr(contentJson);

		// Layout is "01", then six random digits, then the JSON, then its digest; {"a":"b"} with
		// 550000 becomes "01550000{"a":"b"}" followed by the digest.
		String jCont = "01" + randomNum + contentJson + md5String;
		Log.i("info", "content1 = " + jCont);
		byte[] jContent = Rc4.HloveyRC4(jCont.getBytes(), key);// 加密
		// Base64.DEFAULT wraps lines, and the form encoding later escapes those line breaks.
		byte[] bs = Base64.encode(jContent, Base64.DEFAULT);// base64加密
		String newContent = new String(bs);

		// Only the encrypted "data" entry is sent, so none of the original keys or values travel
		// in clear.
		Map<String, String> newParams = new HashMap<String, String>();
		newParams.put("data", newContent);

		return newParams;
	}

	/**
	 * 判断是否为规范的json格式
	 */
	private static boolean isJson(String result) {
		// Null or empty input stays false without trying to parse.
		boolean isJsonString = false;
		if (!TextUtils.isEmpty(result)) {
			try {
				new JSONObject(result);
				isJsonString = true;
			} catch (JSONException ex) {
				// Text that is not an object may still be a JSON array, which also counts as
				// valid.
				try {
					new JSONArray(result);
					isJsonString = true;
				} catch (JSONException e) {
				}
			}
		}
		return isJsonString;
	}


	private static String jiemi(String info) {
		String sujs = null;
		if(!TextUtils.isEmpty(info)){
			byte[] jContent = Base64.decode(info.getBytes(), Base64.DEFAULT);
			byte[] jResult = Rc4.HloveyRC4(jContent, key);
			String jall = new String(jResult);
			// Guards the substring below, which starts at index 6.
			if (jall != null && jall.length() >= 6) {
				// Keeps everything from index 6 up to and including the last '}', so
				// "XXXXXX{"k":1}zz" becomes "{"k":1}". With no '}' the end index is 0, substring
				// throws, and sendPostSimple's catch turns that into null.
				sujs = jall.substring(6, jall.lastIndexOf('}') + 1);
				Log.i("info", "sujssendPostRequest = " + sujs);
				DebugUtil.debug(TAG, "----entity--info=" + info);
			}
		}
		return sujs;
	}

	// 发送请求并解密返回内容，结果不是json时返回null
	public static synchronized String sendPostSimple(String url, HttpParams httpParams, List<NameValuePair> paramLists) {

		String ret = null;
		if (!TextUtils.isEmpty(url)) {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			HttpPost httpPost = new HttpPost(url);
			try {
				// The caller's params carry the connect and read timeouts for this request.
				httpPost.setParams(httpParams);
				// A null or empty list sends a POST with no body.
				if (null != paramLists && paramLists.size() > 0) {
					httpPost.setEntity(new UrlEncodedFormEntity(paramLists, HTTP.UTF_8));
				}
				HttpResponse response = httpClient.execute(httpPost);

				Log.i("info", "responserequest = " + response);
				DebugUtil.debug(TAG, "-----sendPostRequest----2---------response=" + response);

				if (null != response) {
					DebugUtil.debug(TAG, "------StatusCode=" + response.getStatusLine().getStatusCode());
					String info = null;
					// For any other status info stays null, which jiemi and isJson turn into a
					// null result.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						info = EntityUtils.toString(response.getEntity());
						
						// An empty 200 body returns at once, before the abort below runs.
						if(TextUtils.isEmpty(info)){
							return ret;
						}
					}
					// Runs for 200 and non-200 replies alike, releasing the shared client's
					// connection before the body is decoded.
					httpPost.abort();
					httpClient.getConnectionManager().closeExpiredConnections();
					
					DebugUtil.debug(TAG, "------Request = "+ url + " ------------ jiami info="+ info);
					
					info = jiemi(info);
					boolean isJsonString = isJson(info);
					if (isJsonString) {
						ret = info;
					}
				}
			} catch (Exception e) {
				httpPost.abort();

				httpClient.getConnectionManager().closeExpiredConnections();
				DebugUtil.error(TAG, "Method sendPostRequest error : ", e);
			}
		}
		return ret;
	}

	/**
	 * Encrypts the parameters once and reuses the same body and timeouts for every address it
	 * tries.
	 */
	public static synchronized String sendPostRequest(String requestUrl, Map<String, String> paramsTemp) {
		String sujs = null;
		if (null != requestUrl && !"".equals(requestUrl)) {
			DebugUtil.debug(TAG, "--------sendPostRequest----1-----BASE_URL=" + Constants.urls + "------requestUrl=" + requestUrl);
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
			// Read timeout of 10 seconds, in addition to the 5-second connect timeout.
			HttpConnectionParams.setSoTimeout(httpParams, 10000);

			List<NameValuePair> paramLists = null;
			if (null != paramsTemp && paramsTemp.size() > 0) {
				Map<String, String> params = md5Params(paramsTemp);
				paramLists = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> map : params.entrySet()) {
					paramLists.add(new BasicNameValuePair(map.getKey(), map.getValue()));
				}
			}
			String url = null;
			String head = Constants.urls;// 服务器地址
			// If Constants.urls is empty this first attempt is skipped and only the fallbacks are
			// tried.
			if (!TextUtils.isEmpty(head)) {
				url = head + requestUrl;
				sujs = sendPostSimple(url, httpParams, paramLists);
			}
			
			// Each fallback runs only while no result has arrived and only if it differs from the
			// starting address head, not from the updated Constants.urls. Constants.urls is set to
			// the fallback just tried even if it failed; starting from urlss[1] with every attempt
			// failing, it tries head, then urlss[0], skips urlss[1], tries urlss[2], and leaves
			// urlss[2] stored.
			if (TextUtils.isEmpty(sujs) && !Constants.urlss[0].equals(head)) {
				url = Constants.urlss[0] + requestUrl;
				sujs = sendPostSimple(url, httpParams, paramLists);
				Constants.urls = Constants.urlss[0];
			}
			
			if (TextUtils.isEmpty(sujs) && !Constants.urlss[1].equals(head)) {
				url = Constants.urlss[1] + requestUrl;
				sujs = sendPostSimple(url, httpParams, paramLists);
				Constants.urls = Constants.urlss[1];
			}
			
			if (TextUtils.isEmpty(sujs) && !Constants.urlss[2].equals(head)) {
				url = Constants.urlss[2] + requestUrl;
				sujs = sendPostSimple(url, httpParams, paramLists);
				Constants.urls = Constants.urlss[2];
			}
			
			// Folds an empty string into null, so callers test only for null.
			if (TextUtils.isEmpty(sujs))
				sujs = null;
		}
		return sujs;
	}

	/**
	 * Single attempt against Constants.urls with no fallback and no JSON check; the reply is
	 * decoded inline the same way jiemi does it.
	 */
	public static synchronized String sendPostRequest_bf(String requestUrl, Map<String, String> paramsTemp) {
		String sujs = null;
		if (null != requestUrl && !"".equals(requestUrl)) {
			HttpPost httpPost = new HttpPost(Constants.urls + requestUrl);
			DebugUtil.debug(TAG, "--------sendPostRequest----1-----BASE_URL=" + Constants.urls + "------requestUrl=" + requestUrl + "--httpPost=" + httpPost);
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, 10000);
				httpPost.setParams(httpParams);

				if (null != paramsTemp && paramsTemp.size() > 0) {
					Map<String, String> params = md5Params(paramsTemp);
					List<NameValuePair> paramLists = new ArrayList<NameValuePair>();

					for (Map.Entry<String, String> map : params.entrySet()) {
						paramLists.add(new BasicNameValuePair(map.getKey(), map.getValue()));
					}
					httpPost.setEntity(new UrlEncodedFormEntity(paramLists, HTTP.UTF_8));
				}

				HttpResponse response = httpClient.execute(httpPost);

				Log.i("info", "responserequest = " + response);
				DebugUtil.debug(TAG, "-----sendPostRequest----2---------response=" + response);

				if (null != response) {
					DebugUtil.debug(TAG, "------StatusCode=" + response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String info = EntityUtils.toString(response.getEntity());
						if(TextUtils.isEmpty(info)){
							return null;
						}
						
						byte[] jContent = Base64.decode(info.getBytes(), Base64.DEFAULT);
						byte[] jResult = Rc4.HloveyRC4(jContent, key);
						String jall = new String(jResult);
						// Replies shorter than six characters cannot hold the prefix that is
						// stripped, so they yield null.
						if (jall == null || jall.length() < 6) {
							return null;
						} else {
							sujs = jall.substring(6, jall.lastIndexOf('}') + 1);
							Log.i("info", "sujssendPostRequest = " + sujs);
							DebugUtil.debug(TAG, "----entity--info=" + info);
						}
					}
					// Reached after a 200 or any other status, releasing the connection on the
					// shared client.
					httpPost.abort();

					httpClient.getConnectionManager().closeExpiredConnections();
				}

			} catch (Exception e) {
				httpPost.abort();

				httpClient.getConnectionManager().closeExpiredConnections();
				DebugUtil.error(TAG, "Method sendPostRequest error : ", e);
				sujs = null;
			}
		}
		return sujs;
	}

	/**
	 * Posts an empty body to urlss[0] and returns null on every path, so only the request itself
	 * has an effect.
	 */
	public static synchronized String sendPostRequest_Null(String requestUrl, Map<String, String> params) {

		if (!TextUtils.isEmpty(requestUrl)) {
			HttpPost httpPost = new HttpPost(Constants.urlss[0] + requestUrl);
			DebugUtil.debug(TAG, "--------sendPostRequest----1-----BASE_URL=http://api1.vpn.example:8082/api/------requestUrl=" + requestUrl + "--httpPost=" + httpPost);
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
				// Shorter read timeout than the main request path.
				HttpConnectionParams.setSoTimeout(httpParams, 5000);
				httpPost.setParams(httpParams);

				HttpResponse response = httpClient.execute(httpPost);

				DebugUtil.debug(TAG, "-----sendPostRequest----2---------response=" + response);

				if (null != response) {
					DebugUtil.debug(TAG, "------StatusCode=" + response.getStatusLine().getStatusCode());
					if (null != response.getEntity()) {
						Constants.getNull.equals(requestUrl);
					}
				}

			} catch (Exception e) {
				httpPost.abort();

				httpClient.getConnectionManager().closeExpiredConnections();
				DebugUtil.error(TAG, "----> sendPostRequest_Null error", e);
			}
		}
		return null;
	}

	/**
	 * Variant with tighter 3-second connect and 5-second read timeouts that uses only the current
	 * base address.
	 */
	public static synchronized String sendPostRequest_notice(String requestUrl, Map<String, String> paramsTemp) {
		String sujs = null;
		if (null != requestUrl && !"".equals(requestUrl)) {
			HttpPost httpPost = new HttpPost(Constants.urls + requestUrl);

			try {
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				HttpConnectionParams.setSoTimeout(httpParams, 5000);
				httpPost.setParams(httpParams);

				if (paramsTemp != null && paramsTemp.size() > 0) {
					Map<String, String> params = md5Params(paramsTemp);

					List<NameValuePair> paramLists = new ArrayList<NameValuePair>();
					for (Map.Entry<String, String> map : params.entrySet()) {
						paramLists.add(new BasicNameValuePair(map.getKey(), map.getValue()));
					}
					httpPost.setEntity(new UrlEncodedFormEntity(paramLists, HTTP.UTF_8));
				}

				HttpResponse response = httpClient.execute(httpPost);

				// A reply without an entity skips both decoding and the abort block and returns
				// null.
				if (null != response && response.getEntity() != null) {
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String info = EntityUtils.toString(response.getEntity());
						if(TextUtils.isEmpty(info)){
							return null;
						}
						byte[] jContent = Base64.decode(info.getBytes(), Base64.DEFAULT);
						byte[] jResult = Rc4.HloveyRC4(jContent, key);
						String jall = new String(jResult);
						if (jall == null || jall.length() < 6) {
							return null;
						} else {
							sujs = jall.substring(6, jall.lastIndexOf('}') + 1);
							Log.i("info", "sujs1notice = " + sujs);
						}
					}
					httpPost.abort();

					httpClient.getConnectionManager().closeExpiredConnections();
				}

			} catch (Exception e) {
				httpPost.abort();

				httpClient.getConnectionManager().closeExpiredConnections();
				// Prints the full address that failed before the stack trace.
				System.out.println(Constants.urls + requestUrl);
				e.printStackTrace();
				sujs = null;
			}

		}

		return sujs;
	}

}
