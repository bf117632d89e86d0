/*
 * Creates a notification builder for the given channel with the app's small icon, and adds the
 * round launcher icon as the large icon when withLargeIcon is set. The channel-taking
 * Notification.Builder constructor needs API level 26 or later.
 */
package app.jalvonia.android.dev;

import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.Icon;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationIconsKt {
    public static final Notification.Builder createBuilder(Context context, String channelId, boolean withLargeIcon) {
        Intrinsics.checkNotNullParameter(context, "context");
        Notification.Builder smallIcon = new Notification.Builder(context, channelId).setSmallIcon(R.drawable.ic_small_icon);
        Intrinsics.checkNotNullExpressionValue(smallIcon, "setSmallIcon(...)");
        Notification.Builder builder = smallIcon;
        if (withLargeIcon) {
            builder.setLargeIcon(Icon.createWithResource(context, R.mipmap.ic_launcher_round));
        }
        return builder;
    }
}
