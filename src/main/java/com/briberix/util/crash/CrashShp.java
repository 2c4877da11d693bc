/*
 * Keeps pending crash reports as one JSON array string in a private SharedPreferences file:
 * writeError appends to it, readError returns it raw and removeError deletes it.
 */
package com.briberix.util.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashShp {
	private Context context;
	private SharedPreferences shp;
	private static final String CRASH_CONNECTION = "crash_collection";
	private static final String ERROR_INFO = "crash_info";

	public CrashShp(Context context) {
		this.context = context;
	}

	public void writeError(JSONObject errorObj) throws Exception {

		shp = context.getSharedPreferences(CRASH_CONNECTION, Context.MODE_PRIVATE);
		
		String oldError = shp.getString(ERROR_INFO, null);
		
		JSONArray array = new JSONArray();

		// A missing or empty stored value starts a fresh array; a stored value that is not a JSON
		// array makes the constructor throw out of writeError.
		if (!TextUtils.isEmpty(oldError)) {
			array = new JSONArray(oldError);
		}
		
		array.put(errorObj);
		SharedPreferences.Editor editor = shp.edit();
		editor.putString(ERROR_INFO, array.toString());

		editor.commit();
		editor.clear();
	}

	public String readError() {
		shp = context.getSharedPreferences(CRASH_CONNECTION, Context.MODE_PRIVATE);
		// Returns null when nothing is stored.
		return shp.getString(ERROR_INFO, null);
	}

	public void removeError() {
		shp = context.getSharedPreferences(CRASH_CONNECTION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shp.edit();
		editor.remove(ERROR_INFO);
		editor.commit();
	}
}
