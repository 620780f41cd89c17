/*
 * Collects name/value pairs in insertion order, each turned into a string when added. It renders
 * them either as the query string AbstractServerApiConnector appends to a GET URL or as the form
 * body it posts. Every typed adder funnels into add, which drops nulls and returns this for
 * chaining. Each Param remembers whether its value is to be percent-encoded in a query string.
 */
package torsara.com.torsara.framework.serverapi.abs.params;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Request parameters, added in a chain. A null value leaves its parameter out. In a query string
 * only the values added with addURLEncodedText are encoded; a form body encodes every field.
 */
public class ParamBuilder {

    /**
     * Insertion order is output order; a repeated name is kept as a separate pair, not replaced.
     */
    private final List<Param> params = new ArrayList<>();

    public ParamBuilder addText(String name, String value) {
        return add(name, value, false);
    }

    public ParamBuilder addURLEncodedText(String name, String value) {
        return add(name, value, true);
    }

    public ParamBuilder addInt(String name, Integer value) {
        return add(name, value == null ? null : value.toString(), false);
    }

    public ParamBuilder addLong(String name, Long value) {
        return add(name, value == null ? null : value.toString(), false);
    }

    /**
     * Double.toString gives text such as "1.5", or "1.0E10" for large values, and that text is
     * sent as is.
     */
    public ParamBuilder addDouble(String name, Double value) {
        return add(name, value == null ? null : value.toString(), false);
    }

    /**
     * Sent as "true" or "false".
     */
    public ParamBuilder addBoolean(String name, Boolean value) {
        return add(name, value == null ? null : value.toString(), false);
    }

    /**
     * In UTC, in the form DateUtils.safeParseAnyTime reads back.
     */
    public ParamBuilder addDate(String name, Date value) {
        if (value == null) {
            return this;
        }
        // A new formatter on each call, so no SimpleDateFormat, which is not thread-safe, is
        // shared between callers.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without this the time would be printed in the device's zone while still carrying the
        // literal Z.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return add(name, format.format(value), false);
    }

    private ParamBuilder add(String name, String value, boolean isUrlEncoded) {
        if (value != null) {
            params.add(new Param(name, value, isUrlEncoded));
        }
        return this;
    }

    /**
     * name=value pairs joined by '&', without a leading '?'.
     */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Param param : params) {
            // The separator goes before every pair but the first, so there is no trailing '&'.
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Names go in raw. A value is encoded only if it was added with addURLEncodedText:
            // ("q", "a b&c") renders q=a+b%26c there, while addText gives q=a b&c.
            sb.append(param.name).append('=').append(param.isUrlEncoded ? encode(param.getValue()) : param.getValue());
        }
        return sb.toString();
    }

    /**
     * An application/x-www-form-urlencoded body.
     */
    public String toFormBody() {
        StringBuilder sb = new StringBuilder();
        for (Param param : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Both sides are encoded, e.g. name "n" with value "a=b" gives n=a%3Db.
            sb.append(encode(param.name)).append('=').append(encode(param.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // UTF-8 is a charset every JVM must support, so the catch only turns the checked
            // exception into an unchecked one for callers.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Param implements BaseParam<String> {
        private final String name;
        private final String value;
        private final boolean isUrlEncoded;

        Param(String name, String value, boolean isUrlEncoded) {
            this.name = name;
            this.value = value;
            this.isUrlEncoded = isUrlEncoded;
        }

        @Override
        public String getValue() {
            return value;
        }
    }
}
