/*
 * Abstract base for screens. onCreate calls the subclass's setContentView before looking up
 * R.id.toolbar, so the layout must be inflated by then and must contain that view when
 * isToolbarEnabled is true. The Up arrow is shown only when the subclass reports its parent
 * reachable. After creation, onPostCreate reads colorPrimary from the theme and passes it to
 * onToolbarSwatchReady, which subclasses override to tint their controls. The remaining abstract
 * getters are not called here.
 */
package com.fenvivo.edotarisnafullmp3;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lets the subclass inflate its layout, then installs the layout's
 * Toolbar as the action bar and hands the theme's primary colour to the subclass once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** Inflates the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, because the toolbar only exists once the subclass has
        // inflated its layout.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar can return null, for example when findViewById found no toolbar
            // view to install.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** Runs after the subclass's onCreate, so its controls exist when the colours arrive. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The text colour -1 tells the hook to keep the theme's own.
        onToolbarSwatchReady(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    /** Sets the title shown on the toolbar. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Called with the toolbar's background colour and text colour (-1: the theme's own). */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Finishes a menu the subclass has inflated. The base adds no items of its own, so the
     * inflater and the flag are unused and the platform's result is returned.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Tells whether the Up arrow leads somewhere. */
    public static class ParentChecker {

        /** True when the manifest names a parent activity for the activity; the style is not used. */
        public boolean isReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
