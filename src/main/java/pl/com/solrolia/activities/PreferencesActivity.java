/*
 * Hosts the settings fragments in a ViewPager with two tab views that jump to pages 0 and 1, and
 * treats up like back with a slide-out to the right.
 */
package pl.com.solrolia.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.adapters.TabsPreferencesAdapter;
import pl.com.solrolia.helpers.Theme;

/**
 * Settings in two tabs. Leaving the screen reloads the settings for the next recording.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the inflated views take it.
        setTheme(Theme.INSTANCE.get());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ViewPager pager = findViewById(R.id.pager);
        // The framework fragment manager, matching the framework PreferenceFragment base of the
        // settings fragments.
        pager.setAdapter(new TabsPreferencesAdapter(getFragmentManager()));
        findViewById(R.id.tabRecording).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(0);
            }
        });
        findViewById(R.id.tabOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(1);
            }
        });
    }

    @Override
    protected void onPause() {
        // Settings are reloaded on every pause, not only on leaving, so whatever changed in either
        // tab is in the shared PreferencesLoader before another screen reads it.
        MyApplication.getPreferencesLoader().load();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
