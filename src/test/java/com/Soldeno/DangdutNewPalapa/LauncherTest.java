/*
 * Checks the launcher's section list against its resources and its navigation. Robolectric sets up
 * the launcher, and its list must hold ten rows. The row at index 2 must carry the section_titles
 * entry that also equals the Audio526621 screen title. A click on that row must then queue an
 * intent naming the Audio526621 class.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    @Test
    public void listsTheTenSectionsAndOpensTheOneChosen()
    {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView sections = (ListView)launcher.findViewById(R.id.sections);
        String[] titles = launcher.getResources().getStringArray(R.array.section_titles);
        assertEquals(10, sections.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio526621_activity_title), titles[2]);
        assertEquals(titles[2], sections.getAdapter().getItem(2));

        // The click goes through the list's item-click listener; getNextStartedActivity returns
        // the intent the launcher passed to startActivity, not a running screen.
        shadowOf(sections).performItemClick(2);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.Soldeno.DangdutNewPalapa.Audio526621", next.getComponent().getClassName());
    }
}
