/*
 * Talks to the ad servers over HTTP. Every request is a UTF-8 form POST made of call-specific
 * fields followed by the device and app fields from commonParams. Hosts, endpoint URLs, device id,
 * app key, package name, app name and network name are computed once and kept in static fields for
 * the life of the process. Network errors never reach callers: postForm turns them into an empty
 * string, which each fetch method trims and returns. downloadString and openAdStream fetch
 * arbitrary URLs with 30-second timeouts.
 */
package com.selnotia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class AdNetwork {

	private static String apiHost;
	private static String reportHost;
	private static String getUrl;
	private static String debugUrl;
	private static String postUrl;
	private static String preGetUrl;
	private static String checkUrl;
	private static String updateHost;
	private static String updateUrl;
	private static String appKey;
	private static String deviceId;
	private static String networkName;
	private static String packageName;
	private static String appName;

	/**
	 * Posts data to the report endpoint and parses the reply as an integer. An empty or
	 * non-numeric body, including the empty string postForm returns on failure, is logged and
	 * yields 0.
	 */
	public static int sendData(Context context, String data) {
		ArrayList params = new ArrayList();
		params.add(new BasicNameValuePair("data", data));
		params.addAll(commonParams(context));

		String resultString = postForm(getPostUrl(context), params);
		Logger.logMessage(Log.DEBUG, "post pa=" + data + " r=" + resultString);

		int result = 0;
		try {
			result = Integer.parseInt(resultString.trim());
		} catch (Exception e) {
			Logger.logException(e);
		}

		return result;
	}

	/**
	 * Sends only the common fields to the update endpoint and returns the trimmed body, or "" when
	 * the request fails.
	 */
	public static String fetchUpdateInfo(Context context) {
		ArrayList params = new ArrayList();
		params.addAll(commonParams(context));

		String result = "";
		try {
			result = postForm(getUpdateUrl(context), params).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The count field goes first, then the common fields. The trimmed reply is returned as-is and
	 * is logged on every call.
	 */
	public static String fetchAds(Context context, int count) {
		String result = "";

		ArrayList params = new ArrayList();
		params.add(new BasicNameValuePair("count", String.valueOf(count)));
		params.addAll(commonParams(context));

		try {
			result = postForm(getGetUrl(context), params).trim();
		} catch (Exception e) {
			Logger.logException(e);
		}

		Logger.logMessage(Log.DEBUG, "get r=" + result);

		return result;
	}

	/**
	 * Reads the body line by line and ends every line with '\n', so "a\r\nb" becomes "a\nb\n". The
	 * platform default charset decodes the bytes.
	 */
	public static String downloadString(String urlString) {
		BufferedReader reader = null;
		InputStreamReader streamReader = null;
		StringBuilder sb = new StringBuilder();
		URLConnection connection = null;
		try {
			URL url = new URL(urlString);
			connection = url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			streamReader = new InputStreamReader(connection.getInputStream());
			reader = new BufferedReader(streamReader);
			String line = null;
			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				sb.append(line).append('\n');
			}
		} catch (Exception e) {
			Logger.logException(e);
			// Drops any partial text, so callers get either the whole body or "".
			sb.setLength(0);
		} finally {
			try {
				if (streamReader != null) {
					streamReader.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}

		return sb.toString();
	}

	/**
	 * Builds a new client for each call with 30-second connect and socket timeouts. Only a 200
	 * reply returns its body. Any other status, a timeout or an exception returns "" without
	 * logging. params must contain only NameValuePair entries.
	 */
	public static String postForm(String url, ArrayList params) {
		String result = "";
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpResponse response = httpClient.execute(post);

			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * On success, the open stream is handed to the caller, who must close it. The method returns
	 * null on error or when the server reports no positive Content-Length, for example -1 on a
	 * chunked reply; in that case the stream is closed here.
	 */
	public static StreamInfo openAdStream(String location) {
		InputStream stream = null;
		URLConnection connection = null;
		StreamInfo info = null;
		try {
			connection = new URL(location).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			long length = connection.getContentLength();
			stream = connection.getInputStream();
			if ((length > 0L) && (stream != null)) {
				info = new StreamInfo();
				info.length = length;
				info.stream = stream;
			} else if (stream != null) {
				stream.close();
			}

		} catch (Exception e) {

		}

		return info;
	}

	/**
	 * Same request shape as fetchAds, sent to the debug endpoint, and the reply is not logged.
	 */
	public static String fetchDebugAds(Context context, int count) {
		String result = "";

		ArrayList params = new ArrayList();
		params.add(new BasicNameValuePair("count", String.valueOf(count)));
		params.addAll(commonParams(context));

		try {
			result = postForm(getDebugUrl(context), params).trim();
		} catch (Exception e) {
			Logger.logException(e);
		}

		return result;
	}

	/**
	 * gids is sent exactly as the caller formats it.
	 */
	public static String fetchPreAds(Context context, String gids) {
		String result = "";

		ArrayList params = new ArrayList();
		params.add(new BasicNameValuePair("gids", gids));
		params.addAll(commonParams(context));

		try {
			result = postForm(getPreGetUrl(context), params).trim();
		} catch (Exception e) {
			Logger.logException(e);
		}

		return result;
	}

	/**
	 * Fills the fields sent with every request. If a getter throws, the list keeps the fields
	 * added before it and the request still goes out with them. kv is a fixed value.
	 */
	public static ArrayList commonParams(Context context) {
		ArrayList params = new ArrayList();
		try {
			params.add(new BasicNameValuePair("mid", getDeviceId2(context)));
			params.add(new BasicNameValuePair("appkey", getAppKey(context)));
			params.add(new BasicNameValuePair("sv", AppPrefs.getServerVersion(context)));
			params.add(new BasicNameValuePair("kv", "13"));
			params.add(new BasicNameValuePair("pname", getPackageName(context)));
			params.add(new BasicNameValuePair("appname", getAppName(context)));
			params.add(new BasicNameValuePair("model", Build.MODEL));
			params.add(new BasicNameValuePair("networkname", getNetworkName(context)));
		} catch (Exception e) {
			Logger.logException(e);
		}
		return params;
	}

	/**
	 * Cached after the first non-empty read. With a null context, the cached value is returned,
	 * which may still be null.
	 */
	public static String getPackageName(Context context) {
		if ((context != null) && (TextUtils.isEmpty(packageName))) {
			packageName = context.getApplicationInfo().packageName;
		}

		return packageName;
	}

	/**
	 * Posts gids to the check endpoint and returns the trimmed reply, or "" on failure.
	 */
	public static String checkValid(Context context, String gids) {
		String result = "";

		ArrayList params = new ArrayList();
		params.add(new BasicNameValuePair("gids", gids));
		params.addAll(commonParams(context));

		try {
			result = postForm(getCheckUrl(context), params).trim();
		} catch (Exception e) {
			Logger.logException(e);
		}

		return result;
	}

	public static String getAppName(Context context) {
		if ((context != null) && (TextUtils.isEmpty(appName))) {
			appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		return appName;
	}

	/**
	 * Reads the telephony device id once. A null, blank or all-zero id, such as "000" but not
	 * "0001", is replaced by a fixed non-empty fallback. Because the fallback is non-empty, the
	 * lookup is never repeated.
	 */
	public static String getDeviceId2(Context context) {
		if ((context != null) && (TextUtils.isEmpty(deviceId))) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			if ((deviceId == null) || (deviceId.trim().length() == 0) || (deviceId.matches("0+"))) {
				deviceId = "000000000000000";
			}
		}
		return deviceId;
	}

	/**
	 * A non-empty value from AppPrefs.getCakeValue takes priority over the manifest's YP_KEY
	 * meta-data. If the meta-data or key is missing, the exception is logged and appKey stays
	 * empty, so the next call tries again.
	 */
	public static String getAppKey(Context context) {
		if ((context != null) && (TextUtils.isEmpty(appKey))) {
			try {
				String cakeKey = AppPrefs.getCakeValue(context);

				if (TextUtils.isEmpty(cakeKey)) {
					appKey = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get("YP_KEY").toString();
				} else {
					appKey = cakeKey;
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		return appKey;
	}

	/**
	 * Maps the SIM operator code to a fixed carrier label through the comparisons below. An
	 * unlisted or empty code gives UNKNOWN. UNKNOWN is non-empty and therefore cached, so a SIM
	 * inserted later is not noticed.
	 */
	public static String getNetworkName(Context context) {
		if ((context != null) && (TextUtils.isEmpty(networkName))) {
			TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOper = telManager.getSimOperator();
			if (!TextUtils.isEmpty(networkOper)) {

				if ((networkOper.equals("46000")) || (networkOper.equals("46002")) || (networkOper.equals("46007")))
					networkName = "ChinaMobile";
				else if (networkOper.equals("46001"))
					networkName = "ChinaUnicom";
				else if (networkOper.equals("46003"))
					networkName = "ChinaTelecom";
				else {
					networkName = "UNKNOWN";
				}
			} else
				networkName = "UNKNOWN";
		}

		return networkName;
	}

	/**
	 * The host getters ignore context and each cache one fixed base URL.
	 */
	private static String getApiHost(Context context) {
		if (TextUtils.isEmpty(apiHost)) {
			apiHost = "http://get.ads.example:6021";
		}

		return apiHost;
	}

	private static String getReportHost(Context context) {
		if (TextUtils.isEmpty(reportHost)) {
			reportHost = "http://report.ads.example:6022";
		}

		return reportHost;
	}

	private static String getUpdateHost(Context context) {
		if (TextUtils.isEmpty(updateHost)) {
			updateHost = "http://update.ads.example:6023";
		}

		return updateHost;
	}

	/**
	 * Each endpoint URL is its host plus a fixed path, built once. Only the post and get URLs are
	 * logged on every call.
	 */
	private static String getPostUrl(Context context) {
		if (TextUtils.isEmpty(postUrl)) {
			postUrl = getReportHost(context) + "/ppostdata.do";
		}

		Logger.logMessage(Log.DEBUG, "post url=" + postUrl);

		return postUrl;
	}

	private static String getGetUrl(Context context) {
		if (TextUtils.isEmpty(getUrl)) {
			getUrl = getApiHost(context) + "/pgetad.do";
		}

		Logger.logMessage(Log.DEBUG, "get url=" + getUrl);

		return getUrl;
	}

	private static String getDebugUrl(Context context) {
		if (TextUtils.isEmpty(debugUrl)) {
			debugUrl = getApiHost(context) + "/getadDebug.do";
		}

		return debugUrl;
	}

	private static String getPreGetUrl(Context context) {
		if (TextUtils.isEmpty(preGetUrl)) {
			preGetUrl = getApiHost(context) + "/pregetad.do";
		}

		return preGetUrl;
	}

	private static String getCheckUrl(Context context) {
		if (TextUtils.isEmpty(checkUrl)) {
			checkUrl = getApiHost(context) + "/pcheckvalid.do";
		}

		return checkUrl;
	}

	private static String getUpdateUrl(Context context) {
		if (TextUtils.isEmpty(updateUrl)) {
			updateUrl = getUpdateHost(context) + "/pkup.do";
		}

		return updateUrl;
	}

}
