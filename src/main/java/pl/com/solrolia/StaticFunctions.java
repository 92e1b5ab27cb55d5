/*
 * Stateless static helpers for device state (battery, storage, SIM, camera, API level), formatting
 * (sizes, rounding, clock strings), file and bitmap handling, and checks for whether the pro item
 * has been purchased. Nothing is shared between calls. A few methods build on each other:
 * checkDiskSpace resolves its path through getMaxParentPath, makeTimeString pads each part with
 * convertIntToTime, isFree and areAdsDisabled are both derived from isPro, and decodeBitmap picks
 * its scale with calculateInSampleSize.
 */
package pl.com.solrolia;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.text.NumberFormat;

import pl.com.solrolia.activities.RecordingActivity;
import pl.com.solrolia.services.RecordingService;

public class StaticFunctions {

    public static int getBatteryLevel(Context context)
    {
        // Registering a null receiver for the sticky battery broadcast only returns the last
        // battery intent; nothing stays registered.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The level extra is returned as is, never divided by EXTRA_SCALE; it is -1 when the extra
        // is absent and 0 when no sticky intent exists.
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;

        return level;
    }


    public static long checkDiskSpace(String path)
    {
        File file = new File(path);

        String newPath = getMaxParentPath(file);

        try {
            StatFs stat = new StatFs(newPath);
            // Each factor is cast to long before multiplying, so block size times block count
            // cannot overflow int.
            long availableSpace =  (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            final int MB	= 1024 * 1024;
            // Integer division truncates to whole MiB, so 1572864 bytes (1.5 MiB) becomes 1.
            availableSpace /= MB;

            return availableSpace;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when StatFs or its getters throw, for example on a path that does not
        // exist.
        return 0;
    }

    public static String getAvailableDiskSpaceForHumans(Context context, String path)
    {
        StatFs stat = new StatFs(path);

        long space = 0;

        // The Long getters only exist from API 18; older devices fall back to the int getters,
        // widened to long before multiplying.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            space = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        else
            space =  (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

        return Formatter.formatShortFileSize(context, space);
    }

    public static String getDiskSpaceForHumans(Context context, String path)
    {
        StatFs stat = new StatFs(path);

        long space = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            space = stat.getBlockSizeLong() * stat.getBlockCountLong();
        else
            space =  (long) stat.getBlockSize() * (long) stat.getBlockCount();

        return Formatter.formatShortFileSize(context, space);
    }

    public static String getMaxParentPath(File file)
    {
        return file.getAbsolutePath();
    }


    /**
     * File.getFreeSpace returns 0 when the path names no partition, so a missing path reads as 0
     * MiB.
     */
    public static long checkDiskSpaceForFile(File file)
    {
        final int MB	= 1024 * 1024;

        long space = file.getFreeSpace();

        return (space / MB);
    }


    public static double round(double value, int places)
    {
        NumberFormat df = NumberFormat.getInstance();
        df.setGroupingUsed(false);
        // Setting both the minimum and maximum fraction digits makes the string carry exactly
        // places decimals.
        df.setMaximumFractionDigits(places);
        df.setMinimumFractionDigits(places);

        String val = df.format(value);

        // Locales that format with a comma decimal separator would break parseDouble, so commas
        // become dots: 3.14159 with places 2 gives "3,14" in such a locale, and then 3.14.
        val = val.replaceAll(",", ".").replaceAll(" ", "");

        return Double.parseDouble(val);
    }


    public static boolean isSdPresent()
    {
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    public static String makeTimeString(int hours, int minutes) {
        return convertIntToTime(hours) + ":" + convertIntToTime(minutes);
    }

    public static String makeTimeString(int hours, int minutes, int seconds) {
        return convertIntToTime(hours) + ":" + convertIntToTime(minutes) + ":" + convertIntToTime(seconds);
    }

    /**
     * Pads only single digits, so 7 gives "07" and 12 stays "12"; makeTimeString(5, 3) yields
     * "05:03".
     */
    public static String convertIntToTime(int time) {
        if(time < 10)
            return "0" + time;
        else
            return Integer.toString(time);
    }

    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches RecordingService by its fully qualified class name against each running service
        // reported by ActivityManager.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (RecordingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRecordingActivityRunning(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {
            // Compares each task's base activity with RecordingActivity's canonical name, ignoring
            // case.
            if (RecordingActivity.class.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Depth-first: children are removed before their directory, because File.delete fails on a
        // non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            // list() returns null when the directory cannot be read; its children are then
            // skipped.
            if (children != null)
                for (String child : children)
                    deleteRecursive(new File(fileOrDirectory, child));
        }

        // A failed delete is only logged, never thrown, so callers cannot tell whether anything
        // was removed.
        if(!fileOrDirectory.delete())
            Log.d("DeleteRecursive", "DELETE FAIL");
    }


    public static boolean isGreaterEqualApi(int apiVersion)
    {
        return (Build.VERSION.SDK_INT >= apiVersion);
    }


    public static boolean isEqualApi(int apiVersion)
    {
        return (Build.VERSION.SDK_INT == apiVersion);
    }


    public static String checkString(String tmp)
    {
        String result = "";

        // Both null and empty input yield the empty string, so callers never get null back.
        if(tmp != null && tmp.length() != 0)
            result = tmp;

        return result;
    }


    public static String getDefaultPath()
    {
        // Unlike getFirstPath, this builds the path whether or not storage is present or writable.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/SolroLia/";
    }


    public static boolean isAsyncAvailable()
    {
        boolean async = true;

        try {
            // Any Throwable, including linkage errors, counts as AsyncTask being unavailable.
            Class.forName("android.os.AsyncTask");
        } catch(Throwable e) {
            async = false;
        }

        return async;
    }


    public static boolean isPro()
    {
        // isFree and areAdsDisabled both derive from this, so ads are disabled exactly when the
        // pro item is purchased.
        return MyApplication.getBillingProcessor().isPurchased("solrolia_pro");
    }


    public static boolean isFree()
    {
        return !isPro();
    }

    public static boolean areAdsDisabled()
    {
        return isPro();
    }


    public static String getFirstPath()
    {
        String path = "";

        File file = Environment.getExternalStorageDirectory();

        // Returns an empty string when external storage is missing or not writable.
        if(file.exists() && file.canWrite()) {
            path = file.getAbsolutePath() + "/SolroLia/";
        }

        return path;
    }


    public static LatLng transformLocationToLatLng(Location location)
    {
        return new LatLng(
                location.getLatitude(),
                location.getLongitude());
    }

    public static int getSpecificFilesCount(File[] allFiles, String extension)
    {
        int i = 0;

        for(File tmp : allFiles)
        {
            // Matches on the end of the absolute path; allFiles must be non-null.
            if(tmp.getAbsolutePath().endsWith(extension))
                i++;
        }

        return i;
    }

    public static boolean isTelephonyEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True only when the SIM is ready; a missing TelephonyManager counts as false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
    
    public static Bitmap decodeBitmap(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        // For a 400x300 image the ratios are 4.44 and 3.33; the smaller is 3.33, so n becomes 2
        // and the decode is about 200x150.
        options.inSampleSize = calculateInSampleSize(90, 90, options.outWidth, options.outHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        return bitmap;
    }

    private static int calculateInSampleSize(int reqWidth, int reqHeight, int outWidth, int outHeight) {
        double ratioW = outWidth / (double)reqWidth;
        double ratioH = outHeight / (double)reqHeight;
        // Using the smaller ratio keeps both decoded sides at or above 90 px whenever the source
        // is at least that large.
        double ratio = Math.min(ratioW, ratioH);

        float n = 1.0f;
        // Doubles n while the next power of two still fits within the ratio; a ratio below 2, or a
        // negative one when the bounds are unknown, leaves n at 1.
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        return (int)n;
    }


    public static boolean isFrontCameraAvailable(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
}
