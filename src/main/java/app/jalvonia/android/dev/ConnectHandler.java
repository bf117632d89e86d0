/*
 * Holds a BackgroundMessages service together with a MessageSession; the shown code only stores
 * them in two final fields.
 */
package app.jalvonia.android.dev;

public final class ConnectHandler {
    public final BackgroundMessages messages;
    public final MessageSession session;

    public ConnectHandler(BackgroundMessages service, MessageSession session) {
        this.messages = service;
        this.session = session;
    }
}
