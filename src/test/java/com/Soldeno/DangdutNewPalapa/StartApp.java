/*
 * Renders the launcher once and records what it shows. The decor view is measured and laid out at
 * exactly 480 by 800, and its visible texts are printed depth first. It is then drawn into a
 * bitmap of the same size, saved as PNG at the path in the screenshot system property, or at
 * target/launcher.png when that property is not set.
 */
package com.Soldeno.DangdutNewPalapa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the launcher under Robolectric, the host here, prints the texts on
 * screen and writes target/launcher.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        View root = launcher.getWindow().getDecorView();
        // Fixed sizes give every view bounds that match the bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/launcher.png"));
        // Creates the output directory when it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view)
    {
        // Skips views that are hidden or inside a hidden parent, and views whose text is empty.
        if (view instanceof TextView && view.isShown() && ((TextView)view).getText().length() > 0)
            System.out.println(((TextView)view).getText());
        // Children are visited in order, so texts print in the order of the view tree.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                printTexts(((ViewGroup)view).getChildAt(i));
    }
}
