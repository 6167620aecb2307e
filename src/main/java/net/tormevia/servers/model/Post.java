/*
 * Base class for endpoints. run(path, body) stores the query parameters parsed from the path and
 * the request body, fixes the request time, then calls the subclass's run, beforeCommit and commit
 * in that order under a class-wide lock. Subclasses read their inputs through the typed getters,
 * which look in the query parameters first and the body second. The handler fills headers and meta
 * before calling run, and getLanguage reads headers. Some token and contract posts are broadcast
 * over WssServer after they commit.
 */
package net.tormevia.servers.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.tormevia.Node;
import net.tormevia.servers.WssServer;
import net.tormevia.token.Send;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

public abstract class Post implements Endpoint {
    /**
     * Stays null unless the subclass sets it; in that case the handler sends a default success
     * response.
     */
    public Get.Response responseObj = null;

    public String scriptPath;

    /**
     * Hook that runs between run and commit; it does nothing here.
     */
    protected void beforeCommit() {
    }

    public Map<String, String> params = new HashMap<>();
    public Map<String, String> headers = new HashMap<>();
    public Map<String, String> meta = new HashMap<>();
    public Map<String, Object> body = new HashMap<>();

    public Get.Response run(String scriptPath, Map<String, Object> body) {
        this.scriptPath = scriptPath;
        params = Request.parseQuery(scriptPath);
        this.body = body;

        // Uses the "time" parameter when it parses as a number. Otherwise the default is time(),
        // which is the value already emulated on this instance if one is set, or else the current
        // second.
        emulateTime(getLong("time", time()));

        // Before the node has started, a time more than 3 seconds ahead of the clock is reported
        // as an error; for example, a clock of 1000 and a time of 1004.
        if (!Node.isStarted && time() > Utils.currentTimeSec() + 3)
            Utils.error("time difference more than 3 seconds");

        // only one endpoint runs and commits at a time across all instances
        synchronized (Endpoint.class) {
            run();
            beforeCommit();
            commit();
        }

        // Only paths starting with "mfm-token" or "mfm-contract" whose body holds "pass" or
        // "gas_pass" are broadcast, on the "post" channel.
        if (scriptPath != null && (scriptPath.startsWith("mfm-token") || scriptPath.startsWith("mfm-contract")) && (body.get("pass") != null || body.get("gas_pass") != null)) {
            WssServer.broadcast("post", Utils.toMap(body));
        }

        return responseObj;
    }

    /**
     * The merge order sets precedence: body values over the path, query parameters over the body,
     * and the effective time over everything under "time".
     */
    public Map<String, Object> getBodyAndQueryParams() {
        Map<String, Object> full = new HashMap<>();
        full.put("path", scriptPath);
        full.putAll(body);
        for (String key : params.keySet()) {
            full.put(key, params.get(key));
        }
        full.put("time", time());
        return full;
    }

    Long emulatedTime = null;

    public void emulateTime(Long time) {
        emulatedTime = time;
    }

    /**
     * Fixes the time on the first call, so later calls on the same instance return the same second
     * until emulateTime changes it.
     */
    public Long time() {
        if (emulatedTime == null) {
            emulatedTime = Utils.currentTimeSec();
        }
        return emulatedTime;
    }


    protected Long getTimeRequired(String key) {
        return getLongRequired(key);
    }

    /**
     * A query parameter wins over a body value with the same key.
     */
    private Object getParam(String key) {
        Object value = params.get(key);
        if (value == null) {
            value = body.get(key);
        }
        return value;
    }

    protected String getString(String key, String defaultValue) {
        Object value = getParam(key);
        // Values that are not strings, such as numbers from the body, give the default.
        if (value != null && value instanceof String) {
            return (String) value;
        }

        return defaultValue;
    }

    protected String getString(String key) {
        return getString(key, null);
    }

    protected String getRequired(String key) {
        String value = getString(key);
        if (value == null) {
            errorEmpty(key);
        }
        return value;
    }

    /**
     * A value of exactly 64 characters is converted with Send.address, and any other length is
     * returned unchanged.
     */
    protected String getAddressNotRequired(String key) {
        String value = getString(key);
        if (value != null && value.length() == 64) {
            value = Send.address(value);
        }
        return value;
    }

    protected String getAddress(String key) {
        String value = getRequired(key);
        if (value.length() == 64) {
            value = Send.address(value);
        }
        return value;
    }

    /**
     * Strings are parsed, and Double, Long and Integer values are converted, with doubles
     * truncated toward zero (3.9 becomes 3). Strings that do not parse, and values of any other
     * type, give the default.
     */
    protected Long getLong(String key, Long defaultValue) {
        Object value = getParam(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        if (value instanceof Double) {
            return ((Double) value).longValue();
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }

        return defaultValue;
    }


    protected Long getLong(String key) {
        return getLong(key, null);
    }

    protected Long getLongRequired(String key) {
        Long value = getLong(key);
        if (value == null) {
            errorEmpty(key);
        }
        return value;
    }

    /**
     * Only strings and Double values are converted; a Long or Integer value gives the default.
     */
    protected Double getDouble(String key, Double defaultValue) {
        Object value = getParam(key);

        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        if (value instanceof Double) {
            return (Double) value;
        }

        return defaultValue;
    }

    protected Double getDouble(String key) {
        return getDouble(key, null);
    }

    protected Double getDoubleRequired(String key) {
        Double value = getDouble(key);
        if (value == null) {
            errorEmpty(key);
        }
        return value;
    }

    private void errorEmpty(String key) {
        Utils.error(key + " is empty");
    }

    /**
     * Goes through a double, so the decimal is Double.toString's form of the parsed value; for
     * example, "0.1" gives 0.1.
     */
    protected BigDecimal getDecimalRequired(String key) {
        return BigDecimal.valueOf(getDoubleRequired(key));
    }

    /**
     * The "lang" parameter wins over the header, and the header is looked up only under the exact
     * key "Accept-Language". A value of "fr-CA,fr;q=0.9" reduces to "fr", and with neither source
     * present the result is "en".
     */
    public String getLanguage() {
        String lang = getString("lang");
        if (lang == null)
            lang = headers.get("Accept-Language");
        if (lang != null) {
            lang = lang.split(",")[0].split(";")[0].split("-")[0].trim();
            return lang;
        }

        return "en";
    }


}
