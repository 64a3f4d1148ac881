/*
 * Holds shared compile-time constants: a preview size, a 1280 by 1024 image size, a platform label
 * and two extra keys.
 */
package ru.nornenix.warehouse;

public abstract class Constants {

    public static final int PREVIEW_IMAGE_SIZE = 30;

    public static final int IMAGE_SIZE_WIDTH = 1280;
    public static final int IMAGE_SIZE_HEIGHT = 1024;

    public static final String PLATFORM = "android";

    // Extras
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_LINK_ORIGINAL = "extra_link_original";

}
