/*
 * Keeps a per-owner disk cache of attachment chunks at
 * cacheDir/attachment-cache-v1/<owner>/<fileId>/<index> and answers the string ops dispatched by
 * handleCommand. A writer first obtains a generation for an (owner, fileId) pair through lookup,
 * and publish installs a complete chunk set only while that generation is still current. Remove
 * and clear drop the generation before deleting files, so a publish still holding the old number
 * returns false. The synchronized methods all lock INSTANCE, which also guards the static leases
 * map and nextGeneration; the static path and completeness helpers take no lock.
 */
package app.jalvonia.android.dev;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import app.tauri.plugin.JSObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class AttachmentCache {
    public static final AttachmentCache INSTANCE = new AttachmentCache();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Last generation handed out. The first pair gets 1, and the value only ever increments, so a
     * lease that is removed and then re-created can never match a stale generation.
     */
    public static long nextGeneration = 0;
    // Generation per (owner, fileId), access-ordered and capped at 1024 entries
    public static final LinkedHashMap leases = new LinkedHashMap(16, 0.75F, true) {
        @Override
        public final Object remove(Object o) {
            if (!(o instanceof Pair)) {
                return null;
            }
            return (Long) super.remove((Pair) o);
        }

        @Override
        public final boolean remove(Object o, Object value) {
            if (!(o instanceof Pair)) {
                return false;
            }
            if (!(value instanceof Long)) {
                return false;
            }
            return super.remove((Pair) o, (Long) value);
        }

        @Override
        public final boolean containsKey(Object o) {
            if (!(o instanceof Pair)) {
                return false;
            }
            return super.containsKey((Pair) o);
        }

        @Override
        public final boolean containsValue(Object o) {
            if (!(o instanceof Long)) {
                return false;
            }
            return super.containsValue((Long) o);
        }

        @Override
        public final Object get(Object o) {
            if (!(o instanceof Pair)) {
                return null;
            }
            return (Long) super.get((Pair) o);
        }

        @Override
        public final Object getOrDefault(Object o, Object defaultValue) {
            if (!(o instanceof Pair)) {
                return defaultValue;
            }
            return (Long) super.getOrDefault((Pair) o, (Long) defaultValue);
        }

        @Override
        public final boolean removeEldestEntry(Map.Entry entry) {
            // Runs after each insertion. With access ordering, the least recently read or written
            // pair is evicted when the 1025th entry arrives, which silently invalidates its
            // generation.
            return super.size() > 1024;
        }
    };

    /**
     * The clipboard entry is released only when it belongs to this owner and, given a fileId, to
     * that file. The clipboard monitor is taken while this monitor is held, so no other code may
     * lock the two in the opposite order.
     */
    public final synchronized void clear(Context context, String owner, String fileId) {
        G1.i.e("ctx", context);
        MediaClipboard mediaClipboard = MediaClipboard.INSTANCE;
        synchronized (mediaClipboard) {
            MediaClipboard.Entry entry = MediaClipboard.current;
            if (entry != null) {
                if (!entry.owner.equals(owner) || fileId != null && !entry.fid.equals(fileId)) {
                    entry = null;
                }
                if (entry != null) {
                    mediaClipboard.release(entry.uri);
                }
            }
        }
        // Removing through the key-set iterator allows deletion while scanning; with a null
        // fileId, every lease of the owner is dropped.
        if (fileId == null) {
            Iterable keys = leases.keySet();
            G1.i.d("<get-keys>(...)", keys);
            OwnerMatcher matcher = new OwnerMatcher(owner);
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                if ((Boolean) matcher.f(iterator.next())) {
                    iterator.remove();
                }
            }
        } else {
            leases.remove(new Pair(owner, fileId));
        }
        ensureDeleted(fileId == null ? ownerDir(context, owner) : fileDir(context, owner, fileId));
    }

    public static File chunkFile(Context context, String owner, String fileId, int index) {
        G1.i.e("ctx", context);
        G1.i.e("owner", owner);
        return new File(fileDir(context, owner, fileId), String.valueOf(index));
    }

    /**
     * A missing path passes without any call. An existing path that the helper reports as not
     * removed raises IllegalStateException with a user-facing message.
     */
    public static void ensureDeleted(File file) {
        if (file.exists() && !FilesKt.deleteRecursively(file)) {
            throw new IllegalStateException("未能清理全部附件缓存");
        }
    }

    /**
     * Both ids pass requireValidId before they become path components.
     */
    public static File fileDir(Context context, String owner, String fileId) {
        File dir = ownerDir(context, owner);
        Object protocol = TransferProtocol.companion;
        TransferProtocol.Companion.requireValidId(fileId);
        return new File(dir, fileId);
    }

    /**
     * Returns the existing generation or allocates the next one. For example, two new pairs get 1
     * and 2, and asking again for the first still returns 1. Reading also refreshes the entry's
     * position for eviction.
     */
    public final synchronized long generationFor(String owner, String fileId) {
        LinkedHashMap map = leases;
        Pair key = new Pair(owner, fileId);
        Object generation = map.get(key);
        if (generation == null) {
            generation = nextGeneration += 1L;
            map.put(key, generation);
        }
        return ((Number) generation).longValue();
    }

    public static boolean isCached(Context context, String owner, String fileId) {
        G1.i.e("ctx", context);
        G1.i.e("owner", owner);
        return fileDir(context, owner, fileId).isDirectory();
    }

    // Each stored chunk is 16 bytes longer than its share of the payload.
    public static boolean isComplete(Context context, String owner, String fileId, long size) {
        G1.i.e("ctx", context);
        // Sizes outside 1..1,073,741,824 bytes are rejected. The chunk count is the size divided
        // by 5 MiB, rounded up: 12,000,000 bytes gives 3 chunks, expected at 5,242,896, 5,242,896
        // and 1,514,256 bytes.
        if (1L > size || size >= 1073741825L) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        long chunkSize = 5242880;
        Iterable chunks = RangesKt.until(0, (int) ((size + chunkSize - 1L) / chunkSize));
        if (!(chunks instanceof Collection) || !((Collection) chunks).isEmpty()) {
            Iterator iterator = chunks.iterator();
            while (iterator.hasNext()) {
                int index = ((IntIterator) iterator).nextInt();
                // A missing chunk reports length 0, so it never matches. The product of index and
                // chunkSize is computed in long, so large offsets do not overflow.
                if (chunkFile(context, owner, fileId, index).length() != Math.min(chunkSize, size - index * chunkSize) + 16) {
                    return false;
                }
            }
        }
        return true;
    }

    public static File ownerDir(Context context, String owner) {
        File cacheDir = context.getCacheDir();
        Object protocol = TransferProtocol.companion;
        TransferProtocol.Companion.requireValidId(owner);
        String path = "attachment-cache-v1/".concat(owner);
        return new File(cacheDir, path);
    }

    /**
     * True only when the lease holds exactly this generation and the directory exists. Unlike
     * generationFor, it never allocates a missing lease.
     */
    public final synchronized boolean hasGeneration(Context context, String owner, String fileId, long generation) {
        G1.i.e("ctx", context);
        G1.i.e("owner", owner);
        Long current = (Long) leases.get(new Pair(owner, fileId));
        return current != null && current.longValue() == generation && isCached(context, owner, fileId);
    }

    public final synchronized long totalSize(Context context, String owner) {
        File dir = ownerDir(context, owner);
        // Any leftover .building directory from an interrupted publish is deleted first, so
        // partial copies are not counted.
        ensureDeleted(new File(dir, ".building"));
        FileWalkDirection direction = FileWalkDirection.TOP_DOWN;
        ErrorHandler onError = ErrorHandler.INSTANCE;
        FileTreeWalk walk = FilesKt.walk(dir, direction).onFail(onError);
        IsFileFilter filter = IsFileFilter.INSTANCE;
        // Only regular files are summed. The walk's error handler rethrows any IOException, so a
        // single unreadable entry aborts the whole total.
        Sequence files = SequencesKt.filter(walk, filter);
        Iterator iterator = files.iterator();
        long total = 0L;
        while (iterator.hasNext()) {
            total += ((File) iterator.next()).length();
        }
        return total;
    }

    /**
     * Every op first validates owner and requires that owner to own the current native session; an
     * unknown op throws after the switch.
     */
    public final synchronized JSONObject handleCommand(Context context, JSObject args) throws ErrnoException, IOException, JSONException {
        G1.i.e("ctx", context);
        G1.i.e("args", args);
        Object protocol = TransferProtocol.companion;
        String owner = args.getString("owner");
        TransferProtocol.Companion.requireValidId(owner);
        if (!NativeSession.ownsCurrentSession(owner)) {
            throw new IllegalArgumentException("登录账号已变化");
        }
        JSONObject result = new JSONObject();
        String op = args.getString("op");
        Set reused = null;
        switch (op) {
            case "lookup": {
                String fileId = args.getString("fileId");
                TransferProtocol.Companion.requireValidId(fileId);
                File dir = fileDir(context, owner, fileId);
                // Lookup allocates the generation that a later publish must send back, together
                // with whether the file directory already exists.
                result.put("generation", generationFor(owner, fileId)).put("exists", dir.isDirectory());
                return result;
            }
            case "remove":
                clear(context, owner, args.getString("fileId"));
                return result;
            case "publish": {
                String fileId = args.getString("fileId");
                TransferProtocol.Companion.requireValidId(fileId);
                // Freshly downloaded chunks are read from encrypted-downloads/<owner>/<fileId>
                // under the cache directory.
                File partsDir = new File(context.getCacheDir(), "encrypted-downloads/" + owner + "/" + fileId);
                JSONArray reusedArray = args.optJSONArray("reused");
                // The optional reused array lists chunk indices to take from the already published
                // copy instead. Duplicates collapse in the set, and without the array the fallback
                // from SetsKt.emptySet() is used.
                if (reusedArray != null) {
                    IntRange range = RangesKt.until(0, reusedArray.length());
                    ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                    Iterator iterator = range.iterator();
                    while (iterator.hasNext()) {
                        list.add(Integer.valueOf(reusedArray.getInt(((IntIterator) iterator).nextInt())));
                    }
                    reused = CollectionsKt.toSet(list);
                }
                Set reusedChunks = reused == null ? SetsKt.emptySet() : reused;
                long size = args.getLong("size");
                long generation = args.getLong("generation");
                CommittedChunks chunks = new CommittedChunks(reusedChunks, context, owner, fileId, partsDir);
                // committed is false when the generation is no longer current; a missing or
                // wrongly sized chunk throws instead.
                result.put("committed", publish(context, owner, fileId, size, generation, chunks));
                return result;
            }
            case "has": {
                String fileId = args.getString("fileId");
                TransferProtocol.Companion.requireValidId(fileId);
                // With a size, every chunk length is checked; without one, only the directory's
                // existence is.
                result.put("exists",
                        args.has("size") ? isComplete(context, owner, fileId, args.getLong("size"))
                        : isCached(context, owner, fileId));
                return result;
            }
            case "size": {
                result.put("bytes", totalSize(context, owner));
                return result;
            }
            case "clear":
                clear(context, owner, null);
                return result;
            default:
                break;
        }
        throw new IllegalStateException("未知的附件缓存操作");
    }

    // Assembles the chunks in a ".building" directory and renames it into place
    // once every chunk has the expected length; only the current generation may publish.
    public final synchronized boolean publish(Context context, String owner, String fileId, long size, long generation, F1.l_2 chunkSource) throws ErrnoException, IOException {
        G1.i.e("ctx", context);
        G1.i.e("owner", owner);
        Long current = (Long) leases.get(new Pair(owner, fileId));
        int index = 0;
        // A stale or missing lease returns false before any file is touched.
        if (current != null && current.longValue() == generation) {
            if (1L > size || size >= 1073741825L) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            File target = fileDir(context, owner, fileId);
            // The staging directory sits beside the target inside the owner directory, so all of
            // an owner's files share one .building path. The monitor lets only one publish use it
            // at a time.
            File building = new File(target.getParentFile(), ".building");
            ensureDeleted(building);
            if (!building.mkdirs()) {
                throw new IllegalStateException("Check failed.");
            }
            long chunkSize = 5242880;
            long roundedUp = size + chunkSize - 1L;
            try {
                int count = (int) (roundedUp / chunkSize);
                for (; index < count; index++) {
                    File source = (File) chunkSource.f(index);
                    long expected = Math.min(chunkSize, size - index * chunkSize) + 16;
                    if (!source.isFile() || source.length() != expected) {
                        throw new IllegalStateException("缓存分片不完整");
                    }
                    // Every chunk, including reused ones read from the existing target, is copied
                    // before the target is deleted below; deleting the target first would destroy
                    // the reused sources.
                    PrivateAttachmentFileKt.linkOrCopyAttachment(source, new File(building, String.valueOf(index)), expected);
                }
                ensureDeleted(target);
                // Os.rename maps to rename(2), so on the same filesystem the finished directory
                // appears under the target name in one step.
                Os.rename(building.getPath(), target.getPath());
            } finally {
                // After a successful rename nothing remains here; on any exception, the partial
                // staging copy is removed before the exception propagates.
                if (building.exists()) {
                    ensureDeleted(building);
                }
            }
            return true;
        }
        return false;
    }
}
