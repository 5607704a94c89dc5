package com.zennorel.tech.chilat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here, from its launcher intent as Android would, and
 * prints the titles that it lists. With -Dtap=N it then taps entry N, waits for the download and
 * prints the titles of the screen that started again, if one did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static List<String> titles(Activity activity) {
        ListView list = activity.findViewById(R.id.listView_episodes);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return titles;
    }

    /** Taps entry position, then runs the main looper until the wake lock is released. */
    static void tap(Activity activity, int position) throws InterruptedException {
        ListView list = activity.findViewById(R.id.listView_episodes);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            if (lock != null && !lock.isHeld())
                return;
            Thread.sleep(10);
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(launcherIntent());
        System.out.println(titles(activity));
        if (System.getProperty("tap") != null) {
            tap(activity, Integer.parseInt(System.getProperty("tap")));
            Intent again = shadowOf(activity).getNextStartedActivity();
            System.out.println(again == null ? "not started again" : titles(launch(again)));
        }
    }
}
