/*
 * Removes old recordings and photos from the configured folder in a started background service.
 * onStartCommand posts an ongoing notification and starts a background task. The task lists every
 * file under the folder whose name ends in mp4 or jpg, runs the age pass, lists again and runs the
 * space pass; each pass runs only when its preference is on. Each deletion also removes a
 * same-named xml file and any subfolder it leaves empty. Both passes share the file list, the root
 * folder and the notification builder held in fields, and the task stops the service when done,
 * which cancels the notification.
 */
package pl.com.solrolia.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.activities.MainActivity;
import pl.com.solrolia.helpers.Logger;
import pl.com.solrolia.helpers.MessageGenerator;
import pl.com.solrolia.helpers.PreferencesLoader;

public class DeletingService extends Service {
    private NotificationManager notificationManager = null;
    private PreferencesLoader preferencesLoader = null;

    /**
     * Filled by the background task and read by both passes; the space pass sorts it and removes
     * entries from its head as it deletes.
     */
    private List<File> files = null;
    /**
     * Kept so updateNotification can change the progress of the notification posted in
     * onStartCommand.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * The configured root folder: the space pass measures free space on it, and the empty-folder
     * cleanup never deletes it.
     */
    private File parent = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferencesLoader = MyApplication.getPreferencesLoader();
        notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        if (notificationManager != null) {
            // Removes the ongoing notification posted under the same id in onStartCommand.
            notificationManager.cancel(10002);
        }
        if (preferencesLoader.showDeleteNotification()) {
            MessageGenerator.make(getApplicationContext(), R.string.auto_deleting_finished);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.debug("Deleting service is running");
        if (preferencesLoader.showDeleteNotification()) {
            MessageGenerator.make(getApplicationContext(), R.string.auto_deleting_started);
        }

        // With no configured path there is nothing to scan, so the service stops before any
        // notification is posted.
        if (preferencesLoader.getPath() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.ic_menu_delete)
                .setTicker(context.getText(R.string.app__name))
                .setContentTitle(context.getText(R.string.app__name))
                .setContentText(context.getText(R.string.deleting_files))
                .setContentIntent(contentIntent)
                .setProgress(10, 1, true)
                .setOngoing(true);

        // The progress bar stays indeterminate until the age pass reports real counts through
        // updateNotification.
        notificationManager.notify(10002, mBuilder.build());

        // The scan and both passes run off the main thread, one start after another.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                parent = new File(preferencesLoader.getPath());
                files = getListFiles(parent);

                // An empty first listing skips both passes, but the service is still stopped
                // below.
                if (!files.isEmpty()) {
                    deleteOldFiles();
                    // The age pass may have removed files and their folders, so the space pass lists again.
                    files = getListFiles(parent);
                    deleteWhenNoSpace();
                }

                Logger.debug("All files deleted, stopping service");
                // The service stops once the work of its latest start is finished.
                stopSelf(startId);
                return null;
            }
        }.execute();
        // The system may restart the service after its process is killed; onStartCommand does not
        // read the intent, so a restart runs the same scan.
        return START_STICKY;
    }

    private void deleteOldFiles() {
        // With the age option off this pass deletes nothing, and the space pass below still runs.
        if (!preferencesLoader.deleteWhenOld()) {
            return;
        }

        File fileXml, path;

        Logger.debug("deleteOldFiles");

        int i = 1;
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The cutoff is now minus the set number of days. For example, with 7 days a file last
        // modified 8 days ago falls before the cutoff and is deleted, while one modified 6 days
        // ago stays.
        cal.add(Calendar.DATE, -preferencesLoader.getDeleteOldDays());
        for (File f : files) {
            if ((new Date(f.lastModified())).before(cal.getTime())) {
                // i counts only deleted files, so the bar shows deletions so far against the total
                // listed, e.g. 3 of 40.
                updateNotification(files.size(), i);
                // The companion XML path is made by replacing the "mp4" extension of the absolute
                // path, e.g. /r/a.mp4 becomes /r/a.xml. For a .jpg the path is unchanged and the
                // file is already gone, so nothing else is removed.
                String xmlPath = f.getAbsolutePath().replaceAll("mp4$", "xml");
                // The parent is taken so the folder can be checked for emptiness once its file is
                // gone.
                path = f.getParentFile();
                f.delete();
                fileXml = new File(xmlPath);
                Logger.debug("Deleting " + f.getName() + (fileXml.exists() ? " with XML file" : " without XML file"));
                if (fileXml.exists()) {
                    fileXml.delete();
                }
                Logger.debug("Dir " + path.getName() + " is directory: " + path.isDirectory() + " and has files: " + path.listFiles().length);
                // A folder is removed only once its last file is gone, so emptied subfolders are
                // not left behind; the configured folder itself stays.
                if (path.isDirectory() && path.listFiles().length == 0 && !path.equals(parent)) {
                    Logger.debug("Deleting directory");
                    path.delete();
                }
                i++;
            }
        }
    }

    private void deleteWhenNoSpace() {
        if (!preferencesLoader.deleteWhenSpace()) {
            return;
        }

        File file, fileXml, path;
        Logger.debug("deleteWhenNoSpace");

        // Sorted oldest first by modification time, so index 0 is always the next file to delete.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return Long.compare(file1.lastModified(), file2.lastModified());
            }
        });

        // Caps one run at 1000 deletions, even if free space never reaches the threshold.
        int i = 1000;
        // Free space on the root folder is measured again each round, so the loop ends as soon as
        // enough has been freed.
        while (StaticFunctions.checkDiskSpaceForFile(parent) < preferencesLoader.getDeleteSpace() && i > 0) {
            if (files.isEmpty()) {
                break;
            }
            file = files.get(0);

            String xmlPath = file.getAbsolutePath().replaceAll("mp4$", "xml");
            path = file.getParentFile();
            file.delete();
            fileXml = new File(xmlPath);
            Logger.debug("Deleting " + file.getName() + (fileXml.exists() ? " with XML file" : " without XML file"));
            if (fileXml.exists()) {
                fileXml.delete();
            }
            Logger.debug("Dir " + path.getName() + " is directory: " + path.isDirectory() + " and has files: " + path.listFiles().length);
            if (path.isDirectory() && path.listFiles().length == 0 && !path.equals(parent)) {
                Logger.debug("Deleting directory");
                path.delete();
            }
            // Dropping the head keeps the list in step with the disk, so the next round takes the
            // next-oldest file.
            files.remove(0);
            i--;
        }
    }

    private void updateNotification(int size, int i) {
        mBuilder.setProgress(size, i, false);
        notificationManager.notify(10002, mBuilder.build());
    }

    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        // listFiles yields null when the path is not a readable folder; both that case and an
        // empty folder return an empty list.
        File[] files = parentDir.listFiles();
        if (files == null || files.length == 0) {
            return inFiles;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subfolders are walked depth first, so files in nested folders are included at
                // any depth.
                inFiles.addAll(getListFiles(file));
            } else {
                if (file.getName().endsWith("mp4") || file.getName().endsWith("jpg")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }
}
