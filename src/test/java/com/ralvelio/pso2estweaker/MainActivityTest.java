/*
 * Checks how MainActivity fills its screen from the info file that the Harness rule writes and
 * serves over local HTTP. Each test writes PSO2es.json with info(), may install the game or preset
 * settings, then launches and reads views by id. launch() returns only once the remote patch
 * version or a connection error shows, so checks right after it see a filled screen. Later changes
 * (resume, spinner selection, the refresh menu) need their own idleUntil, because the result
 * arrives through the main looper.
 */
package com.ralvelio.pso2estweaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen that the remote info fills. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Patch row in info() order {language, version, required game version}: version 512 made for
     * game 5.2.0, the same game version most tests serve, so no force warning appears.
     */
    static final String[] EN = {"EN", "512", "5.2.0"};

    /**
     * Each test gets a fresh served folder, a server on a free port (port 0) and a cleared
     * FileProvider cache, so info() can be rewritten mid-test to change what the next fetch
     * returns.
     */
    @Rule
    public Harness app = new Harness();

    @Test
    public void startShowsTitleMenuAndWiredButtons() throws Exception
    {
        // Tweaker 1.0.6 matches the running app's own version: refreshShowsTheChangedRemoteInfo
        // shows that it leaves the update button GONE.
        app.info("1.0.6", "5.2.0", EN);
        MainActivity activity = app.launch();

        assertEquals("PSO2es Tweaker v1.0.6", activity.getSupportActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Refresh", menu.findItem(R.id.menu_refresh).getTitle());
        assertEquals("Revert", menu.findItem(R.id.menu_revert).getTitle());
        // Only checks that listeners are attached; what each click does is covered in TasksTest.
        for(int id : new int[]{R.id.button_update, R.id.button_install, R.id.button_translate, R.id.button_launch})
        {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
    }

    @Test
    public void anotherTweakerVersionOffersTheUpdate() throws Exception
    {
        // 1.0.7 differs from the running 1.0.6, so the update button shows and the news gains an
        // availability line ahead of the served changelog.
        app.info("1.0.7", "5.2.0", EN);
        MainActivity activity = app.launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_update).getVisibility());
        assertEquals("PSO2es Tweaker v1.0.7 is available with the following changes:\nTweaker changes",
                app.text(R.id.text_application_news));
    }

    @Test
    public void gameButtonFollowsTheInstalledVersion() throws Exception
    {
        app.info("1.0.6", "5.2.0", EN);
        MainActivity activity = app.launch();
        // No game is registered yet, so the local version reads "0.0.0", shown in red, and the
        // button offers a fresh install.
        assertEquals("0.0.0", app.text(R.id.text_game_local));
        assertEquals("5.2.0", app.text(R.id.text_game_remote));
        assertEquals("Install Game", app.text(R.id.button_install));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.text_game_local)).getCurrentTextColor());

        // Registering the package alone does not change the screen; pause().resume() is what makes
        // the activity read the installed version again.
        Harness.installGame("5.1.0");
        app.controller.pause().resume();
        Harness.idleUntil(() -> app.text(R.id.text_game_local).equals("5.1.0"));
        // Installed 5.1.0 is below the remote 5.2.0, so the button offers an update.
        assertEquals("Update Game", app.text(R.id.button_install));

        Harness.installGame("5.2.0");
        app.controller.pause().resume();
        Harness.idleUntil(() -> app.text(R.id.text_game_local).equals("5.2.0"));
        // Installed 5.2.0 equals the remote 5.2.0, so the button offers a reinstall.
        assertEquals("Reinstall Game", app.text(R.id.button_install));
    }

    @Test
    public void spinnerSelectsTheSavedLanguageAndSavesANewOne() throws Exception
    {
        app.info("1.0.6", "5.2.0", EN, new String[]{"JP", "508", "5.2.0"});
        // The saved language and installed patch version are set before launch, so the spinner
        // starts on JP rather than on the first entry.
        Harness.settings().edit().putString("PatchLanguage", "JP").putString("PatchVersion", "508").commit();
        MainActivity activity = app.launch();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_language);

        // Both served patches are listed, EN at position 0 and JP at position 1.
        assertEquals(2, spinner.getCount());
        assertEquals("EN", spinner.getItemAtPosition(0));
        assertEquals("JP", spinner.getSelectedItem());
        assertEquals("508", app.text(R.id.text_patch_remote));
        assertEquals("JP changes", app.text(R.id.text_patch_news));
        // The saved 508 equals JP's remote 508, hence a reinstall.
        assertEquals("Reinstall Translation", app.text(R.id.button_translate));

        spinner.setSelection(0);
        // The selection is handled through the looper, so the test waits for EN's 512 to show.
        Harness.idleUntil(() -> app.text(R.id.text_patch_remote).equals("512"));
        assertEquals("EN", Harness.settings().getString("PatchLanguage", null));
        // The local patch version stays 508 after switching to EN; 508 is below 512, so the button
        // offers an update.
        assertEquals("508", app.text(R.id.text_patch_local));
        assertEquals("Update Translation", app.text(R.id.button_translate));
        assertEquals("EN changes", app.text(R.id.text_patch_news));
    }

    @Test
    public void patchMadeForAnotherGameVersionIsForcedWithAWarning() throws Exception
    {
        Harness.installGame("5.2.0");
        // EN requires game 5.1.0 while 5.2.0 is installed, so the EN patch, which the spinner
        // shows first, is offered only as a forced install with a warning.
        app.info("1.0.6", "5.2.0", new String[]{"EN", "512", "5.1.0"}, new String[]{"JP", "508", "5.2.0"});
        MainActivity activity = app.launch();

        assertEquals("Force Translation", app.text(R.id.button_translate));
        assertTrue(app.text(R.id.text_patch_news).startsWith("Warning: The current translation patch"));

        ((Spinner) activity.findViewById(R.id.spinner_language)).setSelection(1);
        // JP requires 5.2.0, which matches the game; with no saved patch version the local text
        // stays red and the button offers a plain install.
        Harness.idleUntil(() -> app.text(R.id.text_patch_remote).equals("508"));
        assertEquals("Install Translation", app.text(R.id.button_translate));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.text_patch_local)).getCurrentTextColor());
    }

    @Test
    public void refreshShowsTheChangedRemoteInfo() throws Exception
    {
        app.info("1.0.6", "5.2.0", EN);
        MainActivity activity = app.launch();
        // Same Tweaker version: the update button is GONE and the news holds only the changelog.
        assertEquals(View.GONE, activity.findViewById(R.id.button_update).getVisibility());
        assertEquals("Tweaker changes", app.text(R.id.text_application_news));

        // Rewrites the served file; the screen keeps the old values until the refresh menu item
        // fetches again.
        app.info("1.0.7", "5.3.0", new String[]{"EN", "513", "5.3.0"});
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Harness.idleUntil(() -> app.text(R.id.text_patch_remote).equals("513"));
        assertEquals("5.3.0", app.text(R.id.text_game_remote));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_update).getVisibility());
    }

    @Test
    public void unreachableServerAsksToCheckTheConnection()
    {
        // Stopping the server before launch makes the fetch fail; launch() stops waiting once
        // "connection" appears in the news text.
        app.server.stop();
        app.launch();

        assertTrue(app.text(R.id.text_application_news).startsWith("Error retrieving Tweaker information"));
        assertTrue(app.text(R.id.text_application_news).contains("check your internet connection"));
    }
}
