/*
 * Taps select and checks the select menu fragment, its four buttons, and the select button dimmed
 * to a quarter alpha; then taps close and checks the menu is gone and the button is back at full
 * alpha with its click listener.
 */
package org.lorridor.worddoctopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;

public class SelectMenuTest extends AppTestBase {

    @Test
    public void selectButtonOpensSelectMenuAndCloseReturnsToStart() {
        click(R.id.selectbutton);
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.fragmenttopcontent);
        assertTrue(menu instanceof fragment_select_file);
        for (int id : new int[] {R.id.custombrowserbtn, R.id.androidbrowserbtn, R.id.dropboxbrowserbtn, R.id.closebtn}) {
            assertNotNull(activity.findViewById(id));
        }
        // A delta of 0 demands the exact float, which works because 0.25 is exactly representable.
        assertEquals(0.25f, activity.findViewById(R.id.selectbutton).getAlpha(), 0f);

        click(R.id.closebtn);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmenttopcontent));
        View select = activity.findViewById(R.id.selectbutton);
        assertEquals(1f, select.getAlpha(), 0f);
        assertTrue(select.hasOnClickListeners());
    }
}
