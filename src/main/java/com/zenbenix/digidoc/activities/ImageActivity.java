/*
 * Shows the pages of one document full screen in a ViewPager, over the DetailItem list passed as
 * the serializable "mItems" extra. It starts at the "position" extra, and every page shown raises
 * a "current / total" toast. The delete button removes the current page's file after confirmation,
 * then closes the screen. The title is the "folder" extra, or "directory" when folder is absent.
 */
package com.zenbenix.digidoc.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenbenix.digidoc.R;
import com.zenbenix.digidoc.adapters.SwipeImageAdapter;
import com.zenbenix.digidoc.models.DetailItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class ImageActivity extends AppCompatActivity implements View.OnClickListener {

    ViewPager viewPager;
    private AdView mAdView;
    ArrayList<DetailItem> mItems;
    int position;
    ImageView back, delete;
    private String path;

    private String folder;
    private String directoryName;
    TextView name;
    /**
     * Kept so that each new counter toast can cancel the previous one, leaving only the latest on
     * screen during fast swipes.
     */
    private Toast m_currentToast;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        back = findViewById(R.id.back);
        folder = getIntent().getStringExtra("folder");
        directoryName = getIntent().getStringExtra("directory");
        // Defaults to the first page when the extra is missing.
        position = getIntent().getIntExtra("position", 0);
        // Required: the adapter and showToast both read mItems without a null check.
        mItems = (ArrayList<DetailItem>) getIntent().getSerializableExtra("mItems");

        delete = findViewById(R.id.delete);
        name = findViewById(R.id.name);
        if (folder != null)
            name.setText(folder);
        else
            name.setText(directoryName);
        mAdView = findViewById(R.id.adView);
        viewPager = findViewById(R.id.view_pager);
        SwipeImageAdapter adapter = new SwipeImageAdapter(this, mItems);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);

        back.setOnClickListener(this);

        // The page listener is added after the start page is set and gets no call for it, so the
        // start page's counter toast is shown here.
        showToast(viewPager.getCurrentItem());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                showToast(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        delete.setOnClickListener(this);
    }

    /**
     * position is 0-based, so page 0 of 5 items shows "1 / 5".
     */
    private void showToast(int position) {
        if (m_currentToast != null) {
            m_currentToast.cancel();
        }
        m_currentToast = Toast.makeText(this,  (position + 1) + " / " + mItems.size(), Toast.LENGTH_LONG);
        m_currentToast.show();
    }

    @Override
    public void onBackPressed() {
        System.out.println("Close Images activity");
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.delete:
                // The path is taken when delete is tapped, for the page on screen at that moment,
                // and the confirm handler reads this field.
                path = mItems.get(viewPager.getCurrentItem()).getPath();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Alert");
                builder.setMessage("Are you sure want to delete an image");
                builder.setPositiveButton("OK",(dialog, which) -> {
                            File file = new File(path);
                            // If the file is already gone, nothing is deleted and the screen stays
                            // open. After a delete, the screen closes instead of refreshing the
                            // pager.
                            if (file.exists()) {
                                file.delete();
                                dialog.dismiss();
                                onBackPressed();
                            }

                        });
                builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss());
                builder.show();
            break;
        }
    }
}
