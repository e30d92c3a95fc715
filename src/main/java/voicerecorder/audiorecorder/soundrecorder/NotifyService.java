/*
 * Receives Firebase Cloud Messaging messages and, when the data payload has pushType "notify",
 * plays the default notification sound and posts a high-priority notification whose text is the
 * payload's subtitle and whose tap opens MainActivity in a fresh task. Notification payloads are
 * only logged.
 */
package voicerecorder.audiorecorder.soundrecorder;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NotifyService extends FirebaseMessagingService {

    final String TAG = "##NOTIFY###";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> params =  remoteMessage.getData();
            String pushType = params.get("pushType");

            // Putting the constant first keeps a message without a pushType key from throwing; any
            // other pushType value is ignored.
            if("notify".equals(pushType)){
                showNotify(params);
            }

        }

        if(remoteMessage.getNotification() != null) {
            Log.d(TAG,"Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {}

    public void showNotify(Map<String, String> params) {

        // A sound failure is only printed, so the notification is still posted.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TASK drops the
        // activities already in that task so MainActivity opens on its own.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Android 12 requires a mutability flag; FLAG_IMMUTABLE exists from Android 6.
        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

        // Request code 0: every notification gets the same PendingIntent for MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, pendingFlags);

        // The subtitle fills both the collapsed text and the expanded BigTextStyle body.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "VMBRecorder")
                .setSmallIcon(R.drawable.ic_home)
                .setContentTitle("VoiceRecorder")
                .setContentText(params.get("subtitle"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(params.get("subtitle")))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOngoing(false);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The fixed id 1 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(1, nb.build());
    }

}
