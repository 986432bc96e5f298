/*
 * Turns NotificationHelper's type keys into ChannelPolicy objects and keeps the Android
 * notification channels behind them in line with the requested sound. createPolicy() picks a
 * single-id or multiple-id policy, whose constructor and updateSound() call getOrCreateChannel().
 * That method reuses a channel with a matching sound, deletes prefix-matched ones with another
 * sound, and otherwise has createChannel() register a new one under an id from buildChannelId().
 * Each policy then chooses a basic or picture builder and rotates notification ids within its own
 * range. Unknown types get a policy whose builders show nothing.
 */
package app.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import de.inFrankenNews.news.R;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Notifications
 */
public abstract class NotificationPolicyFactory extends NotificationHelper {

    private NotificationManager notificationManager;

    protected NotificationPolicyFactory() {
        super();
    }

    public abstract String getDefaultTitle();
    public abstract int getSmallIcon();

    @Override
    protected NotificationPolicy createPolicy(final String type, Uri defaultSound) {
        if (type == null) {
            return null;
        }

        // The silent multiple type is tested first because NO_MAIN_MULTIPLE is a prefix of its key
        // and would otherwise claim it.
        if (type.startsWith(NO_MAIN_MULTIPLE_SILENT)) {
            // Multiple policies rotate ids 100 to 199. Silent ones get a null sound, so their
            // channel is looked up by its exact id.
            return new MultipleChannelPolicy("mainMultipleSilentNotificationChannel", 100, 100, null);
        }

        if (type.startsWith(NO_MAIN_MULTIPLE)) {
            return new MultipleChannelPolicy("mainMultipleNotificationChannel", 100, 100, defaultSound);
        }

        if (type.startsWith(NO_MAIN_SILENT)) {
            // Single policies have a one-id range starting at 1, so each new notification replaces
            // the previous one of that type.
            return new SingleChannelPolicy("mainSilentNotificationChannel", 1, null);
        }

        if (type.startsWith(NO_MAIN_SINGLE)) {
            return new SingleChannelPolicy("mainSingleNotificationChannel", 1, defaultSound);
        }

        // Fallback for unrecognised types: it has no channel, icon or title, and its builders'
        // show() posts nothing.
        return new NotificationPolicy() {
            @Override
            public String getChannelId() {
                return null;
            }

            @Override
            public void updateSound(Uri sound) {

            }

            @Override
            public NotificationBuilder createBuilder(Intent intent, Map<String, String> data) {
                return new NotificationBuilder(this, intent) {
                    @Override
                    public boolean show() {
                        // do nothing
                        return false;
                    }
                };
            }

            @Override
            public int getSmallIcon() {
                return 0;
            }

            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public int nextNotificationId() {
                return 0;
            }
        };

    }

