/*
 * Converts a JSON array of event objects into a list of ordered maps. A null array gives an empty
 * list, and elements that are not objects are skipped.
 */
package app.dorronex.xray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "loadEvents" of connectionStats as a list of maps; entries that are not objects are skipped.
 */
public final class LoadEventParser {

    public static List<Map<String, Object>> parse(JSONArray events) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (events == null) {
            return list;
        }
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) {
                continue;
            }
            // LinkedHashMap keeps the keys in the order the iterator returns them.
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = event.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = event.opt(key);
                // JSONObject.NULL becomes a Java null. Nested objects and arrays stay org.json
                // values.
                map.put(key, value == JSONObject.NULL ? null : value);
            }
            list.add(map);
        }
        return list;
    }
}
