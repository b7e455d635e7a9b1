/*
 * Shows posts in a RecyclerView, each row a TextView built in code that holds the post's title;
 * setPosts swaps the list and redraws every row, and a tap reports the post, the tapped view and
 * the row's current position to the listener through the three-argument onItemClick.
 */
package com.sollavo.v2.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of posts, one row each with its title; a tap goes to the listener.
 */
public class GenericListAdapter extends RecyclerView.Adapter<GenericListAdapter.Holder> {

    public interface GenericListListener {
        void onItemClick(Model model, View view, int position);

        void onItemClick(Model model, int position);

        void setPodcastsResult(String message);

        void showToast(String message);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    private final GenericListListener listener;
    private List<PostModel> posts = new ArrayList<>();

    public GenericListAdapter(GenericListListener listener) {
        this.listener = listener;
    }

    public void setPosts(List<PostModel> posts) {
        // Keeps the caller's list itself, not a copy; changes made to it later are not announced
        // to the RecyclerView.
        this.posts = posts;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // Raw pixels, not dp: 32 left and right, 24 top and bottom.
        view.setPadding(32, 24, 32, 24);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PostModel post = posts.get(position);
        ((TextView) holder.itemView).setText(post.getTitle());
        // The position is read at tap time, so it follows later moves; it is NO_POSITION (-1)
        // while the row is being removed.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(post, v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }
}
