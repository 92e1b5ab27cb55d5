/*
 * Sets up the about screen's toolbar with an up arrow, and routes up and back to the same exit
 * with a slide-out to the right; the visible content comes from the layout alone.
 */
package pl.com.solrolia.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import pl.com.solrolia.R;
import pl.com.solrolia.helpers.Theme;

/**
 * Contact links and the list of events, one fragment above the other.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, or the views inflated afterwards would not
        // take it.
        setTheme(Theme.INSTANCE.get());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so that it gets the same slide animation as the back
            // key.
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
