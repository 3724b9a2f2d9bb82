// Stands in for the phone's handling of a ParcelFileDescriptor's descriptor (libcore and the kernel),
// which ExifInterface(FileDescriptor) relies on to rewrite a MediaStore file opened "rw": a stream
// made from the descriptor leaves it open until the ParcelFileDescriptor closes (the JVM's streams
// close it), Os.dup gives a descriptor on the same open file (Robolectric's gives null) and
// Os.lseek moves the file offset (Robolectric's only records it). Given for every run in
// src/test/resources/robolectric.properties.
package com.norrito.gallery.stubs;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;

public final class FileDescriptorStandIn {
    private FileDescriptorStandIn() {
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Descriptor extends ShadowParcelFileDescriptor {
        @Implementation
        @Override
        protected FileDescriptor getFileDescriptor() {
            return ownedByParcel(super.getFileDescriptor(), true);
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            ownedByParcel(super.getFileDescriptor(), false);
            super.close();
        }
    }

    @Implements(Os.class)
    public static class Files {
        /** Closing the copy is a no-op here (Robolectric's Os.close), so the same descriptor serves. */
        @Implementation
        protected static FileDescriptor dup(FileDescriptor fd) {
            return fd;
        }

        @Implementation
        protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
            try {
                FileChannel channel = new FileInputStream(fd).getChannel();
                // Here any other whence counts from zero and any IOException becomes EBADF,
                // whereas a real lseek rejects an unknown whence with EINVAL and reports the error
                // it actually met.
                long base = whence == OsConstants.SEEK_CUR ? channel.position()
                        : whence == OsConstants.SEEK_END ? channel.size() : 0L;
                channel.position(base + offset);
                return base + offset;
            } catch (IOException e) {
                throw new ErrnoException("lseek", OsConstants.EBADF);
            }
        }
    }

    /** FileDescriptor's closed flag: while set, closing a stream made from fd leaves fd open. */
    private static FileDescriptor ownedByParcel(FileDescriptor fd, boolean owned) {
        try {
            Field closed = FileDescriptor.class.getDeclaredField("closed");
            closed.setAccessible(true);
            closed.setBoolean(fd, owned);
            return fd;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
