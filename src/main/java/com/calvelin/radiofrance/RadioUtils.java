/*
 * Static helpers for typed reads and writes in one private SharedPreferences file, a blocking HTTP
 * GET that returns the response body as text, and a connectivity check. Every preference method
 * opens "MyPrefsFile" in mode 0, so a value stored by a put method is returned by the matching get
 * method for the same key.
 */
package com.calvelin.radiofrance;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RadioUtils {
    /**
     * Returns 0 when the key is absent.
     */
    public static int getIntPref(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", 0);
        return settings.getInt(key, 0);
    }

    /**
     * Returns null when the key is absent, which the adapter's selected-station check tests for.
     */
    public static String getStringPref(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", 0);
        return settings.getString(key, null);
    }

    /**
     * Returns false when the key is absent.
     */
    public static boolean getBooleanPref(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", 0);
        return settings.getBoolean(key, false);
    }

    /**
     * Blocks the calling thread, so on Android it has to run off the main thread. Returns the body
     * only for status 200 or 201, with each line ending in a newline; any other status or any
     * exception yields null.
     */
    public static String fetchUrl(String url) {
        String strResult = null;
        HttpURLConnection conn = null;
        URL myUrl;
        try {
            myUrl = new URL(url);
            conn = (HttpURLConnection) myUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("content-type", "application/json;  charset=utf-8");
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            // Connecting and reading may each wait up to 60 seconds before the failure turns into
            // a null result.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            conn.connect();

            int status = conn.getResponseCode();

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),
                            "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    br.close();
                    strResult = sb.toString();
            }

        } catch (MalformedURLException ex) {
        } catch (IOException ex) {
        } catch (Exception e) {
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }

        return strResult;
    }

    /**
     * commit writes synchronously before returning; its boolean result is ignored here and in the
     * two setters below.
     */
    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putStringPref(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
