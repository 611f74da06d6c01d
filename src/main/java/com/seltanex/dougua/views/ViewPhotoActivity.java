/*
 * Shows one image from the "url" extra, with a placeholder drawable while it loads and a failure
 * drawable if loading fails.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.ImagePlus;

/**
 * 显示一个图片
 */
public class ViewPhotoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.view_photo);
        String url = this.getIntent().getStringExtra("url");
        final ImagePlus img = (ImagePlus)this.findViewById(R.id.img);
        img.setOnLoadCompleteListener(new ImagePlus.OnLoadCompleteListener() {
            @Override
            public void onComplete(int what) {
                // Runs for any completion code, so the black background and hidden title apply on
                // failure as well as on success.
                img.setBackgroundColor(Color.BLACK);
                RelativeLayout title = (RelativeLayout)findViewById(R.id.layoutTitle);
                title.setVisibility(View.GONE);
            }
        });
        img.setImages(R.drawable.photo_2x, R.drawable.photo_failed_2x, url);
    }

}
