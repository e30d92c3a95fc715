/*
 * Feeds NotifyService two built RemoteMessages directly, without Firebase delivery. It checks that
 * only a pushType of "notify" posts a notification, and that this notification uses the subtitle
 * as its text, has the VMBRecorder channel and carries an immutable content intent that opens
 * MainActivity.
 */
package voicerecorder.audiorecorder.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

    @Test
    public void aNotifyPushPostsItsSubtitleOthersOnlyLog() {
        // MainActivity is started first; as MainActivityTest shows, its start-up creates the
        // VMBRecorder channel.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();

        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("pushType", "update").addData("subtitle", "Ignored").build());
        // An update push must post nothing, even when it has a subtitle.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("pushType", "notify").addData("subtitle", "New voices").build());
        // get(0) is the notify push's notification, since the update push posted none.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("VMBRecorder", notification.getChannelId());
        assertEquals("New voices", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Android 12 refuses a PendingIntent without a mutability flag
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }
}
