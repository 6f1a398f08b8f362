package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification compat class under its obfuscated name: its
 * builder d hands on to android.app.Notification.Builder.
 */
public final class w {
    public static class d {
        private final Notification.Builder builder;
        /** The content intent, applied when the notification is built. */
        public PendingIntent d;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Cancels the notification when it is tapped. */
        public d a() {
            builder.setAutoCancel(true);
            return this;
        }

        /** Title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Builds the notification. */
        public Notification b() {
            builder.setContentIntent(d);
            return builder.build();
        }
    }
}
