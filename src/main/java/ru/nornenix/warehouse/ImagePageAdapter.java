/*
 * Adapts a list of photo Uris into ViewPager2 pages: onCreateViewHolder inflates the page layout,
 * onBindViewHolder puts the Uri at that position into the page's photo view, and getItemCount
 * sizes the pager from the same list.
 */
package ru.nornenix.warehouse;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import ru.nornenix.warehouse.databinding.ItemImageViewBinding;

/**
 * One zoomable page per photo Uri. The list is the caller's own, so removals there show after a
 * notify call.
 */
public class ImagePageAdapter extends RecyclerView.Adapter<ImagePageAdapter.PageViewHolder> {
    private final ArrayList<Uri> uris;
    private final ViewPager2 viewPager;

    public ImagePageAdapter(ArrayList<Uri> uris, ViewPager2 viewPager) {
        this.uris = uris;
        this.viewPager = viewPager;
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the pager's context. attachToRoot is false because the RecyclerView
        // attaches the page itself.
        return new PageViewHolder(ItemImageViewBinding.inflate(LayoutInflater.from(viewPager.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        holder.binding.photoView.setImageURI(uris.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero pages, so the pager shows nothing and never asks for a bind.
        return uris == null ? 0 : uris.size();
    }

    static class PageViewHolder extends RecyclerView.ViewHolder {
        final ItemImageViewBinding binding;

        PageViewHolder(ItemImageViewBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
