package id.co.cynolin.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the phone's open(2) of a directory, read-only, as the app does to fsync a photo
 * folder (Os.open, Os.fsync, Os.close). Robolectric opens paths through RandomAccessFile, which
 * refuses directories; its fsync and close of a descriptor do nothing. Goes into
 * {@code @Config(shadows = ...)}.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class OpenDirectory extends ShadowLinux {
    @Implementation @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        File file = new File(path);
        if (!file.isDirectory()) return super.open(path, flags, mode);
        if ((flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY) throw new ErrnoException("open", OsConstants.EISDIR);
        if (!file.canRead()) throw new ErrnoException("open", OsConstants.EACCES);
        // Gives a new FileDescriptor tied to no open file, where the phone's open(2) returns a
        // live descriptor.
        return new FileDescriptor();
    }
}
