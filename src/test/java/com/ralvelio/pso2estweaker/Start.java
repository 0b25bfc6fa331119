/*
 * Prints a text view of the launched screen to standard output instead of asserting. It serves
 * Tweaker 1.0.7, which differs from the running version, and two patches, EN 512 for game 5.2.0
 * and JP 508 for 5.1.0. With no game installed, it launches and then reads each view by id through
 * the Harness.
 */
package com.ralvelio.pso2estweaker;

import android.view.View;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity under Robolectric (the host), reading the remote server's stand-in; prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Rule
    public Harness app = new Harness();

    @Test
    public void start() throws Exception
    {
        // No installGame call here, so the game line shows the version the app reports for a
        // missing game.
        app.info("1.0.7", "5.2.0", new String[]{"EN", "512", "5.2.0"}, new String[]{"JP", "508", "5.1.0"});
        MainActivity activity = app.launch();
        Spinner languages = (Spinner) activity.findViewById(R.id.spinner_language);

        System.out.println("\n" + activity.getSupportActionBar().getTitle());
        System.out.println("Tweaker news:  " + app.text(R.id.text_application_news));
        // The update button is printed only while visible, which the served 1.0.7 causes.
        if(activity.findViewById(R.id.button_update).getVisibility() == View.VISIBLE)
        {
            System.out.println("[" + app.text(R.id.button_update) + "]");
        }
        System.out.println("Game:          " + app.text(R.id.text_game_local) + " (latest " + app.text(R.id.text_game_remote) + ")");
        System.out.println("[" + app.text(R.id.button_install) + "] [" + app.text(R.id.button_launch) + "]");
        for(int i = 0; i < languages.getCount(); i++)
        {
            // Walks every spinner entry by position, marking the one currently selected.
            System.out.println("Language:      " + languages.getItemAtPosition(i) + (i == languages.getSelectedItemPosition() ? " (selected)" : ""));
        }
        System.out.println("Patch:         " + app.text(R.id.text_patch_local) + " (latest " + app.text(R.id.text_patch_remote) + ")");
        System.out.println("[" + app.text(R.id.button_translate) + "]");
        System.out.println("Patch news:    " + app.text(R.id.text_patch_news) + "\n");
    }
}
