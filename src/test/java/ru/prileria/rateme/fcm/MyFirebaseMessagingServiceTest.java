/*
 * Hands MyFirebaseMessagingService three RemoteMessages built from raw bundles and checks the
 * notifications through Robolectric's shadow manager. A notification payload posts one
 * notification whose tap opens AuthActivity, and starts no service. The same payload posts nothing
 * while the stored enable_notification flag is false. A data-only payload starts MyJobService and
 * posts nothing.
 */
package ru.prileria.rateme.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.prileria.rateme.AuthActivity;
import ru.prileria.rateme.util.Storage;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * JUnit makes a new instance for each test, so these fields are built against that test's
     * Robolectric application.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void notificationPayloadNotifiesUnlessTurnedOffAndDataPayloadStartsTheJob() {
        Bundle push = new Bundle();
        // gcm.n.e set to "1" marks the bundle as carrying a notification payload, and gcm.n.body
        // is its text.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.body", "hi");
        service.onMessageReceived(new RemoteMessage(push));
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("hi", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AuthActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Clearing the first notification means the next check sees only what the muted message
        // posts.
        manager.cancelAll();
        Storage.addBoolean("enable_notification", false);
        try {
            service.onMessageReceived(new RemoteMessage(push));
        } finally {
            Storage.clear("enable_notification");
        }
        assertTrue(notifications.getAllNotifications().isEmpty());

        Bundle data = new Bundle();
        // A bundle with no gcm.n keys is a data-only message; k and v are arbitrary.
        data.putString("k", "v");
        service.onMessageReceived(new RemoteMessage(data));
        // The job runs by starting MyJobService, which the shadow application records as the next
        // started service.
        assertEquals(MyJobService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
