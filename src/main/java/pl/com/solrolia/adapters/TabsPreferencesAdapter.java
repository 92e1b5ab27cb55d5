/*
 * Supplies the two pages of a tabbed preferences screen: recording settings at position 0 and
 * other settings at position 1.
 */
package pl.com.solrolia.adapters;

import android.app.FragmentManager;
import android.preference.PreferenceFragment;
import android.support.v13.app.FragmentPagerAdapter;

import pl.com.solrolia.fragments.preferences.PreferenceOtherFragment;
import pl.com.solrolia.fragments.preferences.PreferenceRecordingFragment;

public class TabsPreferencesAdapter extends FragmentPagerAdapter {

    public TabsPreferencesAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public PreferenceFragment getItem(int i) {
        // A fresh fragment is built when the pager asks for a page; getCount keeps requests to 0
        // and 1, so the null branch is not reached.
        switch (i) {
            case 0: return new PreferenceRecordingFragment();
            case 1: return new PreferenceOtherFragment();
            default: break;
        }
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
