/*
 * Holds one item's state for SimpleMenu. Group, id and order are fixed at construction; title,
 * condensed title, icon and the visible and enabled flags can change. Setters that take a resource
 * id resolve it through the owning menu's activity. The setters for checkable and checked state,
 * intents, shortcuts, click listeners and action views drop their argument and return this. Their
 * getters report false, 0 or null.
 */
package com.lorrirex.android.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An item of a SimpleMenu. It keeps the id, order, title, icon and the visible and enabled flags;
 * every other setter is ignored and returns the item, so the inflater's chained calls go on.
 */
public class SimpleMenuItem implements MenuItem {
	/**
	 * Back-reference used only to reach the activity for resource lookups.
	 */
	private final SimpleMenu mMenu;
	private final int mGroupId;
	private final int mItemId;
	/**
	 * Fixed for the item's life; SimpleMenu places the item by it once, when it is added.
	 */
	private final int mOrder;
	private CharSequence mTitle;
	private CharSequence mTitleCondensed;
	private Drawable mIcon;
	/**
	 * Items start visible and enabled until a setter changes them.
	 */
	private boolean mVisible = true;
	private boolean mEnabled = true;

	public SimpleMenuItem(SimpleMenu menu, int groupId, int itemId, int order, CharSequence title) {
		mMenu = menu;
		mGroupId = groupId;
		mItemId = itemId;
		mOrder = order;
		mTitle = title;
	}

	@Override
	public int getItemId() {
		return mItemId;
	}

	@Override
	public int getGroupId() {
		return mGroupId;
	}

	@Override
	public int getOrder() {
		return mOrder;
	}

	@Override
	public MenuItem setTitle(CharSequence title) {
		mTitle = title;
		return this;
	}

	@Override
	public MenuItem setTitle(int titleRes) {
		// Looked up when called; an unknown id throws Resources.NotFoundException from getString.
		return setTitle(mMenu.getActivity().getString(titleRes));
	}

	@Override
	public CharSequence getTitle() {
		return mTitle;
	}

	@Override
	public MenuItem setTitleCondensed(CharSequence title) {
		mTitleCondensed = title;
		return this;
	}

	/**
	 * Falls back to the full title, like a framework menu item.
	 */
	@Override
	public CharSequence getTitleCondensed() {
		// Example: title "Search" with no condensed title set returns "Search".
		return (mTitleCondensed != null) ? mTitleCondensed : mTitle;
	}

	@Override
	public MenuItem setIcon(Drawable icon) {
		mIcon = icon;
		return this;
	}

	/**
	 * The inflater passes 0 for an item without an icon, which clears it.
	 */
	@Override
	public MenuItem setIcon(int iconRes) {
		// A nonzero id that does not exist throws Resources.NotFoundException from getDrawable.
		return setIcon((iconRes == 0) ? null : mMenu.getActivity().getResources().getDrawable(iconRes));
	}

	@Override
	public Drawable getIcon() {
		return mIcon;
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		mVisible = visible;
		return this;
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}

	@Override
	public MenuItem setEnabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public MenuItem setCheckable(boolean checkable) {
		// Dropped, so isCheckable and isChecked stay false whatever is set.
		return this;
	}

	@Override
	public boolean isCheckable() {
		return false;
	}

	@Override
	public MenuItem setChecked(boolean checked) {
		return this;
	}

	@Override
	public boolean isChecked() {
		return false;
	}

	@Override
	public MenuItem setIntent(Intent intent) {
		// The intent is not kept, so getIntent always returns null.
		return this;
	}

	@Override
	public Intent getIntent() {
		return null;
	}

	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar) {
		return this;
	}

	@Override
	public MenuItem setNumericShortcut(char numericChar) {
		return this;
	}

	@Override
	public char getNumericShortcut() {
		return 0;
	}

	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar) {
		return this;
	}

	@Override
	public char getAlphabeticShortcut() {
		return 0;
	}

	@Override
	public boolean hasSubMenu() {
		return false;
	}

	@Override
	public SubMenu getSubMenu() {
		return null;
	}

	@Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
		// The listener is not stored, so no click reaches it.
		return this;
	}

	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	@Override
	public void setShowAsAction(int actionEnum) {
	}

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) {
		return this;
	}

	@Override
	public MenuItem setActionView(View view) {
		return this;
	}

	@Override
	public MenuItem setActionView(int resId) {
		return this;
	}

	@Override
	public View getActionView() {
		return null;
	}

	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) {
		return this;
	}

	@Override
	public ActionProvider getActionProvider() {
		return null;
	}

	@Override
	public boolean expandActionView() {
		// No action view is ever held, so expanding and collapsing report false.
		return false;
	}

	@Override
	public boolean collapseActionView() {
		return false;
	}

	@Override
	public boolean isActionViewExpanded() {
		return false;
	}

	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return this;
	}
}
