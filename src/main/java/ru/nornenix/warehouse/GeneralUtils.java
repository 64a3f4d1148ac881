/*
 * Static helpers for list cleanup and user feedback: deduplicating a string list in place, showing
 * a one-button alert that dismisses itself, and posting a long toast through ThreadUtils so
 * callers off the main thread can use it. The two dialog methods differ only in which string
 * resource labels the button.
 */
package ru.nornenix.warehouse;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.nornenix.warehouse.utils.ThreadUtils;

/**
 * универсальный класс для дополнительных методов
 */
public class GeneralUtils {

    /**
     * Метод для удаления повторяющихся данных в списке
     *
     * @param items - обрабатываемый список
     * @return - список без дубляжных значений.
     */
    public static ArrayList<String> removeDuplicates(ArrayList<String> items) {
        // HashSet drops repeats but not their order; for example [b, a, b] comes back as b and a
        // in hash order, not as given.
        Set<String> hashSet = new HashSet<String>(items);
        // The caller's list is cleared and refilled, so the returned reference is the same object
        // that was passed in.
        items.clear();
        items.addAll(hashSet);
        return items;
    }

    public static void showAllowDialog(Context context, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public static void showOkDialog(Context context, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public static void showExceptionToast(Context context, String message) {
        // Also called from upload workers, whose threads have no Looper for a Toast.
        ThreadUtils.runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }


}
