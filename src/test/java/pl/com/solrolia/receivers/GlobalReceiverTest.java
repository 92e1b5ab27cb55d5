/*
 * Sends broadcasts whose actions start with eu.solrolia.pro. to the app and checks how it answers.
 * Without pro it only shows a toast. After FakeStore.ownPro() it starts RecordingService, opens
 * RecordingActivity with autoStart, and replies with a RECORDING_STATUS broadcast. The send helper
 * idles the main looper after each broadcast, so the receiver has run before any assertion.
 */
package pl.com.solrolia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.com.solrolia.FakeStore;
import pl.com.solrolia.R;
import pl.com.solrolia.activities.RecordingActivity;
import pl.com.solrolia.services.RecordingService;

@RunWith(RobolectricTestRunner.class)
public class GlobalReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void freeModeOnlyTellsEventsArePro() {
        // Cleared first so the null check below sees only what this broadcast started.
        shadowOf(app).clearStartedServices();
        send("START_BACKGROUND_RECORDING");
        assertEquals(app.getString(R.string.events_only_in_pro), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void proEventsStartRecordingAndAnswerStatus() {
        FakeStore.ownPro();
        shadowOf(app).clearStartedServices();
        send("START_BACKGROUND_RECORDING");
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        send("START_RECORDING");
        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), activity.getComponent().getClassName());
        // The default here is false, so this passes only when the extra is set to true.
        assertTrue(activity.getBooleanExtra("autoStart", false));

        // RecordingService was only requested and never created, so the reply is expected to
        // report not recording.
        send("CHECK_RECORDING_STATUS");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent status = sent.get(sent.size() - 1);
        assertEquals("eu.solrolia.pro.RECORDING_STATUS", status.getAction());
        // The default here is true, so this passes only when the extra is present and false.
        assertFalse(status.getBooleanExtra("isRecording", true));
    }

    private void send(String event) {
        app.sendBroadcast(new Intent("eu.solrolia.pro." + event));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
