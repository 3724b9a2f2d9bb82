// Stands in for the phone's external storage documents provider
// (com.android.externalstorage.documents): document ids are "primary:<folder path>" under the
// storage root, and creating a directory document makes the directory.
package com.norrito.gallery.stubs;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class StorageDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String PRIMARY = "primary:";

    @Override
    public boolean onCreate() {
        return true;
    }

    static String documentId(String folder) {
        return PRIMARY + folder;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        // The root part of the id is cut off unchecked, where the platform provider throws
        // FileNotFoundException for an unknown root.
        File parent = new File(Environment.getExternalStorageDirectory(), parentDocumentId.substring(PRIMARY.length()));
        if (!parent.isDirectory()) throw new FileNotFoundException(parentDocumentId);
        File child = new File(parent, displayName);
        for (int n = 1; child.exists(); n++) child = new File(parent, displayName + " (" + n + ")");
        try {
            boolean made = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) ? child.mkdirs()
                    : child.createNewFile();
            if (!made) throw new IllegalStateException("Cannot create " + child);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return PRIMARY + Environment.getExternalStorageDirectory().toPath().relativize(child.toPath());
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Throws here, unlike the platform provider, which returns roots from the storage volumes;
        // the document queries and openDocument below throw the same way.
        throw new UnsupportedOperationException("Not used by the app");
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        throw new UnsupportedOperationException("Not used by the app");
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        throw new UnsupportedOperationException("Not used by the app");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) {
        throw new UnsupportedOperationException("Not used by the app");
    }
}
