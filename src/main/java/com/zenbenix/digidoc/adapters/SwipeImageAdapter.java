/*
 * Supplies one full-size page view per DetailItem to a ViewPager. Pages are inflated in
 * instantiateItem and removed in destroyItem. The page view itself is the key the pager tracks.
 */
package com.zenbenix.digidoc.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenbenix.digidoc.R;
import com.zenbenix.digidoc.models.DetailItem;

import java.util.ArrayList;

/**
 * A ViewPager page per document page, showing its image.
 */
public class SwipeImageAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<DetailItem> items;

    public SwipeImageAdapter(Context context, ArrayList<DetailItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is the right match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.item_swipe_image, container, false);
        ImageView ivSwipe = page.findViewById(R.id.ivSwipe);
        // Decoded at full size, unlike the quarter-size thumbnails in ShowImageAdatper.
        ivSwipe.setImageBitmap(BitmapFactory.decodeFile(items.get(position).getPath()));
        // The adapter must add the page itself; destroyItem later removes the same view.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
