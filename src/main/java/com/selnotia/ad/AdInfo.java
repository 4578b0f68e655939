/*
 * Holds one ad's fields and turns the server's JSON array text into a list of them.
 * AdStore.insertAd copies these fields into the ad table and writes the new row id back into
 * rowId.
 */
package com.selnotia.ad;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {
	public int kind;
	public String gid;
	public String icon;
	public String title;
	public String content;
	public String info;
	public String url;
	public String packageName;
	/**
	 * Starts at 1, which is also the status AdStore.insertAd always stores and the value it later
	 * queries as active.
	 */
	public int status = 1;
	public long rowId;

	/**
	 * Throws IllegalArgumentException for empty text or the literal "1", and JSONException if the
	 * text is not a JSON array. A malformed element is printed and skipped, so the list can be
	 * shorter than the array, or empty.
	 */
	public static ArrayList<AdInfo> parseAds(String str) throws JSONException {
		if (TextUtils.isEmpty(str)) {
			throw new IllegalArgumentException("Data can not be empty!");
		}
		if ("1".equals(str)) {
			throw new IllegalArgumentException("Data is 1, no ad!");
		}

		JSONArray ads = new JSONArray(str);
		ArrayList<AdInfo> items = new ArrayList<AdInfo>();

		int len = ads.length();

		for (int i = 0; i < len; i++) {
			try {
				JSONObject ad = ads.getJSONObject(i);
				AdInfo item = new AdInfo();
				item.kind = ad.getInt("adkind");
				item.gid = ad.getString("gid");
				item.icon = ad.getString("icon");
				item.title = ad.getString("title");
				item.content = ad.getString("content");
				item.info = ad.getString("info");

				// Kind 1 takes url and pname when present, and a missing key quietly leaves them
				// partly or wholly null. Kind 2 requires both, so a missing one drops the whole ad
				// through the outer catch. Other kinds leave both null.
				switch (item.kind) {
				case 1:
					try {
						item.url = ad.getString("url");
						item.packageName = ad.getString("pname");
					} catch (Exception e) {
					}
					break;
				case 2:
					item.url = ad.getString("url");
					item.packageName = ad.getString("pname");
				default:
					break;
				}

				items.add(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return items;
	}

}
