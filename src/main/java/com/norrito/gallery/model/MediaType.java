package com.norrito.gallery.model;

public enum MediaType {
    IMAGE,
    VIDEO
}
