/*
 * Receives Firebase Cloud Messaging pushes and reacts to each one in two independent ways. A
 * message with a data payload schedules a job that runs MyJobService through the Google Play job
 * dispatcher. A message with a notification part posts a system notification carrying that body,
 * unless the stored "enable_notification" preference is false. Both checks run on the same
 * message, so one push can do both.
 */
package ru.prileria.rateme.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.prileria.rateme.AuthActivity;
import ru.prileria.rateme.R;
import ru.prileria.rateme.util.Storage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any non-empty data map schedules the job; only its size is read here, never its
        // contents.
        if (remoteMessage.getData().size() > 0) {
            scheduleJob();
        }
        // This is checked separately from the data branch, so a message with both parts schedules
        // the job and also shows a notification.
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    private void scheduleJob() {
        // A new dispatcher is built on every call. The builder sets only the service and a tag,
        // with no trigger or constraints, so the dispatcher's defaults decide when the job runs.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    private void sendNotification(String messageBody) {
        // A preference that was never stored counts as enabled, so notifications show until the
        // setting is saved as false.
        if (Storage.getBoolean("enable_notification", true)) {
            Intent intent = new Intent(this, AuthActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping opens AuthActivity. FLAG_ACTIVITY_CLEAR_TOP removes activities above an
            // existing instance, and FLAG_ONE_SHOT lets the pending intent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The vibrate array alternates off and on times in milliseconds. {0, 300, 0, 300, 0,
            // 300} gives three back-to-back 300 ms pulses, 900 ms of vibration in all.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.notification)
                    .setLargeIcon(largeIcon)
                    .setContentTitle("RateMe")
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[]{0, 300, 0, 300, 0, 300})
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 means each new notification replaces the previous one instead of
            // stacking beside it.
            if (notificationManager != null) notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
