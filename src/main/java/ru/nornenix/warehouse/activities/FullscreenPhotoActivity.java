/*
 * Shows the photo URIs passed in the "capturedUris" extra as swipeable full-screen pages, opening
 * on the last one, with an "n / total" counter kept in step with the current page. Close finishes
 * the screen. Delete asks for confirmation, then removes the current URI, tells the adapter which
 * pages moved, and sets an OK result holding the shortened list under "updatedUris". Deleting the
 * only remaining photo returns an empty list and closes the screen.
 */
package ru.nornenix.warehouse.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import ru.nornenix.warehouse.ImagePageAdapter;
import ru.nornenix.warehouse.R;

public class FullscreenPhotoActivity extends AppCompatActivity {
    private TextView paginationText;
    private ViewPager2 viewPager;
    private ImagePageAdapter adapter;
    private ArrayList<Uri> photoUris;
    private ImageButton closeButton;
    private ImageButton deleteButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_photo);

        paginationText = findViewById(R.id.paginationText);
        viewPager = findViewById(R.id.viewPager);
        // The list comes from the caller's intent, and deletions are made to this same list.
        photoUris = getIntent().getParcelableArrayListExtra("capturedUris");
        adapter = new ImagePageAdapter(photoUris, viewPager);
        viewPager.setAdapter(adapter);
        if (photoUris != null && !photoUris.isEmpty()) {
            // The last item is usually the newest capture. Passing false jumps straight to it
            // without a scroll animation.
            viewPager.setCurrentItem(photoUris.size() - 1, false);
        }
        closeButton = findViewById(R.id.closeButton);
        deleteButton = findViewById(R.id.deleteButton);
        closeButton.setOnClickListener(v -> finish());
        deleteButton.setOnClickListener(v -> {
            // The index is read when the button is tapped, so the dialog acts on the page that was
            // showing at that moment.
            int currentIndex = viewPager.getCurrentItem();
            showDeleteConfirmationDialog(currentIndex);
        });
        setupPagination();
    }

    private void setupPagination() {
        int totalImages = photoUris.size();
        // With nothing to page through, the counter is fixed at "0 / 0" and no page callback is
        // registered.
        if (totalImages == 0) {
            paginationText.setText("0 / 0");
            return;
        }
        int initialPosition = viewPager.getCurrentItem();
        updatePaginationText(initialPosition, totalImages);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The size is read again on each page change, so the total stays correct after
                // deletions.
                updatePaginationText(position, photoUris.size());
            }
        });
    }
    private void updatePaginationText(int position, int total) {
        // Positions are zero-based, so position 0 of 3 shows "1 / 3".
        String text = (position + 1) + " / " + total;
        paginationText.setText(text);
    }

    private void showDeleteConfirmationDialog(int position) {
        new AlertDialog.Builder(this)
                .setTitle("Удалить фото?")
                .setMessage("Вы уверены, что хотите удалить это фото?")
                .setPositiveButton("Да", (dialog, which) -> deletePhoto(position))
                .setNegativeButton("Нет", null)
                .show();
    }

    private void deletePhoto(int position) {
        // When more than one photo is left, the screen stays open after deleting, so the user can
        // keep deleting.
        if (photoUris.size() > 1) {
            photoUris.remove(position);
            adapter.notifyItemRemoved(position);
            // The pages after the removed one shift left by one. For example, removing index 1
            // from 4 photos leaves 3, so pages 1 to 2 (count 2) are rebound.
            adapter.notifyItemRangeChanged(position, photoUris.size() - position);
            if (photoUris.isEmpty()) {
                finish();
                return;
            }
            // If the removed photo was the last page, the view steps back one. Removing index 2 of
            // 3 leaves size 2, so position becomes 1.
            if (position == photoUris.size()) {
                position--;
            }
            if (position >= 0) {
                viewPager.setCurrentItem(position, false);
                updatePaginationText(position, photoUris.size());
            }
            // The result is replaced after every deletion, so the caller receives the latest list
            // whenever the screen closes.
            Intent resultIntent = new Intent();
            resultIntent.putParcelableArrayListExtra("updatedUris", photoUris);
            setResult(Activity.RESULT_OK, resultIntent);
        } else {
            // The only photo is being deleted, so an empty list is returned and the screen closes.
            photoUris.clear();
            Intent resultIntent = new Intent();
            resultIntent.putParcelableArrayListExtra("updatedUris", photoUris);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }
}