    @TargetApi(Build.VERSION_CODES.O)
    protected NotificationChannel createChannel(String id, Uri sound) {

        // The sound-capable ids are matched by prefix so that ids extended with a _SOUND_ suffix
        // by buildChannelId still select their branch; the silent ids are compared exactly.
        if (id.startsWith("mainSingleNotificationChannel")) {
            CharSequence name = App.getInstance().getString(R.string.mainSingleNotificationChannelName);
            String description = App.getInstance().getString(R.string.mainSingleNotificationChannelDescription);
            // High importance lets single notifications appear as heads-up alerts; the other
            // channels use default importance.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            // A custom sound is attached only when it differs from the default tone; a channel
            // left without setSound keeps the platform's default notification sound.
            if (sound != null && !RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(sound)) {
                channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }

            getNotificationManager().createNotificationChannel(channel);

            return channel;
        }

        if (id.startsWith("mainMultipleNotificationChannel")) {
            CharSequence name = App.getInstance().getString(R.string.mainMultipleNotificationChannelName);
            String description = App.getInstance().getString(R.string.mainMultipleNotificationChannelDescription);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            if (sound != null && !RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(sound)) {
                channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }

            getNotificationManager().createNotificationChannel(channel);

            return channel;
        }

        if (id.equals("mainSilentNotificationChannel")) {
            CharSequence name = App.getInstance().getString(R.string.mainSilentNotificationChannelName);
            String description = App.getInstance().getString(R.string.mainSilentNotificationChannelDescription);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("mainSilentNotificationChannel", name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setSound(null, null);

            getNotificationManager().createNotificationChannel(channel);

            return channel;
        }

        if (id.equals("mainMultipleSilentNotificationChannel")) {
            CharSequence name = App.getInstance().getString(R.string.mainMultipleSilentNotificationChannelName);
            String description = App.getInstance().getString(R.string.mainMultipleSilentNotificationChannelDescription);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("mainMultipleSilentNotificationChannel", name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setSound(null, null);

            getNotificationManager().createNotificationChannel(channel);

            return channel;
        }


        // Any other id falls back to the platform's "miscellaneous" channel, which is created here
        // only if it does not exist yet, so the id passed in is not used.
        final String DEFAULT = "miscellaneous";

        NotificationChannel channel = getNotificationManager().getNotificationChannel(DEFAULT);
        if (channel == null) {
            CharSequence name = App.getInstance().getString(R.string.default_notification_channel_name);
            String description = App.getInstance().getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            channel = new NotificationChannel(DEFAULT, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            getNotificationManager().createNotificationChannel(channel);
        } else {
            // channel got already created, do nothing
        }

        return channel;
    }

    /**
     * Appends the last path segment of a non-default sound to the tag. For example,
     * mainSingleNotificationChannel with a sound whose last segment is chime becomes
     * mainSingleNotificationChannel_SOUND_chime. A null or default sound, or a URI with no usable
     * segment, leaves the tag unchanged.
     */
    protected String buildChannelId(String tag, Uri sound) {
        if (tag == null) {
            return null;
        }

        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (sound == null || sound.equals(defaultUri)) {

        } else {
            List<String> segments = sound.getPathSegments();
            if (segments != null && segments.size() > 0) {
                String soundName = segments.get(segments.size() - 1);
                if (soundName != null && soundName.length() > 0) {
                    tag += "_SOUND_" + soundName;
                }
            }
        }

        return tag;
    }

    /**
     * Android does not let an app change a channel's sound after creation, so each distinct sound
     * gets its own channel id, and this method finds or replaces that channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    protected final NotificationChannel getOrCreateChannel(String baseId, Uri sound) {
        if (baseId == null) {
            return null;
        }

        NotificationChannel channel = null;
        // Without a sound, only the exact base id is looked up, so sound-suffixed siblings are
        // neither reused nor deleted.
        if (sound == null) {
            channel = getNotificationManager().getNotificationChannel(baseId);
        } else {
            // The list is copied first because the loop deletes channels as it goes.
            List<NotificationChannel> channels = new ArrayList<>(getNotificationManager().getNotificationChannels());
            for (NotificationChannel c : channels) {
                String id = c.getId();
                if (!id.startsWith(baseId)) {
                    continue;
                }


                // Each channel sharing the prefix whose sound is missing or different is deleted,
                // and a matching one is kept. For example, for mainMultipleNotificationChannel
                // with sound chime, a leftover _SOUND_bell channel is removed and a _SOUND_chime
                // one is reused.
                if (c.getSound() == null || !c.getSound().equals(sound)) {
                    // drop channel
                    getNotificationManager().deleteNotificationChannel(c.getId());
                } else {
                    channel = c;
                }
            }
        }


        // Nothing matched, so a new channel is registered; createChannel returns the fallback
        // channel for an id it does not know.
        if (channel == null) {
            // we need to create the channel
            channel = createChannel(buildChannelId(baseId, sound), sound);
        }

        return channel;
    }

    protected NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @Override
    protected boolean shouldIgnore(NotificationInfo info) {
        return false;
    }

    protected class MultipleChannelPolicy extends ChannelPolicy {
        protected MultipleChannelPolicy(String id, int idRange, int startValue, Uri sound) {
            super(id, idRange, startValue, sound);
        }
    }

    protected class SingleChannelPolicy extends ChannelPolicy {

        protected SingleChannelPolicy(String id, int startValue, Uri sound) {
            super(id, 1, startValue, sound);
        }
    }

    /**
     * As an inner class, each instance reaches its factory for the title, icon and notification
     * manager. On API 26 and later, constructing one already looks up or registers its channel.
     */
    public class ChannelPolicy implements NotificationPolicy {

        /**
         * Channel identification which determines its sound and vibration attributes
         */
        protected String channelId;

        /**
         * The base id to use
         */
        protected int baseId;

        /**
         * The range of ids available for this channel
         */
        protected int idRange;

        protected NotificationChannel channel;

        protected ChannelPolicy(String id, int idRange, int startValue, Uri sound) {
            this.channelId = id;
            this.idRange = idRange;
            this.baseId = startValue;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = getOrCreateChannel(id, sound);
            }
        }

        /**
         * Uses a picture notification when the data carries a media URL.
         */
        @Override
        public NotificationBuilder createBuilder(Intent intent, Map<String, String> data) {
            // The picture builder is chosen only for a non-empty media-url value. The map is not
            // passed on to the builder, so callers still need setData for the picture builder to
            // find the URL.
            final String pictureUrl;
            if (data != null) {
                pictureUrl = data.get("media-url");
            } else {
                pictureUrl = null;
            }

            if (pictureUrl != null && pictureUrl.length() > 0) {
                return new PictureNotificationPolicy(this, intent);
            }

            return new BasicNotificationPolicy(this, intent);
        }

        public NotificationPolicyFactory getOwner() {
            return NotificationPolicyFactory.this;
        }

        @Override
        public String getTitle() {
            return getDefaultTitle();
        }

        @Override
        public int getSmallIcon() {
            return getOwner().getSmallIcon();
        }

        @Override
        public String getChannelId() {
            // Below API 26 the configured base id is returned. From 26 on, the id of the resolved
            // channel is returned, which may carry a _SOUND_ suffix.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channel != null) {
                    return channel.getId();
                }
            }
            return channelId;
        }

        @Override
        public void updateSound(Uri sound) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Passes the base id, so a new sound reruns the prefix search and can replace the
                // previous channel.
                channel = getOrCreateChannel(channelId, sound);
            }
        }

        @Override
        public synchronized int nextNotificationId() {
            // Example with range 100 from 100: endValue is 200. With nothing stored, the call
            // returns 100 and stores 101; with 199 stored, it returns 199 and wraps the stored
            // value to 100. A single policy (range 1 from 1) has endValue 2 and always returns 1.
            // Values are kept per base channel id in preferences, and synchronized stops
            // concurrent callers on one policy from getting the same id.
            int endValue = baseId + idRange;
            SharedPreferences settings = App.getInstance().getPreferences("BaseNotificationPolicyChannelNextNotificationId");
            int currentValue = settings.getInt(channelId, baseId);
            int nextValue = currentValue + 1;
            if (nextValue >= endValue) {
                nextValue = baseId;
            }

            settings.edit().putInt(channelId, nextValue).apply();
            return currentValue;
        }
    }

}
