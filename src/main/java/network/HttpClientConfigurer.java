package network;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * The one place where every OkHttp client the app builds passes before it is built. This app adds
 * nothing to them.
 */
public class HttpClientConfigurer {

    public static void configure(Context context) {
    }

    public static void configure(OkHttpClient.Builder builder) {
    }
}
