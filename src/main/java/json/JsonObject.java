package json;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A parsed JSON object; values are JsonElements.
 */
public class JsonObject {
    private final com.google.gson.JsonObject json;

    public JsonObject(com.google.gson.JsonObject json) {
        this.json = json;
    }

    /** Null when the member is absent or not an object. */
    public JsonObject getJsonObject(String name) {
        JsonElement e = json.get(name);
        return e != null && e.isJsonObject() ? new JsonObject(e.getAsJsonObject()) : null;
    }

    /** A string member as its text, any other member as its JSON; null when absent. */
    public String getString(String name) {
        JsonElement e = json.get(name);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            map.put(e.getKey(), e.getValue());
        }
        return map.entrySet();
    }
}
