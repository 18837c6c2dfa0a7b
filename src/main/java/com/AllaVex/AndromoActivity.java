package com.AllaVex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base activity. onCreate sets the content view through the setContentView() hook;
 * once the subclass has built its views (onPostCreate), the toolbar colours and the delayed ad
 * load are handed to the subclass. The theme's own action bar is the toolbar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Shared helper the screens keep in a static field. */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** True when the activity names a parent screen; themeKey is not used. */
        public boolean isParentReachable(Activity activity, String themeKey) {
            // Any activity that is not an AndromoActivity gives false.
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClassName() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up arrow shows only when the subclass reports a parent; onOptionsItemSelected
            // handles its tap under the same test.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1: no swatch, and the subclass takes the toolbar colour from the theme.
        onToolbarSwatchReady(-1, -1);
        // Called after the toolbar hook, and each hook runs once per onPostCreate.
        onDelayedAdLoad();
    }

    /** Sets the layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    /**
     * The default is false, so the base class shows no Up arrow and leaves home taps to super.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * An empty array makes getParentClassName return null.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // A null title becomes the text "null" here.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called once the subclass's views exist; -1 means no swatch / theme colour. */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    }

    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassName());
            // CLEAR_TOP with SINGLE_TOP returns to a parent instance already in the task instead
            // of stacking a new one; finish() then drops this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class name of getParentClassNamesArray() that is not this activity, or null. */
    String getParentClassName() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                // Empty names and this activity's own class name are skipped, so a screen never
                // names itself as its parent.
                if (name != null && name.length() > 0 && !name.equals(getClass().getName())) {
                    return name;
                }
            }
        }
        return null;
    }
}
