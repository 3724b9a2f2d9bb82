// Stands in for the system folder-tree picker (DocumentsUI) that answers ACTION_OPEN_DOCUMENT_TREE.
package com.norrito.gallery.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;

public final class FolderPicker {
    private FolderPicker() {
    }

    /**
     * A person picks folder (a path under the storage root such as "DCIM", made if missing) in the
     * picker the requester opened last: the requester gets RESULT_OK with the tree URI, returned.
     */
    public static Uri pick(Activity requester, String folder) {
        ShadowActivity.IntentForResult request = shadowOf(requester).getNextStartedActivityForResult();
        if (request == null || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.intent.getAction())) {
            throw new IllegalStateException("No folder picker was opened by " + requester);
        }
        new File(Environment.getExternalStorageDirectory(), folder).mkdirs();
        Uri tree = DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY,
                StorageDocumentsProvider.documentId(folder));
        // Only read and write grants go with the tree here, whereas the system picker also makes
        // them persistable, which takePersistableUriPermission requires.
        shadowOf(requester).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        return tree;
    }
}
