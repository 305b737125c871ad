package com.Soldeno.DangdutNewPalapa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the banner container empty, so the
 * screens that call it run without one.
 */
public class AdManager
{
    public static void loadBanner(Activity activity, LinearLayout container)
    {
    }

    public static void refresh()
    {
    }
}
