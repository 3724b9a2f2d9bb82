/*
 * Screen that acts on the list of uris passed in the "uris" extra. Move (1) and rename (3) first
 * request the user's write consent through MediaStore.createWriteRequest. They record the
 * operation and its text in pending/pendingText, and onActivityResult replays them once consent is
 * granted. Copy (2) runs at once. File work and folder lookups run on one background thread, with
 * results shown on the UI thread; success finishes with RESULT_OK. A separate button lets the user
 * pick a document tree and create a subfolder in it.
 */
package com.norrito.gallery.manage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Toast;

import com.norrito.gallery.R;
import com.norrito.gallery.ui.SystemInsets;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Screen for moving, copying and renaming MediaStore items inside scoped storage. */
public final class MediaManageActivity extends Activity {
    /**
     * Request codes that let onActivityResult tell the write-consent result from the folder-tree
     * picker result.
     */
    private static final int REQUEST_WRITE = 7711;
    private static final int REQUEST_TREE = 7712;

    /**
     * A single thread, so operations and folder queries run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ArrayList<Uri> uris = new ArrayList<>();
    /**
     * Operation code waiting for consent: 1 move, 2 copy, 3 rename, 0 none yet.
     */
    private int pending;
    /**
     * Destination folder or new name that belongs to pending.
     */
    private String pendingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_manage);
        SystemInsets.apply(this);
        ArrayList<Uri> incoming = getIntent().getParcelableArrayListExtra("uris");
        // Without the extra, uris stays an empty list.
        if (incoming != null) uris = incoming;
        // An operation still waiting for write access outlives recreation.
        if (savedInstanceState != null) {
            pending = savedInstanceState.getInt("pending");
            pendingText = savedInstanceState.getString("pendingText");
        }

        EditText folder = findViewById(R.id.destination_folder);
        EditText name = findViewById(R.id.new_name);
        findViewById(R.id.choose_existing_folder_button).setOnClickListener(v ->
                executor.execute(() -> {
                    // Queried off the UI thread and capped at 500 folders.
                    final List<String> folders = FolderDestinationRepository.list(this, 500);
                    runOnUiThread(() -> {
                        if (folders.isEmpty()) {
                            toast(R.string.no_media_folders);
                            return;
                        }
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.choose_existing_folder)
                                .setItems(folders.toArray(new String[0]),
                                        (dialog, which) -> folder.setText(folders.get(which)))
                                .show();
                    });
                }));
        findViewById(R.id.move_button).setOnClickListener(v -> {
            String dest = folder.getText().toString();
            if (valid(dest)) requestWrite(1, dest);
        });
        findViewById(R.id.copy_button).setOnClickListener(v -> {
            String dest = folder.getText().toString();
            // Copy skips the consent request, because it only reads the sources and inserts new
            // rows.
            if (valid(dest)) run(2, dest);
        });
        // Rename only works on a single item, since run applies it to uris.get(0).
        findViewById(R.id.rename_button).setEnabled(uris.size() == 1);
        findViewById(R.id.rename_button).setOnClickListener(v -> {
            String newName = name.getText().toString();
            if (newName.trim().isEmpty()) {
                toast(R.string.invalid_folder_name);
                return;
            }
            requestWrite(3, newName);
        });
        findViewById(R.id.create_folder_button).setOnClickListener(v ->
                startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                        REQUEST_TREE));
    }

    /**
     * Only checks that sanitizing leaves something, e.g. "../" reduces to "" and is rejected. The
     * raw text is passed on and sanitized again by MediaFileManager.
     */
    private boolean valid(String dest) {
        String cleaned = MediaFileManager.sanitizeFolder(dest);
        if (cleaned.isEmpty()) {
            toast(R.string.invalid_folder_name);
            return false;
        }
        return true;
    }

    private void requestWrite(int operation, String value) {
        try {
            // Stored before launching the consent dialog so onActivityResult, including after
            // recreation through onSaveInstanceState, knows what to replay.
            pending = operation;
            pendingText = value;
            PendingIntent request = MediaStore.createWriteRequest(getContentResolver(), uris);
            startIntentSenderForResult(request.getIntentSender(), REQUEST_WRITE, null, 0, 0, 0);
        } catch (Exception error) {
            // Fall back to a direct attempt when the write request cannot be started.
            run(operation, value);
        }
    }

    /**
     * Unknown codes do nothing yet still report success. On an exception the screen stays open
     * with a failure toast.
     */
    private void run(int operation, String value) {
        executor.execute(() -> {
            try {
                if (operation == 1) MediaFileManager.move(this, uris, value);
                else if (operation == 2) MediaFileManager.copy(this, uris, value);
                else if (operation == 3) MediaFileManager.rename(this, uris.get(0), value);
                runOnUiThread(() -> {
                    toast(R.string.media_operation_complete);
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Exception error) {
                runOnUiThread(() -> toast(R.string.media_operation_failed));
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A denied or cancelled consent runs nothing, and pending keeps its value.
        if (request == REQUEST_WRITE && result == RESULT_OK) {
            run(pending, pendingText);
        } else if (request == REQUEST_TREE && result == RESULT_OK && data != null && data.getData() != null) {
            promptCreate(data.getData());
        }
    }

    /**
     * Creates a directory document under the root of the picked tree, using the sanitized name.
     * The call runs in the dialog callback on the UI thread and only reports the outcome by toast.
     */
    private void promptCreate(Uri tree) {
        final EditText input = new EditText(this);
        input.setHint(R.string.folder_name_hint);
        new AlertDialog.Builder(this)
                .setTitle(R.string.create_folder)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.create_folder, (dialog, which) -> {
                    String cleaned = MediaFileManager.sanitizeFolder(input.getText().toString());
                    if (cleaned.isEmpty()) {
                        toast(R.string.invalid_folder_name);
                        return;
                    }
                    try {
                        Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                                tree, DocumentsContract.getTreeDocumentId(tree));
                        Uri created = DocumentsContract.createDocument(getContentResolver(), parent,
                                DocumentsContract.Document.MIME_TYPE_DIR, cleaned);
                        toast(created != null ? R.string.media_operation_complete : R.string.media_operation_failed);
                    } catch (Exception error) {
                        toast(R.string.media_operation_failed);
                    }
                })
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pending", pending);
        outState.putString("pendingText", pendingText);
    }

    private void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running operation and drops queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }
}
