/*
 * Holds one shared SecureRandom instance for use across the package.
 */
package app.jalvonia.android.dev;

import java.security.SecureRandom;

public final class NativeUploadStage {
    public static final SecureRandom secureRandom = new SecureRandom();
}
