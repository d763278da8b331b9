package com.lorrirex.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrirex.android.R;
import com.lorrirex.android.ui.HomeTabActivity;

/**
 * Builds a hand-made action bar inside the R.id.actionbar view. Buttons come from the activity's
 * options menu or from addActionButton, and together they are capped at MAX_MENU_ITEMS.
 */
public class ActionBarHelper {
	private static final int MAX_MENU_ITEMS = 3;

	protected Activity mActivity = null;

	private int mMenuItemCount;

	public static ActionBarHelper createInstance(Activity activity) {
		return new ActionBarHelper(activity);
	}

	protected ActionBarHelper(Activity activity) {
		mActivity = activity;
		mMenuItemCount = 0;
	}

	/**
	 * Post creation method. Processes MenuItems found in activity and create
	 * equivalent action bar.
	 * 
	 * @param savedInstanceState
	 */
	public void onPostCreate(Bundle savedInstanceState) {
		// TODO: need to process sub-menus

		// create standard menu object for parsing
		SimpleMenu menu = new SimpleMenu(mActivity);
		// The activity fills the menu through its own callbacks, then prepares it, just as it
		// would for a real options menu.
		mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		mActivity.onPrepareOptionsMenu(menu);

		// Hidden or disabled items get no button and do not count. The cap itself is enforced
		// inside addActionButtonFromMenuItem.
		for (int i = 0; i < menu.size() && mMenuItemCount <= MAX_MENU_ITEMS; i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && item.isEnabled()) {
				addActionButtonFromMenuItem(item);
			}
		}
	}

	/**
	 * Callback used when item selection is passed to ActionBarHelper
	 * 
	 * @param item
	 * @return true if handled, false otherwise
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// TODO: want to process menu actions contained in action bar
		return false;
	}

	/**
	 * Launch home activity and clear back stack if any
	 */
	public void goHome() {
		// Skips the launch when already on the home screen. CLEAR_TOP finishes any activities
		// stacked above an existing HomeTabActivity.
		if (!(mActivity instanceof HomeTabActivity)) {
			Intent intent = new Intent(mActivity, HomeTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Launch search
	 */
	public void goSearch() {
		mActivity.onSearchRequested();
	}

	/**
	 * Helper method to setup action bar based on app related item.
	 * 
	 * @param title
	 *            title text, or null to use the activity title
	 */
	public void setupActionBar(CharSequence title) {
		// get action bar layout
		ViewGroup actionBar = getActionBar();
		// Does nothing when the layout has no R.id.actionbar view.
		if (actionBar != null) {
			// create layout for title label
			LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.FILL_PARENT);
			// Zero width with weight 1 lets the title take all leftover space, which pushes
			// buttons added later to the right edge.
			springLayoutParams.weight = 1;

			// create listener for home action
			View.OnClickListener homeClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					goHome();
				}
			};

			// add ImageButton with logo that goes home
			ImageButton logo = new ImageButton(mActivity, null, R.attr.actionbarLogoStyle);
			logo.setOnClickListener(homeClickListener);
			actionBar.addView(logo);

			// add title
			TextView titleText = new TextView(mActivity, null, R.attr.actionbarTitleStyle);
			titleText.setLayoutParams(springLayoutParams);
			// A null title falls back to the activity's own title.
			titleText.setText((title == null) ? mActivity.getTitle() : title);
			actionBar.addView(titleText);
		}
	}

	/**
	 * Change the text of the action bar title
	 * 
	 * @param title
	 */
	public void setActionBarTitle(CharSequence title) {
		// get action bar layout
		ViewGroup actionBar = getActionBar();
		if (actionBar != null) {
			// TODO: do we need to store reference to textview instead?
			TextView titleText = (TextView) actionBar.findViewById(R.id.actionbar_title);
			// Does nothing if no view with the actionbar_title id exists.
			if (titleText != null) {
				titleText.setText(title);
			}
		}
	}

	/**
	 * Retrieve action bar layout container
	 * 
	 * @return layout of action bar
	 */
	public ViewGroup getActionBar() {
		return (ViewGroup) mActivity.findViewById(R.id.actionbar);
	}

	/**
	 * Helper method to add a button to the action bar
	 * 
	 * TODO: draw enabled/disabled states
	 * 
	 * @param drawableId
	 *            id of the drawable for action button
	 * @param descId
	 *            id of content description for icon
	 * @param listener
	 *            (@see android.view.View.OnClickListener) implementation for
	 *            button
	 * @param rightJustify
	 *            adds the separator after the button if true, before it
	 *            otherwise
	 * @return view of button
	 */
	public View addActionButton(int drawableId, int descId, View.OnClickListener listener,
			boolean rightJustify) {
		// get action bar layout
		ViewGroup actionBar = getActionBar();
		ImageButton button = null;

		// Manual buttons and menu buttons share mMenuItemCount. Returns null when the bar is
		// missing or already holds MAX_MENU_ITEMS buttons, so callers must handle null.
		if (actionBar != null && mMenuItemCount != MAX_MENU_ITEMS) {

			// Separator
			ImageView separator = new ImageView(mActivity, null, R.attr.actionbarSeparatorStyle);

			// The separator is 2 raw pixels wide, not dp.
			separator.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.FILL_PARENT));

			// create button
			button = new ImageButton(mActivity, null, R.attr.actionbarButtonStyle);
			// The button is as wide as the bar is high, making it square.
			button.setLayoutParams(new ViewGroup.LayoutParams(
					(int) mActivity.getResources().getDimension(R.dimen.actionbar_height),
					ViewGroup.LayoutParams.FILL_PARENT));
			button.setImageResource(drawableId);
			button.setScaleType(ImageView.ScaleType.CENTER);
			button.setContentDescription(mActivity.getResources().getString(descId));
			button.setOnClickListener(listener);

			// add button with separators
			if (!rightJustify) {
				actionBar.addView(separator);
			}
			actionBar.addView(button);
			if (rightJustify) {
				actionBar.addView(separator);
			}

			mMenuItemCount++;
		}

		return button;
	}

	/**
	 * Helper method to add a button to the action bar. This action delegates
	 * back to the activity's onMenuItemSelected method when clicked.
	 * 
	 * @param item
	 *            menu item information
	 * @return view of button created
	 */
	private View addActionButtonFromMenuItem(final MenuItem item) {
		// get action bar layout
		ViewGroup actionBar = getActionBar();
		ImageButton button = null;

		if (actionBar != null && mMenuItemCount != MAX_MENU_ITEMS) {
			// Separator
			ImageView separator = new ImageView(mActivity, null, R.attr.actionbarSeparatorStyle);

			separator.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.FILL_PARENT));

			// create button
			button = new ImageButton(mActivity, null, R.attr.actionbarButtonStyle);
			// The menu item id becomes the view id, so the button can be found by that id.
			button.setId(item.getItemId());
			button.setLayoutParams(new ViewGroup.LayoutParams(
					(int) mActivity.getResources().getDimension(R.dimen.actionbar_height),
					ViewGroup.LayoutParams.FILL_PARENT));
			button.setImageDrawable(item.getIcon());
			button.setScaleType(ImageView.ScaleType.CENTER);
			button.setContentDescription(item.getTitle());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Routes the click through the activity's normal menu handling, as if the item
					// had been chosen from the options menu.
					mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				}
			});

			// Unlike addActionButton, the separator always goes before the button.
			actionBar.addView(separator);
			actionBar.addView(button);

			mMenuItemCount++;
		}

		return button;
	}
}
