/*
 * Checks the start screen right after launch. The select button is visible at full alpha with the
 * activity itself as its click listener, and the last-file button is gone. The options menu shows
 * new file and exit but hides last file and back.
 */
package org.lorridor.worddoctopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.Button;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startScreenOffersSelectButtonAndHidesLastFileWithoutDownload() {
        Button select = activity.findViewById(R.id.selectbutton);
        assertEquals(View.VISIBLE, select.getVisibility());
        assertEquals(1f, select.getAlpha(), 0f);
        assertSame(activity, shadowOf(select).getOnClickListener());
        assertEquals(View.GONE, activity.findViewById(R.id.lastfilebtn).getVisibility());

        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.menunewfile).isVisible());
        assertTrue(menu.findItem(R.id.menuexit).isVisible());
        assertFalse(menu.findItem(R.id.menulastfile).isVisible());
        assertFalse(menu.findItem(R.id.menuback).isVisible());
    }
}
