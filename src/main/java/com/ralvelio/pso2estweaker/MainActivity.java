/*
 * An Android activity that fetches a remote JSON document describing the tool itself, a target
 * game app and per-language translation patches, shows local against remote versions, and lets the
 * user download and install APKs or download a patch archive and unzip it into the game's external
 * data folder. onCreate loads the default preferences and starts refreshRemote on a worker thread,
 * which fills RemoteSettings and its three sub-objects and then runs GetTweakerData, GetGameData
 * and GetPatchData, each reading those fields. Choosing a language in the spinner sets
 * PatchLanguageData, which installTranslation later reads. Preferences hold the installed patch
 * version, the chosen language and the set of extracted file paths that revertTranslation deletes.
 * The downloadTask thread and the progress bar's visibility together serve as a one-task-at-a-time
 * guard for the download actions.
 */
package com.ralvelio.pso2estweaker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds the entry for the language chosen in the spinner, replaced in its listener from
     * PatchData. It starts empty, so reading it before a selection throws a JSONException that
     * callers catch, leaving their defaults.
     */
    JSONObject PatchLanguageData = new JSONObject();

    /**
     * Default shared preferences, assigned in onCreate before refreshRemote starts, since the
     * refresh thread reads them.
     */
    SharedPreferences AppSettings;

    /**
     * Shown while downloadFile runs and hidden when it finishes or fails; its visibility is one of
     * the two busy checks in the download actions.
     */
    ProgressBar progressDownload;
    /**
     * Most recent download thread; while it is alive, new downloads are refused and refreshRemote
     * skips cleanupFiles, so the file being written is not deleted.
     */
    Thread downloadTask;
    /**
     * Stored installed patch version; "000" means no patch, set by installTranslation and reset by
     * revertTranslation.
     */
    final String keyPatchVersion  = "PatchVersion";
    final String keyPatchLanguage = "PatchLanguage";
    /**
     * Stored set of file paths extracted by the last patch install, read back by
     * revertTranslation.
     */
    final String keyPatchFiles = "PatchFiles";
    /**
     * Optional preference that overrides the built-in address of the remote JSON document.
     */
    final String keyRemoteURL     = "RemoteURL";
    /**
     * Package name used both to read the installed game version and to build its launch intent.
     */
    final String packagePSO2es    = "com.sega.PhantasyStarOnline2es";

    /**
     * Relative to the external storage root; the folder the patch archive is extracted into.
     */
    final String patchPath        = "Android/data/com.sega.phantasystaronline2es/files/3hwQzp8KE9T1oTpJCHPvxI5JIedD3AuT";

    /**
     * Whole parsed remote document; the three fields below are its "Tweaker", "Patches" and "Game"
     * sub-objects, and they stay null if the first fetch fails.
     */
    JSONObject RemoteSettings;
    JSONObject TweakerData;
    JSONObject PatchData;
    JSONObject GameData;

    /**
     * Null until GetPatchData runs; onResume uses a non-null value as the sign that the first
     * refresh reached the patch setup.
     */
    Spinner spinnerLanguage = null;

    /**
     * Posts the toast to the UI thread, so worker threads may call it freely.
     */
    private void displayToast(final String toastMessage, final int toastLength)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Toast.makeText(getApplicationContext(), toastMessage, toastLength).show();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the whole response body as text, or null after showing a toast on any failure. An
     * HTTP error status makes getInputStream throw, so it also yields null, and the connection is
     * disconnected in both cases.
     */
    public String getJSON(String url)
    {
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Fixed User-Agent sent to the server; downloadFile sends the same header.
            connection.setRequestProperty("User-Agent", "PSO2es.Tweaker.v1.0.6");
            connection.connect();

            // Read the connection response.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            StringBuilder result = new StringBuilder();

            // readLine drops line terminators, so each line gets '\n' back; body "a\r\nb" becomes
            // "a\nb\n", always with a trailing newline.
            while((line = reader.readLine()) != null)
            {
                result.append(line).append('\n');
            }

            reader.close();
            return result.toString();
        }
        catch(final Exception e)
        {
            displayToast("Failed to get server info: " + e.getMessage(), Toast.LENGTH_LONG);
            e.printStackTrace();
        }
        finally
        {
            if(connection != null)
            {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Streams a URL into a file in 4096-byte chunks while driving the progress bar, returning true
     * only after a 200 response is fully copied and the file exists. Every failure shows a toast
     * and returns false. It does network I/O, so it must run off the UI thread; all three callers
     * run it inside downloadTask.
     */
    private boolean downloadFile(String url, File file)
    {
        // Try to create the destination file.
        try
        {
            // Creates missing folders first. An existing file is not an error: createNewFile just
            // returns false, and the FileOutputStream below truncates it.
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        catch (Exception e)
        {
            displayToast("Unable to write download: " + e.getMessage(), Toast.LENGTH_LONG);
            e.printStackTrace();
            return false;
        }

        displayToast("Downloading " + file + "...", Toast.LENGTH_LONG);

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", "PSO2es.Tweaker.v1.0.6");
            connection.connect();

            // Expect HTTP 200 OK
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                displayToast("Download connection failed: " + connection.getResponseCode(), Toast.LENGTH_LONG);
                return false;
            }

            // Init the progress bar.
            final int fileLength = connection.getContentLength();

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    progressDownload.setVisibility(View.VISIBLE);
                    progressDownload.setMax(fileLength);
                }
            });

            input = connection.getInputStream();
            output = new FileOutputStream(file);

            byte data[] = new byte[4096];
            long downloaded = 0;
            int count;

            // Each chunk adds to the running total, which is posted to the bar; a 10000-byte body
            // read in full chunks shows 4096, 8192, then 10000.
            while((count = input.read(data)) != -1)
            {
                downloaded += count;

                // Update progress bar.
                if(fileLength > 0)
                {
                    // The anonymous Runnable can only capture an effectively final local, so the
                    // running total is copied here.
                    final long d = downloaded;

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                progressDownload.setProgress((int) d);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                output.write(data, 0, count);
            }

            // Close streams and disconnect.
            try
            {
                output.close();

                if (input != null)
                {
                    input.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (connection != null)
            {
                connection.disconnect();
            }

            // Hiding the bar clears one half of the busy check used by the download actions.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    progressDownload.setVisibility(View.GONE);
                }
            });
        }
        catch (Exception e)
        {
            displayToast("Failed to download: " + e.getMessage(), Toast.LENGTH_LONG);
            e.printStackTrace();

            // The bar is hidden on failure too, or the busy check would refuse every later
            // download.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    progressDownload.setVisibility(View.GONE);
                }
            });

            // Close streams and disconnect.
            try
            {
                if (output != null)
                {
                    output.close();
                }

                if (input != null)
                {
                    input.close();
                }
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }

            if (connection != null)
            {
                connection.disconnect();
            }

            return false;
        }
        finally
        {
            // Close streams and disconnect.
            try
            {
                if (output != null)
                {
                    output.close();
                }

                if (input != null)
                {
                    input.close();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            if(connection != null)
            {
                connection.disconnect();
            }
        }

        // Assume the file wasn't downloaded correctly if it doesn't exist now.
        if(!file.exists())
        {
            displayToast("Download has failed! Check your connection or try rebooting.", Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    /**
     * Hands the APK to the system installer and returns as soon as that activity starts, so
     * whether installation succeeds is never known here.
     */
    private void installAPK(File file)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                Uri apkUri = FileProvider.getUriForFile(this, "com.ralvelio.pso2estweaker.fileprovider", file);
                Intent intent = new Intent(android.content.Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
            else
            {
                // On older releases the cache file is made world-readable so the installer can
                // open it through a plain file URI with the APK MIME type.
                file.setReadable(true, false);
                Uri apkUri = Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        catch(Exception e)
        {
            displayToast("Failed to install APK: " + e.getMessage(), Toast.LENGTH_LONG);
            e.printStackTrace();
        }
    }

    /**
     * Extracts every entry of the archive under destination and returns the paths of the files
     * written (directories excluded). It throws IOException on an entry that escapes the folder or
     * a folder it cannot create. Files already written stay on disk, and the set is lost with the
     * exception. Duplicate entry names overwrite each other and appear once in the set.
     */
    public Set<String> unzipFile(File zipFile, File destination) throws IOException
    {
        // Buffers.
        int bytesRead;
        byte[] buffer = new byte[8192];

        Set<String> setFiles = new HashSet<>();

        // Open the ZIP file.
        ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));

        try
        {
            ZipEntry entry = null;
            String destinationPath = destination.getCanonicalPath();

            while((entry = zipIn.getNextEntry()) != null)
            {
                // Get the entry file.
                File newFile = new File(destination, entry.getName());

                // Reject entries that would end up outside the destination folder.
                String newFilePath = newFile.getCanonicalPath();
                // With destination "/s/files", an entry "../x" resolves to "/s/x" and is rejected.
                // The added separator stops a sibling such as "/s/files2" from passing the prefix
                // test, and the equals test admits an entry naming the folder itself.
                if(!newFilePath.equals(destinationPath) && !newFilePath.startsWith(destinationPath + File.separator))
                {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }

                // Get the directory the entry belongs in.
                File parent = entry.isDirectory() ? newFile:newFile.getParentFile();

                // Throw exception if unable to create the directory.
                if(!parent.isDirectory() && !parent.mkdirs())
                {
                    throw new FileNotFoundException("Failed to ensure directory: " + parent.getAbsolutePath());
                }

                if(entry.isDirectory())
                {
                    continue;
                }

                // Read the file.
                FileOutputStream fileOut = new FileOutputStream(newFile);

                // Stored as destination path plus entry name, the same string revertTranslation
                // turns back into a File to delete.
                setFiles.add(newFile.toString());
                try
                {
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // copies exactly one entry.
                    while((bytesRead = zipIn.read(buffer)) != -1)
                    {
                        fileOut.write(buffer, 0, bytesRead);
                    }
                }
                finally
                {
                    // Be sure to close() the stream.
                    fileOut.close();
                }
            }
        }
        finally
        {
            zipIn.close();
        }

        return setFiles;
    }

    /**
     * Removes the two cached APKs and the downloaded patch archive, skipping missing ones; delete
     * results and errors are ignored. It runs on destroy and on each refresh when no download
     * thread is alive.
     */
    public void cleanupFiles()
    {
        File APKFileTweaker = new File(getCacheDir(), "PSO2es_Tweaker.apk");
        File APKFileGame = new File(getCacheDir(), "PSO2es.apk");
        // The leading slash still resolves under the storage root; installTranslation builds the
        // same path and the two must match.
        File PatchFile = new File(Environment.getExternalStorageDirectory(), "/PSO2es.zip");

        try
        {
            if(APKFileTweaker.exists())
            {
                APKFileTweaker.delete();
            }

            if(APKFileGame.exists())
            {
                APKFileGame.delete();
            }

            if(PatchFile.exists())
            {
                PatchFile.delete();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches from the stored URL or the built-in default, then splits out the three sections. A
     * failed fetch or a missing section ends in the catch, so fields not reached keep their
     * previous values, which are null on the first run.
     */
    private void GetRemoteSettings()
    {
        try
        {
            RemoteSettings = new JSONObject(getJSON(AppSettings.getString(keyRemoteURL, "https://cdn.tweaker.example/TweakerTemp/PSO2es/PSO2es.json")));

            TweakerData = RemoteSettings.getJSONObject("Tweaker");
            PatchData = RemoteSettings.getJSONObject("Patches");
            GameData = RemoteSettings.getJSONObject("Game");
        }
        catch(Exception e)
        {
            displayToast("Error retrieving remote: " + e.getMessage(), Toast.LENGTH_LONG);
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread because it touches views.
     */
    private void GetTweakerData()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Button buttonUpdate = findViewById(R.id.button_update);
                TextView patchNewsText = findViewById(R.id.text_application_news);

                try
                {
                    final String tweakerVersionLocal = "1.0.6";
                    final String tweakerVersionRemote = TweakerData.getString("Version");

                    // Plain string equality, so any difference, an older remote version included,
                    // shows the update button with the remote changelog.
                    if (!tweakerVersionRemote.equals(tweakerVersionLocal))
                    {
                        buttonUpdate.setVisibility(View.VISIBLE);

                        patchNewsText.setText("PSO2es Tweaker v" + TweakerData.getString("Version") +
                                " is available with the following changes:\n" +
                                TweakerData.getString("Changelog"));
                    }
                    else
                    {
                        buttonUpdate.setVisibility(View.GONE);
                        patchNewsText.setText(TweakerData.getString("Changelog"));
                    }
                }
                catch (Exception e)
                {
                    displayToast("Error retrieving Tweaker information: " + e.getMessage(), Toast.LENGTH_LONG);
                    patchNewsText.setText("Error retrieving Tweaker information: " + e.getMessage() + "\nPlease check your " +
                            "internet connection and restart the application.");
                }
            }
        });
    }

    /**
     * Fills the spinner with the keys of PatchData in its iteration order, installs the selection
     * listener, then selects the stored language. It is called from the refresh thread. If
     * PatchData is null, keys() throws, the catch keeps the list empty and nothing gets selected.
     */
    private void GetPatchData()
    {
        spinnerLanguage = findViewById(R.id.spinner_language);

        ArrayList<String> spinnerArray = new ArrayList<>();

        // Load list of available languages.
        try
        {
            Iterator<String> keys = PatchData.keys();

            while(keys.hasNext())
            {
                String key = keys.next();
                spinnerArray.add(key);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Setup the spinner adapter.
        final ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(this, R.layout.spinner_item, spinnerArray);
        adapterSpinner.setDropDownViewResource(R.layout.spinner_item_view);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // setAdapter is posted after GetGameData's own post, so the UI thread sets the
                // game version text before any selection reaches the listener, which compares
                // against that text.
                spinnerLanguage.setAdapter(adapterSpinner);
            }
        });

        // When a language is selected.
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Get the selected language ID.
                String selectedLanguage = spinnerLanguage.getSelectedItem().toString();

                // Save the selected language for later.
                SharedPreferences.Editor editor = AppSettings.edit();
                editor.putString(keyPatchLanguage, selectedLanguage);
                editor.commit();

                // Display message.
                Toast.makeText(getBaseContext(), String.format("Checking for %s patch updates...", selectedLanguage), Toast.LENGTH_SHORT).show();

                // Load JSONObject for the selected language.
                try
                {
                    // If the key is missing, the previous language's entry stays in place.
                    PatchLanguageData = PatchData.getJSONObject(selectedLanguage);
                }
                catch(Exception e)
                {
                }

                Button buttonTranslate = findViewById(R.id.button_translate);
                TextView patchLocalText = findViewById(R.id.text_patch_local);
                TextView patchRemoteText = findViewById(R.id.text_patch_remote);
                TextView gameLocalText = findViewById(R.id.text_game_local);
                TextView patchNewsText = findViewById(R.id.text_patch_news);

                // "000" is the not-installed value written by revertTranslation.
                final String patchVersion = AppSettings.getString(keyPatchVersion, "000");
                String RemotePatchVersion = "000";
                String gameRequiredVersion = "";

                try
                {
                    RemotePatchVersion = PatchLanguageData.getString("Version");
                    // If the entry lacks these keys, the defaults remain; an empty required
                    // version then differs from any installed game version.
                    gameRequiredVersion = PatchLanguageData.getString("Required");
                }
                catch(Exception e)
                {
                }

                try
                {
                    patchNewsText.setText(PatchLanguageData.getString("Changelog"));
                }
                catch(Exception e)
                {
                    displayToast("Error retrieving Patch information: " + e.getMessage(), Toast.LENGTH_LONG);

                    patchNewsText.setText("Error retrieving Patch information: " + e.getMessage() + "\nPlease check your " +
                            "internet connection and restart the application.");
                }

                // Apply results to the fields.
                patchLocalText.setText(patchVersion);
                patchRemoteText.setText(RemotePatchVersion);

                if(!gameLocalText.getText().equals(gameRequiredVersion) && !gameLocalText.getText().equals("0.0.0"))
                {
                    patchLocalText.setTextColor(Color.WHITE);
                    buttonTranslate.setText("Force Translation");
                    patchNewsText.setText("Warning: The current translation patch has not been updated for the latest game version and may not work!");
                }
                else if(!patchVersion.equals(RemotePatchVersion))
                {
                    patchLocalText.setTextColor(Color.RED);

                    if(patchVersion.equals("000"))
                    {
                        buttonTranslate.setText("Install Translation");
                    }
                    else
                    {
                        buttonTranslate.setText("Update Translation");
                    }
                }
                else
                {
                    patchLocalText.setTextColor(getResources().getColor(R.color.colorMainText));
                    buttonTranslate.setText("Reinstall Translation");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        // Try to select the default language.
        try
        {
            // Select the previous language if it was set.
            final int spinnerPosition = adapterSpinner.getPosition(AppSettings.getString(keyPatchLanguage, "EN"));

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // No language to select when it isn't offered, as when the remote can't be read.
                    if(spinnerPosition >= 0)
                    {
                        spinnerLanguage.setSelection(spinnerPosition);
                    }
                }
            });
        }
        catch(Exception e)
        {
            displayToast("Failed to get patch information: " + e.getMessage(), Toast.LENGTH_LONG);
            e.printStackTrace();
        }
    }

    /**
     * Reads the installed game version and sets the version texts and install button label. It
     * runs on the refresh thread and again from onResume, so returning from the installer
     * refreshes them.
     */
    private void GetGameData()
    {
        final Button buttonInstall = findViewById(R.id.button_install);
        final TextView gameLocalText = findViewById(R.id.text_game_local);
        final TextView gameRemoteText = findViewById(R.id.text_game_remote);

        String gameVersionTemp;

        // Get the local game version.
        try
        {
            // versionName of the installed package; when the package is absent, the lookup throws
            // and "0.0.0" is used as the not-installed value tested here and in GetPatchData.
            gameVersionTemp = this.getPackageManager().getPackageInfo(packagePSO2es, 0 ).versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            gameVersionTemp = "0.0.0";
        }

        // Can't set a non-final variable from an anonymous class.
        final String gameVersionLocal = gameVersionTemp;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A null GameData throws here before any setText, so the views keep their old
                    // contents and the empty catch hides the error.
                    String gameVersionRemote = GameData.getString("Version");

                    // Set the text views.
                    gameLocalText.setText(gameVersionLocal);
                    gameRemoteText.setText(gameVersionRemote);

                    // Exact string comparison: "2.1.0" against "2.2.0" gives red text and "Update
                    // Game", and a missing game gives "Install Game".
                    if (!gameVersionLocal.equals(gameVersionRemote))
                    {
                        gameLocalText.setTextColor(Color.RED);

                        if (gameVersionLocal.equals("0.0.0"))
                        {
                            buttonInstall.setText("Install Game");
                        }
                        else
                        {
                            buttonInstall.setText("Update Game");
                        }
                    }
                    else
                    {
                        gameLocalText.setTextColor(getResources().getColor(R.color.colorMainText));
                        buttonInstall.setText("Reinstall Game");
                    }
                }
                catch(Exception e){}
            }
        });
    }

    /**
     * Network reads cannot run on the UI thread, so the whole refresh runs on a new thread.
     * GetRemoteSettings must come first because the other three read the fields it sets.
     */
    public void refreshRemote()
    {
        new Thread(new Runnable()
        {
            public void run ()
            {
                try
                {
                    if(downloadTask == null || !downloadTask.isAlive())
                    {
                        cleanupFiles();
                    }
                    GetRemoteSettings();
                    GetTweakerData();
                    GetGameData();
                    GetPatchData();
                }
                catch(Exception e)
                {
                    displayToast("Failed to retrieve server information: " + e.getMessage(), Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Downloads the new tool APK into the cache and opens the installer. It is refused while the
     * bar is visible or downloadTask is alive.
     */
    public void updateTweaker()
    {
        if(progressDownload.getVisibility() == View.VISIBLE || (downloadTask != null && downloadTask.isAlive()))
        {
            displayToast("Please wait for the previous task to finish!", Toast.LENGTH_SHORT);
            return;
        }

        final File APKFile = new File(getCacheDir(), "PSO2es_Tweaker.apk");

        // Start download and install thread.
        downloadTask = new Thread(new Runnable()
        {
            public void run ()
            {
                String tweakerURL = "";

                // Try to get the download URL.
                try
                {
                    // If the URL is missing, the empty string reaches downloadFile, where new
                    // URL("") throws after the file is created; the result is a "Failed to
                    // download" toast and false.
                    tweakerURL = TweakerData.getString("URL");
                }
                catch (Exception e)
                {
                }

                // Try to download the file.
                if(!downloadFile(tweakerURL, APKFile))
                {
                    return;
                }

                // Install APK on device.
                installAPK(APKFile);
            }
        });
        downloadTask.start();
    }

    /**
     * Same flow as updateTweaker, but using the game's URL and cache file name.
     */
    public void installGame()
    {
        if(progressDownload.getVisibility() == View.VISIBLE || (downloadTask != null && downloadTask.isAlive()))
        {
            displayToast("Please wait for the previous task to finish!", Toast.LENGTH_SHORT);
            return;
        }

        final File APKFile = new File(getCacheDir(), "PSO2es.apk");

        // Start download and install thread.
        downloadTask = new Thread(new Runnable()
        {
            public void run ()
            {
                String gameURL = "";

                // Try to get the download URL.
                try
                {
                    gameURL = GameData.getString("URL");
                }
                catch (Exception e)
                {
                }

                // Try to download the file.
                if(!downloadFile(gameURL, APKFile))
                {
                    return;
                }

                // Install APK on device.
                installAPK(APKFile);
            }
        });
        downloadTask.start();
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed; the resulting
     * failure is caught and shown as a toast.
     */
    public void launchGame()
    {
        try
        {
            Context context = getApplicationContext();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packagePSO2es);
            context.startActivity(intent);
        }
        catch(Exception e)
        {
            displayToast("Failed to launch PSO2es: " + e.getMessage(), Toast.LENGTH_LONG);
            e.printStackTrace();
        }
    }

    /**
     * Downloads the chosen language's archive to external storage, extracts it into the game
     * folder, then records the version and file list and updates the labels. Both the busy guard
     * and a matching game version are required.
     */
    public void installTranslation()
    {
        if(progressDownload.getVisibility() == View.VISIBLE || (downloadTask != null && downloadTask.isAlive()))
        {
            displayToast("Please wait for the previous task to finish!", Toast.LENGTH_SHORT);
            return;
        }

        final File PatchFile = new File(Environment.getExternalStorageDirectory(), "/PSO2es.zip");

        // Start download and patch thread.
        downloadTask = new Thread(new Runnable()
        {
            public void run ()
            {
                String RemotePatchVersion = "000";
                String patchURL = "";
                String gameRequiredVersion = "";

                Button buttonTranslate = findViewById(R.id.button_translate);
                TextView gameLocalText = findViewById(R.id.text_game_local);
                TextView gameRemoteText = findViewById(R.id.text_game_remote);
                final TextView patchLocalText = findViewById(R.id.text_patch_local);

                // Compares the two texts set by GetGameData; local "2.1.0" against remote "2.2.0"
                // stops here before any download.
                if(!gameLocalText.getText().equals(gameRemoteText.getText()))
                {
                    displayToast("Please update and launch PSO2es before installing the patch!", Toast.LENGTH_LONG);
                    return;
                }

                // Try to get download URL and version from remote.
                try
                {
                    // Reads the entry chosen in the spinner; missing keys leave the empty URL,
                    // which makes downloadFile fail.
                    RemotePatchVersion = PatchLanguageData.getString("Version");
                    patchURL = PatchLanguageData.getString("URL");
                    gameRequiredVersion = PatchLanguageData.getString("Required");
                }
                catch(Exception e)
                {
                }

                File patchFolder = new File(Environment.getExternalStorageDirectory(), patchPath);

                // Try to download the file.
                if(!downloadFile(patchURL, PatchFile))
                {
                    return;
                }

                // Try to unzip the downloaded file.
                Set<String> setFiles = new HashSet<>();
                try
                {
                    // The previously extracted files are left in place and are overwritten only
                    // where the new archive has the same names.
                    setFiles = unzipFile(PatchFile, patchFolder);
                }
                catch(Exception e)
                {
                    displayToast("Failed to extract the patch files: " + e.getMessage(), Toast.LENGTH_LONG);
                    e.printStackTrace();
                    return;
                }

                // Save new files.
                SharedPreferences.Editor editor = AppSettings.edit();
                editor.putString(keyPatchVersion, RemotePatchVersion);
                editor.putStringSet(keyPatchFiles, setFiles);
                editor.commit();

                // Final copy so the Runnable below can capture the version.
                final String installedPatchVersion = RemotePatchVersion;

                // Apply UI changes for if the patch is to be forced.
                if (!gameLocalText.getText().equals(gameRequiredVersion))
                {
                    displayToast("Translation patch v" + RemotePatchVersion + " has been forcefully installed!", Toast.LENGTH_LONG);

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            patchLocalText.setTextColor(Color.WHITE);
                            buttonTranslate.setText("Force Translation");
                        }
                    });
                }
                else
                {
                    displayToast("Translation patch v" + RemotePatchVersion + " has been installed successfully!", Toast.LENGTH_LONG);

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            patchLocalText.setTextColor(getResources().getColor(R.color.colorMainText));
                            buttonTranslate.setText("Reinstall Translation");
                        }
                    });
                }

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        patchLocalText.setText(installedPatchVersion);
                    }
                });
            }
        });
        downloadTask.start();
    }

    /**
     * Deletes every path recorded by the last install, skipping ones already gone, then resets the
     * stored version to "000" and the labels. With an empty or missing set nothing is deleted, but
     * the version is still reset. The path set itself is kept, so a second revert retries the same
     * paths.
     */
    public void revertTranslation()
    {
        new Thread(new Runnable()
        {
            public void run ()
            {
                try
                {
                    // Get the previously stored set of files.
                    Set<String> setFiles = AppSettings.getStringSet(keyPatchFiles, new HashSet<String>());

                    // Go through each entry in the file set and try to delete the file.
                    for (String strFile : setFiles.toArray(new String[setFiles.size()]))
                    {
                        File fileDelete = new File(strFile);

                        // Try to delete the file.
                        if (fileDelete.exists())
                        {
                            fileDelete.delete();
                        }
                    }

                    // Reset the version number.
                    SharedPreferences.Editor editor = AppSettings.edit();
                    editor.putString(keyPatchVersion, "000");
                    editor.commit();

                    // Change the main UI.
                    final TextView patchLocalText = findViewById(R.id.text_patch_local);
                    final Button buttonTranslate = findViewById(R.id.button_translate);

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            patchLocalText.setTextColor(Color.RED);
                            patchLocalText.setText("000");
                            buttonTranslate.setText("Install Translation");
                        }
                    });

                    displayToast("Translation patch has been uninstalled!", Toast.LENGTH_LONG);
                }
                catch (Exception e)
                {
                    displayToast("Failed to revert: " + e.getMessage(), Toast.LENGTH_LONG);
                }
            }
        }).start();
    }

    /**
     * Inflates the refresh and revert menu entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        catch(Exception e)
        {
            displayToast("Failed to configure menu: " + e.getMessage(), Toast.LENGTH_LONG);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            // Both actions start their own threads, so this returns at once; other items fall
            // through to the superclass.
            switch(item.getItemId())
            {
                case(R.id.menu_refresh):
                    refreshRemote();
                    break;

                case(R.id.menu_revert):
                    revertTranslation();
                    break;

                default:
                    break;
            }
        }
        catch(Exception e)
        {
            displayToast("Failed to register option: " + e.getMessage(), Toast.LENGTH_LONG);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Skipped on the first resume right after onCreate, when the spinner is still null;
            // later resumes, such as returning from the package installer, recheck the installed
            // game version.
            if(spinnerLanguage != null)
            {
                // Start thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            GetGameData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
        catch(Exception e)
        {
            displayToast("Failed to resume: " + e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDestroy()
    {
        // Downloaded APKs and the patch archive are removed when the activity is destroyed.
        super.onDestroy();
        cleanupFiles();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);

        try
        {
            toolbar.setTitle(getResources().getString(R.string.app_name) + " v1.0.6");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorMainText));
            toolbar.setSubtitleTextColor(getResources().getColor(R.color.colorMainText));
            // Tints the overflow menu icon with the text color so it matches the title.
            toolbar.getOverflowIcon().setColorFilter(getResources().getColor(R.color.colorMainText), PorterDuff.Mode.SRC_ATOP);
            setSupportActionBar(toolbar);
        }
        catch(Exception e)
        {
            displayToast("Failed to configure toolbar: " + e.getMessage(), Toast.LENGTH_LONG);
        }

        try
        {
            // Get the shared settings.
            AppSettings = PreferenceManager.getDefaultSharedPreferences(this);
        }
        catch(Exception e)
        {
            displayToast("Failed to load settings: " + e.getMessage(), Toast.LENGTH_LONG);
        }

        // The refresh starts before the listeners are attached; progressDownload is assigned just
        // below, before any button can run the busy check.
        refreshRemote();

        try
        {
            progressDownload = findViewById(R.id.progress_download);

            Button buttonInstall = findViewById(R.id.button_install);
            Button buttonTranslate = findViewById(R.id.button_translate);
            Button buttonLaunch = findViewById(R.id.button_launch);
            Button buttonUpdate = findViewById(R.id.button_update);

            // Set initial button states/listeners.
            buttonUpdate.setVisibility(View.GONE);

            // Button listeners.
            buttonUpdate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    updateTweaker();
                }
            });

            buttonInstall.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    installGame();
                }
            });

            buttonTranslate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    installTranslation();
                }
            });

            buttonLaunch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    launchGame();
                }
            });
        }
        catch(Exception e)
        {
            displayToast("Failed to configure buttons: " + e.getMessage(), Toast.LENGTH_LONG);
        }

        // Request storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }
}
