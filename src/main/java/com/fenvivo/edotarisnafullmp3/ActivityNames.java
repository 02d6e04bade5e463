/*
 * Turns an index into a screen title. It looks up the activity's class name in a string array,
 * resolves the label the manifest gives that activity, and falls back to the application's label
 * when the index is out of range or the activity is not declared.
 */
package com.fenvivo.edotarisnafullmp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Labels of the app's activities, as listed in R.array.activity_000_classes. */
final class ActivityNames {

    private ActivityNames() {
    }

    /** The manifest label of the activity at index, or the app's label for -1 (or any other index). */
    static String get(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        // Entries are class names relative to the package, so an entry "Main" resolves to the
        // component pkg + ".Main".
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            String pkg = context.getPackageName();
            try {
                return pm.getActivityInfo(new ComponentName(pkg, pkg + "." + classes[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
