/*
 * Manages the cache directory for attachment drafts and the picker entry point that fills it.
 * Draft files live under cache/attachment-drafts/sessionId/sid, where sessionId is a random UUID
 * chosen when the class loads, so each load gets a fresh subtree. The first call to draftDirFor
 * also deletes whatever earlier runs left in the root. Picked URIs are handled one at a time on
 * the single-thread executor.
 */
package app.jalvonia.android.dev;

import android.content.Context;

import app.tauri.plugin.Invoke;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import kotlin.io.FilesKt;

public final class DraftSources {
    public static final DraftSources INSTANCE;
    public static final ExecutorService executor;
    public static File draftDir;
    public static final String sessionId;

    public static void pickAttachments(MainActivity host, String owner, boolean mediaOnly, Invoke invoke) {
        // Media-only picks limit the picker to image, audio and video types; otherwise any type is
        // offered.
        String[] types = mediaOnly ? new String[]{"image/*", "audio/*", "video/*"} : new String[]{"*/*"};
        host.pickFiles(types, new DraftSources$pick$1(owner, host, invoke));
    }

    public final File createDraftFile(Context ctx, String sid) throws NativeSession.Rejected, IOException, JSONException {
        // Fetching the access token first makes a rejected sid fail before any file is created.
        NativeSession.getAccessToken(sid);
        File file = new File(draftDirFor(ctx, sid), UUID.randomUUID().toString());
        // A fresh UUID name should not exist yet; if createNewFile returns false the name was
        // taken, and this is treated as fatal.
        if (!file.createNewFile()) {
            throw new IllegalStateException("Check failed.");
        }
        return file;
    }

    public final File draftFileFor(Context ctx, String sid, String fileId) {
        File draftDirFor = draftDirFor(ctx, sid);
        TransferProtocol.Companion.requireValidId(fileId);
        return new File(draftDirFor, fileId);
    }

    /**
     * synchronized, so the first-use cleanup and the draftDir assignment happen once even when
     * several threads call at the same time.
     */
    public final synchronized File draftDirFor(Context ctx, String sid) {
        File root = DraftSources.draftDir;
        if (root == null) {
            // Drafts left from earlier runs are removed on first use.
            root = new File(ctx.getCacheDir(), "attachment-drafts");
            File[] files = root.listFiles();
            if (files != null) {
                for (File file : files) {
                    FilesKt.deleteRecursively(file);
                }
            }
            DraftSources.draftDir = root;
        }
        File sessionDir = new File(root, sessionId);
        // sid passes requireValidId before it becomes a path component, and mkdirs also creates
        // the sessionId level when it is missing.
        TransferProtocol.Companion.requireValidId(sid);
        File dir = new File(sessionDir, sid);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Check failed.");
        }
        return dir;
    }

    static {
        INSTANCE = new DraftSources();
        final String uuid = UUID.randomUUID().toString();
        sessionId = uuid;
        executor = Executors.newSingleThreadExecutor();
    }

}
