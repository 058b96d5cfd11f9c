package com.solnelio.ayatquraniya;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content, sets the layout's toolbar as the action bar and
 * hands its color to the subclass once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the layout; runs inside onCreate before the subclass looks up its views.
     */
    protected abstract void setContentView();

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        NetworkChecker.init(getApplicationContext());
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        // The subclass's onCreate has run by now, so its views (such as inflated stubs) exist.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable)
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleId);
        else
            setTitle(titleId);
    }

    /**
     * Finishes a subclass's menu; {@code handled} tells that the subclass already has all it shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean handled) {
        return handled || super.onCreateOptionsMenu(menu);
    }

    static class ReachabilityChecker {

        /**
         * True when one of the activity's parent screens, other than itself, is in this app.
         */
        boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity))
                return false;
            String own = activity.getClass().getName();
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                if (className.equals(own))
                    continue;
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return false;
        }
    }
}
