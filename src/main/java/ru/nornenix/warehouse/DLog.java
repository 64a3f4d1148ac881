/*
 * Logging entry points whose bodies are empty, so these calls write nothing.
 */
package ru.nornenix.warehouse;

import android.content.ContentValues;
import android.os.Bundle;

public class DLog {

    public static void i(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void printBundle(String tag, Bundle b) {
    }

    public static void printContentValues(String tag, ContentValues cv) {
        // Still reads every value through cv.get, though d discards each formatted line.
        for (String key : cv.keySet()) {
            d(tag, "key = " + key + ", value = " + cv.get(key));
        }
    }
}
