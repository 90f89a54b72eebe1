package hu.obdarix.minevote;

import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

/** The little JSON that ObdaRixClient needs, parsed by the server's Gson; a value of the wrong kind reads as empty. */
final class MiniJson {
    private static final Gson GSON = new Gson();
    private MiniJson() {}
    static String quote(String text) { return GSON.toJson(text); }
    static Object parse(String json) { return GSON.fromJson(json, Object.class); }
    @SuppressWarnings("unchecked") static Map<String, Object> object(Object value) { return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of(); }
    static List<?> list(Object value) { return value instanceof List<?> list ? list : List.of(); }
    static String str(Object value) { return value instanceof String text ? text : ""; }
    /**
     * Gson reads every JSON number into Object as a Double, so 2.9 gives 2 here, and anything else
     * gives 0.
     */
    static long num(Object value) { return value instanceof Number number ? number.longValue() : 0; }
}
