/*
 * Robolectric tests of the about screen, driving its views by id and reading what they start from
 * the shadow activity. They check that the contact rows launch the right intents and that up
 * closes the screen. They also check that the free events list sits under a mask, with rows that
 * do nothing and a button that opens BuyProDialog. With pro owned through FakeStore, the mask is
 * gone and a row copies its action to the clipboard.
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.com.solrolia.activities.AboutActivity;
import pl.com.solrolia.dialogs.BuyProDialog;
import pl.com.solrolia.fragments.about.AboutContactFragment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private AboutActivity open() {
        // setup runs create, start, post-create, resume and visible, so the fragments are attached
        // before anything is clicked.
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private Intent click(AboutActivity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity consumes the recorded starts in order, so each click's result
        // must be read before the next click.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void contactRowsStartTheirIntentsAndUpCloses() {
        AboutActivity activity = open();
        Intent chooser = click(activity, R.id.sendEmail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The scheme-specific part is the bare address after mailto:.
        assertEquals(AboutContactFragment.EMAIL, mail.getData().getSchemeSpecificPart());
        assertEquals(AboutContactFragment.EMAIL_TITLE, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The store row opens the app's own listing, found by package name.
        assertEquals("market://details?id=" + activity.getPackageName(), click(activity, R.id.googlePlay).getDataString());
        for (int id : new int[] {R.id.facebook, R.id.website, R.id.donation, R.id.otherApps, R.id.privacyPolicy}) {
            Intent view = click(activity, id);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The web rows are only checked to open some http or https link.
            assertTrue(view.getDataString().startsWith("http"));
        }

        // Up goes through onBackPressed, which finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeEventsListUnderMaskWhoseButtonOffersPro() {
        AboutActivity activity = open();
        LinearLayout first = activity.findViewById(R.id.firstLinearLayout);
        LinearLayout second = activity.findViewById(R.id.secondLinearLayout);
        // Four rows in the first column and five in the second; changing the events list means
        // changing these counts.
        assertEquals(4, first.getChildCount());
        assertEquals(5, second.getChildCount());
        for (LinearLayout column : new LinearLayout[] {first, second}) {
            for (int i = 0; i < column.getChildCount(); i++) {
                View row = column.getChildAt(i);
                // Only the last row of each column hides its divider line.
                assertEquals(i == column.getChildCount() - 1, row.findViewById(R.id.line).getVisibility() == View.GONE);
                // Free rows carry no click listener; copying is for pro only.
                assertFalse(row.hasOnClickListeners());
            }
        }

        assertEquals(View.VISIBLE, activity.findViewById(R.id.maskLayout).getVisibility());
        activity.findViewById(R.id.buyButton).performClick();
        // ShadowDialog tracks the latest dialog shown anywhere, so this is the one the buy button
        // opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BuyProDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void proRowCopiesItsEventName() {
        // Ownership is loaded before the screen is built, so the screen sees pro from the start.
        FakeStore.ownPro();
        AboutActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.maskLayout).getVisibility());
        LinearLayout second = activity.findViewById(R.id.secondLinearLayout);
        // The first row of the second column is the start-recording event.
        second.getChildAt(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // the action GlobalReceiver takes
        assertEquals("eu.solrolia.pro.START_RECORDING", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast puts the localised copied string before the copied action.
        assertEquals(activity.getString(R.string.copied) + ": eu.solrolia.pro.START_RECORDING", ShadowToast.getTextOfLatestToast());
    }
}
