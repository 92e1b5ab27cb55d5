package pl.com.solrolia;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import pl.com.solrolia.fragments.about.AboutContactFragment;
import pl.com.solrolia.handlers.BillingHandler;
import pl.com.solrolia.helpers.PreferencesLoader;

/**
 * Application: holds the settings, the billing client and the state shared by the recording
 * screen, the service and the location listener. Crash reports go by mail to the contact address.
 */
@ReportsCrashes(mailTo = AboutContactFragment.EMAIL)
public class MyApplication extends Application {

    private static PreferencesLoader preferencesLoader = null;
    private static BillingProcessor billingProcessor = null;
    private static Location lastKnownLocation = null;
    private static boolean isRecordingActivityShown = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferencesLoader = new PreferencesLoader(this);
        preferencesLoader.load();
        // The store's licence key is not ours to hold, so purchases are not signature-checked here.
        billingProcessor = new BillingProcessor(this, null, new BillingHandler(this));
    }

    public static PreferencesLoader getPreferencesLoader() {
        return preferencesLoader;
    }

    public static BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    public static Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public static void setLastKnownLocation(Location location) {
        lastKnownLocation = location;
    }

    public static boolean isRecordingActivityShown() {
        return isRecordingActivityShown;
    }

    public static void setIsRecordingActivityShown(boolean isShown) {
        isRecordingActivityShown = isShown;
    }
}
