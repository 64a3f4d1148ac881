/*
 * Stand-in for the image picker library's ImagePickerConfig (no registry serves the library): only
 * the no-argument constructor that MainActivity calls.
 */
package com.esafirm.imagepicker.features;

public class ImagePickerConfig {
}
