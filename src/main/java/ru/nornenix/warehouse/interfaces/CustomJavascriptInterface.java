/*
 * Bridge object for WebView JavaScript. Its one exposed method logs the command and payload
 * strings and forwards them to MainActivity.call, and does nothing when the held activity is any
 * other Activity.
 */
package ru.nornenix.warehouse.interfaces;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import ru.nornenix.warehouse.DLog;
import ru.nornenix.warehouse.activities.MainActivity;

public class CustomJavascriptInterface {
    public static final String JavascriptInterfaceName = "JavascriptInterface";
    private Activity mActivity;
    private final String LOG_TAG = getClass().getSimpleName();

    public CustomJavascriptInterface(Activity activity) {
        mActivity = activity;
    }

    /**
     * The annotation makes this method callable from page scripts; WebView runs such calls on its
     * own background thread, not the UI thread.
     */
    @JavascriptInterface
    public void call(String command, String callStruct) {
        DLog.d(LOG_TAG, "call");
        DLog.d(LOG_TAG, "command " + command);
        DLog.d(LOG_TAG, "callStruct " + callStruct);

        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).call(command, callStruct);
        }
    }


}
