/*
 * Checks the start of the app: the splash screen hands over to MainActivity, whose group list
 * shows three entries, and tapping one opens a business screen; the screen must also appear before
 * the backend answers.
 */
package com.belnonex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.belnonex.android.fragments.BusinessFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTestBase {

    @Test
    public void splashOpensMainActivityWithTheGroupList() throws Exception {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // waitFor returns the first non-null value the supplier gives, here the Intent the splash
        // started.
        Intent next = waitFor("the splash to finish", () -> shadowOf(splash.get()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        waitFor("the splash to close", () -> splash.get().isFinishing());

        launch();
        ListView list = view(R.id.group_list);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(adapterTexts(list.getAdapter(), list).contains("Киссатэн на Тверской"));

        clickItem(list, 0);
        // The first group opens a BusinessFragment under the tag "5".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("5") instanceof BusinessFragment);
    }

    @Test
    public void theScreenComesUpWhileTheGroupIsStillLoading() throws Exception {
        Thread held = holdBackend();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The held backend thread still being alive after setup() shows that creating the activity
        // did not block on the network.
        assertTrue("the main thread waited for the network", held.isAlive());
        // Interrupting the held thread lets the backend answer, so the list can then fill to three
        // entries.
        held.interrupt();
        waitFor("the group list", () -> ((ListView) view(R.id.group_list)).getAdapter().getCount() == 3);
    }
}
