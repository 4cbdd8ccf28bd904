/*
 * Holds only a page's file path; the adapters decode the image from it whenever they show the
 * page.
 */
package com.zenbenix.digidoc.models;

import java.io.Serializable;

/**
 * One page of a document, by the path of its JPEG. Serializable, so a list of them travels as an
 * intent extra.
 */
public class DetailItem implements Serializable {
    private String path;

    public DetailItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
