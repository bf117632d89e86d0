/*
 * Posts, filters and cancels message notifications on one "messages" channel, with a preview mode
 * that decides when message content may appear. postMessage validates its ids and checks the
 * session, the stored enabled flag and whether posting is allowed. It skips (session, id) pairs
 * still in recent, then posts a notification tagged with the message id. Its extras record the
 * session, conversation, seq and whether content was shown. setMode and setForeground update the
 * shared static mode, activeSession and foreground, and they cancel notifications that show
 * content once content should no longer appear. cancelMatching, groupTagsByConversation and
 * cancelPreviews find notifications again by reading those extras back from the active list.
 */
package app.jalvonia.android.dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class MessageNotifications {
    /**
     * Session whose messages may show content. setMode sets it, and it is cleared in hidden mode
     * or by setForeground. postMessage compares it with the posting session.
     */
    public static String activeSession;
    /**
     * Last value passed to setForeground; the background, foreground and visible modes read it to
     * decide whether a preview is shown.
     */
    public static boolean foreground;
    public static final MessageNotifications INSTANCE = new MessageNotifications();
    public static final MessageNotifications instance = INSTANCE; // the name most callers use
    /**
     * Every id, conversation and session given to postMessage must match this, otherwise the post
     * fails with IllegalArgumentException.
     */
    public static final Regex idPattern = new Regex("[a-zA-Z0-9:_-]{1,100}");
    // Recently posted (session, id) pairs in access order; the eldest is evicted beyond 512 entries.
    public static final LinkedHashMap recent = new LinkedHashMap(128, 0.75F, true) {
        // These overrides return null, false or the default for keys and values of other types
        // instead of passing them on to the underlying map.
        @Override
        public final Object remove(Object key) {
            if (!(key instanceof Pair)) {
                return null;
            }
            return (Unit) super.remove((Pair) key);
        }

        @Override
        public final boolean remove(Object key, Object value) {
            if (!(key instanceof Pair)) {
                return false;
            }
            if (!(value instanceof Unit)) {
                return false;
            }
            return super.remove((Pair) key, (Unit) value);
        }

        @Override
        public final boolean containsKey(Object key) {
            if (!(key instanceof Pair)) {
                return false;
            }
            return super.containsKey((Pair) key);
        }

        @Override
        public final boolean containsValue(Object value) {
            if (!(value instanceof Unit)) {
                return false;
            }
            return super.containsValue((Unit) value);
        }

        @Override
        public final Object get(Object key) {
            if (!(key instanceof Pair)) {
                return null;
            }
            return (Unit) super.get((Pair) key);
        }

        @Override
        public final Object getOrDefault(Object key, Object defaultValue) {
            if (!(key instanceof Pair)) {
                return defaultValue;
            }
            super.getOrDefault((Pair) key, (Unit) defaultValue);
            return Unit.INSTANCE;
        }

        @Override
        public final boolean removeEldestEntry(Map.Entry eldest) {
            // Once a put pushes the size to 513, the least recently accessed pair is dropped, so
            // an evicted (session, id) no longer blocks a repeat post.
            return super.size() > 512;
        }
    };
    /**
     * Starts as hidden, so no content is shown until setMode picks one of the other accepted
     * values.
     */
    public static String mode = "hidden";

    private MessageNotifications() {
    }

    /**
     * Turning foreground on in background mode drops activeSession, so content stays off until
     * setMode runs again. Going to background in foreground mode drops it and also removes that
     * session's notifications that already show content.
     */
    public final synchronized void setForeground(NotificationManager manager, boolean isForeground) {
        foreground = isForeground;
        if (isForeground && G1.i.a(mode, "background")) {
            activeSession = null;
        }
        if (!isForeground && G1.i.a(mode, "foreground")) {
            String session = activeSession;
            activeSession = null;
            if (session != null) {
                cancelPreviews(manager, session);
            }
        }
    }

    /**
     * Does nothing unless all of these hold: session is current and not revoked, the stored flag
     * is not false (a flag never set counts as on), posting is allowed, and (session, id) is not
     * in recent. Otherwise it posts one notification and records the pair.
     */
    public final synchronized void postMessage(Context context, String id, String conversation, String session, Long seq,
            F1.a_2 previewLoader) {
        G1.i.e("context", context);
        G1.i.e("id", id);
        G1.i.e("conversation", conversation);
        // session is checked the same way as id and conversation; the first failing value throws
        // before any notification work starts.
        List list = CollectionsKt.listOf(new String[]{id, conversation, session});
        Regex pattern = idPattern;
        if (!list.isEmpty()) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                if (!pattern.matches((CharSequence) iterator.next())) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (NativeSession.isCurrentSession(session) && !NativeSession.isRevoked(session)
                && !G1.i.a(loadEnabled(context), Boolean.FALSE)) {
            G1.i.b(manager);
            // canPost also creates the channel on first use, so it has to run before notify.
            if (canPost(context, manager) && !recent.containsKey(new Pair(session, id))) {
                // The data URI carries session and id, so each message gets a distinct intent even
                // though the request code is always 0.
                Intent intent = new Intent(context, MainActivity.class)
                        .setAction(context.getPackageName() + ".OPEN_MESSAGE")
                        .setData(new Uri.Builder().scheme("jalvonia-notification").authority("message").appendPath(session)
                        .appendPath(id).build()).putExtra("sessionId", session).putExtra("conversationId", conversation)
                        .addFlags(536870912);
                G1.i.d("addFlags(...)", intent);
                PendingIntent activity = PendingIntent.getActivity(context, 0, intent, 201326592);
                String currentMode = mode;
                // Whether the current mode allows showing message content in the notification.
                boolean showPreview;
                // Example: in background mode with foreground false, showPreview is true; after
                // setForeground(true) it becomes false. An unknown mode falls to the default and
                // hides content.
                switch (currentMode) {
                    case "always":
                        showPreview = true;
                        break;
                    case "background":
                        showPreview = !foreground;
                        break;
                    case "visible":
                    case "foreground":
                        showPreview = foreground;
                        break;
                    default:
                        showPreview = false;
                        break;
                }
                NotificationPreview preview;
                // Content is loaded only for the session named by activeSession. Any Throwable
                // from previewLoader leaves preview null, so the post still goes ahead without
                // content.
                if (showPreview && G1.i.a(activeSession, session)) {
                    Object result;
                    try {
                        result = previewLoader.a();
                    } catch (Throwable error) {
                        result = new Result.Failure(error);
                    }
                    preview = (NotificationPreview) (result instanceof Result.Failure ? null : result);
                } else {
                    preview = null;
                }
                // Limits of 80 and 160 are passed to NoticeText.truncate; with no preview, null is
                // passed and the fixed fallback texts below are used.
                String title = NoticeText.truncate(80, preview != null ? preview.title : null);
                String body = NoticeText.truncate(160, preview != null ? preview.body : null);
                // A missing body falls back to one of two fixed texts, picked by testing
                // conversation against "request:".
                Notification.Builder builder = NotificationIconsKt.createBuilder(context, "messages", false)
                        .setContentTitle(title == null ? "\u8bf4\u5457" : title)
                        .setContentText(body == null
                        ? StringsKt.startsWith(conversation, "request:", false)
                        ? "\u4f60\u6536\u5230\u4e86\u4e00\u6761\u597d\u53cb\u8bf7\u6c42"
                        : "\u4f60\u6536\u5230\u4e86\u4e00\u6761\u65b0\u6d88\u606f" : body);
                Bundle extras = new Bundle();
                // True when any content came from a preview; cancelPreviews removes only
                // notifications that carry this flag.
                extras.putBoolean("jalvoniaPreview", title != null || body != null);
                extras.putString("jalvoniaSession", session);
                extras.putString("jalvoniaConversation", conversation);
                // seq is stored as text; cancelMatching converts it back before handing it to its
                // filter.
                extras.putString("jalvoniaSeq", seq != null ? seq.toString() : null);
                // The tag is the message id and the numeric id is always 1, so a later notify with
                // the same id replaces the earlier notification.
                manager.notify(id, 1,
                        builder.addExtras(extras).setVisibility(0).setCategory("msg").setOnlyAlertOnce(true)
                        .setAutoCancel(true).setContentIntent(activity).build());
                // The pair is recorded only after notify, so a post that throws earlier leaves the
                // pair free to be tried again.
                recent.put(new Pair(session, id), Unit.INSTANCE);
            }
        }
    }

    /**
     * The flag is written with commit, so the write finishes before the method returns. A failed
     * write throws IllegalStateException, and switching off removes every message notification.
     */
    public final synchronized void setEnabled(Context context, NotificationManager notificationManager, boolean z) {
        G1.i.e("context", context);
        if (!context.getSharedPreferences("message-notifications", 0).edit().putBoolean("enabled", z).commit()) {
            throw new IllegalStateException("Check failed.");
        }
        if (!z) {
            cancelMatching(notificationManager, null, ClearFilter.INSTANCE);
        }
    }

    /**
     * When str is null, any session matches. Notifications on other channels, or without a stored
     * conversation, are never offered to shouldCancel.
     */
    public final synchronized void cancelMatching(NotificationManager notificationManager, String str, kotlin.jvm.functions.Function3<? super String, ? super String, ? super Long, Boolean> shouldCancel) {
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        G1.i.d("getActiveNotifications(...)", activeNotifications);
        for (StatusBarNotification statusBarNotification : activeNotifications) {
            if (G1.i.a(statusBarNotification.getNotification().getChannelId(), "messages")) {
                Bundle bundle = statusBarNotification.getNotification().extras;
                if (str == null || G1.i.a(bundle.getString("jalvoniaSession"), str)) {
                    String string = bundle.getString("jalvoniaConversation");
                    if (string != null) {
                        String tag = statusBarNotification.getTag();
                        String string2 = bundle.getString("jalvoniaSeq");
                        if (shouldCancel.invoke(tag, string, string2 != null ? StringsKt.toLongOrNull(string2) : null)) {
                            notificationManager.cancel(statusBarNotification.getTag(), statusBarNotification.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: notifications tagged t1 and t3 for conversation A and t2 for B give {A=[t1, t3],
     * B=[t2]}, with keys in first-seen order. Untagged notifications, other channels, other
     * sessions and any tag or conversation failing TransferProtocol.uuidPattern are left out.
     */
    public static LinkedHashMap groupTagsByConversation(NotificationManager notificationManager, String str) {
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        G1.i.d("getActiveNotifications(...)", activeNotifications);
        ArrayList arrayList = new ArrayList();
        for (StatusBarNotification statusBarNotification : activeNotifications) {
            Bundle bundle = statusBarNotification.getNotification().extras;
            String string = bundle.getString("jalvoniaConversation");
            Pair entry = null;
            if (string != null) {
                String tag = statusBarNotification.getTag();
                if (tag != null && G1.i.a(statusBarNotification.getNotification().getChannelId(), "messages") && G1.i.a(bundle.getString("jalvoniaSession"), str)) {
                    Regex pattern = TransferProtocol.uuidPattern;
                    if (pattern.matches(string) && pattern.matches(tag)) {
                        entry = new Pair(string, tag);
                    }
                }
            }
            if (entry != null) {
                arrayList.add(entry);
            }
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Pair entry = (Pair) it.next();
            String str2 = (String) entry.getFirst();
            Object tags = linkedHashMap.get(str2);
            if (tags == null) {
                tags = new ArrayList();
                linkedHashMap.put(str2, tags);
            }
            ((List) tags).add((String) entry.getSecond());
        }
        return linkedHashMap;
    }

    /**
     * Throws IllegalStateException unless str is a current, unrevoked session, and
     * IllegalArgumentException for an unknown mode. Any mode but hidden makes str the
     * activeSession. Hidden, or foreground while the app is in the background, also removes str's
     * preview notifications.
     */
    public final synchronized void setMode(NotificationManager notificationManager, String str, String str2) {
        if (!NativeSession.isCurrentSession(str) || NativeSession.isRevoked(str)) {
            throw new IllegalStateException("Check failed.");
        }
        if (!ArraysKt.toSet(new String[]{"hidden", "foreground", "visible", "background", "always"}).contains(str2)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        mode = str2;
        activeSession = !str2.equals("hidden") ? str : null;
        if (str2.equals("hidden") || (str2.equals("foreground") && !foreground)) {
            cancelPreviews(notificationManager, str);
        }
    }

    /**
     * Removes only notifications flagged jalvoniaPreview and leaves notifications without content
     * for the same session in place.
     */
    public static void cancelPreviews(NotificationManager notificationManager, String str) {
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        G1.i.d("getActiveNotifications(...)", activeNotifications);
        for (StatusBarNotification statusBarNotification : activeNotifications) {
            Bundle bundle = statusBarNotification.getNotification().extras;
            if (G1.i.a(statusBarNotification.getNotification().getChannelId(), "messages")
                    && G1.i.a(bundle.getString("jalvoniaSession"), str) && bundle.getBoolean("jalvoniaPreview")) {
                notificationManager.cancel(statusBarNotification.getTag(), statusBarNotification.getId());
            }
        }
    }

    /**
     * Returns early when the channel already exists, so an existing channel keeps its current
     * settings.
     */
    public static void ensureChannel(NotificationManager notificationManager) {
        if (notificationManager.getNotificationChannel("messages") != null) {
            return;
        }
        NotificationChannel notificationChannel = new NotificationChannel("messages", "新消息", 4);
        notificationChannel.enableVibration(true);
        notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder().setUsage(5).build());
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Returns true or false once setEnabled has written the key, and null before that. The default
     * passed to getBoolean is never used because the key is known to exist at that point.
     */
    public static Boolean loadEnabled(Context context) {
        G1.i.e("context", context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("message-notifications", 0);
        if (sharedPreferences.contains("enabled")) {
            return Boolean.valueOf(sharedPreferences.getBoolean("enabled", true));
        }
        return null;
    }

    /**
     * Returns false when the runtime permission is missing on API 33 and later, when the app's
     * notifications are off, or when the channel is missing or has importance 0 after
     * ensureChannel.
     */
    public static boolean canPost(Context context, NotificationManager notificationManager) {
        G1.i.e("context", context);
        if ((Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) || !notificationManager.areNotificationsEnabled()) {
            return false;
        }
        ensureChannel(notificationManager);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel("messages");
        return (notificationChannel == null || notificationChannel.getImportance() == 0) ? false : true;
    }
}
