package com.norrito.gallery.model;

/**
 * EXIF values as read; each is "" when the tag is missing.
 */
public final class MediaDetails {
    public String cameraMake = "";
    public String cameraModel = "";
    public String lensModel = "";
    public String dateTime = "";
    public String orientation = "";
    public String aperture = "";
    public String exposureTime = "";
    public String iso = "";
    public String focalLength = "";
    public String latitude = "";
    public String longitude = "";
}
