package com.ralvelio.pso2estweaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import remote.RemoteServer;

/** Starts MainActivity as the launcher does, with the remote server's stand-in serving a folder of its own. */
public class Harness extends ExternalResource
{
    static final String GAME = "com.sega.PhantasyStarOnline2es";

    final TemporaryFolder site = new TemporaryFolder();
    RemoteServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Override
    protected void before() throws Exception
    {
        site.create();
        // FileProvider keeps the first cache folder that it sees, as on a device; each test has a folder of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = new RemoteServer(site.getRoot().toPath(), 0);
    }

    @Override
    protected void after()
    {
        server.stop();
        site.delete();
    }

    /** Writes the info file; each patch is {language, version, required game version}, its zip served as LANGUAGE.zip. */
    void info(String tweakerVersion, String gameVersion, String[]... patches) throws Exception
    {
        JSONObject patchData = new JSONObject();
        for(String[] patch : patches)
        {
            patchData.put(patch[0], new JSONObject().put("Version", patch[1]).put("Required", patch[2])
                    .put("Changelog", patch[0] + " changes").put("URL", server.url(patch[0] + ".zip")));
        }
        JSONObject info = new JSONObject()
                .put("Tweaker", new JSONObject().put("Version", tweakerVersion).put("Changelog", "Tweaker changes")
                        .put("URL", server.url("tweaker.apk")))
                .put("Game", new JSONObject().put("Version", gameVersion).put("URL", server.url("game.apk")))
                .put("Patches", patchData);
        file("PSO2es.json", info.toString().getBytes(StandardCharsets.UTF_8));
    }

    File file(String name, byte[] data) throws IOException
    {
        return Files.write(new File(site.getRoot(), name).toPath(), data).toFile();
    }

    static SharedPreferences settings()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Registers the game with the package manager, with a launcher activity. */
    static void installGame(String versionName)
    {
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.versionName = versionName;
        ComponentName launcher = new ComponentName(GAME, GAME + ".Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);

        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(game);
        packages.addActivityIfNotPresent(launcher);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    /** Points the app at the stand-in, launches MainActivity and waits until the remote info shows. */
    MainActivity launch()
    {
        settings().edit().putString("RemoteURL", server.url("PSO2es.json")).commit();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        // The first activity that the app starts is the storage permission request.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        idleUntil(() -> !text(R.id.text_patch_remote).isEmpty() || text(R.id.text_application_news).contains("connection"));
        return activity;
    }

    String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the app's background work shows its result. */
    static void idleUntil(BooleanSupplier done)
    {
        for(int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if(done.getAsBoolean())
            {
                return;
            }
            try
            {
                Thread.sleep(10);
            }
            catch(InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("The app did not finish in time");
    }
}
