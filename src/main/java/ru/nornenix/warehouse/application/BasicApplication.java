/*
 * Application subclass that, in onCreate, stores itself in a static field for global access and
 * creates a single Play Core app update manager for the rest of the app to fetch. Both getters
 * return null if called before onCreate has run.
 */
package ru.nornenix.warehouse.application;

import androidx.multidex.MultiDexApplication;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import ru.nornenix.warehouse.DLog;

public class BasicApplication extends MultiDexApplication {

    protected static final String LOG_TAG = "BasicApplication";

    /**
     * Set once in onCreate and then returned by getInstance.
     */
    private static BasicApplication sInstance;
    private AppUpdateManager mAppUpdateManager;

    @Override
    public void onCreate() {
        super.onCreate();
        DLog.d(LOG_TAG, "onCreate");
        sInstance = this;
        mAppUpdateManager = AppUpdateManagerFactory.create(this);
    }

    public static BasicApplication getInstance() {
        return sInstance;
    }

    public AppUpdateManager getAppUpdateManager() {
        return mAppUpdateManager;
    }
}
