package com.lorbelio.fcemulator.stubs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructTimespec;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A Robolectric shadow of {@link android.system.Os} for the host (a stand-in, not Android's
 * libcore): {@code Os.stat}, {@code Os.lstat} and {@code Os.fstat} answer with the real host
 * file's device, inode, mode (type and permission bits), link count, owner, size and times, read
 * through {@code Files.readAttributes(path, "unix:*")} on Linux. Robolectric's own answers carry
 * no device or inode and, for a descriptor, no size or mode. A descriptor is read through
 * {@code /proc/self/fd/<n>}, which names the open file itself (also after a rename or unlink).
 * Missing files give ErrnoException ENOENT, as on a device. {@code Os.rename} renames the host file;
 * {@code Os.open} also opens a directory (to fsync it).
 *
 * <p>Robolectric keeps one shadow per class, so this one replaces its ShadowOs; Os.sysconf and
 * Os.lseek are handed on to that shadow's code to keep its behaviour.
 *
 * <p>Listed in src/test/resources/robolectric.properties as
 * {@code shadows=com.lorbelio.fcemulator.stubs.ShadowOsFiles}.
 */
@Implements(Os.class)
public class ShadowOsFiles {

    @Implementation
    protected static StructStat stat(String path) throws ErrnoException {
        return read("stat", path == null ? null : Paths.get(path), true);
    }

    @Implementation
    protected static StructStat lstat(String path) throws ErrnoException {
        return read("lstat", path == null ? null : Paths.get(path), false);
    }

    @Implementation
    protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
        int number = descriptorNumber(fd);
        if (number < 0) {
            throw new ErrnoException("fstat", OsConstants.EBADF);
        }
        // stat() of /proc/self/fd/N follows the link to the open file, even an unlinked one.
        return read("fstat", Paths.get("/proc/self/fd/" + number), true);
    }

    /**
     * open(2). Robolectric opens through RandomAccessFile, which refuses a directory (EIO), yet the
     * app opens directories to fsync them; a directory (not a link) gets a real read-only
     * descriptor here. Everything else goes on to libcore as before.
     */
    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (path != null && Files.isDirectory(Paths.get(path), LinkOption.NOFOLLOW_LINKS)) {
            try {
                java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(Paths.get(path));
                // The channel's private descriptor is read like FileDescriptor.fd below.
                Object unsafe = unsafe();
                Object offset = unsafe.getClass().getMethod("objectFieldOffset", Field.class)
                        .invoke(unsafe, channel.getClass().getDeclaredField("fd"));
                return (FileDescriptor) unsafe.getClass().getMethod("getObject", Object.class, long.class)
                        .invoke(unsafe, channel, offset);
            } catch (IOException | ReflectiveOperationException error) {
                throw new ErrnoException("open", OsConstants.EIO);
            }
        }
        try {
            Object os = Class.forName("libcore.io.Libcore", true, ShadowOsFiles.class.getClassLoader()).getField("os").get(null);
            return (FileDescriptor) os.getClass().getMethod("open", String.class, int.class, int.class).invoke(os, path, flags, mode);
        } catch (java.lang.reflect.InvocationTargetException error) {
            if (error.getCause() instanceof ErrnoException) {
                throw (ErrnoException) error.getCause();
            }
            throw new IllegalStateException(error.getCause());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("libcore's open is not available", error);
        }
    }

    /** rename(2) as on a device: replaces an existing target in one step (Robolectric's own does nothing). */
    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        if (oldPath == null || newPath == null || !new java.io.File(oldPath).renameTo(new java.io.File(newPath))) {
            throw new ErrnoException("rename", OsConstants.ENOENT);
        }
    }

    @Implementation
    protected static long sysconf(int name) {
        return (Long) robolectricShadowOs("sysconf", new Class<?>[] {int.class}, name);
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        return (Long) robolectricShadowOs("lseek", new Class<?>[] {FileDescriptor.class, long.class, int.class},
                fd, offset, whence);
    }

    private static Object robolectricShadowOs(String name, Class<?>[] types, Object... arguments) {
        try {
            Method method = Class.forName("org.robolectric.shadows.ShadowOs", true,
                    ShadowOsFiles.class.getClassLoader()).getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, arguments);
        } catch (java.lang.reflect.InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Robolectric's ShadowOs." + name + " is not available", error);
        }
    }

    private static StructStat read(String function, Path path, boolean follow) throws ErrnoException {
        if (path == null) {
            throw new ErrnoException(function, OsConstants.EFAULT);
        }
        Map<String, Object> unix;
        try {
            unix = follow
                    ? Files.readAttributes(path, "unix:*")
                    : Files.readAttributes(path, "unix:*", LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            throw new ErrnoException(function, OsConstants.ENOENT);
        } catch (AccessDeniedException denied) {
            throw new ErrnoException(function, OsConstants.EACCES);
        } catch (NotDirectoryException notDirectory) {
            throw new ErrnoException(function, OsConstants.ENOTDIR);
        } catch (FileSystemLoopException loop) {
            throw new ErrnoException(function, OsConstants.ELOOP);
        } catch (FileSystemException other) {
            String reason = String.valueOf(other.getReason());
            throw new ErrnoException(function, reason.contains("Not a directory") ? OsConstants.ENOTDIR
                    : reason.contains("Too many levels") ? OsConstants.ELOOP : OsConstants.EIO);
        } catch (IOException | UnsupportedOperationException error) {
            throw new ErrnoException(function, OsConstants.EIO);
        }
        long size = ((Number) unix.get("size")).longValue();
        return new StructStat(
                ((Number) unix.get("dev")).longValue(),
                ((Number) unix.get("ino")).longValue(),
                ((Number) unix.get("mode")).intValue(),
                ((Number) unix.get("nlink")).longValue(),
                ((Number) unix.get("uid")).intValue(),
                ((Number) unix.get("gid")).intValue(),
                ((Number) unix.get("rdev")).longValue(),
                size,
                timespec((FileTime) unix.get("lastAccessTime")),
                timespec((FileTime) unix.get("lastModifiedTime")),
                timespec((FileTime) unix.get("ctime")),
                4096L,
                (size + 511) / 512);
    }

    private static StructTimespec timespec(FileTime time) {
        if (time == null) {
            return new StructTimespec(0, 0);
        }
        java.time.Instant instant = time.toInstant();
        return new StructTimespec(instant.getEpochSecond(), instant.getNano());
    }

    private static volatile Object unsafe;
    private static volatile long fdOffset = -1;

    /**
     * The OS descriptor number inside a java.io.FileDescriptor. java.base does not open its
     * private field to reflection, so it is read with sun.misc.Unsafe (module jdk.unsupported).
     */
    static int descriptorNumber(FileDescriptor fd) {
        if (fd == null || !fd.valid()) {
            return -1;
        }
        try {
            return (Integer) unsafe().getClass().getMethod("getInt", Object.class, long.class)
                    .invoke(unsafe, fd, fdOffset);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("cannot read the descriptor number", error);
        }
    }

    private static Object unsafe() throws ReflectiveOperationException {
        if (unsafe == null) {
            Class<?> type = Class.forName("sun.misc.Unsafe");
            Field instance = type.getDeclaredField("theUnsafe");
            instance.setAccessible(true);
            Object value = instance.get(null);
            Field field = FileDescriptor.class.getDeclaredField("fd");
            fdOffset = (Long) type.getMethod("objectFieldOffset", Field.class).invoke(value, field);
            unsafe = value;
        }
        return unsafe;
    }
}
