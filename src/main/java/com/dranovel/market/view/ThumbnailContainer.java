/*
 * A horizontal LinearLayout filled from code with a row of images, in one of two forms. Given an
 * array of image URLs, it adds one fixed-size ThumbnailImageView per URL; given a list of AppInfo,
 * it adds one inflated icon-and-label entry per app, each opening AppDetailActivity with that
 * AppInfo under the key "AppInfo". A non-null input replaces all existing children, and images
 * load through the supplied AsyncImageCache with item_default_logo as placeholder. The gap between
 * items comes from the Thumbnail hmargin attribute read in init.
 */
package com.dranovel.market.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovel.market.R;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.ui.AppDetailActivity;

import java.util.List;

public class ThumbnailContainer extends LinearLayout {
    private LayoutInflater mInflater;
    private Context mContext;
    private String[] mPath;
    private int mThumbnailNum;
    private int thumbnail_hmargin;
    private AsyncImageCache mCache;

    /**
     * The only constructor, so this layout can be created only with attributes, as from XML.
     */
    public ThumbnailContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        this.setOrientation(HORIZONTAL);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Thumbnail);
        // The gap defaults to 10 raw pixels, not dp.
        thumbnail_hmargin = a.getDimensionPixelSize(R.styleable.Thumbnail_hmargin, 10);
        a.recycle();
    }

    /**
     * A null array sets mPath to null but leaves the current children in place.
     */
    public void initShortCutImageList(String[] imageUrls, AsyncImageCache mCache) {
        this.mCache = mCache;
        this.mPath = imageUrls;
        if (mPath != null) {
            removeAllViews();
            // One child per URL; an empty array clears the row and adds nothing.
            mThumbnailNum = mPath.length;
            for (int i = 0; i < mThumbnailNum; i++) {
                // Inflated without a parent, so the layout's own params are dropped and lp below
                // applies; the layout's root must be a ThumbnailImageView for this cast.
                ThumbnailImageView thumb = (ThumbnailImageView) mInflater.inflate(
                        R.layout.app_thumbnail_layout, null);
                int defaultWidth = mContext.getResources().getDimensionPixelSize(
                        R.dimen.shot_image_width);
                int defaultHeight = mContext.getResources().getDimensionPixelSize(
                        R.dimen.shot_image_height);
                LayoutParams lp = new LayoutParams(defaultWidth, defaultHeight);
                // Right margin only, so each thumbnail, the last included, is followed by one gap
                // of hmargin.
                lp.setMargins(0, 0, thumbnail_hmargin, 0);
                addView(thumb, lp);
                // The URL is passed as both arguments of the generator.
                mCache.displayImage(true, thumb, R.drawable.item_default_logo,
                        new AsyncImageCache.NetworkImageGenerator(mPath[i], mPath[i]), false);
            }

        }
    }

    public void initShortCutImageList(List<AppInfo> mAppInfo, AsyncImageCache mCache) {
        this.mCache = mCache;

        // A null list leaves the current children untouched.
        if (mAppInfo != null) {
            removeAllViews();
            // getDimension is truncated to int here, unlike the thumbnail path that uses
            // getDimensionPixelSize.
            int defaultWidth = (int) getContext().getResources().getDimension(
                    R.dimen.recommand_app_shortcut_width);
            for (int i = 0; i < mAppInfo.size(); i++) {
                View app_icon = mInflater.inflate(R.layout.app_icon, null);
                // Held in a final local so each entry's click listener opens its own app.
                final AppInfo info = mAppInfo.get(i);
                app_icon.setClickable(true);
                ImageView icon = (ImageView) app_icon.findViewById(R.id.app_icon);
                TextView label = (TextView) app_icon.findViewById(R.id.app_label);
                app_icon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, AppDetailActivity.class);
                        Bundle b = new Bundle();
                        b.putSerializable("AppInfo", info);
                        intent.putExtras(b);
                        mContext.startActivity(intent);
                    }
                });
                label.setText(mAppInfo.get(i).getName());
                mCache.displayImage(true, icon, R.drawable.item_default_logo,
                        new AsyncImageCache.NetworkImageGenerator(mAppInfo.get(i).getImgUrl(),
                        mAppInfo.get(i).getImgUrl()),
                        true);
                LayoutParams lp = new LayoutParams(defaultWidth, LayoutParams.WRAP_CONTENT);
                // Margins on both sides, so neighbours sit 2 * hmargin apart: 20 px when hmargin
                // is 10.
                lp.setMargins(thumbnail_hmargin, 0, thumbnail_hmargin, 0);
                addView(app_icon, lp);
            }
        }
    }

}
