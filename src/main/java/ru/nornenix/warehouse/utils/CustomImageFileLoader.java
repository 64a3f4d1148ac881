/*
 * Declares a Context and an ExecutorService as private fields and has no methods.
 */
package ru.nornenix.warehouse.utils;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public class CustomImageFileLoader {
    private Context context;
    private ExecutorService executorService;
}
