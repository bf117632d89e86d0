/*
 * Checks the native credential store through the host's save, load and clear commands. Values are
 * encrypted into session.v1 in the no-backup directory under an Android Keystore key. They are
 * rejected when they lack a session id, are too large or belong to a revoked session, and fail to
 * load once the file is altered. Clearing also ends the bound session and deletes both the file
 * and the key.
 */
package app.jalvonia.android.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import launcher.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest extends ServerTest {

    static String save(Host host, String value) throws Exception {
        // Save expects the value as a JSON string under "value".
        return call(host, "save", new JSONObject().put("value", value));
    }

    File stored(Host host) {
        return new File(host.activity.getNoBackupFilesDir(), "session.v1");
    }

    @Test
    public void saveThenLoadReturnsTheValueEncryptedOnDisk() throws Exception {
        Host host = Host.start();
        String value = new JSONObject().put("sessionId", "s-save").put("refreshToken", "r").toString();
        assertEquals("RESOLVE null", save(host, value));
        assertEquals("RESOLVE " + new JSONObject().put("value", value), call(host, "load", new JSONObject()));
        byte[] data = Files.readAllBytes(stored(host).toPath());
        // 12-byte IV, then the ciphertext and its 16-byte tag; the plain text is not on disk.
        assertEquals(12 + value.length() + 16, data.length);
        assertFalse(new String(data, "ISO-8859-1").contains("s-save"));
    }

    @Test
    public void saveRejectsValuesWithoutSessionOversizedOrOfARevokedSession() throws Exception {
        Host host = Host.start();
        // Rejected because the value has no sessionId.
        assertEquals("REJECT 无法保存安全凭据", save(host, "{\"user\":1}"));
        // The padding alone is 65,536 characters, so the saved value exceeds the size save
        // accepts.
        String big = new JSONObject().put("sessionId", "s-big").put("pad", "x".repeat(65_536)).toString();
        assertEquals("REJECT 无法保存安全凭据", save(host, big));
        // logout marks the id revoked at once, whether or not it is the active session.
        call(host, "nativeSession", new JSONObject().put("op", "logout").put("sessionId", "s-gone"));
        assertEquals("REJECT 无法保存安全凭据", save(host, "{\"sessionId\":\"s-gone\"}"));
        // Nothing was saved, so load answers an empty object.
        assertEquals("RESOLVE {}", call(host, "load", new JSONObject()));
    }

    @Test
    public void loadRejectsADamagedFile() throws Exception {
        Host host = Host.start();
        save(host, "{\"sessionId\":\"s-damaged\"}");
        byte[] data = Files.readAllBytes(stored(host).toPath());
        // Flipping one bit of the last byte, which is part of the tag, makes decryption fail
        // authentication.
        data[data.length - 1] ^= 1;
        Files.write(stored(host).toPath(), data);
        assertEquals("REJECT 无法读取安全凭据", call(host, "load", new JSONObject()));
    }

    @Test
    public void clearEndsTheSessionAndRemovesFileAndKey() throws Exception {
        Host host = Host.start();
        save(host, "{\"sessionId\":\"s-clear\"}");
        call(host, "nativeSession", new JSONObject().put("op", "bind").put("sessionId", "s-clear")
            .put("refreshToken", "r".repeat(43)).put("initial", new JSONObject().put("sessionId", "s-clear")));
        JSONObject transientSession = new JSONObject().put("op", "transientSession").put("sessionId", "");
        // transientSession reports the bound session id.
        assertEquals("RESOLVE {\"data\":\"s-clear\"}", call(host, "nativeSession", transientSession));
        assertEquals("RESOLVE null", call(host, "clear", new JSONObject()));
        assertEquals("RESOLVE {\"data\":null}", call(host, "nativeSession", transientSession));
        assertFalse(stored(host).exists());
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Clearing removes the Keystore key as well as the file.
        assertFalse(keys.containsAlias("jalvonia.login.v1"));
        assertEquals("RESOLVE {}", call(host, "load", new JSONObject()));
        // Saving still works after clear, so a new key can be made.
        assertTrue(save(host, "{\"sessionId\":\"s-clear\"}").startsWith("RESOLVE"));
    }
}
