/*
 * One Robolectric test that starts MainActivity and checks the state that start-up leaves. It
 * covers the title, the recording tab shown with the saved tab gone, the version label, a
 * RECORD_AUDIO permission request, the VMBRecorder notification channel and the ads config's
 * more-apps link.
 */
package voicerecorder.audiorecorder.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;


import com.vmb.ads_in_app.model.AdsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensTheRecordingTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Voice Recorder", ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_home).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_saved).getVisibility());
        assertEquals("Voice Recorder version 1.4", ((TextView) activity.findViewById(R.id.sRecordVersion)).getText().toString());
        // The last permission request must include RECORD_AUDIO, though it may ask for other
        // permissions with it.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The channel already exists right after setup, before any notification has been posted.
        assertNotNull(manager.getNotificationChannel("VMBRecorder"));
        assertEquals("https://play.google.com/store/apps/details?id=voicerecorder.audiorecorder.soundrecorder",
                AdsConfig.getInstance().getLink_more_apps());
    }
}
