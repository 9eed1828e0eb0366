/*
 * Shows gallery items as grid cells: each bind loads the item's thumbnail file with Picasso and
 * routes cell clicks to one optional listener. The item list is held by reference, so its owner
 * appends to it and reports the inserted ranges itself.
 */
package com.zb.facechanger.file;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zb.facechanger.R;

import java.io.File;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    /**
     * Not copied; the owner's additions must be followed by a notify call for the grid to update.
     */
    private List<AlbumFileItem> albums;
    private Context context;

    public AlbumAdapter(Context context, List<AlbumFileItem> albums) {
        this.albums = albums;
        this.context = context;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        // Stored on the holder so the click handler below reports the item bound now, not one from
        // an earlier bind of a recycled cell.
        holder.item = albums.get(position);
        // Without a thumbnail path, the image view is cleared of any earlier bind's image.
        if (holder.item.getThumbnailPath() != null) {
            String thumbnailPath = holder.item.getThumbnailPath();
            Picasso.with(context)
                    .load(new File(thumbnailPath))
                    .into(holder.thumbnail);
        } else {
            Picasso.with(context).cancelRequest(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
        }
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so a listener set after binding still receives clicks.
                if (listener != null) {
                    listener.onItemClick(holder.item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public ImageView thumbnail;
        public AlbumFileItem item;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            thumbnail = rootView.findViewById(R.id.image);
        }
    }

    /**
     * A single listener shared by all cells; while it is null, clicks are ignored.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {

        void onItemClick(AlbumFileItem item);

    }

}
