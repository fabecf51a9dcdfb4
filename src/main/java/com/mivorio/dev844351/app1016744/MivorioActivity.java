package com.mivorio.dev844351.app1016744;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content view through the setContentView() hook, so
 * a subclass can look up its views right after super.onCreate. The base also sets up the action
 * bar (title, Up to the parent screen), hands the toolbar colour to onToolbarSwatchReady once the
 * subclass has built its views, and calls onDelayedAdLoad a moment after the screen is created.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    // Ads load a little after the screen so they do not hold up its first layout.
    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether the parent activity a screen declares in the manifest is part of the app.
     */
    static class ParentChecker {

        ParentChecker() {
        }

        /**
         * True when context is an activity whose manifest parent exists as a class in the app.
         * themeName names the look the parent was made for; the app has one theme, so every
         * parent has it.
         */
        boolean isReachable(Context context, String themeName) {
            if (!(context instanceof Activity)) {
                return false;
            }
            String parent = NavUtils.getParentActivityName((Activity) context);
            if (parent == null) {
                return false;
            }
            try {
                Class.forName(parent);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityUtils.setContext(this);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || getParentIntent() != null);
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's views exist now. The toolbar's colour is the theme's colorPrimary; the
        // app sets no text colour of its own (-1).
        if (isToolbarEnabled()) {
            int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            int swatchColor = toolbarColor != 0 ? toolbarColor : -1;
            if (getHandleCustomWindowColor() && swatchColor != -1) {
                getWindow().setBackgroundDrawable(new ColorDrawable(swatchColor));
            }
            onToolbarSwatchReady(swatchColor, -1);
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                NavUtils.navigateUpTo(this, parent);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu), after it has filled the menu with inflater.
     * hideMenu true keeps the menu from showing. Returns what onCreateOptionsMenu(Menu) returns.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    /**
     * Where Up leads: the manifest parent when isParentReachable(), else the first class of
     * getParentClassNamesArray() that is an activity of this app. Null when there is none.
     */
    private Intent getParentIntent() {
        if (isParentReachable()) {
            Intent intent = NavUtils.getParentActivityIntent(this);
            if (intent != null) {
                return intent;
            }
        }
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                ComponentName component = new ComponentName(this, name);
                try {
                    getPackageManager().getActivityInfo(component, 0);
                    return new Intent().setComponent(component);
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared here; try the next one.
                }
            }
        }
        return null;
    }

    protected void setToolbarTitle(@StringRes int titleId) {
        // AppCompat passes the activity title on to the action bar.
        setTitle(titleId);
    }

    // ---- Hooks for the subclasses ----

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * True when the screen's window takes the toolbar colour as its background.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens Up may lead to, tried in order.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * A detail screen always offers Up; without a parent screen, Up closes it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when Up may lead to the parent activity declared in the manifest.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * False hides the action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called after onCreate with the toolbar colour (swatchColor) and the app's colour for text
     * and icons drawn on it (appColor); -1 stands for "none".
     */
    protected void onToolbarSwatchReady(int swatchColor, int appColor) {
    }

    /**
     * Called on the UI thread a moment after the screen is created: the time to load its ads.
     */
    public void onDelayedAdLoad() {
    }

    // Called by the track-info callbacks ($17/$18) once dialog 3 has been removed.
    void showAdInsterstitial() {
        AdManager.showInterstitial(this);
    }
}
