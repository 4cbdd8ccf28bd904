/*
 * Shows a document's pages as downsampled thumbnails in a grid or list. The list is held by
 * reference and refresh redraws it after outside changes. A tap sends the whole list, the tapped
 * position and the document name to ImageActivity, which can then page through every image.
 */
package com.zenbenix.digidoc.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenbenix.digidoc.R;
import com.zenbenix.digidoc.activities.ImageActivity;
import com.zenbenix.digidoc.models.DetailItem;

import java.util.ArrayList;

/**
 * The page thumbnails of a document. Tapping a page opens ImageActivity at that page, named by
 * directoryName when ShowImageActivity has one, else by the "folderName" preference.
 */
public class ShowImageAdatper extends RecyclerView.Adapter<ShowImageAdatper.ViewHolder> {
    private Context context;
    private ArrayList<DetailItem> items;
    private String directoryName;

    public ShowImageAdatper(Context context, ArrayList<DetailItem> items, String directoryName) {
        this.context = context;
        this.items = items;
        this.directoryName = directoryName;
    }

    /**
     * Every row is redrawn, because the caller changes the shared list directly and no finer
     * change is known.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_page, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 4 decodes at a quarter of the width and height: a 2000x3000 page becomes
        // 500x750, a sixteenth of the pixels.
        options.inSampleSize = 4;
        holder.ivPage.setImageBitmap(BitmapFactory.decodeFile(items.get(position).getPath(), options));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImageActivity.class);
                // ArrayList and DetailItem are both Serializable, so the list travels as one
                // Serializable extra.
                intent.putExtra("mItems", items);
                // The position is read at click time, not at bind time, so it stays correct after
                // rows move.
                intent.putExtra("position", holder.getAdapterPosition());
                // The key depends on the source: "directory" when the adapter was given a name,
                // else "folder" from the preference.
                if (directoryName != null) {
                    intent.putExtra("directory", directoryName);
                } else {
                    intent.putExtra("folder", context.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
                            .getString("folderName", ""));
                }
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPage;

        public ViewHolder(View itemView) {
            super(itemView);
            ivPage = itemView.findViewById(R.id.ivPage);
        }
    }
}
