/*
 * Base activity for the app's screens. onCreate calls the subclass's setContentView, installs
 * R.id.toolbar as the action bar and shows the Up arrow only when a parent activity resolves.
 * findParent is the single source of that parent for the arrow, for ParentChecker and for Up
 * navigation: it tries the names from getParentClassNamesArray in order and keeps the first one
 * declared in this package. onPostCreate hands the swatch hooks -1, "no colour", and then queues
 * onDelayedAdLoad. Subclasses change behaviour only by overriding the protected hooks.
 */
package com.Soldeno.DangdutNewPalapa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: sets the content view and the toolbar, and leads Up to the
 * parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether the Up parent of an activity can be started.
     */
    public static class ParentChecker
    {
        public boolean isReachable(Activity activity, String theme)
        {
            // Returns the same answer as isParentReachable: true only when findParent resolves a
            // name for that activity.
            return findParent(activity) != null;
        }
    }

    // First parent class name that is an activity of this package, or null
    static String findParent(Activity activity)
    {
        // Other activities supply no parent list, so they never get a parent.
        if (!(activity instanceof AndromoActivity))
            return null;
        String[] parents = ((AndromoActivity)activity).getParentClassNamesArray();
        // The first name that resolves wins, and an empty array gives null. Example: with ["a.X",
        // "a.Y"] and only a.Y declared, a.Y is returned.
        for (String parent : parents)
        {
            try
            {
                // The ComponentName pairs the name with this app's package, and getActivityInfo
                // throws when no such activity is declared. Flags 0 suffice, because only whether
                // it exists matters.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                return parent;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // not an activity of this app; try the next one
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NetworkState.watch(this);
        // The subclass layout must be set before the toolbar lookup below, or findViewById finds
        // nothing.
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                // The arrow matches the check in onOptionsItemSelected, so it is shown only when
                // pressing it can navigate.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from artwork, so the screens get "no custom colour" (-1).
        onToolbarSwatchReady(-1, -1);
        onToolbarSwatchReadyUnused();
        // Posting to the decor view runs the ad load after the UI-thread work already queued. The
        // isFinishing check skips it if the activity is closing by then.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        // With the toolbar disabled there is no support action bar, so the window title is used
        // instead.
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return findParent(this) != null;
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray()
    {
        // An empty list makes findParent return null, which hides the Up arrow.
        return new String[0];
    }

    protected void onToolbarSwatchReady(int customColor, int contrastColor)
    {
    }

    protected void onToolbarSwatchReadyUnused()
    {
    }

    public void onDelayedAdLoad()
    {
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showCommonItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            Intent up = new Intent();
            // Resolved again here. isParentReachable has just found a name, including in overrides
            // that go through ParentChecker, which uses the same findParent.
            up.setClassName(this, findParent(this));
            // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance and drops the
            // activities above it. finish() then closes this screen in case it was not above that
            // parent.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
