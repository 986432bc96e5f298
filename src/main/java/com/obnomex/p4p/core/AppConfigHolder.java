package com.obnomex.p4p.core;

import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Scanner;

/**
 * The client settings the app ships in its assets (settings.json). Each String field takes the
 * value of the settings key of the same name; a missing key leaves it null.
 */
public class AppConfigHolder {

    public static final String SETTINGS_ASSET = "settings.json";

    public static AppConfigHolder current;

    public String accessToken;
    public String baseUrl;
    public String clientKey;
    public String clientSecret;
    public String environmentName;
    public String refreshToken;
    public String searchUrl;
    public String storeId;
    public String themeName;
    public String serverHost;
    public String loginUrl;
    public String paymentUrl;
    public String cdnUrl;
    public String helpUrl;
    public String appDataPath;
    public String expectedVersion;
    public String welriTecKey;
    public String fileKey;
    public String secureDownload;
    public String apiKey;

    public static void load() {
        AppConfigHolder holder = new AppConfigHolder();
        fill(holder, readSettings());
        current = holder;
    }

    private static JSONObject settings;

    /**
     * The settings asset of the running app, read once.
     */
    public static synchronized JSONObject readSettings() {
        if (settings != null) {
            return settings;
        }
        try (InputStream in = App.getInstance().getAssets().open(SETTINGS_ASSET);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            settings = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            return settings;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + SETTINGS_ASSET, e);
        }
    }

    /**
     * Sets each public String instance field of target to the settings value of its name.
     */
    public static void fill(Object target, JSONObject settings) {
        for (Field field : target.getClass().getFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                try {
                    field.set(target, settings.optString(field.getName(), null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
