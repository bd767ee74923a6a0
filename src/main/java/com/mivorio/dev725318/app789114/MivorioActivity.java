package com.mivorio.dev725318.app789114;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the app's screens. onCreate lets the screen set its content view, then sets up
 * the action bar; the screen's hooks say whether it has a bar and whether its parent can be
 * reached through Up.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Set once per instance, so the delayed load runs on the first resume only, not on every
     * return to the screen.
     */
    private boolean adLoadRequested;

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called from onCreate before the screen's own code runs.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is looked up only after the screen has set its content view.
        setContentView();

        final ActionBar actionBar = getActionBar();
        // Null when the window has no action bar, e.g. under a theme without one; then only the
        // colour callback runs.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // The bar takes its colours from the theme; no swatch colours are known for it (-1).
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(-1, -1);
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!adLoadRequested) {
            adLoadRequested = true;
            // Posted so the work runs after the resume has finished, not during it.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called once the action bar's colours are known; -1 stands for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    /**
     * Called once the screen is shown, for work that can wait until then.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The base adds no items of its own, so addCommonItems has nothing to add yet.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // inflater and addCommonItems are not used; the platform's answer decides whether the menu
        // shows.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the screen is recreated for a configuration change; what it returns is kept
     * across the change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Tells whether a screen's parent can be reached: whether one of the classes its
     * getParentClassNamesArray() names is an activity this app declares. The answer is kept per
     * key.
     */
    public static class Reachability {
        /**
         * A plain HashMap with no size limit; call check from one thread.
         */
        private final Map<String, Boolean> answers = new HashMap<>();

        public boolean check(Activity activity, String key) {
            // Cached by key, not by activity, so screens that share a key share one answer, right
            // or wrong for the second.
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = false;
                if (activity instanceof MivorioActivity) {
                    for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                        // |= keeps looking through all the names; one declared class is enough. No
                        // names, or an activity that is not a MivorioActivity, gives false.
                        reachable |= isDeclared(activity, className);
                    }
                }
                answers.put(key, reachable);
            }
            return reachable;
        }

        static boolean isDeclared(Activity activity, String className) {
            try {
                // Looked up in this app's package; className must be the full class name.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
