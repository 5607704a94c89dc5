package com.zennorel.tech.chilat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class BidounChilatTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private HttpServer mediaHost;

    @Before
    public void pointDownloadsAtMediaHost() throws Exception {
        mediaHost = MediaHost.start(served.getRoot(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mediaHost.getAddress().getPort()));
    }

    @After
    public void stopMediaHost() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mediaHost.stop(0);
    }

    @Test
    public void launcherScreenListsAllEntriesByTitleUnderItsToolbar() throws Exception {
        Activity activity = Start.launch(Start.launcherIntent());
        List<String> titles = Start.titles(activity);
        assertEquals(27, titles.size());
        assertEquals("شيلة وش جرى", titles.get(0));
        assertEquals("شيلة شاهي جمر", titles.get(26));
        assertNotNull(((AppCompatActivity) activity).getSupportActionBar());
        ListView list = (ListView) activity.findViewById(R.id.listView_episodes);
        assertTrue(list.getHeight() > 0);
        assertTrue(list.getChildCount() > 0);
    }

    @Test
    public void entryWhoseFileIsInFilesFolderIsNotListed() throws Exception {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(filesDir, "ya_sahbi.mp3").createNewFile());
        List<String> titles = Start.titles(Start.launch(Start.launcherIntent()));
        assertEquals(26, titles.size());
        assertFalse(titles.contains("شيلة ياصاحبي خل قلبي يدله احلاله"));
    }

    @Test
    public void tapShowsAdAndDownloadsEntryThenScreenStartsAgainWithoutIt() throws Exception {
        byte[] audio = new byte[10000];
        audio[9999] = 7;
        File file = new File(served.getRoot(), "cartoon/chilat/shylt_almrwd.mp3");
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), audio);
        Activity activity = Start.launch(Start.launcherIntent());

        Start.tap(activity, 2);

        assertArrayEquals(audio, Files.readAllBytes(
                new File(activity.getFilesDir(), "shylt_almrwd.mp3").toPath()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals(2, dialogs.size());
        for (Dialog dialog : dialogs) {
            // the ad stays up, the progress dialog has closed
            assertEquals(!(dialog instanceof ProgressDialog), dialog.isShowing());
        }
        assertTrue(activity.isFinishing());
        List<String> titles = Start.titles(Start.launch(shadowOf(activity).getNextStartedActivity()));
        assertEquals(26, titles.size());
        assertFalse(titles.contains("شيلة المرود"));
    }

    @Test
    public void failedDownloadSavesNothingAndKeepsTheScreen() throws Exception {
        Activity activity = Start.launch(Start.launcherIntent());

        Start.tap(activity, 2);

        assertFalse(new File(activity.getFilesDir(), "shylt_almrwd.mp3").exists());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
