/*
 * Holds named JSON arrays in a concurrent map and serializes them as one JSON object, or returns
 * null when the map is empty.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonArrayMap {

	static {
		ClientConfig.register(JsonArrayMap.class);
	}

	public final Map<String,JSONArray> entries = new ConcurrentHashMap<String,JSONArray>();

	public int size() {
		return entries.size();
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject(entries);
		return (json.length() > 0) ? json.toString() : null;
	}
}
