/*
 * Collects items added through the Menu interface into a list kept sorted by order, and answers
 * lookups by id or position from it. SimpleMenuItem reaches back through getActivity to turn
 * resource ids into titles and icons. Sub-menus, intent options, group operations, removal and
 * shortcuts do nothing or return null, 0 or false.
 */
package com.lorrirex.android.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A plain options menu that ActionBarHelper hands to the activity's own menu callbacks, so the
 * activity's MenuInflater fills it. It only keeps the items in order; sub-menus, groups and
 * shortcuts are not supported.
 */
public class SimpleMenu implements Menu {
	private final Activity mActivity;
	private final ArrayList<SimpleMenuItem> mItems;

	public SimpleMenu(Activity activity) {
		mActivity = activity;
		mItems = new ArrayList<SimpleMenuItem>();
	}

	/**
	 * Package-private so SimpleMenuItem can resolve string and drawable resources through the
	 * owning activity.
	 */
	Activity getActivity() {
		return mActivity;
	}

	@Override
	public MenuItem add(CharSequence title) {
		// Group, id and order are all 0, so items added this way share id 0 and findItem(0)
		// returns the first of them.
		return add(0, 0, 0, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return add(0, 0, 0, titleRes);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return add(groupId, itemId, order, mActivity.getString(titleRes));
	}

	/**
	 * Items are kept sorted by order; items of equal order stay in the order they were added.
	 */
	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		SimpleMenuItem item = new SimpleMenuItem(this, groupId, itemId, order, title);
		int index = mItems.size();
		// Steps back from the end past items with a greater order. Example: orders [0, 2, 5] and a
		// new order 2 start at index 3, pass the 5, stop at the existing 2, and insert at index 2,
		// giving [0, 2, 2, 5].
		while (index > 0 && mItems.get(index - 1).getOrder() > order) {
			index--;
		}
		mItems.add(index, item);
		return item;
	}

	@Override
	public MenuItem findItem(int id) {
		// Linear search; when ids repeat, the earliest item in sorted order wins.
		for (SimpleMenuItem item : mItems) {
			if (item.getItemId() == id) {
				return item;
			}
		}
		return null;
	}

	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	public MenuItem getItem(int index) {
		// An index outside 0..size()-1 throws IndexOutOfBoundsException from ArrayList.
		return mItems.get(index);
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		// Callers get null here and in the other addSubMenu variants, so no SubMenu object exists
		// to fill.
		return null;
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		return null;
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
			Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
		return 0;
	}

	@Override
	public void removeItem(int id) {
	}

	@Override
	public void removeGroup(int groupId) {
	}

	/**
	 * Items are never removed; removeItem, removeGroup and clear all leave the list as it is.
	 */
	@Override
	public void clear() {
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
	}

	@Override
	public boolean hasVisibleItems() {
		// Returns false whatever the items' visible flags are.
		return false;
	}

	@Override
	public void close() {
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}
}
