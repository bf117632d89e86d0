/*
 * Stand-in for the device's link(2) and rename(2) behind android.system.Os, which do nothing under Robolectric:
 * a shadow doing them on this machine's files (java.nio), applied by the start and the tests.
 */
package launcher;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(android.system.Os.class)
public class ShadowOs {
    @Implementation
    protected static void link(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (FileAlreadyExistsException e) {
            throw new ErrnoException("link", OsConstants.EEXIST);
        } catch (NoSuchFileException e) {
            throw new ErrnoException("link", OsConstants.ENOENT);
        } catch (IOException e) {
            // Other failures become EIO here; link(2) reports its own errno, such as EACCES or
            // EXDEV.
            throw new ErrnoException("link", OsConstants.EIO);
        }
    }

    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (NoSuchFileException e) {
            throw new ErrnoException("rename", OsConstants.ENOENT);
        } catch (IOException e) {
            // A cross-device move lands here as EIO; rename(2) gives EXDEV.
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
