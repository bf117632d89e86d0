/*
 * Stores per-owner transfer records as encrypted files under the app's no-backup directory. Each
 * task id gets one file, in either an attachment-jobs or an upload-tasks folder. runJob dispatches
 * on the request's op, validates ids, and lists, reads, deletes or writes records. A write
 * serialises the JSON, encrypts it with createCipher and replaces the file atomically, and
 * readRecord reverses these steps for list and get. createCipher ties each ciphertext to an
 * owner-specific keystore key and to the owner and task id as associated data, so a record
 * decrypts only under the file name and owner it was written for.
 */
package app.jalvonia.android.dev;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;

/**
 * Holds no state of its own, so the synchronized lock on runJob is what orders calls made through
 * the shared instance.
 */
public final class TransferVault {
    public static final TransferVault instance = new TransferVault();
    /**
     * Regex of lowercase hex groups 8-4-4-4-12. The owner id and the task id must both pass it
     * before they are joined into file paths, and list skips directory entries whose names fail
     * it.
     */
    public static final Regex uuidPattern =
            new Regex("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /**
     * The returned array depends on op: every readable record for list, one record for get, and an
     * empty array for delete, import and put. Because the method is synchronized, a write and a
     * list on the same instance never interleave.
     */
    public final synchronized JSONArray runJob(final Context context,
            final JSONObject request, final boolean attachment) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        G1.i.e("context", context);
        final String ownerId = request.getString("owner");
        Regex patternCheck = uuidPattern;
        G1.i.b(ownerId);
        if (!patternCheck.matches(ownerId)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Records live at noBackupFilesDir/attachment-jobs/<owner>/<id> or
        // noBackupFilesDir/upload-tasks/<owner>/<id>, so the two kinds never share a folder, even
        // for the same owner.
        final File rootDir = new File(context.getNoBackupFilesDir(),
                (attachment ? "attachment-jobs/" : "upload-tasks/") + ownerId);
        final JSONArray result = new JSONArray();
        if (G1.i.a(request.getString("op"), "list")) {
            final File[] files = rootDir.listFiles();
            // listFiles gives null when the owner folder does not exist yet, and that case is
            // treated as an empty list.
            final File[] directories = files == null ? new File[0] : files;
            for (final File directory : directories) {
                final Regex patternCheck2 = uuidPattern;
                String value = directory.getName();
                G1.i.d("getName(...)", value);
                if (patternCheck2.matches(value)) {
                    try {
                        result.put(readRecord(ownerId, attachment, directory));
                    } catch (Exception error) {
                        Log.w("TransferVault", "已隔离一条无法读取的传输记录");
                        if (attachment) {
                            JSONObject unreadable = new JSONObject()
                                    .put("id", directory.getName()).put("unreadable", true)
                                    .put("state", "failed").put("filename", "无法读取的传输记录")
                                    .put("conversationId", "").put("size", 0).put("upload", false)
                                    .put("restartRequired", true)
                                    .put("error", "已保留原记录，请解锁设备后重试读取。其他任务不受影响。");
                            result.put(unreadable);
                        }
                    }
                }
            }
            return result;
        }
        final String id = request.getString("id");
        G1.i.b(id);
        if (!patternCheck.matches(id)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        AtomicFile atomicFile = new AtomicFile(new File(rootDir, id));
        final String operation = request.getString("op");
        if (operation != null) {
            switch (operation) {
                case "get":
                    // get is allowed only for attachment records, so upload tasks are read only
                    // through list.
                    if (!attachment) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    File baseFile = atomicFile.getBaseFile();
                    G1.i.d("getBaseFile(...)", baseFile);
                    result.put(readRecord(ownerId, attachment, baseFile));
                    return result;
                case "delete":
                    // Returns an empty array whether or not a file existed.
                    atomicFile.delete();
                    return result;
                case "import":
                case "put":
                    // import never overwrites: if a record with this id already exists, the
                    // request returns without touching it. put always replaces the record.
                    if (G1.i.a(request.getString("op"), "import") &&
                            atomicFile.getBaseFile().exists()) {
                        return result;
                    }
                    JSONObject record = request.getJSONObject("record");
                    boolean valid = G1.i.a(record.getString("ownerId"), ownerId);
                    // The record must name the same owner, and its own id (id for attachments,
                    // init.id for upload tasks) must equal the request id. readRecord repeats this
                    // check against the file name.
                    if (!valid || !G1.i.a((attachment ? record.getString("id") :
                            record.getJSONObject("init").getString("id")), id)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    String json = record.toString();
                    G1.i.d("toString(...)", json);
                    byte[] plaintext = json.getBytes(Charsets.UTF_8);
                    G1.i.d("getBytes(...)", plaintext);
                    int checkedLength = plaintext.length;
                    // The plaintext must be 1 to 1048576 bytes. An empty or larger record falls
                    // through to the IllegalArgumentException below.
                    if (1 <= checkedLength && checkedLength < 1048577) {
                        if (!(rootDir.isDirectory() || rootDir.mkdirs())) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // A null IV selects encrypt mode. This may create the owner's key on the
                        // first write and lets the cipher choose the IV.
                        Cipher cipher = createCipher(null, ownerId, id);
                        byte[] iv = cipher.getIV();
                        G1.i.d("getIV(...)", iv);
                        byte[] encrypted = cipher.doFinal(plaintext);
                        G1.i.d("doFinal(...)", encrypted);
                        // 文件内容为 IV 后接密文
                        byte[] payload = Arrays.copyOf(iv, iv.length + encrypted.length);
                        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
                        G1.i.b(payload);
                        // startWrite and finishWrite make the replacement atomic. On any error,
                        // failWrite leaves the previous record in place before the error is
                        // rethrown.
                        FileOutputStream stream = atomicFile.startWrite();
                        try {
                            stream.write(payload);
                            atomicFile.finishWrite(stream);
                            return result;
                        } catch (Exception error) {
                            atomicFile.failWrite(stream);
                            throw error;
                        }
                    }
                    throw new IllegalArgumentException("Failed requirement.");
            }
        }
        // Reached when op is null or is not one of the handled values.
        throw new IllegalStateException("未知任务操作");
    }
    public static final JSONObject readRecord(String ownerId, boolean attachment, File file) throws
            IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        byte[] bytes = new AtomicFile(file).readFully();
        int checkedLength = bytes.length;
        // The bounds follow the write layout of a 12-byte IV, then the ciphertext, then a 16-byte
        // tag. The shortest valid file is 12 + 1 + 16 = 29 bytes, and the longest is 12 + 1048576
        // + 16 = 1048604, one less than the upper limit.
        if (29 <= checkedLength && checkedLength < 1048605) {
            String fileName = file.getName();
            G1.i.d("getName(...)", fileName);
            // Decrypts everything after the first 12 bytes, with the file name as the task id. A
            // file copied under another id or into another owner's folder therefore fails the tag
            // check.
            byte[] value = createCipher(ArraysKt.copyOfRange(bytes, 0, 12), ownerId, fileName)
                    .doFinal(bytes, 12, bytes.length - 12);
            G1.i.b(value);
            JSONObject record = new JSONObject(new String(value, Charsets.UTF_8));
            boolean valid = G1.i.a(record.getString("ownerId"), ownerId);
            if (!valid || !G1.i.a(attachment ? record.getString("id") :
                    record.getJSONObject("init").getString("id"), file.getName())) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (attachment) {
                // 缺少必需字段时抛出异常
                record.getString("conversationId");
                record.getString("filename");
                record.getBoolean("upload");
                record.getLong("size");
                record.getString("state");
            }
            return record;
        }
        throw new IllegalArgumentException("Failed requirement.");
    }
    public static Cipher createCipher(byte[] iv, String ownerId, String taskId) throws
            IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        String alias = "jalvonia.transfer.".concat(ownerId);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) initialises the Android keystore before any key can be looked up.
        keyStore.load(null);
        Key key = keyStore.getKey(alias, null);
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        // A missing key is created only when encrypting. Decrypting without a key fails here,
        // because records written under an earlier key cannot be recovered.
        if (secretKey == null) {
            if (!(iv == null)) {
                throw new IllegalStateException("Check failed.");
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            // Purpose 3 combines encrypt and decrypt. The key is 256-bit AES limited to GCM
            // without padding, matching the transformation requested below.
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias, 3)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            secretKey = keyGenerator.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (iv == null) {
            // Mode 1 is ENCRYPT_MODE with no IV passed, so the cipher generates a fresh one.
            // runJob reads it back with getIV and stores it ahead of the ciphertext.
            cipher.init(1, secretKey);
        } else {
            // Mode 2 is DECRYPT_MODE with a 128-bit tag, matching the 16 bytes counted in
            // readRecord's size bounds.
            cipher.init(2, secretKey, new GCMParameterSpec(128, iv));
        }
        // 以所有者和任务 ID 作为附加认证数据
        String text = ownerId + ":" + taskId;
        // For owner o and task t the associated data is the bytes of "o:t", so a different value
        // on read makes doFinal throw.
        byte[] value = text.getBytes(Charsets.UTF_8);
        G1.i.d("getBytes(...)", value);
        cipher.updateAAD(value);
        return cipher;
    }
}
