package pl.com.solrolia.fragments.preferences;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.acra.ACRA;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.dialogs.BuyProDialog;
import pl.com.solrolia.dialogs.PreferenceChangedDialog;
import pl.com.solrolia.helpers.Logger;

/**
 * Settings screen for recording and advanced options. It keeps list, text and checkbox summaries
 * in step with the stored values, resets some list choices in the free version, and lets the user
 * pick a custom save folder through a directory chooser.
 */
public class PreferenceRecordingFragment extends PreferenceFragment implements android.content.SharedPreferences.OnSharedPreferenceChangeListener, DirectoryChooserFragment.OnFragmentInteractionListener {

    ListPreference pathListPreference = null;
    private DirectoryChooserFragment mDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_recording);
        addPreferencesFromResource(R.xml.prefs_advanced_settings);

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The cast assumes the "path_preference" entry in the loaded XML is a ListPreference. A
        // different type makes the cast throw.
        pathListPreference = (ListPreference) findPreference("path_preference");

        // load all available paths to save videos
        loadPathsToSpinner();

        // Paths must be loaded first, because setValueIndex(0) picks from the entry values that
        // loadPathsToSpinner sets. The list always holds at least the "add path" entry, so index 0
        // exists.
        if(pathListPreference.getValue() == null || pathListPreference.getValue().length() == 0) {
            pathListPreference.setValueIndex(0);
        }

        // load all available resolutions to list before reloading preferences
        loadAvailableResolutions();

        /**
         * reloads preferences and refreshes their summaries on this list
         */
        reloadPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // This fires for every stored key, including changes made by setValue inside
        // updatePreference. A free-version reset therefore re-enters here once with an allowed
        // value and stops. Keys not on this screen give null, which matches no instanceof and is
        // ignored.
        updatePreference(findPreference(key), false);
    }


    /**
     * updates all preferences from this list
     */
    private void reloadPreferences() {
        // Only top-level items and direct children of top-level groups are refreshed. A group
        // nested deeper is passed to updatePreference, which ignores it.
        PreferenceScreen screen = getPreferenceScreen();

        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                for (int j = 0; j < preferenceGroup.getPreferenceCount(); j++) {
                    Preference singlePreference = preferenceGroup.getPreference(j);
                    updatePreference(singlePreference, true);
                }
            } else {
                updatePreference(preference, true);
            }
        }
    }

    /**
     * with this method we can get value from every preference in this list
     *
     * @param preference - preference to reload
     * @param isOnLoad - true when called while loading the list
     */
    private void updatePreference(Preference preference, boolean isOnLoad) {
        // isOnLoad suppresses the resolution dialog, the folder chooser, the advanced toast and
        // the numeric defaults. The free-version checks ignore it, so a stored pro-only value also
        // shows the dialog and is reset during the initial load.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;

            // if it is not on the load and it is a resolution then show dialog
            if (listPreference.getKey().contains("resolution_preference") && !isOnLoad) {
                // displaying information about changing resolution
                new PreferenceChangedDialog(getActivity()).show();

            }

            // if add path was clicked
            if (listPreference.getKey().contains("path_preference") && !isOnLoad &&
                    listPreference.getValue().equals(getText(R.string.add_path))) {

                // use the Builder class for convenient dialog construction
                DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                        .newDirectoryName("SolroLia")
                        .allowNewDirectoryNameModification(true)
                        .initialDirectory("/")
                        .build();

                // we set the default path while editing
                listPreference.setValue(StaticFunctions.getDefaultPath());

                // The value was already set back to the default path, so the "add path" entry is
                // never left stored. The chooser cannot be cancelled by touch, so it only closes
                // through onSelectDirectory or onCancelChooser, which both dismiss mDialog.
                mDialog = DirectoryChooserFragment.newInstance(config);
                mDialog.setDirectoryChooserListener(this);
                mDialog.setCancelable(false);
                mDialog.show(getActivity().getFragmentManager(), null);
            }

            // if it is free version and someone selects 'no limit', '45 min' then we set on '30 min'
            if(listPreference.getKey().contains("duration_preference") && StaticFunctions.isFree() && (listPreference.getValue().equals("0") || listPreference.getValue().equals("45"))) {
                // show dialog information
                BuyProDialog buyProDialog = new BuyProDialog(getActivity());
                // setLayout is called before show so the dialog spans the full width.
                buyProDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buyProDialog.show();
                // "30" is outside the blocked set, so the re-entrant call through the change
                // listener leaves it in place.
                listPreference.setValue("30");
            }

            // users can't select 0, 3, 5, 10 files in free version
            if(listPreference.getKey().contains("record_files_preference") && StaticFunctions.isFree() && Arrays.asList("0", "3", "5", "10").contains(listPreference.getValue())) {
                // show dialog information
                BuyProDialog buyProDialog = new BuyProDialog(getActivity());
                buyProDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buyProDialog.show();
                // "2" is outside the blocked set, so the re-entrant call keeps it.
                listPreference.setValue("2");
            }

            if(listPreference.getKey().contains("auto_taking_photos_preference") && StaticFunctions.isFree() && Arrays.asList("5", "10", "20").contains(listPreference.getValue())) {
                // show dialog information
                BuyProDialog buyProDialog = new BuyProDialog(getActivity());
                buyProDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buyProDialog.show();
                // "0" is outside the blocked set, so the re-entrant call keeps it.
                listPreference.setValue("0");
            }

            // set text to information
            listPreference.setSummary(listPreference.getEntry());

        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;

            // we set a default location so as force a path editing
            if (editTextPreference.getKey().contains("path_preference")) {
                if (editTextPreference.getText().length() == 0) {
                    File file = Environment.getExternalStorageDirectory();
                    // we set default path
                    if (file.exists() && file.canWrite()) {
                        editTextPreference.setText(file.getAbsolutePath() + "/SolroLia/");
                    }
                }

            } else if (editTextPreference.getKey().contains("frame_rate_preference")) { // frame rate preference
                // set default value to text box
                if ((editTextPreference.getText().length() == 0 || Integer.parseInt(editTextPreference.getText()) <= 0) && !isOnLoad) {
                    // An empty value, or one of 0 or below, becomes 30, but only after a user
                    // edit. The initial load leaves the stored text as it is.
                    editTextPreference.setText("30");
                }
            } else if (editTextPreference.getKey().contains("bitrate_short_preference")) { // bitrate short preference
                // set default value to text box
                if ((editTextPreference.getText().length() == 0 || Integer.parseInt(editTextPreference.getText()) <= 0) && !isOnLoad) {
                    editTextPreference.setText("3");
                }
                editTextPreference.setSummary(editTextPreference.getText() + " Mbps");
                // This returns early so the plain summary below does not overwrite the unit, e.g.
                // "3" shows as "3 Mbps".
                return;
            }

            // show an actual text information
            editTextPreference.setSummary(editTextPreference.getText());

        } else if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

            // checking whether preference is turned on or off
            if (checkBoxPreference.isChecked()) {
                checkBoxPreference.setSummary(R.string.enabled);

                // message about the risk of using advanced settings on unknown devices
                if (checkBoxPreference.getKey().contains("advanced_preference") && !isOnLoad) {
                    // The toast appears only when the user switches the option on, not on the
                    // initial refresh.
                    Toast.makeText(preference.getContext(), R.string.advanced_enable, Toast.LENGTH_LONG).show();
                }

            } else {
                checkBoxPreference.setSummary(R.string.disabled);
            }
        }
    }

    /**
     * loads all supported resolutions by camera
     */
    private void loadAvailableResolutions() {
        // This must run before reloadPreferences so the resolution summary is looked up among the
        // new entries. Any exception, including one from opening the camera, falls back to the
        // bundled resolution arrays and is reported through ACRA.
        ListPreference pref_res_list = (ListPreference) findPreference("resolution_preference");

        Camera camera = null;
        try {
            camera = Camera.open();
            Camera.Parameters params = camera.getParameters();
            List<Camera.Size> sizes = params.getSupportedVideoSizes();

            // for some devices, getSupportedVideoSizes returns NULL
            // we use the preview sizes instead
            if (sizes == null) {
                sizes = params.getSupportedPreviewSizes();
            }

            camera.release();
            camera = null;

            String[] resolutionsStrings = new String[sizes.size()];

            int index = 0;
            for (Camera.Size size : sizes) {
                // Each size becomes "widthxheight", e.g. 1920x1080, which is used as both the
                // label and the stored value.
                String tempSize = size.width + "x" + size.height;
                Logger.info(tempSize);
                resolutionsStrings[index] = tempSize;
                index++;
            }

            pref_res_list.setEntries(resolutionsStrings);
            pref_res_list.setEntryValues(resolutionsStrings);
        } catch (Exception e) {
            // a camera that opened but could not be read is released for later recordings
            if (camera != null) {
                camera.release();
            }
            // send exception report
            ACRA.getErrorReporter().handleException(e);

            pref_res_list.setEntries(getResources().getStringArray(R.array.resolution_list_preference));
            pref_res_list.setEntryValues(getResources().getStringArray(R.array.resolution_list_values_preference));
        }

        // When nothing is stored yet, the first entry is selected. A stored value that is missing
        // from the new list is kept unchanged.
        if (pref_res_list.getValue() == null) {
            pref_res_list.setValueIndex(0);
        }
    }

    /**
     * loads all the paths to the spinner of optional paths
     */
    private void loadPathsToSpinner() {
        // Entries are built in this order: the SolroLia folder on primary external storage if
        // it is writable, each app files directory (null entries for unavailable volumes are
        // skipped), the stored custom path if it is not already listed, and finally the "add path"
        // option.
        File[] paths = ContextCompat.getExternalFilesDirs(getActivity().getApplicationContext(), null);

        ArrayList<String> pathList = new ArrayList<>();

        File file = Environment.getExternalStorageDirectory();
        // we set default path
        if (file.exists() && file.canWrite()) {
            pathList.add(file.getAbsolutePath() + "/SolroLia/");
        }

        for (File path : paths) {
            if (path != null) {
                pathList.add(path.getAbsolutePath());
            }
        }

        // The stored path is appended so that a custom folder chosen earlier stays selectable.
        if (pathListPreference.getValue() != null && pathListPreference.getValue().length() != 0) {
            String userElement = pathListPreference.getValue();
            boolean contains = false;

            for (String p : pathList) {
                if (userElement.equals(p)) {
                    contains = true;
                }
            }

            if (!contains) {
                pathList.add(userElement);
            }

        }

        // option to add a custom path
        pathList.add((String) getText(R.string.add_path));

        String[] entries = new String[pathList.size()];
        for (int i = 0; i < pathList.size(); i++) {
            entries[i] = pathList.get(i);
        }

        pathListPreference.setEntries(entries);
        pathListPreference.setEntryValues(entries);
    }

    @Override
    public void onSelectDirectory(String s) {
        savePathPreference(s);
        mDialog.dismiss();
    }

    @Override
    public void onCancelChooser() {
        // Cancelling stores the default path and passes it through the same read/write check as a
        // chosen folder.
        savePathPreference(StaticFunctions.getDefaultPath());
        mDialog.dismiss();
    }

    /**
     * saves user path on full path
     *
     * @param s path to the folder
     */
    private void savePathPreference(String s) {
        // check the availability of directory
        File file = new File(s);

        // mkdir creates only the last path segment. If the parents are missing or creation fails,
        // the check below falls back to the default path.
        if (!file.exists()) {
            file.mkdir();
        }

        // if you cannot read and write to a folder then display alert message and set default value
        if (!file.canRead() || !file.canWrite()) {
            s = StaticFunctions.getDefaultPath();
            // show alert that folder cannot be read
            Toast.makeText(getActivity(), R.string.wrong_path_message, Toast.LENGTH_LONG).show();
        }

        // save path in preferences
        pathListPreference.setValue(s);

        // display path in list
        pathListPreference.setSummary(pathListPreference.getValue());

        // save path in preferences
        getPreferenceScreen().getSharedPreferences().edit().putString("path_preference", s).apply();

        // reload paths on spinner
        loadPathsToSpinner();
    }
}
