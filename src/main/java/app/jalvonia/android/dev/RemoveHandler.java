/*
 * Main-thread step that cancels, for the session's account, the notifications in one conversation
 * whose ids are in handled, by passing RemoveFilter to cancelMatching. It reads no shared state
 * and leaves currentPolicy and the read and latest sequences unchanged.
 */
package app.jalvonia.android.dev;

import android.app.NotificationManager;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class RemoveHandler extends Lambda implements F1.a_2 {
    public final BackgroundMessages messages;
    public final MessageSession session;
    public final String conversation;
    public final Set handled;

    public RemoveHandler(BackgroundMessages messages, MessageSession session, String conversation, Set handled) {
        super(0);
        this.messages = messages;
        this.session = session;
        this.conversation = conversation;
        this.handled = handled;
    }

    @Override
    public final Object a() {
        MessageNotifications notifications = MessageNotifications.instance;

        NotificationManager manager = messages.getNotificationManager();
        G1.i.d("access$getNotifications(...)", manager);

        notifications.cancelMatching(manager, session.accountId, new RemoveFilter(conversation, handled));
        return Unit.INSTANCE;
    }
}
