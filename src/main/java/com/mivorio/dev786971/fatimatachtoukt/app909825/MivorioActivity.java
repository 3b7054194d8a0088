package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the app's screens: the subclass supplies its layout, which holds a Toolbar with id
 * toolbar used as the action bar.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's manifest entry names a parent activity that this package holds.
     */
    static class ParentChecker {
        // The flavour name is accepted for the callers' sake; only one flavour exists.
        boolean isReachable(final Activity activity, final String flavour) {
            final String parent = NavUtils.getParentActivityName(activity);
            if (parent == null)
                return false;
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Told after the subclass's onCreate, so views it inflates there (a ViewStub's content)
        // can take the colours.
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                theme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme)) : View.NO_ID);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The toolbar's background and text colours, for the subclass to colour its own views.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called when ads may be loaded later than onCreate, e.g. once consent is known.
     */
    public void onDelayedAdLoad() {
    }

    // The flag asks for items common to every screen; there are none, so only the platform's
    // answer is passed on.
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean commonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
