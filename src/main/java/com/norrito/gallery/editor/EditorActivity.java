/*
 * Runs a photo editor over a single image URI, taken from the intent data or, failing that, the
 * "uri" string extra. A downscaled copy, capped at 1600 px on its longest edge, is decoded on a
 * background executor into basePreviewBitmap; most edit actions do nothing until it exists. Every
 * edit only changes fields: a list of geometry operation codes, a crop mode and normalized crop
 * rect, adjustment floats, a filter index, and the annotations held by the markup overlay. Before
 * each change, snapshot() feeds EditHistory, so undo and redo swap whole states through
 * applyState. renderPreview debounces and re-renders the preview from a snapshot. saveCopy replays
 * the same snapshot on a larger decode and writes the result as a new MediaStore entry that stays
 * pending until it is published.
 */
package com.norrito.gallery.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrito.gallery.R;
import com.norrito.gallery.ui.SystemInsets;
import com.norrito.gallery.util.BackgroundExecutors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class EditorActivity extends Activity {
    private static final String TAG = "NorritoGalleryEditor";

    /**
     * Runs the preview decode and the full-resolution export, off the main thread.
     */
    private final ExecutorService executor = BackgroundExecutors.single("NorritoGalleryEditorIO");
    /**
     * Kept apart from the IO executor so preview renders are not queued behind a long export.
     */
    private final ExecutorService previewExecutor = BackgroundExecutors.single("NorritoGalleryEditorPreview");
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped on every renderPreview request and again in onDestroy; queued render work compares
     * the value it captured against this one and drops itself when they differ.
     */
    private final AtomicInteger previewGeneration = new AtomicInteger();
    private ImageView preview;
    private TextView status;
    private AnnotationOverlayView annotationOverlay;
    private CropOverlayView cropOverlay;
    private Uri sourceUri;
    /**
     * Downscaled decode of the source that every preview render starts from. It is null until
     * loading finishes, and the render path never recycles it.
     */
    private Bitmap basePreviewBitmap;
    /**
     * Latest render shown in the preview; each newer render replaces it and the old one is
     * recycled.
     */
    private Bitmap renderedPreviewBitmap;
    private String sourceMimeType;
    private String sourceDisplayName;
    private String sourceRelativePath;
    private boolean sourceHasAlpha;
    /**
     * Geometry operation codes applied in order: 1 from the rotate-left button, 2 from
     * rotate-right and 3 from flip.
     */
    private final ArrayList<Integer> operations = new ArrayList<>();
    /**
     * 0 uses the free crop rect; 1, 2 and 3 select the fixed aspect ratios 1:1, 4:3 and 16:9 (see
     * cropAspectRatio).
     */
    private int cropMode;
    /**
     * Free crop bounds as fractions of the image's width and height; 0..1 on both axes means no
     * crop.
     */
    private float cropLeft = 0f;
    private float cropTop = 0f;
    private float cropRight = 1f;
    private float cropBottom = 1f;
    /**
     * Neutral value is 0 for every adjustment except saturation, where it is 1. The seek bars
     * produce -1..1 for the centered ones, 0..2 for saturation, 0..1 for sharpness and vignette,
     * -10..10 for straighten and -0.2..0.2 for perspective.
     */
    private float brightness;
    private float contrast;
    private float saturation = 1f;
    private float warmth;
    private float exposure;
    private float tint;
    private float highlights;
    private float shadows;
    private float sharpness;
    private float straighten;
    private float perspectiveX;
    private float perspectiveY;
    private float vignette;
    private int filter = 0;
    /**
     * Undo/redo stack of EditState snapshots; each checkpoint stores the state as it was before a
     * change.
     */
    final EditHistory history = new EditHistory();
    private final ArrayList<EditorAnnotation> restoredAnnotations = new ArrayList<>();
    /**
     * State captured when a markup gesture begins; it is committed when the gesture ends, so one
     * stroke becomes one undo step.
     */
    EditState annotationStartState;
    /**
     * Same idea for seek bars: captured on touch down and committed on release, so one drag
     * becomes one undo step.
     */
    EditState dragStartState;

    interface ProgressConsumer { void accept(int value); }

    /**
     * Puts the URI both as data and as a string extra; resolveSource prefers the data. The read
     * grant lets this activity open a URI that the caller owns.
     */
    public static Intent intent(Context context, Uri sourceUri) {
        return new Intent(context, EditorActivity.class)
                .setData(sourceUri)
                .putExtra("uri", sourceUri == null ? null : sourceUri.toString())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        SystemInsets.apply(this);
        preview = findViewById(R.id.editor_preview);
        status = findViewById(R.id.editor_status);
        annotationOverlay = findViewById(R.id.annotation_overlay);
        cropOverlay = findViewById(R.id.crop_overlay);
        // The source is resolved, and saved edits restored, before the seek bars and overlay are
        // synced below, so the UI shows the restored values.
        sourceUri = resolveSource(getIntent());
        if (savedInstanceState != null) restoreState(savedInstanceState);
        annotationOverlay.setContentDescription(getString(R.string.markup_canvas));
        cropOverlay.setContentDescription(getString(R.string.free_crop_canvas));
        // Markup edits reach history only through these callbacks, because the overlay changes its
        // annotations by itself.
        annotationOverlay.setListener(new AnnotationOverlayView.Listener() {
            @Override public void onAnnotationActionStart() { annotationStartState = snapshot(); }
            @Override public void onAnnotationActionEnd() {
                if (annotationStartState != null) history.checkpoint(annotationStartState);
                annotationStartState = null;
                updateHistoryButtons();
            }
        });
        findViewById(R.id.close_button).setOnClickListener(view -> finish());
        findViewById(R.id.reset_button).setOnClickListener(view -> reset());
        findViewById(R.id.undo_button).setOnClickListener(view -> undo());
        findViewById(R.id.redo_button).setOnClickListener(view -> redo());
        findViewById(R.id.rotate_left_button).setOnClickListener(view -> addOperation(1));
        findViewById(R.id.rotate_right_button).setOnClickListener(view -> addOperation(2));
        findViewById(R.id.flip_button).setOnClickListener(view -> addOperation(3));
        findViewById(R.id.crop_button).setOnClickListener(view -> cycleCrop());
        findViewById(R.id.free_crop_button).setOnClickListener(view -> toggleFreeCrop());
        findViewById(R.id.draw_button).setOnClickListener(view -> setMarkupMode(1));
        findViewById(R.id.redact_button).setOnClickListener(view -> setMarkupMode(2));
        findViewById(R.id.text_button).setOnClickListener(view -> addText());
        findViewById(R.id.clear_markup_button).setOnClickListener(view -> clearMarkup());
        findViewById(R.id.auto_enhance_button).setOnClickListener(view -> autoEnhance());
        findViewById(R.id.filter_original_button).setOnClickListener(view -> setFilter(0));
        findViewById(R.id.filter_vivid_button).setOnClickListener(view -> setFilter(1));
        findViewById(R.id.filter_mono_button).setOnClickListener(view -> setFilter(2));
        findViewById(R.id.filter_cool_button).setOnClickListener(view -> setFilter(3));
        findViewById(R.id.filter_warm_button).setOnClickListener(view -> setFilter(4));
        findViewById(R.id.save_copy_button).setOnClickListener(view -> saveCopy(true));
        findViewById(R.id.save_private_copy_button).setOnClickListener(view -> saveCopy(false));
        findViewById(R.id.editor_tab_adjust).setOnClickListener(view -> selectEditorPanel(0));
        findViewById(R.id.editor_tab_crop).setOnClickListener(view -> selectEditorPanel(1));
        findViewById(R.id.editor_tab_filters).setOnClickListener(view -> selectEditorPanel(2));
        findViewById(R.id.editor_tab_markup).setOnClickListener(view -> selectEditorPanel(3));
        // Starting on the adjust panel also turns markup mode off and hides the crop overlay.
        selectEditorPanel(0);
        bindAdjustmentSeekBars();
        updateSeekBarsFromState();
        updateFilterButtons();
        updateHistoryButtons();
        // Restored annotations are handed to the overlay; from here on snapshot() reads
        // annotations from the overlay instead.
        annotationOverlay.setAnnotations(restoredAnnotations);

        // Checked after the views exist, so the earlier setup never needs a null guard; a missing
        // source just closes the editor.
        if (sourceUri == null) {
            Toast.makeText(this, R.string.editor_unable_to_open, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Metadata is read first so that the MIME type, name and folder are ready by the time a
        // save happens.
        querySourceInfo();
        loadPreview();
    }

    /** Persist the complete nondestructive edit plan across temporary activity death. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves from a snapshot so the annotations come from the live overlay, and the lists are
        // copied into ArrayLists because Bundle only stores that type.
        EditState state = snapshot();
        outState.putIntegerArrayList("operations", new ArrayList<>(state.operations));
        outState.putInt("cropMode", state.cropMode);
        outState.putFloat("cropLeft", state.cropLeft);
        outState.putFloat("cropTop", state.cropTop);
        outState.putFloat("cropRight", state.cropRight);
        outState.putFloat("cropBottom", state.cropBottom);
        outState.putFloat("brightness", state.brightness);
        outState.putFloat("contrast", state.contrast);
        outState.putFloat("saturation", state.saturation);
        outState.putFloat("warmth", state.warmth);
        outState.putFloat("exposure", state.exposure);
        outState.putFloat("tint", state.tint);
        outState.putFloat("highlights", state.highlights);
        outState.putFloat("shadows", state.shadows);
        outState.putFloat("sharpness", state.sharpness);
        outState.putFloat("straighten", state.straighten);
        outState.putFloat("perspectiveX", state.perspectiveX);
        outState.putFloat("perspectiveY", state.perspectiveY);
        outState.putFloat("vignette", state.vignette);
        outState.putInt("filter", state.filter);
        outState.putSerializable("annotations", new ArrayList<>(state.annotations));
    }

    /**
     * Defaults match the field initializers, so a bundle that lacks a key leaves that edit
     * neutral. Each annotation is copied, and entries of any other type are skipped.
     */
    private void restoreState(Bundle state) {
        ArrayList<Integer> savedOperations = state.getIntegerArrayList("operations");
        if (savedOperations != null) operations.addAll(savedOperations);
        cropMode = state.getInt("cropMode", 0);
        cropLeft = state.getFloat("cropLeft", 0f);
        cropTop = state.getFloat("cropTop", 0f);
        cropRight = state.getFloat("cropRight", 1f);
        cropBottom = state.getFloat("cropBottom", 1f);
        brightness = state.getFloat("brightness", 0f);
        contrast = state.getFloat("contrast", 0f);
        saturation = state.getFloat("saturation", 1f);
        warmth = state.getFloat("warmth", 0f);
        exposure = state.getFloat("exposure", 0f);
        tint = state.getFloat("tint", 0f);
        highlights = state.getFloat("highlights", 0f);
        shadows = state.getFloat("shadows", 0f);
        sharpness = state.getFloat("sharpness", 0f);
        straighten = state.getFloat("straighten", 0f);
        perspectiveX = state.getFloat("perspectiveX", 0f);
        perspectiveY = state.getFloat("perspectiveY", 0f);
        vignette = state.getFloat("vignette", 0f);
        filter = state.getInt("filter", 0);
        Object serialized = state.getSerializable("annotations");
        if (serialized instanceof ArrayList<?>) {
            for (Object value : (ArrayList<?>) serialized) {
                if (value instanceof EditorAnnotation) restoredAnnotations.add(new EditorAnnotation((EditorAnnotation) value));
            }
        }
    }

    /**
     * A null intent, or one that has neither data nor extra, gives null, and onCreate then
     * finishes.
     */
    private Uri resolveSource(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null) return data;
        String uriText = intent == null ? null : intent.getStringExtra("uri");
        return uriText == null ? null : Uri.parse(uriText);
    }

    /**
     * Panels are indexed 0 adjust, 1 crop, 2 filters, 3 markup. An index outside 0..3 hides all
     * four panels.
     */
    private void selectEditorPanel(int panel) {
        int[] panels = {R.id.editor_panel_adjust, R.id.editor_panel_crop, R.id.editor_panel_filters, R.id.editor_panel_markup};
        int[] tabs = {R.id.editor_tab_adjust, R.id.editor_tab_crop, R.id.editor_tab_filters, R.id.editor_tab_markup};
        for (int index = 0; index < panels.length; index++) {
            boolean selected = index == panel;
            findViewById(panels[index]).setVisibility(selected ? View.VISIBLE : View.GONE);
            TextView tab = findViewById(tabs[index]);
            tab.setBackgroundResource(selected ? R.drawable.bg_editor_tab_selected : R.drawable.bg_editor_tab_normal);
            tab.setTextColor(getColor(selected ? R.color.gallery_text : R.color.gallery_text_secondary));
        }
        View scroll = findViewById(R.id.editor_panel_scroll);
        if (scroll != null) scroll.scrollTo(0, 0);
        // Leaving the markup panel ends drawing mode, and leaving the crop panel drops any
        // free-crop selection that was not applied.
        if (panel != 3) setMarkupMode(0);
        if (panel != 1) hideCropOverlay();
    }

    /**
     * Progress runs 0..100 with 50 as neutral for most bars. For example, 75 gives brightness 0.5,
     * saturation 1.5, straighten 5 and perspective 0.1.
     */
    private void bindAdjustmentSeekBars() {
        bindSeekBar(R.id.brightness_seek, value -> brightness = centered(value));
        bindSeekBar(R.id.contrast_seek, value -> contrast = centered(value));
        bindSeekBar(R.id.saturation_seek, value -> saturation = value / 50f);
        bindSeekBar(R.id.warmth_seek, value -> warmth = centered(value));
        bindSeekBar(R.id.exposure_seek, value -> exposure = centered(value));
        bindSeekBar(R.id.tint_seek, value -> tint = centered(value));
        // Highlights, shadows and sharpness render only when the thumb is released, not on each
        // move.
        bindSeekBar(R.id.highlights_seek, value -> highlights = centered(value), false);
        bindSeekBar(R.id.shadows_seek, value -> shadows = centered(value), false);
        bindSeekBar(R.id.sharpness_seek, value -> sharpness = value / 100f, false);
        bindSeekBar(R.id.straighten_seek, value -> straighten = (value - 50f) / 5f);
        bindSeekBar(R.id.perspective_x_seek, value -> perspectiveX = (value - 50f) / 250f);
        bindSeekBar(R.id.perspective_y_seek, value -> perspectiveY = (value - 50f) / 250f);
        bindSeekBar(R.id.vignette_seek, value -> vignette = value / 100f);
    }

    private void bindSeekBar(int id, ProgressConsumer consumer) { bindSeekBar(id, consumer, true); }

    /**
     * Only user changes are applied, so the programmatic setProgress calls in
     * updateSeekBarsFromState neither feed values back nor start renders.
     */
    private void bindSeekBar(int id, ProgressConsumer consumer, boolean livePreview) {
        SeekBar seekBar = findViewById(id);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    consumer.accept(progress);
                    if (livePreview) renderPreview();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { dragStartState = snapshot(); }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (dragStartState != null) history.checkpoint(dragStartState);
                dragStartState = null;
                if (!livePreview) renderPreview();
                updateHistoryButtons();
            }
        });
    }

    /**
     * Reverse of the seek-bar mappings, rounded and clamped to 0..100 so that values from
     * auto-enhance or restore stay on the bar. For example, brightness -0.3 gives round(-15 + 50)
     * = 35.
     */
    private void updateSeekBarsFromState() {
        setProgress(R.id.brightness_seek, toCentered(brightness));
        setProgress(R.id.contrast_seek, toCentered(contrast));
        setProgress(R.id.saturation_seek, clamp100(Math.round(saturation * 50f)));
        setProgress(R.id.warmth_seek, toCentered(warmth));
        setProgress(R.id.exposure_seek, toCentered(exposure));
        setProgress(R.id.tint_seek, toCentered(tint));
        setProgress(R.id.highlights_seek, toCentered(highlights));
        setProgress(R.id.shadows_seek, toCentered(shadows));
        setProgress(R.id.sharpness_seek, clamp100(Math.round(sharpness * 100f)));
        setProgress(R.id.straighten_seek, clamp100(Math.round(straighten * 5f + 50f)));
        setProgress(R.id.perspective_x_seek, clamp100(Math.round(perspectiveX * 250f + 50f)));
        setProgress(R.id.perspective_y_seek, clamp100(Math.round(perspectiveY * 250f + 50f)));
        setProgress(R.id.vignette_seek, clamp100(Math.round(vignette * 100f)));
    }

    private int clamp100(int value) { return Math.max(0, Math.min(100, value)); }
    private void setProgress(int id, int value) { ((SeekBar) findViewById(id)).setProgress(value); }
    private int toCentered(float value) { return clamp100(Math.round(value * 50f + 50f)); }

    /**
     * Before the overlay exists, as during restore, the annotations come from restoredAnnotations.
     */
    final EditState snapshot() {
        List<EditorAnnotation> annotations = annotationOverlay == null
                ? restoredAnnotations : annotationOverlay.getAnnotations();
        return new EditState(operations, cropMode, cropLeft, cropTop, cropRight, cropBottom,
                brightness, contrast, saturation, warmth, exposure, tint, highlights, shadows,
                sharpness, straighten, perspectiveX, perspectiveY, vignette, filter, annotations);
    }

    /**
     * A null state, which comes from history when there is nothing to undo or redo, leaves
     * everything unchanged. Otherwise every field is replaced, the overlays are closed, and the
     * controls and preview are resynced.
     */
    private void applyState(EditState state) {
        if (state == null) return;
        operations.clear();
        operations.addAll(state.operations);
        cropMode = state.cropMode;
        cropLeft = state.cropLeft; cropTop = state.cropTop; cropRight = state.cropRight; cropBottom = state.cropBottom;
        brightness = state.brightness; contrast = state.contrast; saturation = state.saturation;
        warmth = state.warmth; exposure = state.exposure; tint = state.tint;
        highlights = state.highlights; shadows = state.shadows; sharpness = state.sharpness;
        straighten = state.straighten; perspectiveX = state.perspectiveX; perspectiveY = state.perspectiveY;
        vignette = state.vignette; filter = state.filter;
        if (annotationOverlay != null) annotationOverlay.setAnnotations(state.annotations);
        hideCropOverlay();
        setMarkupMode(0);
        updateSeekBarsFromState();
        updateFilterButtons();
        updateCropStatus();
        renderPreview();
        updateHistoryButtons();
    }

    private void checkpoint() { history.checkpoint(snapshot()); updateHistoryButtons(); }
    /**
     * The current state is passed in so history can keep it for the opposite direction.
     */
    private void redo() { applyState(history.redo(snapshot())); }
    private void undo() { applyState(history.undo(snapshot())); }
    final void updateHistoryButtons() {
        findViewById(R.id.undo_button).setEnabled(history.canUndo());
        findViewById(R.id.redo_button).setEnabled(history.canRedo());
    }

    /**
     * Gets the resolver's MIME type first, then overrides it with the MediaStore column when that
     * column is present and non-null. If the query fails, the fields stay null and
     * buildOutputValues falls back to defaults.
     */
    private void querySourceInfo() {
        sourceMimeType = getContentResolver().getType(sourceUri);
        String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.RELATIVE_PATH };
        try (Cursor cursor = getContentResolver().query(sourceUri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return;
            int nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            int mimeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            int pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
            if (nameColumn >= 0) sourceDisplayName = cursor.getString(nameColumn);
            if (mimeColumn >= 0 && cursor.getString(mimeColumn) != null) sourceMimeType = cursor.getString(mimeColumn);
            if (pathColumn >= 0) sourceRelativePath = cursor.getString(pathColumn);
        } catch (Exception error) {
            Log.d(TAG, "Source metadata query unavailable", error);
        }
    }

    /**
     * Decodes at a 1600 px maximum edge. Whether the decode has alpha is kept for choosing the
     * output format later. If the activity is already closing, the decoded bitmap is recycled
     * instead of kept; if decoding fails, the editor shows an error and closes.
     */
    private void loadPreview() {
        status.setText(R.string.editor_loading);
        executor.execute(() -> {
            try {
                Bitmap decoded = decode(sourceUri, 1600);
                sourceHasAlpha = decoded.hasAlpha();
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        decoded.recycle();
                        return;
                    }
                    basePreviewBitmap = decoded;
                    updateCropStatus();
                    renderPreview();
                });
            } catch (Exception error) {
                Log.e(TAG, "Unable to decode image preview", error);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.editor_unable_to_open, Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        });
    }

    /** Read image dimensions without allocating pixels so export can bound its memory use. */
    private int[] readSourceDimensions(Uri source) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(source)) {
            if (input == null) throw new IOException("Unable to open source image");
            BitmapFactory.decodeStream(input, null, options);
        }
        return new int[] { Math.max(0, options.outWidth), Math.max(0, options.outHeight) };
    }

    /**
     * A positive maxEdge caps the longest edge, a negative one asks BitmapBudget for a cap based
     * on the real size, and 0 decodes at full size. For example, 4000x3000 with a cap of 1600
     * gives a scale of 0.4 and a target of 1600x1200.
     */
    private Bitmap decode(Uri source, int maxEdge) throws IOException {
        ImageDecoder.Source imageSource = ImageDecoder.createSource(getContentResolver(), source);
        return ImageDecoder.decodeBitmap(imageSource, (decoder, info, input) -> {
            int width = info.getSize().getWidth();
            int height = info.getSize().getHeight();
            int effectiveMaxEdge = maxEdge;
            if (effectiveMaxEdge < 0) effectiveMaxEdge = BitmapBudget.safeDecodeMaxEdge(width, height);
            if (effectiveMaxEdge > 0 && Math.max(width, height) > effectiveMaxEdge) {
                float scale = effectiveMaxEdge / (float) Math.max(width, height);
                decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)));
            }
            // Software pixels are needed because autoEnhance reads them with getPixel, which
            // hardware bitmaps do not allow.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            decoder.setMutableRequired(false);
        });
    }

    /**
     * The checkpoint is taken before the change, so undo returns to the state without this
     * operation.
     */
    private void addOperation(int operation) {
        if (basePreviewBitmap == null) return;
        checkpoint();
        operations.add(operation);
        renderPreview();
    }

    /**
     * Cycles through modes 0→1→2→3→0. The free rect is reset each time, so a fixed ratio always
     * applies to the whole image.
     */
    private void cycleCrop() {
        if (basePreviewBitmap == null) return;
        checkpoint();
        hideCropOverlay();
        cropLeft = 0f; cropTop = 0f; cropRight = 1f; cropBottom = 1f;
        cropMode = (cropMode + 1) % 4;
        updateCropStatus();
        renderPreview();
    }

    /**
     * Works in two phases: the first call opens the overlay, and the second call applies the
     * selection. Opening it clears any fixed-ratio crop, with its own history step, so the preview
     * shows only the free rect.
     */
    private void toggleFreeCrop() {
        if (basePreviewBitmap == null) return;
        if (cropOverlay.getVisibility() != View.VISIBLE) {
            setMarkupMode(0);
            if (cropMode != 0) {
                checkpoint();
                cropMode = 0;
                cropLeft = 0f; cropTop = 0f; cropRight = 1f; cropBottom = 1f;
                renderPreview();
            }
            cropOverlay.resetSelection();
            cropOverlay.setVisibility(View.VISIBLE);
            status.setText(R.string.free_crop_instruction);
            return;
        }
        checkpoint();
        // The selection is a fraction of the displayed, already-cropped preview, so it is mapped
        // back into fractions of the source. For example, with a previous left of 0.2 and right of
        // 0.8 (width 0.6), a selection from 0.5 to 1.0 becomes 0.5 to 0.8.
        RectF displayed = cropOverlay.getSelection();
        float previousLeft = cropLeft;
        float previousTop = cropTop;
        float width = cropRight - previousLeft;
        float height = cropBottom - previousTop;
        cropLeft = displayed.left * width + previousLeft;
        cropTop = displayed.top * height + previousTop;
        cropRight = previousLeft + width * displayed.right;
        cropBottom = previousTop + height * displayed.bottom;
        cropMode = 0;
        hideCropOverlay();
        status.setText(R.string.free_crop_applied);
        renderPreview();
    }

    private void hideCropOverlay() {
        if (cropOverlay != null) cropOverlay.setVisibility(View.GONE);
    }

    /**
     * Picking the filter that is already active does nothing and adds no history entry.
     */
    private void setFilter(int value) {
        if (basePreviewBitmap == null || filter == value) return;
        checkpoint();
        filter = value;
        updateFilterButtons();
        status.setText(R.string.filter_selected);
        renderPreview();
    }

    /**
     * Button order matches the filter index: 0 original, 1 vivid, 2 mono, 3 cool, 4 warm.
     */
    private void updateFilterButtons() {
        int[] ids = { R.id.filter_original_button, R.id.filter_vivid_button, R.id.filter_mono_button,
                R.id.filter_cool_button, R.id.filter_warm_button };
        int[] values = { 0, 1, 2, 3, 4 };
        for (int index = 0; index < ids.length; index++) {
            TextView button = findViewById(ids[index]);
            boolean selected = filter == values[index];
            button.setBackgroundResource(selected ? R.drawable.bg_editor_tab_selected : R.drawable.bg_editor_chip);
            button.setTextColor(getColor(selected ? R.color.gallery_text : R.color.gallery_text_secondary));
        }
    }

    /**
     * Mode 0 is off, 1 is draw and 2 is redact. In mode 0 the overlay stays visible while
     * annotations exist, so they keep showing over the preview. The crop overlay is always hidden,
     * so markup and cropping never share the screen.
     */
    private void setMarkupMode(int mode) {
        if (annotationOverlay == null) return;
        hideCropOverlay();
        annotationOverlay.setMode(mode);
        annotationOverlay.setVisibility(mode == 0
                && annotationOverlay.getAnnotations().isEmpty() ? View.GONE : View.VISIBLE);
        if (mode == 1) status.setText(R.string.draw_instruction);
        else if (mode == 2) status.setText(R.string.redact_instruction);
    }

    /**
     * Blank or whitespace-only input is ignored, and a history step is added only when text is
     * actually placed.
     */
    private void addText() {
        if (basePreviewBitmap == null) return;
        setMarkupMode(0);
        EditText input = new EditText(this);
        input.setSingleLine(false);
        input.setHint(R.string.text_hint);
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_text)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.add, (dialog, which) -> {
                    String value = input.getText().toString().trim();
                    if (value.isEmpty()) return;
                    checkpoint();
                    annotationOverlay.setVisibility(View.VISIBLE);
                    annotationOverlay.addCenteredText(value);
                    status.setText(R.string.text_added);
                    updateHistoryButtons();
                })
                .show();
    }

    /**
     * Does nothing if there is nothing to clear. The checkpoint comes first, so undo brings the
     * annotations back.
     */
    private void clearMarkup() {
        if (annotationOverlay.getAnnotations().isEmpty()) return;
        checkpoint();
        annotationOverlay.clearAnnotations();
        annotationOverlay.setMode(0);
        annotationOverlay.setVisibility(View.GONE);
        status.setText(R.string.markup_cleared);
    }

    /**
     * Suggests adjustments from a luma histogram and average color and chroma of the preview. It
     * overwrites the tonal and color fields, resets the filter and vignette, and leaves geometry,
     * crop and markup alone.
     */
    private void autoEnhance() {
        if (basePreviewBitmap == null) return;
        checkpoint();
        // Sample a sparse grid of roughly 65000 pixels instead of every pixel.
        int[] histogram = new int[256];
        long sumRed = 0, sumGreen = 0, sumBlue = 0, totalChroma = 0, samples = 0;
        int width = basePreviewBitmap.getWidth(), height = basePreviewBitmap.getHeight();
        // The step is the square root of pixels per target sample. For example, 1600x1200 gives
        // 1,920,000 / 65000 = 29, and sqrt(29) is 5, so 320x240 = 76,800 pixels are read.
        int step = Math.max(1, (int) Math.sqrt(Math.max(1L, (long) width * height / 65000L)));
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                int pixel = basePreviewBitmap.getPixel(x, y);
                int red = Color.red(pixel), green = Color.green(pixel), blue = Color.blue(pixel);
                // The weights add up to 256, so shifting right by 8 gives a weighted average in
                // 0..255.
                int luma = Math.max(0, Math.min(255, (red * 54 + green * 183 + blue * 19) >> 8));
                histogram[luma]++;
                samples++;
                sumRed += red; sumGreen += green; sumBlue += blue;
                // Chroma per pixel is its largest channel minus its smallest; a gray pixel scores
                // 0.
                totalChroma += Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue));
            }
        }
        // Guards the divisions below against an empty bitmap.
        if (samples <= 0) return;
        double averageRed = sumRed / (double) samples;
        double averageGreen = sumGreen / (double) samples;
        double averageBlue = sumBlue / (double) samples;
        double averageChroma = totalChroma / (double) samples;
        AutoEnhanceAnalyzer.Recommendation recommendation = AutoEnhanceAnalyzer.recommend(histogram, samples,
                averageRed, averageGreen, averageBlue, averageChroma);
        brightness = recommendation.brightness;
        contrast = recommendation.contrast;
        saturation = recommendation.saturation;
        warmth = recommendation.warmth;
        exposure = recommendation.exposure;
        tint = recommendation.tint;
        highlights = recommendation.highlights;
        shadows = recommendation.shadows;
        sharpness = recommendation.sharpness;
        filter = 0;
        vignette = 0f;
        updateSeekBarsFromState();
        updateFilterButtons();
        status.setText(R.string.auto_enhance_applied);
        renderPreview();
        updateHistoryButtons();
    }

    /**
     * Mode 0, or any value outside 1..3, shows the general ready message.
     */
    private void updateCropStatus() {
        int resource = cropMode == 1 ? R.string.crop_square_selected
                : cropMode == 2 ? R.string.crop_four_three_selected
                : cropMode == 3 ? R.string.crop_sixteen_nine_selected
                : R.string.editor_ready;
        status.setText(resource);
    }

    /**
     * All edits are cleared under one checkpoint, so a single undo brings the whole previous state
     * back.
     */
    private void reset() {
        if (basePreviewBitmap == null) return;
        checkpoint();
        operations.clear();
        cropMode = 0;
        cropLeft = 0f; cropTop = 0f; cropRight = 1f; cropBottom = 1f;
        brightness = 0f; contrast = 0f; saturation = 1f;
        warmth = 0f; exposure = 0f; tint = 0f; highlights = 0f; shadows = 0f;
        sharpness = 0f; straighten = 0f; perspectiveX = 0f; perspectiveY = 0f; vignette = 0f;
        filter = 0;
        annotationOverlay.clearAnnotations();
        annotationOverlay.setVisibility(View.GONE);
        hideCropOverlay();
        updateSeekBarsFromState();
        updateFilterButtons();
        updateCropStatus();
        renderPreview();
    }

    /** Debounces preview rendering briefly and renders on the preview executor. */
    final void renderPreview() {
        if (basePreviewBitmap == null) return;
        final int generation = previewGeneration.incrementAndGet();
        // The snapshot is taken now, so edits made while the render waits or runs do not mix into
        // this frame.
        EditState state = snapshot();
        // The activity itself is used as the token, so this call, like the one in onDestroy,
        // removes only messages posted from here.
        mainHandler.removeCallbacksAndMessages(this);
        mainHandler.postAtTime(() -> {
            if (isFinishing() || isDestroyed() || generation != previewGeneration.get()) return;
            final Bitmap source = basePreviewBitmap;
            if (source == null) return;
            previewExecutor.execute(() -> {
                try {
                    if (Thread.currentThread().isInterrupted() || generation != previewGeneration.get()) return;
                    Bitmap rendered = EditPipeline.render(source, state.operations,
                            cropAspectRatio(state.cropMode), new RectF(state.cropLeft, state.cropTop,
                                    state.cropRight, state.cropBottom), state.straighten,
                            state.perspectiveX, state.perspectiveY,
                            state.brightness, state.contrast, state.saturation, state.warmth,
                            state.exposure, state.tint, state.highlights, state.shadows,
                            state.sharpness, state.vignette, state.filter);
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed() || generation != previewGeneration.get()) {
                            // A stale result is dropped, but never when the pipeline handed back
                            // the base bitmap itself.
                            if (rendered != source && !rendered.isRecycled()) rendered.recycle();
                            return;
                        }
                        Bitmap previous = renderedPreviewBitmap;
                        renderedPreviewBitmap = rendered;
                        preview.setImageBitmap(rendered);
                        // The overlays get the rendered size so their touch coordinates line up
                        // with the image as it is now shown.
                        annotationOverlay.setImageDimensions(rendered.getWidth(), rendered.getHeight());
                        cropOverlay.setImageDimensions(rendered.getWidth(), rendered.getHeight());
                        if (!annotationOverlay.getAnnotations().isEmpty()) annotationOverlay.setVisibility(View.VISIBLE);
                        // Never recycle the source bitmap; previous results are disposable.
                        if (previous != null && previous != source
                                && previous != rendered && !previous.isRecycled()) previous.recycle();
                    });
                } catch (OutOfMemoryError error) {
                    Log.e(TAG, "Preview edit ran out of memory", error);
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) Toast.makeText(this,
                                R.string.editor_memory_error, Toast.LENGTH_LONG).show();
                    });
                } catch (RuntimeException error) {
                    Log.e(TAG, "Preview render failed", error);
                }
            });
        }, this, SystemClock.uptimeMillis() + 36L);
    }

    /**
     * Any open free-crop selection is applied first, with its own checkpoint, and markup mode is
     * closed; the snapshot taken after that is what gets exported. Controls stay disabled until
     * the background export reports back.
     */
    private void saveCopy(boolean preserveMetadata) {
        if (basePreviewBitmap == null) return;
        if (cropOverlay.getVisibility() == View.VISIBLE) toggleFreeCrop();
        setMarkupMode(0);
        final EditState state = snapshot();
        final String mimeType = sourceMimeType;
        final boolean hasAlpha = sourceHasAlpha;
        status.setText(R.string.editor_saving_full_resolution);
        setEditingEnabled(false);
        executor.execute(() -> {
            Uri target = null;
            Bitmap original = null;
            Bitmap rendered = null;
            try {
                // The real size is read first so that BitmapBudget can cap the decode before any
                // pixels are allocated.
                int[] dimensions = readSourceDimensions(sourceUri);
                int decodeBudget = BitmapBudget.safeDecodeMaxEdge(dimensions[0], dimensions[1]);
                // A budget of 0 or less becomes -1, which makes decode ask BitmapBudget again
                // using the size the decoder reports.
                original = decode(sourceUri, decodeBudget <= 0 ? -1 : decodeBudget);
                rendered = EditPipeline.render(original, state.operations, cropAspectRatio(state.cropMode),
                        new RectF(state.cropLeft, state.cropTop, state.cropRight, state.cropBottom),
                        state.straighten, state.perspectiveX, state.perspectiveY, state.brightness, state.contrast, state.saturation,
                        state.warmth, state.exposure, state.tint, state.highlights, state.shadows,
                        state.sharpness, state.vignette, state.filter);
                if (!state.annotations.isEmpty()) {
                    // Any gainmap is removed before markup is drawn into the pixels; failures from
                    // the gainmap calls are ignored.
                    try { if (rendered.hasGainmap()) rendered.setGainmap(null); }
                    catch (Exception ignored) { }
                    EditOverlayRenderer.renderInPlace(rendered, state.annotations);
                }
                EditorOutputFormat format = EditorOutputFormat.forSource(mimeType, hasAlpha);
                ContentValues values = buildOutputValues(format, !preserveMetadata);
                // The row is inserted as pending (see buildOutputValues), so it stays hidden from
                // other apps until it is published below.
                target = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (target == null) throw new IOException("MediaStore insert returned null");
                try (OutputStream output = getContentResolver().openOutputStream(target, "w")) {
                    if (output == null || !rendered.compress(format.compressFormat, format.quality, output)) {
                        throw new IOException("Unable to encode edited image");
                    }
                }
                if (preserveMetadata) EditorMetadata.copy(getContentResolver(), sourceUri, target);
                ContentValues publish = new ContentValues();
                publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Publishing must change exactly one row; anything else counts as a failed save.
                if (getContentResolver().update(target, publish, null, null) != 1) {
                    throw new IOException("Unable to publish edited image");
                }
            } catch (OutOfMemoryError error) {
                Log.e(TAG, "Full-resolution export ran out of memory", error);
                // A partly written entry is deleted, and target is cleared so the UI reports the
                // failure.
                if (target != null) getContentResolver().delete(target, null, null);
                target = null;
            } catch (Exception error) {
                Log.e(TAG, "Unable to save edited image", error);
                if (target != null) getContentResolver().delete(target, null, null);
                target = null;
            } finally {
                // Both bitmaps are recycled whatever the outcome. The identity check avoids
                // recycling the same object twice when the pipeline returned its input.
                if (rendered != null && rendered != original && !rendered.isRecycled()) rendered.recycle();
                if (original != null && !original.isRecycled()) original.recycle();
            }
            final Uri result = target;
            runOnUiThread(() -> {
                // If the activity is gone, the controls stay disabled and no result is set.
                if (isFinishing() || isDestroyed()) return;
                setEditingEnabled(true);
                if (result == null) {
                    status.setText(R.string.editor_save_failed);
                    Toast.makeText(this, R.string.editor_save_failed_full_resolution, Toast.LENGTH_LONG).show();
                    return;
                }
                int messageId = preserveMetadata ? R.string.editor_saved : R.string.editor_private_saved;
                status.setText(messageId);
                Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
                // Returns the new image's URI to the caller, with read access granted.
                setResult(RESULT_OK, new Intent().setData(result).addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION));
            });
        });
    }

    /**
     * The name is the source name without its extension, then "_edited_" or "_private_edited_",
     * then a timestamp, then the format's extension. For example, "beach.jpg" becomes
     * "beach_edited_" followed by the stamp and extension. "Norrito" is used when the name is
     * unknown.
     */
    private ContentValues buildOutputValues(EditorOutputFormat format, boolean stripMetadata) {
        ContentValues values = new ContentValues();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String baseName = sourceDisplayName == null ? "Norrito" : stripExtension(sourceDisplayName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                baseName + (stripMetadata ? "_private_edited_" : "_edited_") + stamp + format.extension);
        values.put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType);
        // The copy goes next to the source when its folder takes images (DCIM or Pictures),
        // otherwise into Pictures/Norrito.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                sourceRelativePath == null || !sourceRelativePath.matches("(DCIM|Pictures)/.*")
                        ? Environment.DIRECTORY_PICTURES + "/Norrito" : sourceRelativePath);
        // Pending keeps the entry hidden until saveCopy finishes writing and clears the flag.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        return values;
    }

    /**
     * If the dot is at position 0, as in ".hidden", or there is no dot, the name is kept whole;
     * "a.b.jpg" becomes "a.b".
     */
    private String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    private void setEditingEnabled(boolean enabled) {
        int[] controls = { R.id.reset_button, R.id.undo_button, R.id.redo_button, R.id.rotate_left_button,
                R.id.rotate_right_button, R.id.flip_button, R.id.crop_button, R.id.free_crop_button,
                R.id.draw_button, R.id.redact_button, R.id.text_button, R.id.clear_markup_button,
                R.id.auto_enhance_button, R.id.filter_original_button, R.id.filter_vivid_button,
                R.id.filter_mono_button, R.id.filter_cool_button, R.id.filter_warm_button,
                R.id.save_copy_button, R.id.save_private_copy_button, R.id.editor_tab_adjust,
                R.id.editor_tab_crop, R.id.editor_tab_filters, R.id.editor_tab_markup, R.id.brightness_seek,
                R.id.contrast_seek, R.id.saturation_seek, R.id.warmth_seek, R.id.exposure_seek,
                R.id.tint_seek, R.id.highlights_seek, R.id.shadows_seek, R.id.sharpness_seek,
                R.id.straighten_seek, R.id.perspective_x_seek, R.id.perspective_y_seek,
                R.id.vignette_seek };
        // Undo and redo are turned back on here along with everything else, and then set right
        // again from history just below.
        for (int id : controls) findViewById(id).setEnabled(enabled);
        annotationOverlay.setEnabled(enabled);
        cropOverlay.setEnabled(enabled);
        if (enabled) updateHistoryButtons();
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation makes any render in flight drop and recycle its result instead of
        // showing it.
        previewGeneration.incrementAndGet();
        mainHandler.removeCallbacksAndMessages(this);
        // shutdownNow interrupts the workers, and a pending preview task checks the interrupt flag
        // before rendering.
        previewExecutor.shutdownNow();
        executor.shutdownNow();
        // References are cleared without recycling the base bitmap, because a render that is
        // already running may still be reading it.
        preview.setImageDrawable(null);
        renderedPreviewBitmap = null;
        basePreviewBitmap = null;
        super.onDestroy();
    }

    /**
     * Maps progress 0, 50 and 100 to -1, 0 and 1.
     */
    private float centered(int progress) { return (progress - 50) / 50f; }

    /**
     * Returns 0 for mode 0 and for any value outside 1..3; the free crop rect is always passed
     * alongside the ratio.
     */
    private float cropAspectRatio(int mode) {
        if (mode == 1) return 1f;
        if (mode == 2) return 4f / 3f;
        if (mode == 3) return 16f / 9f;
        return 0f;
    }
}
