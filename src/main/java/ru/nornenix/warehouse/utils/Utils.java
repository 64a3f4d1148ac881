/*
 * Grants other apps' packages temporary access to a content Uri, either to the app that called an
 * activity or to every app able to handle a given intent.
 */
package ru.nornenix.warehouse.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public abstract class Utils {

    public static void setGrantUriPermission(Activity activity, Uri uri){
        // Grants read-only access to the calling package, which Android only reports when the
        // activity was started for a result.
        activity.getApplicationContext().grantUriPermission(activity.getCallingPackage(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static void setGrantUriPermissionForIntent(Context context, Intent intent, Uri uri) {
        List<ResolveInfo> resInfoList =
                context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Each package with an activity matching the intent under MATCH_DEFAULT_ONLY gets read and
        // write access; if none match, nothing is granted.
        for (ResolveInfo resolveInfo : resInfoList) {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
