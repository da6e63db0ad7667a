/*
 * Turns playlist JSON into {title, url} pairs in playlist order. The grouped converter runs the
 * flat one on each season object and joins the results, so a missing key or a failing season gives
 * null, never a partial array.
 */
package com.selbevex.serialsonline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a playlist's text into String[][] of {title, url}, one entry an episode, in playlist
 * order; null when the text is not such a playlist.
 */
public class SourcesConvert {
	
	/**
	 * An Uppod player playlist: {"playlist":[{"comment":title,"file":url},...]}.
	 */
	public static String[][] SimpleConvertUppod(String data) {
		try {
			JSONArray playlist = new JSONObject(data).getJSONArray("playlist");
			// An empty playlist array gives a zero-length result, not null.
			String[][] result = new String[playlist.length()][];
			for (int i=0; i<playlist.length(); i++) {
				JSONObject seriya = playlist.getJSONObject(i);
				result[i] = new String[]{seriya.getString("comment"), seriya.getString("file")};
			}
			return result;
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * The serialu.net playlist: the same JSON with the episodes grouped by season, each entry
	 * of the top "playlist" array holding its own "playlist" array.
	 */
	public static String[][] SerialuNetConvert(String data) {
		try {
			JSONArray seasons = new JSONObject(data).getJSONArray("playlist");
			List<String[]> result = new ArrayList<String[]>();
			for (int i=0; i<seasons.length(); i++) {
				// Each season object is written back to text and parsed as a flat playlist;
				// seasons of 3 and 2 episodes give 5 rows.
				String[][] season = SimpleConvertUppod(seasons.getJSONObject(i).toString());
				// Entries of a flat playlist have no inner playlist, so such text returns null
				// here.
				if (season == null) return null;
				Collections.addAll(result, season);
			}
			return result.toArray(new String[0][]);
		} catch (JSONException e) {
			return null;
		}
	}
}
