package com.norrito.gallery.model;

/**
 * One grid row: a date header (label set) or a media item (item set).
 */
public final class MediaSection {
    public final String label;
    public final MediaItem item;

    private MediaSection(String label, MediaItem item) {
        this.label = label;
        this.item = item;
    }

    public static MediaSection header(String label) {
        return new MediaSection(label, null);
    }

    public static MediaSection media(MediaItem item) {
        return new MediaSection(null, item);
    }

    public boolean isHeader() {
        return item == null;
    }
}
