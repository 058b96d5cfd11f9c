package com.solnelio.ayatquraniya;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The title of the activity listed at {@code index} in {@code activity_000_classes}, or the
     * app's name when the index is not listed.
     */
    static String getName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                PackageManager packageManager = context.getPackageManager();
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getString(R.string.app_name);
    }
}
