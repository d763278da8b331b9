/*
 * Lists airports with their name and code. When enabled and the cursor has no rows, it shows a
 * single placeholder row instead. getCount decides which mode applies and stores it in
 * mShowingEmpty, which newView, bindView, getView and the item methods all read afterwards. Each
 * inflated row is tagged with its view type so getView reuses only a recycled view of the matching
 * kind.
 */
package com.lorrirex.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.lorrirex.android.R;

public class AirportCursorAdapter extends CursorAdapter {

    private static final int VIEW_TYPE_COUNT = 2;
    private static final int VIEW_TYPE_GROUP_EMPTY = 0;
    private static final int VIEW_TYPE_GROUP_FULL = 1;

    private final Context mContext;
    private final boolean mShouldShowEmpty;

    /**
     * Recomputed on every getCount call and false until the first one.
     */
    private boolean mShowingEmpty;

    public AirportCursorAdapter(final Context context, final boolean shouldShowEmpty) {
        super(context, null);
        mContext = context;
        mShouldShowEmpty = shouldShowEmpty;
        mShowingEmpty = false;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view;

        if (mShowingEmpty) {
            view = inflater.inflate(R.layout.search_empty_row, parent, false);
            // The tag is compared in getView to tell whether a recycled view has the right layout.
            view.setTag(new Integer(VIEW_TYPE_GROUP_EMPTY));
        } else {
            view = inflater.inflate(R.layout.airport_row, parent, false);
            view.setTag(new Integer(VIEW_TYPE_GROUP_FULL));
        }

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // The placeholder row has nothing to bind, and getView passes a null cursor in this mode.
        if (!mShowingEmpty) {
            ((TextView)view.findViewById(R.id.name_label)).setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            ((TextView)view.findViewById(R.id.code_label)).setText(cursor.getString(cursor.getColumnIndexOrThrow("code")));
        }
    }

    /**
     * Builds the placeholder with a null cursor when in empty mode. Otherwise it first moves the
     * cursor to the requested row, because newView and bindView read the cursor's current
     * position.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View v;

        Cursor cursor = null;
        int type = VIEW_TYPE_GROUP_EMPTY;

        if (!mShowingEmpty) {
            cursor = getCursor();
            if (!cursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            type = VIEW_TYPE_GROUP_FULL;
        }
        // For example, a recycled placeholder (tag 0) offered for a full row (type 1) is discarded
        // and a new view is inflated.
        if (convertView == null || !convertView.getTag().equals(new Integer(type))) {
            v = newView(mContext, cursor, parent);
        } else {
            v = convertView;
        }

        bindView(v, mContext, cursor);

        return v;
    }

    @Override
    public int getCount() {
        final int count = super.getCount();
        // Example: with shouldShowEmpty true and 0 rows this returns 1, the placeholder. With
        // shouldShowEmpty false and 0 rows it returns 0.
        mShowingEmpty = mShouldShowEmpty && count == 0;
        return !mShowingEmpty ? count : 1;
    }

    @Override
    public Object getItem(final int position) {
        // The placeholder has no backing item and reports id 0.
        return mShowingEmpty ? null : super.getItem(position);
    }

    @Override
    public long getItemId(final int position) {
        return mShowingEmpty ? 0 : super.getItemId(position);
    }

    @Override
    public int getViewTypeCount() { return VIEW_TYPE_COUNT; }

    @Override
    public int getItemViewType(final int position) {
        return mShowingEmpty ? VIEW_TYPE_GROUP_EMPTY : VIEW_TYPE_GROUP_FULL;
    }

    public boolean isShowingEmptyView() { return mShowingEmpty; }
}
