/*
 * Drives the settings screen opened from the main screen and checks what a change does. It covers
 * when new values reach the preferences loader, which choices need pro, and which camera sizes are
 * offered. It also covers how a recording folder is picked and how dark mode restyles the main
 * screen. The set-up keeps the main controller and builds the settings screen from the intent the
 * main screen started. tab finds shown fragments by type, and list reads the recording tab's list
 * preferences.
 */
package pl.com.solrolia.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.File;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import pl.com.solrolia.FakeStore;
import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.dialogs.BuyProDialog;
import pl.com.solrolia.fragments.preferences.PreferenceOtherFragment;
import pl.com.solrolia.fragments.preferences.PreferenceRecordingFragment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> main;
    private ActivityController<PreferencesActivity> prefs;

    /** Opens the settings from the main screen's settings panel. */
    @Before
    public void open() {
        // Kept as a controller because the dark-mode test reads the recreated instance from it.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.preferences_panel).performClick();
        // Built from the intent the panel click started, then made visible so its views are laid
        // out.
        prefs = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().visible();
        // Runs posted fragment transactions so the tabs exist before a test looks for them.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Fragment> T tab(Class<T> type) {
        // Searches the settings screen's framework fragment manager, which also holds the
        // directory chooser while it is shown; throws when none of the type is added.
        for (Fragment fragment : prefs.get().getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type + " not shown");
    }

    private ListPreference list(String key) {
        return (ListPreference) tab(PreferenceRecordingFragment.class).findPreference(key);
    }

    @Test
    public void leavingTheScreenLoadsTheNewSettings() {
        TextView other = (TextView) prefs.get().findViewById(R.id.tabOther);
        assertEquals("Other", other.getText().toString());
        other.performClick();
        assertEquals(1, ((ViewPager) prefs.get().findViewById(R.id.pager)).getCurrentItem());

        // The new value sits only in the shared preferences: the loader still gives 30 until the
        // screen pauses, then 10.
        list("duration_preference").setValue("10");
        assertEquals(30, MyApplication.getPreferencesLoader().getMaxDuration());
        prefs.pause();
        assertEquals(10, MyApplication.getPreferencesLoader().getMaxDuration());
    }

    @Test
    public void freeVersionPutsBackProChoicesAndOffersPro() {
        // Each case holds the key, a pro-only value, and the value the free version puts back.
        String[][] cases = {{"duration_preference", "45", "30"}, {"record_files_preference", "5", "2"},
                {"auto_taking_photos_preference", "10", "0"}};
        for (String[] c : cases) {
            list(c[0]).setValue(c[1]);
            // The value is reverted at once and a BuyProDialog shows; it is dismissed so the next
            // case starts with none showing.
            assertEquals(c[0], c[2], list(c[0]).getValue());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(c[0], dialog instanceof BuyProDialog && dialog.isShowing());
            dialog.dismiss();
        }

        // With pro owned the value is kept; the latest dialog is still the dismissed one, so no
        // new dialog was shown.
        FakeStore.ownPro();
        list("duration_preference").setValue("45");
        assertEquals("45", list("duration_preference").getValue());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void advancedSettingsOfferTheCameraSizesAndWarnOnChange() {
        ListPreference resolution = list("resolution_preference");
        // Robolectric's camera offers these preview sizes and no video sizes.
        assertArrayEquals(new CharSequence[] {"320x240", "640x480"}, resolution.getEntryValues());
        // The first size is the default; the bitrate summary reads 3 Mbps.
        assertEquals("320x240", resolution.getValue());
        assertEquals("3 Mbps", tab(PreferenceRecordingFragment.class)
                .findPreference("bitrate_short_preference").getSummary());

        // Another size is accepted but opens a dialog carrying the resolution_changed text.
        resolution.setValue("640x480");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(ShadowView.innerText(dialog.getWindow().getDecorView())
                .contains(prefs.get().getString(R.string.resolution_changed)));
    }

    /** A camera that opens but whose parameters cannot be read. */
    @Implements(Camera.class)
    public static class UnreadableCamera extends ShadowCamera {
        /**
         * Set by release and never reset.
         */
        static boolean released;
        /**
         * Per camera: false until its parameters have been read once.
         */
        private boolean open;

        @Implementation
        protected Camera.Parameters getParameters() {
            // Camera.open reads them once itself
            if (open) {
                throw new RuntimeException("getParameters failed");
            }
            // Only the first read, made while opening, returns real parameters; any later read
            // throws.
            open = true;
            return super.getParameters();
        }

        @Implementation
        protected void release() {
            released = true;
            super.release();
        }
    }

    @Test
    @Config(shadows = UnreadableCamera.class)
    public void unreadableCameraIsReleasedAndTheBundledSizesOffered() {
        // The activity was built in the set-up, so the failed read and the release already
        // happened; the entries fall back to the bundled resolution list.
        assertTrue(UnreadableCamera.released);
        assertArrayEquals(prefs.get().getResources().getStringArray(R.array.resolution_list_values_preference),
                list("resolution_preference").getEntryValues());
    }

    @Test
    public void addPathOpensTheChooserAndKeepsOnlyAWritableFolder() throws Exception {
        PreferenceRecordingFragment recording = tab(PreferenceRecordingFragment.class);
        ListPreference path = list("path_preference");
        // Choosing the add_path entry opens the DirectoryChooserFragment and sets the list value
        // back to the default path.
        path.setValue(prefs.get().getString(R.string.add_path));
        idle();
        DirectoryChooserFragment chooser = tab(DirectoryChooserFragment.class);
        assertEquals(StaticFunctions.getDefaultPath(), path.getValue());

        // The chooser hands its result to its listener, the recording tab, which closes it.
        String folder = tmp.newFolder("cam").getAbsolutePath();
        // An existing folder is stored under path_preference and shown as the summary, with no
        // toast.
        recording.onSelectDirectory(folder);
        idle();
        assertFalse(chooser.isAdded());
        assertEquals(folder, PreferenceManager.getDefaultSharedPreferences(prefs.get())
                .getString("path_preference", null));
        assertEquals(folder, path.getSummary());
        assertNull(ShadowToast.getTextOfLatestToast());

        path.setValue(prefs.get().getString(R.string.add_path));
        idle();
        // A folder that does not exist is refused: the default path stays and wrong_path_message
        // is toasted.
        recording.onSelectDirectory(new File(tmp.getRoot(), "missing/cam").getPath());
        assertEquals(StaticFunctions.getDefaultPath(), path.getValue());
        assertEquals(prefs.get().getString(R.string.wrong_path_message), ShadowToast.getTextOfLatestToast());

        path.setValue(prefs.get().getString(R.string.add_path));
        idle();
        chooser = tab(DirectoryChooserFragment.class);
        // Cancelling closes the chooser as well.
        recording.onCancelChooser();
        idle();
        assertFalse(chooser.isAdded());
    }

    @Test
    public void darkModeRecreatesTheMainScreenDark() {
        MainActivity light = main.get();
        ((CheckBoxPreference) tab(PreferenceOtherFragment.class)
                .findPreference("dark_mode_enabled_preference")).setChecked(true);
        // Checking dark mode recreates MainActivity once the posted work runs.
        idle();

        assertNotSame(light, main.get());
        TypedValue icon = new TypedValue();
        main.get().getTheme().resolveAttribute(R.attr.pro2Icon, icon, true);
        // The new instance's theme resolves pro2Icon to the white diamond.
        assertEquals(R.drawable.diamond_white, icon.resourceId);
    }
}
