package com.bravenix.indiaterlengkap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. onCreate sets the content through the {@link #setContentView()} hook,
 * sets up the toolbar with Up when a parent screen is reachable, reports the toolbar swatch and
 * posts the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private final Handler handler = new Handler();

    /** Sets the screen's layout; called from onCreate right after super.onCreate. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // There is no header image to take a swatch from: -1, -1 tells the screen to use its
        // toolbar theme's colours.
        onToolbarSwatchReady(-1, -1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Receives the toolbar's background and text colours; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Runs once, posted after onCreate; the screens load the ad there. */
    public void onDelayedAdLoad() {
    }

    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    /** The class names Up may go to, in order of preference. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Ends the screens' onCreateOptionsMenu after they have inflated their own menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommon) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of an {@link AndromoActivity}'s parent class names is a declared activity
     * of this package.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /** The style is not used. */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /** The first parent class name that resolves, or null. */
        static String findParent(Activity activity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next one.
                }
            }
            return null;
        }
    }
}
