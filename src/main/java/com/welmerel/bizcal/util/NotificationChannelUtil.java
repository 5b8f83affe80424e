package com.welmerel.bizcal.util;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.calendar.R;

/**
 * Notification channels of the reminders (Android 8.0 and later; below that the ids are carried
 * but unused).
 *
 * Default channels: reminders, reminders that only vibrate while the ringer is silent, and other
 * notifications ("channel_misc", also the fallback when posting on a channel fails). A collection
 * with its own ringtone gets a custom channel "baseId_version"; as a channel's sound cannot change
 * once created, a new ringtone makes a new version and the old channel is deleted.
 */
public abstract class NotificationChannelUtil {

    private static final String CHANNEL_ID_REMINDER = "channel_reminder";
    private static final String CHANNEL_ID_VIBRATE_WHEN_SILENT = "channel_reminder_vibrate_when_silent";
    private static final String CHANNEL_ID_MISC = "channel_misc";

    /**
     * Versions of the custom channels by base id, shared with BaseCollection.
     */
    private static final String PREFERENCES_CHANNEL_IDS = "NotificationChannelIds";

    public static String getReminderChannelId(Context context) {
        return CHANNEL_ID_REMINDER;
    }

    public static String getVibrateWhenSilentChannelId(Context context) {
        return CHANNEL_ID_VIBRATE_WHEN_SILENT;
    }

    /**
     * Creates the default channels that are missing; existing ones keep what the user set.
     */
    public static void createDefaultNotificationChannels(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager == null) {
            return;
        }

        if (notificationManager.getNotificationChannel(CHANNEL_ID_REMINDER) == null) {
            NotificationChannel reminders = new NotificationChannel(CHANNEL_ID_REMINDER,
                    context.getString(R.string.notification_channel_reminders), NotificationManager.IMPORTANCE_HIGH);
            reminders.setDescription(context.getString(R.string.notification_channel_reminders_description));
            reminders.setSound(parseRingtone(Settings.ReminderGeneral.getRingtone(context)), getAudioAttributes());
            reminders.enableVibration(true);
            reminders.enableLights(Settings.ReminderGeneral.getUseLed(context));
            notificationManager.createNotificationChannel(reminders);
        }

        if (notificationManager.getNotificationChannel(CHANNEL_ID_VIBRATE_WHEN_SILENT) == null) {
            NotificationChannel vibrate = new NotificationChannel(CHANNEL_ID_VIBRATE_WHEN_SILENT,
                    context.getString(R.string.notification_channel_reminders_vibrate), NotificationManager.IMPORTANCE_HIGH);
            vibrate.setDescription(context.getString(R.string.notification_channel_reminders_vibrate_description));
            vibrate.setSound(null, null);
            vibrate.enableVibration(true);
            notificationManager.createNotificationChannel(vibrate);
        }

        if (notificationManager.getNotificationChannel(CHANNEL_ID_MISC) == null) {
            NotificationChannel misc = new NotificationChannel(CHANNEL_ID_MISC,
                    context.getString(R.string.notification_channel_misc), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(misc);
        }
    }

