/*
 * Loads the other-settings screen from XML, fills in summaries once at creation, then keeps them
 * current through a shared-preferences listener that is registered only while the fragment is
 * resumed. A change to the dark-mode key also reloads the app-wide settings and broadcasts a
 * THEME_CHANGED intent.
 */
package pl.com.solrolia.fragments.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;

/**
 * Settings outside recording: theme, messages, background work, warnings and automatic deletion.
 * Each summary shows the stored value.
 */
public class PreferenceOtherFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_other);

        // Only the children of the screen's first entry, cast to a group, get summaries at
        // creation; preferences outside it get one only after they change.
        PreferenceGroup group = (PreferenceGroup) getPreferenceScreen().getPreference(0);
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            updateSummary(group.getPreference(i));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so changes made while the screen is hidden
        // trigger no callback here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference gives null for a key not on this screen; updateSummary then does nothing,
        // since null fails every instanceof.
        updateSummary(findPreference(key));

        if ("dark_mode_enabled_preference".equals(key)) {
            // The reload comes before the broadcast, so anything reading PreferencesLoader in
            // response sees the new theme.
            MyApplication.getPreferencesLoader().load();
            getActivity().sendBroadcast(new Intent("THEME_CHANGED"));
        }
    }

    private void updateSummary(Preference preference) {
        if (preference instanceof ListPreference) {
            // A list shows the label of the chosen entry rather than its stored value, text shows
            // the text itself, and a check box shows enabled or disabled; any other type keeps its
            // XML summary.
            preference.setSummary(((ListPreference) preference).getEntry());
        } else if (preference instanceof EditTextPreference) {
            preference.setSummary(((EditTextPreference) preference).getText());
        } else if (preference instanceof CheckBoxPreference) {
            preference.setSummary(((CheckBoxPreference) preference).isChecked() ? R.string.enabled : R.string.disabled);
        }
    }
}
