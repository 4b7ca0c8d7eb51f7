package com.pelverel.mp3suaraayamhutan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. onCreate sets the screen's layout through the setContentView() hook and
 * sets up the theme's action bar, with Up shown when a parent screen can be reached. Once onCreate
 * has finished, onDelayedAdLoad() runs once on the main thread.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a parent screen can be reached: one of the activity's
     * getParentClassNamesArray() names an enabled activity of this package. Holds no state, so
     * screens keep one in a static field.
     */
    public static class ActivityHelper {
        /**
         * The style key (every screen passes "material") does not change the answer.
         */
        public boolean isParentReachable(Context ctx, String style) {
            return findParent(ctx) != null;
        }

        /**
         * The first of the activity's parent class names that is a declared, enabled activity of
         * this package, or null.
         */
        static ComponentName findParent(Context ctx) {
            PackageManager packageManager = ctx.getPackageManager();
            for (String className : ((AndromoActivity) ctx).getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(ctx.getPackageName(), className);
                try {
                    ActivityInfo info = packageManager.getActivityInfo(parent, 0);
                    int state = packageManager.getComponentEnabledSetting(parent);
                    if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && info.isEnabled())) {
                        return parent;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this package; try the next name
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.setContext(this);
        this.setContentView();
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (this.isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        this.handler.post(this.delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        this.handler.removeCallbacks(this.delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the action bar's title (through the window title) from a string resource.
     */
    protected void setToolbarTitle(int resId) {
        this.setTitle(resId);
    }

    /**
     * Called by the screens at the end of their onCreateOptionsMenu(Menu), once they have inflated
     * and adjusted their menu. Every screen passes false for extraItems, and the base adds no items;
     * true lets the menu show.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return true;
    }

    /**
     * Up (android.R.id.home) opens the parent screen named by getParentClassNamesArray(), when it
     * can be reached, and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && this.isParentReachable()) {
            Intent upIntent = new Intent().setComponent(ActivityHelper.findParent(this));
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(upIntent);
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once on the main thread after onCreate; screens load their ad here a second time.
     */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called right after super.onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the screens that Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    /** All screens are list screens (false); the base has no detail-screen treatment. */
    protected abstract boolean isDetailActivity();

    /** When false (all screens) the base leaves the window and status bar colours alone. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Toolbar colours from a palette, -1 meaning none. There is no palette here, so the base never
     * calls it; the screens apply their theme colours themselves.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
