package com.galtero.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The pages of a VHPager: its items are the main pages, and each main page has vertical pages of
 * its own.
 */
public abstract class VHPagerAdapter extends BaseAdapter {
	public abstract int getVerticalPageCount(int position);

	public abstract View getVerticalPageView(int position, int verticalPosition,
			View convertView, ViewGroup parent);
}
