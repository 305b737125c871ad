package com.Soldeno.DangdutNewPalapa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme.
 */
public class ThemeUtils
{
    // colour of a theme attribute such as colorPrimary
    public static int getAttrColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    // style resource a theme attribute points at, 0 if none
    public static int getThemeAttrResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static Context createThemedContext(Context context, int styleRes)
    {
        return new ContextThemeWrapper(context, styleRes);
    }

    // colour of primary text in a themed context
    public static int getPrimaryTextColor(Context themed)
    {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    // the active colour half-way to the themed background, for indicators that are off
    public static int getInactiveColor(Context themed, int activeColor)
    {
        int background = getAttrColor(themed, android.R.attr.colorBackground);
        return Color.rgb((Color.red(activeColor) + Color.red(background)) / 2,
                (Color.green(activeColor) + Color.green(background)) / 2,
                (Color.blue(activeColor) + Color.blue(background)) / 2);
    }
}
