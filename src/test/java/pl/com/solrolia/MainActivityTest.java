/*
 * Robolectric tests of the main screen, each reached through the package's real launcher intent
 * and LauncherActivity rather than built directly, so the launch extra is present. They cover the
 * free screen and a failed purchase with no store bound, the pro icon and the counters seeded
 * through preferences, the seven-day rating prompt and its decline, the toolbar menu, and
 * recording at start-up. Settings are written to the default shared preferences and then pushed
 * into the app's PreferencesLoader with load().
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.com.solrolia.activities.AboutActivity;
import pl.com.solrolia.activities.LauncherActivity;
import pl.com.solrolia.activities.MainActivity;
import pl.com.solrolia.activities.RecordingActivity;
import pl.com.solrolia.dialogs.BuyProDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    /** Starts the app from its launcher intent, as the home screen does. */
    private MainActivity launch() {
        // The manifest's launcher entry must be LauncherActivity; the test fails if that changes.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // LauncherActivity finishes at once after starting MainActivity, and that recorded intent
        // is replayed to build the main screen.
        assertTrue(launcher.isFinishing());
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private void setAndLoad(String key, boolean value) {
        // commit rather than apply, so the write is finished before load reads it.
        preferences.edit().putBoolean(key, value).commit();
        MyApplication.getPreferencesLoader().load();
    }

    private Dialog clickPro(Activity activity) {
        activity.findViewById(R.id.pro_panel).performClick();
        // The latest dialog anywhere in the app, asserted to be showing so that a stale one is not
        // taken.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void freeLaunchShowsMainScreenAndBuyEndsInPurchaseError() {
        MainActivity activity = launch();
        assertNotNull(activity.getSupportActionBar());
        for (int id : new int[] {R.id.recording_panel, R.id.background_panel, R.id.play_panel, R.id.preferences_panel}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(context.getString(R.string.icon_background),
                ((TextView) activity.findViewById(R.id.backgroundTextView)).getText().toString());

        Dialog dialog = clickPro(activity);
        assertTrue(dialog instanceof BuyProDialog);
        // With no FakeStore bound, purchase returns false, so the dialog shows the purchase-error
        // toast and pro stays off.
        dialog.findViewById(R.id.buyButton).performClick();
        assertEquals(context.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast());
        assertFalse(StaticFunctions.isPro());
    }

    @Test
    public void proShowsThemeIconAndCountersThatResetZeroes() {
        // The counters are stored as strings and loaded before the store is bound and the screen
        // opens.
        preferences.edit().putString("pro_distance", "12.5").putString("pro_videos", "3").putString("pro_photos", "4").commit();
        MyApplication.getPreferencesLoader().load();
        FakeStore.ownPro();
        MainActivity activity = launch();
        ImageView proImage = activity.findViewById(R.id.proImage);
        // The light theme shows the orange diamond; the dark theme checked below shows the white
        // one.
        assertEquals(R.drawable.diamond_orange, shadowOf(proImage.getDrawable()).getCreatedFromResId());

        Dialog dialog = clickPro(activity);
        TextView distance = dialog.findViewById(R.id.distanceText);
        TextView movies = dialog.findViewById(R.id.moviesText);
        TextView photos = dialog.findViewById(R.id.photoText);
        // 12.5 goes through x_distance as a float, so the resource's format decides the digits
        // shown.
        assertEquals(context.getString(R.string.x_distance, 12.5f), distance.getText().toString());
        assertEquals(context.getString(R.string.x_recordings, 3), movies.getText().toString());
        assertEquals(context.getString(R.string.x_photos, 4), photos.getText().toString());
        // Reset zeroes the shown counters and also the stored pro_videos string.
        dialog.findViewById(R.id.resetBtn).performClick();
        assertEquals(context.getString(R.string.x_distance, 0f), distance.getText().toString());
        assertEquals(context.getString(R.string.x_recordings, 0), movies.getText().toString());
        assertEquals(context.getString(R.string.x_photos, 0), photos.getText().toString());
        assertEquals("0", preferences.getString("pro_videos", null));

        // Dark mode is set after the first screen exists, so a fresh launch is needed to see the
        // white icon.
        setAndLoad("dark_mode_enabled_preference", true);
        proImage = launch().findViewById(R.id.proImage);
        assertEquals(R.drawable.diamond_white, shadowOf(proImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void ratingPromptWaitsSevenDaysFromFirstLaunch() throws Exception {
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        // A first launch with no stored date writes one a week ahead in fullDateFormatter form and
        // shows no dialog.
        Date stored = Constants.fullDateFormatter.parse(preferences.getString("show_rate_dialog_date1", null));
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, 7);
        // A one-minute tolerance covers the time between launch and check and the formatter
        // dropping milliseconds.
        assertTrue(Math.abs(due.getTimeInMillis() - stored.getTime()) < 60000);

        // From +7 days to -1: a due date one day in the past.
        due.add(Calendar.DAY_OF_YEAR, -8);
        preferences.edit().putString("show_rate_dialog_date1", Constants.fullDateFormatter.format(due.getTime())).commit();
        // With the due date passed, this launch shows the prompt.
        launch();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        // declined: not asked again
        ArrayList<View> no = new ArrayList<>();
        // The decline button is found by the platform's own No text.
        prompt.getWindow().getDecorView().findViewsWithText(no, context.getString(android.R.string.no), View.FIND_VIEWS_WITH_TEXT);
        no.get(0).performClick();
        launch();
        // assertSame shows that the third launch created no new dialog.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuOpensAboutAndExitFinishes() {
        MainActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Ids 2 and 3 are MainActivity's about and exit items; performIdentifierAction returns
        // whether an item handled the call.
        assertTrue(toolbar.getMenu().performIdentifierAction(2, 0));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        toolbar.getMenu().performIdentifierAction(3, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchRecordsWhenSettingAsks() throws Exception {
        setAndLoad("run_recording_after_start", true);
        MainActivity activity = launch();
        Intent started = null;
        // The recording screen starts some time after setup rather than during it, so the test
        // polls every 20 ms for up to ten seconds.
        for (long end = System.currentTimeMillis() + 10000; started == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(RecordingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("startAutomatically", false));
    }
}
