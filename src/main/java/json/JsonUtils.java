/*
 * Parses text with Gson's JsonParser. parseJson wraps a top-level object and turns any parse or
 * shape failure into JsonException, while parseList returns an empty list for null, malformed or
 * non-array text instead of throwing.
 */
package json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON reading through Gson.
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static JsonObject parseJson(String text) throws JsonException {
        try {
            // getAsJsonObject throws IllegalStateException when the top level is an array or
            // primitive, which the catch also turns into JsonException.
            return new JsonObject(JsonParser.parseString(text).getAsJsonObject());
        } catch (JsonParseException | IllegalStateException e) {
            throw new JsonException("not a JSON object", e);
        }
    }

    /** Each item of a JSON array as cls; an empty list for null or non-array text. */
    public static <T> List<T> parseList(String text, Class<T> cls) {
        List<T> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        JsonElement e;
        try {
            e = JsonParser.parseString(text);
        } catch (JsonParseException ex) {
            return list;
        }
        if (!e.isJsonArray()) {
            return list;
        }
        JsonArray array = e.getAsJsonArray();
        for (JsonElement item : array) {
            // An item that cannot be mapped onto cls can still throw from fromJson here.
            list.add(GSON.fromJson(item, cls));
        }
        return list;
    }
}
