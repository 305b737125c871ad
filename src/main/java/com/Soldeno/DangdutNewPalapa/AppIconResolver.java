package com.Soldeno.DangdutNewPalapa;

import android.content.Context;

/**
 * Finds the app's label resource and its text.
 */
public class AppIconResolver
{
    // label resource id of the app, -1 if it has none
    public static int getDefaultId(Context context)
    {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : -1;
    }

    public static String getAppName(Context context, int id)
    {
        return id != -1 ? context.getString(id) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
