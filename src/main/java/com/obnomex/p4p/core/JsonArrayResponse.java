/*
 * Parses a downloaded response body as a JSON array. When the first parse fails, it retries once
 * with trailing commas removed.
 */
package com.obnomex.p4p.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import com.obnomex.util.AssertUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayResponse extends P4PDataSource.CacheableData {
    protected JSONArray jsonArray;

    /***
     * Example:
     * {"pos":1, },  <--- Problem
     * {"pos":2 }    <--- NO Problem
     */
    public static String removeTrailingCommas(String val){

        // Only a comma directly before a closing bracket or brace is dropped, so "[1,2,]" becomes
        // "[1,2]".
        String result = val;
        result = result.replaceAll(",\\}", "}");
        result = result.replaceAll(",\\]", "]");

        return result;
    }

    @Override
    public void readData(long size_bytes, InputStream input) throws Exception {
        // The limit is 1024*1024*20 = 20,971,520 bytes, and a body of exactly that size still
        // passes.
        AssertUtil.assertTrue(size_bytes <= (1024 * 1024 * 20)); // Falls die Antwort mehr als 20MB groß ist, ist definitiv etwas falsch!

        StringBuilder builder = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
        String line = reader.readLine();
        while (line != null) {
            // Lines are trimmed and joined with no separator, so a comma that ends one line and a
            // ] that starts the next become ",]", which removeTrailingCommas can strip.
            builder.append(line.trim());
            line = reader.readLine();
        }

        String s = builder.toString();

        try
        {
            jsonArray = new JSONArray(s);
        }
        catch (JSONException e)
        {
            // If the second parse also fails, its JSONException goes to the caller.
            s = removeTrailingCommas(s);
            jsonArray = new JSONArray(s);
        }
    }

    @Override
    public void readCache(long size_bytes, InputStream input) throws Exception {
    }

    @Override
    public void writeOptimized(OutputStream output) throws Exception {
    }
}
