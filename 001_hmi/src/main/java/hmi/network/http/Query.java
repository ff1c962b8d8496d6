package hmi.network.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The name/value pairs of a URL's query, in their order.
 */
public class Query {

    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * @param query the query part of a URL ("a=1&b=x%20y"), or null for none
     */
    public static Query parse(String query) {
        Query result = new Query();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    result.values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return result;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public Set<String> stringPropertyNames() {
        return Collections.unmodifiableSet(values.keySet());
    }

    /**
     * @return the value of the name, "" for a name without value, null for a name not in the query
     */
    public String getStringValue(String name) {
        return values.get(name);
    }
}
