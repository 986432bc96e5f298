/*
 * Holds a print subscription configuration as a JSON object and derives an array of ids from it.
 * fromJsonReader copies a flat JSON object from a gson stream reader, while fromJson wraps an
 * existing object; both then compute ids the same way. The remaining getters read flags and counts
 * from the object, with defaults.
 */
package app.brivetor;

import org.json.JSONObject;

public class PrintAboConfig {
    private JSONObject json;
    private String[] ids;

    public static PrintAboConfig fromJsonReader(com.google.gson.stream.JsonReader reader) throws Exception {
        PrintAboConfig instance = new PrintAboConfig();
        instance.json = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // Strings and booleans are copied as they are; numbers are kept as their text, so 14
            // becomes "14", which optInt in getProbeaboDays still converts back to 14.
            if (reader.peek() == com.google.gson.stream.JsonToken.STRING) {
                instance.json.put(key, reader.nextString());
            } else if (reader.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
                instance.json.put(key, reader.nextBoolean());
            } else if (reader.peek() == com.google.gson.stream.JsonToken.NUMBER) {
                instance.json.put(key, reader.nextString());
            }
        }
        reader.endObject();

        // "printAboMultipleId" holds several ids separated by ';', "printAboId" a single one.
        try {
            // For example "a;b" gives [a, b], and split drops trailing empty pieces, so "a;b;"
            // gives the same. When neither key exists, getString throws and the catch leaves an
            // empty array.
            if (instance.json.has("printAboMultipleId")) {
                String print = instance.json.getString("printAboMultipleId");
                if (print.length() > 0) {
                    instance.ids = print.split(";");
                } else {
                    instance.ids = new String[0];
                }
            } else {
                String print = instance.json.getString("printAboId");
                if (print.length() > 0) {
                    instance.ids = new String[1];
                    instance.ids[0] = print;
                } else {
                    instance.ids = new String[0];
                }
            }
        } catch(Exception ee) {
            instance.ids = new String[0];
        }

        return instance;
    }

    public static PrintAboConfig fromJson(JSONObject json) {
        PrintAboConfig instance = new PrintAboConfig();
        // The given object is kept by reference, so later changes to it show up in toJsonString
        // and the getters, though ids is computed only here.
        instance.json = json;
        try {
            if (json.has("printAboMultipleId")) {
                String print = json.getString("printAboMultipleId");
                if (print.length() > 0) {
                    instance.ids = print.split(";");
                } else {
                    instance.ids = new String[0];
                }
            } else {
                String print = json.getString("printAboId");
                if (print.length() > 0) {
                    instance.ids = new String[1];
                    instance.ids[0] = print;
                } else {
                    instance.ids = new String[0];
                }
            }
        } catch(Exception ee) {
            instance.ids = new String[0];
        }

        return instance;
    }

    public String toJsonString() {
        return json.toString();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public boolean isPageByPageDownload() {
        return json.optBoolean("pageByPageDownload", false);
    }

    public boolean isPageByPageHtmlDownload() {
        return json.optBoolean("pageByPageHtmlDownload", false);
    }

    public int getProbeaboDays() {
        return json.optInt("probeaboDays", 0);
    }
}
