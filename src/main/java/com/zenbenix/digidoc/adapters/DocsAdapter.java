/*
 * Binds the document list into rows. The list is held by reference, so a caller that changes it
 * must notify the adapter. Each bind sets the name, the thumbnail and a click handler. Opening a
 * document depends on the click writing the "folderName" preference before ShowImageActivity
 * starts.
 */
package com.zenbenix.digidoc.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenbenix.digidoc.R;
import com.zenbenix.digidoc.activities.ShowImageActivity;
import com.zenbenix.digidoc.models.DocItem;

import java.util.ArrayList;

/**
 * A row per saved document, with its name and thumbnail. Tapping a row opens ShowImageActivity on
 * that document.
 */
public class DocsAdapter extends RecyclerView.Adapter<DocsAdapter.ViewHolder> {
    private Context context;
    private ArrayList<DocItem> items;

    public DocsAdapter(Context context, ArrayList<DocItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_doc, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final DocItem item = items.get(position);
        holder.tvDocName.setText(item.getName());
        // A null thumbnail clears the image, so a recycled row does not keep another document's
        // picture.
        holder.ivThumbnail.setImageBitmap(item.getThumbnail());
        // The listener is set again on every bind, so a recycled row opens the item it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ShowImageActivity finds the document by the "folderName" preference first.
                context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
                        .putString("folderName", item.getName()).apply();
                context.startActivity(new Intent(context, ShowImageActivity.class));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        TextView tvDocName;

        public ViewHolder(View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvDocName = itemView.findViewById(R.id.tvDocName);
        }
    }
}
