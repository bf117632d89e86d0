/** The tests run TLS against the stand-in server in their own JVM, which the JDK's provider serves. */
@ConscryptMode(ConscryptMode.Mode.OFF)
package app.jalvonia.android.dev;

import org.robolectric.annotation.ConscryptMode;
