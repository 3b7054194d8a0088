package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the activities listed in R.array.activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at index, else the app's label.
     */
    public static String getTitle(final Context context, final int index) {
        final PackageManager pm = context.getPackageManager();
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                final ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: the app's label below
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
