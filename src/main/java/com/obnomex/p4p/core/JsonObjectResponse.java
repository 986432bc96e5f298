/*
 * Parses a downloaded response body into one JSON object, and when the body is an array it keeps
 * the first element instead. On either path a failed parse is retried once after stripping
 * trailing commas with the helper from JsonArrayResponse.
 */
package com.obnomex.p4p.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import com.obnomex.util.AssertUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectResponse extends P4PDataSource.CacheableData {
    protected JSONObject json;

    /**
     * The loaded object itself, for keys without their own getter.
     */
    public JSONObject getJsonObject() {
        // Null until readData has succeeded.
        return json;
    }

    @Override
    public void readData(long size_bytes, InputStream input) throws Exception {
        // The check is strictly less than 20,971,520 bytes, so a body of exactly that size fails
        // here while JsonArrayResponse accepts it.
        AssertUtil.assertTrue(size_bytes < (1024 * 1024 * 20)); // Falls die Antwort mehr als 20MB groß ist, ist definitiv etwas falsch!

        StringBuilder builder = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
        String line = reader.readLine();
        while (line != null) {
            builder.append(line.trim());
            line = reader.readLine();
        }
        String s = builder.toString();

        // Lines were trimmed, so whitespace at the start of the first line cannot hide an array's
        // opening bracket.
        if(s.startsWith("["))
        {
            //ES KOMMT EIN ARRAY....

            JSONArray jsonArray;
            try{
                jsonArray = new JSONArray(s);
            }catch(JSONException e) {
                s = JsonArrayResponse.removeTrailingCommas(s);
                jsonArray = new JSONArray(s);
            }

            // Elements after the first are discarded.
            json = firstObject(jsonArray);
        }
        else
        {
            try
            {
                json = new JSONObject(s);
            }
            catch (JSONException e)
            {
                s = JsonArrayResponse.removeTrailingCommas(s);
                // If this second parse also fails, the JSONException goes to the caller.
                json = new JSONObject(s);
            }

        }
    }

    @Override
    public void readCache(long size_bytes, InputStream input) throws Exception {
    }

    protected JSONObject firstObject(JSONArray array) throws Exception {
        // An empty array gives a new empty object, not null. optJSONObject returns null when the
        // first element is not an object, so [5] gives null.
        if(array.length()>0){
            return array.optJSONObject(0);
        }
        return new JSONObject();
    }

    @Override
    public void writeOptimized(OutputStream output) throws Exception {
    }
}
