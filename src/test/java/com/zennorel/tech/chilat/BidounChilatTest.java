/*
 * Robolectric tests that launch the app's list screen, tap entries and check what lands in the
 * app's files folder. Downloads reach MediaHost because each test sets the JVM's HTTP proxy to its
 * port. MediaHost maps the path of each request to a file under the temporary folder, and answers
 * 404 when there is no file. Most tests call Start.tap, which idles the main looper until the
 * latest wake lock is released. That release is how a test knows a download has ended, whether it
 * succeeded or failed.
 */
package com.zennorel.tech.chilat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mediahost.MediaHost;

/**
 * Each test gets a fresh application, so files written to the files folder by one test do not
 * carry into the next.
 */
@RunWith(RobolectricTestRunner.class)
public class BidounChilatTest {
    /**
     * The folder is empty unless a test writes the entry's file into it, so by default every
     * request gets a 404.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private HttpServer mediaHost;

    @Before
    public void pointDownloadsAtMediaHost() throws Exception {
        mediaHost = MediaHost.start(served.getRoot(), 0);
        // With these properties set, HttpURLConnection sends every plain HTTP request to this
        // proxy. MediaHost then serves it by the path of the URL alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mediaHost.getAddress().getPort()));
    }

    @After
    public void stopMediaHost() {
        // Cleared so a later test class does not send its requests to a server that has stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mediaHost.stop(0);
    }

    @Test
    public void launcherScreenListsAllEntriesByTitleUnderItsToolbar() throws Exception {
        Activity activity = Start.launch(Start.launcherIntent());
        List<String> titles = Start.titles(activity);
        // The full list holds 27 entries when the files folder holds none of their files.
        assertEquals(27, titles.size());
        assertEquals("شيلة وش جرى", titles.get(0));
        assertEquals("شيلة شاهي جمر", titles.get(26));
        assertNotNull(((AppCompatActivity) activity).getSupportActionBar());
        ListView list = activity.findViewById(R.id.listView_episodes);
        // A height above zero shows that the layout placed the list on screen and did not collapse
        // it behind the toolbar.
        assertTrue(list.getHeight() > 0);
        assertTrue(list.getChildCount() > 0);
    }

    @Test
    public void entryWhoseFileIsInFilesFolderIsNotListed() throws Exception {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // One file already saved under its name is enough to hide that entry, which leaves 26.
        assertTrue(new File(filesDir, "ya_sahbi.mp3").createNewFile());
        List<String> titles = Start.titles(Start.launch(Start.launcherIntent()));
        assertEquals(26, titles.size());
        assertFalse(titles.contains("شيلة ياصاحبي خل قلبي يدله احلاله"));
    }

    @Test
    public void tapShowsAdAndDownloadsEntryThenScreenStartsAgainWithoutIt() throws Exception {
        byte[] audio = new byte[10000];
        // A nonzero last byte means a copy that was cut short or padded with zeros would not equal
        // the served bytes.
        audio[9999] = 7;
        // Position 2 is the entry requested at this path.
        File file = new File(served.getRoot(), "cartoon/chilat/shylt_almrwd.mp3");
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), audio);
        Activity activity = Start.launch(Start.launcherIntent());

        Start.tap(activity, 2);

        assertArrayEquals(audio, Files.readAllBytes(
                new File(activity.getFilesDir(), "shylt_almrwd.mp3").toPath()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Two dialogs are expected, the interstitial ad and the download's progress dialog.
        assertEquals(2, dialogs.size());
        for (Dialog dialog : dialogs) {
            // the ad stays up, the progress dialog has closed
            assertEquals(!(dialog instanceof ProgressDialog), dialog.isShowing());
        }
        // After a successful save the screen finishes and starts its next activity, which then
        // lists one entry fewer.
        assertTrue(activity.isFinishing());
        List<String> titles = Start.titles(Start.launch(shadowOf(activity).getNextStartedActivity()));
        assertEquals(26, titles.size());
        assertFalse(titles.contains("شيلة المرود"));
    }

    @Test
    public void failedDownloadSavesNothingAndKeepsTheScreen() throws Exception {
        Activity activity = Start.launch(Start.launcherIntent());

        // The served folder is empty, so this download gets a 404.
        Start.tap(activity, 2);

        assertFalse(new File(activity.getFilesDir(), "shylt_almrwd.mp3").exists());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadCutOffPartWayLeavesNoFileSoTheEntryStaysListed() throws Exception {
        final Activity activity = Start.launch(Start.launcherIntent());
        final File saved = new File(activity.getFilesDir(), "shylt_almrwd.mp3");
        // This server answers by hand so it can drop the connection part-way, which MediaHost
        // cannot do.
        final ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(host.getLocalPort()));
        new Thread(() -> {
            try (Socket client = host.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Reads the request headers up to the blank line before it answers.
                while (!request.readLine().isEmpty()) {
                }
                // It promises 10000 bytes but sends only 5000.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10000\r\n\r\n".getBytes());
                client.getOutputStream().write(new byte[5000]);
                // Waits until the app has written part of the file, so the drop lands
                // mid-download.
                while (saved.length() == 0)
                    Thread.sleep(10);
                // the connection drops half-way
                client.setSoLinger(true, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();

        Start.tap(activity, 2);
        host.close();

        // The partial file must be deleted, or the entry would be hidden as if it were downloaded.
        assertFalse(saved.exists());
        assertEquals(27, Start.titles(Start.launch(Start.launcherIntent())).size());
    }

    @Test
    public void screenTurnedDuringDownloadIsTheOneThatStartsAgain() throws Exception {
        File file = new File(served.getRoot(), "cartoon/chilat/shylt_almrwd.mp3");
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), new byte[10000]);
        final List<Runnable> downloads = new ArrayList<Runnable>();
        // Downloads are queued, not run, so the screen can be turned while one is still pending.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        ActivityController<BidounChilat> screen =
                Robolectric.buildActivity(BidounChilat.class, Start.launcherIntent()).setup();
        Activity activity = screen.get();
        ((ListView) activity.findViewById(R.id.listView_episodes)).performItemClick(null, 2, 2);

        RuntimeEnvironment.setQualifiers("+land");
        // assertSame below passes only if the controller keeps the same activity object through
        // this change.
        screen.configurationChange();
        downloads.get(0).run();
        // Runs the download's results posted to the main thread, such as closing the dialog and
        // restarting the screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, screen.get());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(activity.isFinishing());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
