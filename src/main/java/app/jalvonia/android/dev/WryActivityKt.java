/*
 * Declares an empty final class with no members or behaviour.
 */
package app.jalvonia.android.dev;

public final class WryActivityKt {
}