    /**
     * The alert's custom channel while it exists, else the reminder channel.
     */
    public static String getChannelId(Context context, BaseAlert alert) {
        if (alert != null && alert.hasCustomNotificationChannel(context)) {
            BaseItem item = alert.getAlertItem();
            String baseId = item != null ? item.getCustomNotificationChannelBaseId() : null;
            if (baseId != null) {
                String channelId = getCustomChannelId(baseId, alert.getCustomNotificationChannelVersion());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getChannel(context, channelId) != null) {
                    return channelId;
                }
            }
        }
        return getReminderChannelId(context);
    }

    /**
     * False when the user blocked the app's notifications, the channel or its group. A channel
     * that does not exist yet counts as active, as it is created with default settings before
     * posting.
     */
    public static boolean isChannelActive(Context context, String channelId, BaseAlert alert) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        NotificationChannel channel = getChannel(context, channelId);
        if (channel == null) {
            return true;
        }
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && channel.getGroup() != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannelGroup group = notificationManager != null
                    ? notificationManager.getNotificationChannelGroup(channel.getGroup()) : null;
            return group == null || !group.isBlocked();
        }
        return true;
    }

    /**
     * Whether the user let this channel sound through Do Not Disturb.
     */
    public static boolean canOverwriteDoNotDisturb(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        NotificationChannel channel = getChannel(context, channelId);
        return channel != null && channel.canBypassDnd();
    }

    /**
     * Ringtone for an alert posted without channels: its collection's own ringtone, else the
     * reminder ringtone setting.
     */
    public static String getReminderRingtone(Context context, BaseAlert alert) {
        if (alert != null && !TextUtils.isEmpty(alert.getCustomRingtoneUri())) {
            return alert.getCustomRingtoneUri();
        }
        return Settings.ReminderGeneral.getRingtone(context);
    }

    /**
     * Base id of the custom channels of one collection. The parts are joined with ":" so different
     * accounts never share an id.
     */
    public static String getChannelBaseId(String type, String accountType, String accountName, String id, String ownerAccount) {
        return "custom:" + type + ":" + accountType + ":" + accountName + ":" + ownerAccount + ":" + id;
    }

    /**
     * Creates version "version" of a custom channel and deletes the version before it.
     *
     * @param name        shown in the system settings; null uses the reminder label
     * @param ringtoneUri the channel sound; null or empty makes a silent channel
     */
    public static void createCustomNotificationChannel(Context context, String name, int version, String ringtoneUri,
                                                       boolean bypassDoNotDisturb, String description, long[] vibrationPattern,
                                                       String baseId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || baseId == null || version <= 0) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        if (version > 1) {
            notificationManager.deleteNotificationChannel(getCustomChannelId(baseId, version - 1));
        }

        NotificationChannel channel = new NotificationChannel(getCustomChannelId(baseId, version),
                !TextUtils.isEmpty(name) ? name : context.getString(R.string.reminder), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description != null ? description : context.getString(R.string.notification_channel_custom_description));
        channel.setSound(parseRingtone(ringtoneUri), getAudioAttributes());
        channel.enableVibration(true);
        if (vibrationPattern != null) {
            channel.setVibrationPattern(vibrationPattern);
        }
        channel.setBypassDnd(bypassDoNotDisturb);
        channel.enableLights(Settings.ReminderGeneral.getUseLed(context));
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * The sound of the collection's custom channel as the user left it in the system settings, or
     * null without such a channel.
     */
    public static String getRingtone(Context context, BaseCollection collection) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || collection == null || !collection.hasCustomNotificationChannel()) {
            return null;
        }
        String baseId = collection.getCustomNotificationChannelBaseId();
        if (baseId == null) {
            return null;
        }
        NotificationChannel channel = getChannel(context, getCustomChannelId(baseId, collection.getCustomNotificationChannelVersion()));
        if (channel == null || channel.getSound() == null) {
            return null;
        }
        return channel.getSound().toString();
    }

    /**
     * Gives the collection a new custom channel with this ringtone, or removes its custom channel
     * when the ringtone is null, so it falls back to the reminder channel. Collections without a
     * base id have no custom channels.
     */
    public static void updateCollectionNotificationChannel(Context context, BaseCollection collection, String ringtoneUri,
                                                           boolean bypassDoNotDisturb, String description, long[] vibrationPattern) {
        if (context == null || collection == null) {
            return;
        }
        String baseId = collection.getCustomNotificationChannelBaseId();
        if (baseId == null) {
            return;
        }

        if (ringtoneUri == null) {
            if (collection.hasCustomNotificationChannel()) {
                int removedVersion = collection.removeCustomNotificationChannel(context);
                deleteChannel(context, getCustomChannelId(baseId, removedVersion));
            }
            return;
        }

        int version = collection.nextCustomNotificationChannelVersion(context);
        createCustomNotificationChannel(context, collection.getName(), version, ringtoneUri,
                bypassDoNotDisturb, description, vibrationPattern, baseId);
        context.getSharedPreferences(PREFERENCES_CHANNEL_IDS, Context.MODE_PRIVATE).edit().putInt(baseId, version).apply();
    }

    private static String getCustomChannelId(String baseId, int version) {
        return baseId + "_" + version;
    }

    private static NotificationChannel getChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || channelId == null) {
            return null;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager != null ? notificationManager.getNotificationChannel(channelId) : null;
    }

    private static void deleteChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.deleteNotificationChannel(channelId);
        }
    }

    private static Uri parseRingtone(String ringtoneUri) {
        return TextUtils.isEmpty(ringtoneUri) ? null : Uri.parse(ringtoneUri);
    }

    private static AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build();
    }
}
