/*
 * Robolectric's own SigningInfo shadow answers only the signers a test sets on it, so the signers the framework
 * reads from a signed APK would not come through: this shadow, with no replaced methods, puts the framework's
 * SigningInfo back, applied by the start and the tests.
 */
package launcher;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
