/*
 * Provides the helpers behind request signing, plus logging, toasts and a connectivity check. The
 * signing chain runs getTransactionTime first, builds getCorrelationId and getMessage from that
 * same timestamp, then calls getTransactionToken, which signs the message with the secret key
 * through hMac. Info logs go to Logcat, while printDebugLog and showDebugToast have empty bodies
 * and do nothing.
 */
package com.dorletec.kpwvsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dorletec.kpwvsdk.Constant.Common;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.UUID;

import kotlin.text.Charsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Utility
 * SDK 에서 사용되는 사용되는 공통 기능 함수들에 대해 정의
 */
class Utility {
    private static final String TAG = "Utility";

    protected static void displayToast(AppCompatActivity activity, String message) {

        Toast.makeText(activity, message, Toast.LENGTH_LONG)
                .show();
    }

    protected static String getCorrelationId(@NonNull String transactionTime) {
        // Takes the first seven characters of a random UUID, which lie inside its first
        // eight-hex-digit group, so no hyphen is included, and upper-cases them; with time T the
        // result looks like T-3F9A0C2.
        String uuid = getUUID().substring(0, 7).toUpperCase();
        String correlationId;
        correlationId = transactionTime
                .concat("-")
                .concat(uuid);
        printDebugLog(TAG, "CORRELATION ID: " + correlationId);
        return correlationId;
    }

    public static String getFormattedDate(String format) {
        java.util.Date date = new java.util.Date();
        // A new SimpleDateFormat is built on each call, and GMT makes the stamp independent of the
        // device time zone; a device at UTC+9 showing 09:00 local produces hour 00.
        DateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        String dateTime = dateFormat.format(date);

        // Local Time Logging
        printLog(TAG, "CURRENT LOCAL TIME: " + date);
        // Convert UTC Time Logging
        printLog(TAG, "CURRENT UTC TIME: " + dateTime);
        return dateTime;
    }

    protected static String getMessage(@NonNull String projectId, @NonNull String transactionTime, @NonNull String correlationId) {
        // Joins the parts with hyphens, so the timestamp appears twice: p1, T and T-ABC1234 give
        // p1-T-T-ABC1234.
        String message = projectId.concat("-").concat(transactionTime).concat("-").concat(correlationId);
        printDebugLog(TAG, "MESSAGE: " + message);
        return message;
    }

    public static String getTransactionTime() {
        String transactionTime = getFormattedDate(Common.TRANSACTION_TIME_FORMAT);
        printDebugLog(TAG, "TRANSACTION TIME: " + transactionTime);
        return transactionTime;
    }

    protected static String getTransactionToken(@NonNull String transactionTime, @NonNull String message, @NonNull String secretKey) {
        String transactionToken;
        // The token layout is KMV1, the plain transaction time and the Base64 HMAC of the message,
        // separated by colons.
        transactionToken = "KMV1"
                .concat(":")
                .concat(transactionTime)
                .concat(":")
                .concat(hMac(message, secretKey));

        printDebugLog(TAG, "TRANSACTION TOKEN: " + transactionToken);
        return transactionToken;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString().toLowerCase();
    }

    /**
     * HMAC-SHA256 keyed with the UTF-8 bytes of secretKey; the 32-byte digest becomes 44 Base64
     * characters ending in one '=' pad, in the standard alphabet and without line breaks.
     */
    public static String hMac(String message, String secretKey) {
        Charset charset = Charsets.UTF_8;
        HmacAlgorithms algorithm = HmacAlgorithms.HMAC_SHA_256;
        byte[] keyBytes = secretKey.getBytes(charset);
        byte[] messageBytes = message.getBytes(charset);
        byte[] encoded = Base64.encodeBase64(HmacUtils.getInitializedMac(algorithm, keyBytes).doFinal(messageBytes));
        return new String(encoded, charset);
    }

    public static boolean isNetworkConnected(Context context) {
        // Returns true only when the active network reports a Wi-Fi, cellular or Ethernet
        // transport; a missing service or missing capabilities yield false, as does any other
        // transport on its own.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean  isConnected  = false;
        if (connectivityManager != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    isConnected = true;
                }
            }
        }
        return isConnected;
    }

    /**
     * Log Util: Info Log
     */
    protected static void printLog(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Log Util: Debug Log (비활성)
     */
    protected static void printDebugLog(String tag, String message) {
    }

    /**
     * Toast Util: Debug Toast (비활성)
     */
    protected static void showDebugToast(AppCompatActivity activity, String message) {
    }
}
