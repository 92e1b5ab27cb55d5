/*
 * Checks that DeletingService, scheduled by RoadMediaRecorder and started from the alarm's saved
 * intent, makes two passes. First it removes recordings older than the day offset, then it deletes
 * the oldest files while free space stays under the threshold. The test builds one folder of
 * nine-day-old files and one of 1001 one-day-old files, then writes and reloads the preferences.
 * It holds the service's background task instead of running it, so the state before and after the
 * work can both be checked, along with the service stopping itself.
 */
package pl.com.solrolia.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.solrolia.MyApplication;
import pl.com.solrolia.helpers.RoadMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class DeletingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deletesOldFilesThenOldestWhileSpaceIsShort() throws Exception {
        // The app's private recordings directory serves as path_preference, so all deletion
        // happens inside it.
        File root = app.getDir("recordings", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        File old = new File(root, "2000-01-01");
        assertTrue(old.mkdir());
        // Nine days back is past the 7-day offset set below, so this folder falls to the age pass.
        file(old, "video_10-00.mp4", now - 9 * 86400000L);
        file(old, "video_10-00.xml", now - 9 * 86400000L);
        // the space pass stops after 1000 deletions: only the newest file is left
        File recent = new File(root, "recent");
        assertTrue(recent.mkdir());
        // The loop runs i from 0 to 1000, giving 1001 files one second apart. 1000.jpg is the
        // newest, at now − 86,400,000 + 1,000,000 ms. All of them are one day old, under the 7-day
        // offset, so only the space pass can remove them.
        for (int i = 0; i <= 1000; i++) {
            file(recent, i + ".jpg", now - 86400000L + i * 1000L);
        }
        // a threshold far above any real free space keeps the space pass deleting
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("path_preference", root.getPath())
                .putBoolean("deleting_old_preference", true).putString("days_offset_preference", "7")
                .putBoolean("deleting_space_preference", true).putString("space_offset_preference", "2000000000").commit();
        // Reloaded after the commit so the loader reads the values just written.
        MyApplication.getPreferencesLoader().load();

        // the recorder schedules the service; the alarm starts it
        new RoadMediaRecorder(app, MyApplication.getPreferencesLoader(), true);
        Intent alarm = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        // the work goes to a background task, not the main thread
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Built from the alarm's own intent, the service gets exactly what the alarm would
        // deliver. The start queues its work on the captured executor.
        ServiceController<DeletingService> service = Robolectric.buildService(DeletingService.class, alarm).create().startCommand(0, 1);
        // The override is cleared once the task is captured, so later tasks use the normal
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Nothing is deleted yet because the queued task has not run.
        assertTrue(old.exists());
        // Runs the last task queued while the override was set, here on the test thread.
        background.get(background.size() - 1).run();

        assertFalse(old.exists());
        assertArrayEquals(new String[] {"1000.jpg"}, recent.list());
        // The service is expected to stop itself once the deleting work is done.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static void file(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        // Asserted because both passes choose files by their modification time.
        assertTrue(file.setLastModified(modified));
    }
}
