/*
 * Stand-in for the image picker library's Image model (no registry serves the library): an image
 * known by its Uri.
 */
package com.esafirm.imagepicker.model;

import android.net.Uri;

public class Image {
    private final Uri uri;

    public Image(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
