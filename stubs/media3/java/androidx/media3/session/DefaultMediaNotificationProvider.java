// Stand-in for androidx.media3 (not served here): it creates the media notification's channel
// with the id and name the service gives; the media notification itself is the system's part.
package androidx.media3.session;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class DefaultMediaNotificationProvider {
    final String channelId;

    private DefaultMediaNotificationProvider(String channelId) {
        this.channelId = channelId;
    }

    public static final class Builder {
        private final Context context;
        private String channelId = "default_channel_id";
        private int channelNameRes;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder setChannelName(int channelNameRes) {
            this.channelNameRes = channelNameRes;
            return this;
        }

        public DefaultMediaNotificationProvider build() {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(channelId,
                        context.getString(channelNameRes), NotificationManager.IMPORTANCE_LOW));
            }
            return new DefaultMediaNotificationProvider(channelId);
        }
    }
}
