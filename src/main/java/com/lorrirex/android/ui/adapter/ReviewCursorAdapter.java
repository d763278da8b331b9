/*
 * Lists reviews, or tips when ratings are off, from a cursor. When enabled and the cursor has no
 * rows, it shows a single placeholder row with matching text. getCount decides the mode and stores
 * it in mShowingEmpty, which the view and item methods read afterwards. Rows are tagged with their
 * view type so getView reuses only a matching recycled view. Each full row gets a selectable
 * background only when it belongs to the signed-in user.
 */
package com.lorrirex.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirex.android.R;
import com.lorrirex.android.model.User;

import java.text.DateFormat;
import java.util.Date;

public class ReviewCursorAdapter extends CursorAdapter {

    private static final int VIEW_TYPE_COUNT = 2;
    private static final int VIEW_TYPE_GROUP_EMPTY = 0;
    private static final int VIEW_TYPE_GROUP_FULL = 1;

    private final Context mContext;
    /**
     * Chooses the review layout, empty text and rating bar when true, and the tip layout and tip
     * empty text when false.
     */
    private final boolean mShowRating;
    private final boolean mShouldShowEmpty;
    /**
     * Date format from the device's locale and settings, used for created_at.
     */
    private final DateFormat mDateFormat;

    /**
     * Recomputed on every getCount call and false until the first one.
     */
    private boolean mShowingEmpty;

    public ReviewCursorAdapter(final Context context, final boolean showRating, final boolean shouldShowEmpty) {
        super(context, null);
        mContext = context;
        mShowRating = showRating;
        mShouldShowEmpty = shouldShowEmpty;
        mDateFormat = android.text.format.DateFormat.getDateFormat(context);
        mShowingEmpty = false;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view;

        if (mShowingEmpty) {
            view = inflater.inflate(R.layout.review_empty_row, parent, false);
            // getView compares this tag to decide whether a recycled view can be reused.
            view.setTag(new Integer(VIEW_TYPE_GROUP_EMPTY));
        } else {
            if (mShowRating) {
                view = inflater.inflate(R.layout.review_row, parent, false);
            } else {
                view = inflater.inflate(R.layout.tip_row, parent, false);
            }
            // Review and tip layouts share one tag, which is consistent because mShowRating is
            // fixed for the adapter's life.
            view.setTag(new Integer(VIEW_TYPE_GROUP_FULL));
        }

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        if (mShowingEmpty) {
            // The placeholder's text depends on mode, since it is the same layout for reviews and
            // tips.
            if (mShowRating) {
                ((TextView)view.findViewById(R.id.empty_label)).setText(context.getString(R.string.review_empty));
            } else {
                ((TextView)view.findViewById(R.id.empty_label)).setText(context.getString(R.string.tip_empty));
            }
        } else {
            User currentUser = User.getCurrentUser(context);

            RelativeLayout cellLayout = ((RelativeLayout)view.findViewById(R.id.cell));
            if (cellLayout != null) {
                // Example: a user signed in with id 5 sees row_selector on rows whose user_id is
                // 5, and the unselectable background on every other row. A user who is not signed
                // in sees the unselectable background on all rows.
                if (currentUser.isAuthenticated()){
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("user_id")) != currentUser.getUserId()){
                        cellLayout.setBackgroundResource(R.drawable.unselectable_row_selector);
                    }
                    else {
                        cellLayout.setBackgroundResource(R.drawable.row_selector);
                    }
                }
                else{
                    cellLayout.setBackgroundResource(R.drawable.unselectable_row_selector);
                }
            }

            final String bodyString = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            final TextView bodyTextView = (TextView)view.findViewById(R.id.body_label);
            // A null or empty body hides the label with GONE so it takes no space. It is shown
            // again when a recycled row gets text.
            if (!TextUtils.isEmpty(bodyString)) {
                bodyTextView.setVisibility(View.VISIBLE);
                bodyTextView.setText(bodyString);
            } else {
                bodyTextView.setVisibility(View.GONE);
            }

            ((TextView)view.findViewById(R.id.user_login_label)).setText(cursor.getString(cursor.getColumnIndexOrThrow("user_login")));

            if (mShowRating) {
                final RatingBar ratingView = (RatingBar)view.findViewById(R.id.rating_view);
                if (ratingView != null) {
                    ratingView.setRating(cursor.getFloat(cursor.getColumnIndexOrThrow("rating")));
                }
            }

            final long createdAtTime = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
            // A stored time of 0 means there is none. The label is cleared so a recycled row does
            // not keep an old date.
            if (createdAtTime != 0) {
                final Date createdAt = new Date(createdAtTime);
                ((TextView)view.findViewById(R.id.created_at_label)).setText(mDateFormat.format(createdAt));
            } else {
                ((TextView)view.findViewById(R.id.created_at_label)).setText(null);
            }
        }
    }

    /**
     * Moves the cursor to the requested row before newView and bindView read it. In empty mode it
     * passes a null cursor instead.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View v;

        Cursor cursor = null;
        int type = VIEW_TYPE_GROUP_EMPTY;

        if (!mShowingEmpty) {
            cursor = getCursor();
            // Fails when position is beyond the cursor's rows.
            if (!cursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            type = VIEW_TYPE_GROUP_FULL;
        }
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
        // Example: with shouldShowEmpty true and 0 rows this returns 1, the placeholder. With 3
        // rows it returns 3.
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

    /**
     * Reflects the most recent getCount call.
     */
    public boolean isShowingEmptyView() { return mShowingEmpty; }
}
