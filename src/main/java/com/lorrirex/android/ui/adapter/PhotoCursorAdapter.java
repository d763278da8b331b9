package com.lorrirex.android.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lorrirex.android.R;
import com.lorrirex.android.util.BitmapLoader;

/**
 * Shows one photo per cursor row in a Gallery. Each image is loaded from the row's url in the
 * background, so a row stays blank until its photo arrives.
 */
public class PhotoCursorAdapter extends CursorAdapter {

    private final int mGalleryItemBackground;

    public PhotoCursorAdapter(final Context context) {
        super(context, null);

        // The theme's gallery item background frames each photo.
        final TypedArray a = context.obtainStyledAttributes(R.styleable.PhotoGallery);
        mGalleryItemBackground = a.getResourceId(R.styleable.PhotoGallery_android_galleryItemBackground, 0);
        a.recycle();
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundResource(mGalleryItemBackground);
        return imageView;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final ImageView imageView = (ImageView)view;
        // A recycled view drops the previous photo before the new one loads.
        imageView.setImageBitmap(null);
        BitmapLoader.getSharedBitmapLoader(context).load(cursor.getString(cursor.getColumnIndexOrThrow("url")), imageView);
    }
}
