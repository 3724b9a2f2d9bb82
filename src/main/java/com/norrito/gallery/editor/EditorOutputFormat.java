package com.norrito.gallery.editor;

import android.graphics.Bitmap;

import java.util.Locale;

public final class EditorOutputFormat {
    public final String mimeType;
    public final String extension;
    public final Bitmap.CompressFormat compressFormat;
    public final int quality;

    private EditorOutputFormat(String mimeType,
                               String extension,
                               Bitmap.CompressFormat compressFormat,
                               int quality) {
        this.mimeType = mimeType;
        this.extension = extension;
        this.compressFormat = compressFormat;
        this.quality = quality;
    }

    /**
     * A source with alpha always becomes PNG. Otherwise PNG stays PNG, WebP is saved lossless, and
     * everything else, including a null type, becomes JPEG at quality 98. Matching ignores case.
     */
    public static EditorOutputFormat forSource(String sourceMimeType, boolean hasAlpha) {
        String mime = sourceMimeType == null ? "" : sourceMimeType.toLowerCase(Locale.ROOT);
        if (hasAlpha || "image/png".equals(mime)) {
            return new EditorOutputFormat("image/png", ".png", Bitmap.CompressFormat.PNG, 100);
        }
        if ("image/webp".equals(mime)) {
            return new EditorOutputFormat("image/webp", ".webp",
                    Bitmap.CompressFormat.WEBP_LOSSLESS, 100);
        }
        return new EditorOutputFormat("image/jpeg", ".jpg", Bitmap.CompressFormat.JPEG, 98);
    }
}
