/*
 * Clicks MainActivity's buttons and menu items and checks their effects on files, settings, toasts
 * and started activities. APK downloads must land in the app's cache and reach the package
 * installer as a content URI from the app's FileProvider. The patch zip goes to external storage
 * and is extracted under PATCH_PATH, with the list of extracted files saved in settings for
 * revert. Tasks run in the background, so each test waits with idleUntil for a toast, a text or a
 * started activity before checking what was left on disk.
 */
package com.ralvelio.pso2estweaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The buttons' and the menu's tasks, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest
{
    /**
     * The three download file names; download() maps each to the folder where it should appear.
     */
    static final String[] DOWNLOADS = {"PSO2es_Tweaker.apk", "PSO2es.apk", "PSO2es.zip"};
    /**
     * Folder under external storage where patch files are extracted, given relative to the storage
     * root.
     */
    static final String PATCH_PATH = "Android/data/com.sega.phantasystaronline2es/files/3hwQzp8KE9T1oTpJCHPvxI5JIedD3AuT";

    /**
     * A fresh served folder and server per test, plus a cleared FileProvider cache so that cache
     * folder paths from one test do not leak into the next.
     */
    @Rule
    public Harness app = new Harness();

    static File external(String path)
    {
        // Resolves against the external storage root that Environment reports under Robolectric.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** The APKs download into the app's own cache, the patch zip into external storage. */
    static File download(String name)
    {
        // For example "PSO2es_Tweaker.apk" maps to the cache folder, while "PSO2es.zip" maps to
        // the external storage root.
        return name.endsWith(".apk") ? new File(RuntimeEnvironment.getApplication().getCacheDir(), name) : external(name);
    }

    /**
     * Builds a zip in memory in which each entry's content is its own name, so an extracted file
     * can be checked by reading it back; "data/b.txt" must contain "data/b.txt". Repeating a name
     * makes ZipOutputStream throw.
     */
    static byte[] zip(String... entries) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for(String entry : entries)
            {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Clicks the button and checks that the package installer opens the downloaded file through the FileProvider. */
    void clickInstalls(int button, String served, String fileName) throws Exception
    {
        // The served content is the file's own name, so the downloaded copy can be compared byte
        // for byte.
        app.file(served, served.getBytes(StandardCharsets.UTF_8));
        app.activity.findViewById(button).performClick();
        // Peeks rather than pops, so the installer intent stays queued for the next line.
        Harness.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        // launch() already removed the permission request, so the next started activity is the
        // installer.
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri apk = installer.getData();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("content", apk.getScheme());
        assertEquals("com.ralvelio.pso2estweaker.fileprovider", apk.getAuthority());
        assertEquals(fileName, apk.getLastPathSegment());
        assertEquals(served, new String(Files.readAllBytes(download(fileName).toPath()), StandardCharsets.UTF_8));
        // The APK must exist only in the cache, not also on external storage.
        assertFalse(external(fileName).exists());
    }

    /** With the game at the remote version 5.2.0, clicks the button on the EN patch 512 made for the required game version. */
    void clickTranslate(String required, byte[] patch) throws Exception
    {
        // The installed game matches the served 5.2.0, so the click passes the game version check
        // and reaches the download.
        Harness.installGame("5.2.0");
        app.info("1.0.6", "5.2.0", new String[]{"EN", "512", required});
        app.file("EN.zip", patch);
        // launch() returns the activity, so the click follows directly.
        app.launch().findViewById(R.id.button_translate).performClick();
    }

    @Test
    public void updateButtonInstallsTheServedTweaker() throws Exception
    {
        // 1.0.7 makes the update button visible before it is clicked.
        app.info("1.0.7", "5.2.0", MainActivityTest.EN);
        app.launch();
        clickInstalls(R.id.button_update, "tweaker.apk", "PSO2es_Tweaker.apk");
    }

    @Test
    public void installButtonInstallsTheServedGame() throws Exception
    {
        app.info("1.0.6", "5.2.0", MainActivityTest.EN);
        app.launch();
        clickInstalls(R.id.button_install, "game.apk", "PSO2es.apk");
    }

    @Test
    public void downloadThatIsNotFoundStartsNoInstaller() throws Exception
    {
        app.info("1.0.7", "5.2.0", MainActivityTest.EN);
        // info() names tweaker.apk but the folder never gets it, so the server answers 404.
        app.launch().findViewById(R.id.button_update).performClick();

        // The toast carries the HTTP status code of the failed download.
        Harness.idleUntil(() -> ShadowToast.showedToast("Download connection failed: 404"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void launchStartsTheInstalledGameOnly() throws Exception
    {
        app.info("1.0.6", "5.2.0", MainActivityTest.EN);
        MainActivity activity = app.launch();
        // No game is registered, so the launch fails and the toast starts with the failure prefix.
        activity.findViewById(R.id.button_launch).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to launch PSO2es: "));

        // Registers a launcher activity with a MAIN/LAUNCHER filter; the click follows without
        // pause/resume, so the game is looked up at click time.
        Harness.installGame("5.2.0");
        activity.findViewById(R.id.button_launch).performClick();
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Harness.GAME + ".Launcher", game.getComponent().getClassName());
    }

    @Test
    public void translationWaitsForTheRemoteGameVersion() throws Exception
    {
        // No game is installed, so its version stays below the remote 5.2.0 and the translation is
        // refused.
        app.info("1.0.6", "5.2.0", MainActivityTest.EN);
        app.file("EN.zip", zip("a.txt"));
        app.launch().findViewById(R.id.button_translate).performClick();

        Harness.idleUntil(() -> ShadowToast.showedToast("Please update and launch PSO2es before installing the patch!"));
        // The refusal happens before any download, so no zip reaches external storage.
        assertFalse(external("PSO2es.zip").exists());
    }

    @Test
    public void translationInstallsTheSelectedPatch() throws Exception
    {
        // The nested entry checks that subfolders inside the zip are created under the patch
        // folder.
        clickTranslate("5.2.0", zip("a.txt", "data/b.txt"));

        Harness.idleUntil(() -> app.text(R.id.text_patch_local).equals("512"));
        assertEquals("data/b.txt", new String(Files.readAllBytes(external(PATCH_PATH + "/data/b.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("512", Harness.settings().getString("PatchVersion", null));
        // Each extracted file is saved by its absolute path; revert later deletes exactly this
        // set.
        assertEquals(new HashSet<>(Arrays.asList(external(PATCH_PATH + "/a.txt").toString(), external(PATCH_PATH + "/data/b.txt").toString())),
                Harness.settings().getStringSet("PatchFiles", null));
        assertEquals("Reinstall Translation", app.text(R.id.button_translate));
        assertTrue(ShadowToast.showedToast("Translation patch v512 has been installed successfully!"));
    }

    @Test
    public void translationForAnotherGameVersionIsForced() throws Exception
    {
        // Required 5.1.0 differs from the installed 5.2.0: the patch is still installed, but the
        // button keeps offering a forced install.
        clickTranslate("5.1.0", zip("a.txt"));

        Harness.idleUntil(() -> app.text(R.id.text_patch_local).equals("512"));
        assertTrue(external(PATCH_PATH + "/a.txt").exists());
        assertEquals("Force Translation", app.text(R.id.button_translate));
        assertTrue(ShadowToast.showedToast("Translation patch v512 has been forcefully installed!"));
    }

    @Test
    public void patchEntryOutsideThePatchFolderIsRefused() throws Exception
    {
        // "../outside.txt" would resolve to the patch folder's parent, so extraction must fail.
        clickTranslate("5.2.0", zip("a.txt", "../outside.txt"));

        Harness.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Failed to extract the patch files"));
        // Looks exactly where the escaping entry would have landed.
        assertFalse(new File(external(PATCH_PATH).getParentFile(), "outside.txt").exists());
        // After the failure the local version stays at its default "000", and no new version is
        // shown.
        assertEquals("000", app.text(R.id.text_patch_local));
    }

    @Test
    public void revertDeletesThePatchFiles() throws Exception
    {
        // Builds an installed-patch state by hand: the file exists, PatchVersion is 512, and
        // PatchFiles lists the file's path.
        File patched = external(PATCH_PATH + "/a.txt");
        patched.getParentFile().mkdirs();
        assertTrue(patched.createNewFile());
        Harness.settings().edit().putString("PatchVersion", "512")
                .putStringSet("PatchFiles", new HashSet<>(Arrays.asList(patched.toString()))).commit();
        Harness.installGame("5.2.0");
        app.info("1.0.6", "5.2.0", MainActivityTest.EN);
        MainActivity activity = app.launch();
        // The saved 512 equals the remote 512, so the button reads reinstall before the revert.
        assertEquals("Reinstall Translation", app.text(R.id.button_translate));

        shadowOf(activity).clickMenuItem(R.id.menu_revert);
        // After the revert the local version returns to "000".
        Harness.idleUntil(() -> app.text(R.id.text_patch_local).equals("000"));
        assertFalse(patched.exists());
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.text_patch_local)).getCurrentTextColor());
        assertEquals("Install Translation", app.text(R.id.button_translate));
        assertTrue(ShadowToast.showedToast("Translation patch has been uninstalled!"));
    }

    @Test
    public void downloadsWaitForThePreviousTask() throws Exception
    {
        Harness.installGame("5.2.0");
        app.info("1.0.7", "5.2.0", MainActivityTest.EN);
        MainActivity activity = app.launch();
        // A visible progress bar makes the app treat a task as running; each download button must
        // then refuse with a toast.
        activity.findViewById(R.id.progress_download).setVisibility(View.VISIBLE);

        for(int button : new int[]{R.id.button_update, R.id.button_install, R.id.button_translate})
        {
            // Clears earlier toasts so that the latest toast comes from this click.
            ShadowToast.reset();
            activity.findViewById(button).performClick();
            assertEquals("Please wait for the previous task to finish!", ShadowToast.getTextOfLatestToast());
        }
        // Gives any background work started by mistake time to finish, then runs the looper once,
        // before checking that nothing was downloaded or started.
        Thread.sleep(200);
        Harness.idleUntil(() -> true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        for(String download : DOWNLOADS)
        {
            assertFalse(download(download).exists());
        }
    }

    @Test
    public void downloadsAreCleanedUpAtRefreshAndDestroy() throws Exception
    {
        app.info("1.0.6", "5.2.0", MainActivityTest.EN);
        MainActivity activity = app.launch();

        for(String download : DOWNLOADS)
        {
            // createNewFile returns true only for a new file, which also shows that none of the
            // downloads existed beforehand.
            assertTrue(download(download).createNewFile());
        }
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh deletes the leftover downloads in the background, so the test waits until all
        // three are gone.
        Harness.idleUntil(() -> Arrays.stream(DOWNLOADS).noneMatch(download -> download(download).exists()));

        for(String download : DOWNLOADS)
        {
            assertTrue(download(download).createNewFile());
        }
        // Destroy is checked right away without idling, so its cleanup has to be done by the time
        // destroy() returns.
        app.controller.pause().stop().destroy();
        for(String download : DOWNLOADS)
        {
            assertFalse(download(download).exists());
        }
    }
}
