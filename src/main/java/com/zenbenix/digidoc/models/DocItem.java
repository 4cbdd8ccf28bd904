/*
 * Holds one listed document for DocsAdapter, which reads both fields when binding a row; a null
 * thumbnail leaves the image empty.
 */
package com.zenbenix.digidoc.models;

import android.graphics.Bitmap;

/**
 * A listed document: its folder name ("Doc Scanner<n>") and its thumbnail, which may be null.
 */
public class DocItem {
    private String name;
    private Bitmap thumbnail;

    public DocItem(String name, Bitmap thumbnail) {
        this.name = name;
        this.thumbnail = thumbnail;
    }

    public String getName() {
        return name;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
