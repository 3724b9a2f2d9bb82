package com.norrito.gallery.model;

import android.net.Uri;

public final class Album {
    public final long bucketId;
    public final String name;
    public final Uri coverUri;
    public final int itemCount;
    public final int photoCount;
    public final int videoCount;
    public final long latestDate;

    public Album(long bucketId, String name, Uri coverUri, int itemCount, int photoCount,
                 int videoCount, long latestDate) {
        this.bucketId = bucketId;
        this.name = name;
        this.coverUri = coverUri;
        this.itemCount = itemCount;
        this.photoCount = photoCount;
        this.videoCount = videoCount;
        this.latestDate = latestDate;
    }
}
