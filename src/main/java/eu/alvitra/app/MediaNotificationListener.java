package eu.alvitra.app;

import android.service.notification.NotificationListenerService;

/**
 * Declared only so that the user can grant notification access, which is what lets
 * {@link MediaSessions} see the phone's active media sessions. It needs no callbacks.
 */
public class MediaNotificationListener extends NotificationListenerService {
}
