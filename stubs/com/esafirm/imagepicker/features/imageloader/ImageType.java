/*
 * Stand-in for the image picker library's ImageType (no registry serves the library): a folder
 * entry or a plain image.
 */
package com.esafirm.imagepicker.features.imageloader;

public enum ImageType {
    FOLDER,
    GALLERY
}
