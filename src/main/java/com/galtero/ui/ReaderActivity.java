/*
 * Shows an issue's pages in a VHPager, where each main page lists its links and each link gets a
 * vertical page of its own, and asks for the first issue's screen orientation. onCreate starts
 * three loaders: the orientation loader over every issue id, a group loader for all page ids, and
 * a page loader for page 0, which later selections replace. Every links callback writes into
 * mLinks and then calls notifyDataSetChanged, and PageAdapter rebuilds its views from mLinks
 * alone. That makes mLinks the one piece of state that loaders and views share.
 */
package com.galtero.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bassgearmag.bassgear.R;
import com.galtero.downloader.GroupOrientationLoader;
import com.galtero.downloader.IssueListPartialDownloader.Magazine;
import com.galtero.downloader.LinkDownloader;
import com.galtero.structure.links.Link;
import com.galtero.ui.adapter.VHPagerAdapter;
import com.galtero.ui.layer.PDFViewLayout;

import java.util.List;

/**
 * The launcher: the first issue of the magazine in a VHPager, a main page for each of its pages
 * and a vertical page for each loaded link of a page. The issue's orientation is asked for once
 * the orientations are loaded.
 */
public class ReaderActivity extends Activity implements
		GroupOrientationLoader.IOnGroupOrientationLoadingListener,
		LinkDownloader.ILinkGroupLoadListener, VHPager.OnItemSelectedListener {

	private int mIssueId;
	private int[] mPageIds;
	// the links of each loaded page; null for a page whose links failed
	private SparseArray<List<Link>> mLinks = new SparseArray<List<Link>>();

	private VHPager mPager;
	private PageAdapter mAdapter = new PageAdapter();
	private GroupOrientationLoader mOrientationLoader;
	private LinkDownloader mGroupLoader;
	private LinkDownloader mPageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int[] issueIds = getResources().getIntArray(R.array.issue_ids);
		// Only the first issue's pages are shown, but the Magazine is built from every issue id,
		// so the orientation loader covers all of them.
		mIssueId = issueIds[0];
		mPageIds = getResources().getIntArray(R.array.page_ids);
		mOrientationLoader = new GroupOrientationLoader(new Magazine(issueIds), this, null);

		mPager = new VHPager(this);
		mPager.setAdapter(mAdapter);
		mPager.setOnItemSelectedListener(this);
		setContentView(mPager);

		mGroupLoader = new LinkDownloader(this, mIssueId, LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD);
		mGroupLoader.startGroup(mPageIds, false, this);
		// Besides starting page 0, this makes mPageLoader non-null, which onDestroy relies on when
		// it removes the listener.
		loadPage(0);
	}

	@Override
	protected void onDestroy() {
		mOrientationLoader.shutdown();
		mGroupLoader.shutdownGroup();
		mPageLoader.removeListener(this);
		super.onDestroy();
	}

	private void loadPage(int position) {
		// Detaching the previous loader's listener means only the newest page loader reports to
		// this activity.
		if (mPageLoader != null) {
			mPageLoader.removeListener(this);
		}
		mPageLoader = new LinkDownloader(this, mIssueId, LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD);
		mPageLoader.addListener(this);
		mPageLoader.start(mPageIds[position]);
	}

	@Override
	public void onGroupOrientationLoadingComplete(Magazine magazine, Object userObject) {
		// Raw index 0 is issueIds[0], the same issue as mIssueId, so the requested orientation
		// follows the issue being shown.
		setRequestedOrientation(magazine.getIssueAtRawIndex(0).getOrientation());
	}

	@Override
	public void onItemSelected(VHPager parent, View view, int position, long id) {
		// a main page selected; its vertical pages are its links
		if (parent.getCurrentChildLayout() != null) {
			loadPage(position);
		}
	}

	@Override
	public void onNothingSelected(VHPager parent) {
	}

	@Override
	public boolean checkLoadResources(int pageId, Link link, List<String> resourcePaths) {
		return true;
	}

	@Override
	public void onLinksLoaded(int pageId, List<Link> links) {
		// A page reported by both the group loader and the page loader is overwritten with
		// whichever list arrives later.
		mLinks.put(pageId, links);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLinksLoadFails(int pageId) {
		// Storing null instead of removing the key is what lets getView tell a failed page from
		// one still loading.
		mLinks.put(pageId, null);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLinkGroupLoadFinished() {
	}

	/**
	 * The text view is added as the page's only child, at index 0, and the background colour is
	 * set on the page, not on the text.
	 */
	private TextView newPageText(ViewGroup page, int backgroundColor) {
		TextView text = new TextView(this);
		text.setTextColor(getResources().getColor(R.color.page_text));
		page.setBackgroundColor(getResources().getColor(backgroundColor));
		page.addView(text);
		return text;
	}

	private class PageAdapter extends VHPagerAdapter {
		@Override
		public int getCount() {
			return mPageIds.length;
		}

		@Override
		public Object getItem(int position) {
			return mPageIds[position];
		}

		@Override
		public long getItemId(int position) {
			return mPageIds[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new layout is built on every call; convertView is not reused.
			int pageId = mPageIds[position];
			PDFViewLayout page = new PDFViewLayout(ReaderActivity.this);
			// Traced for page 101 with links 1 and 2: the title plus '\n', then '\n' before each
			// link, gives "Page 101\n\nLink 1, type 6\nLink 2, type 5", so the two newlines make
			// the blank line.
			StringBuilder text = new StringBuilder(getString(R.string.page_title, pageId)).append('\n');
			// indexOfKey is checked first because SparseArray.get returns null both for a missing
			// key and for a stored null.
			if (mLinks.indexOfKey(pageId) < 0) {
				text.append(getString(R.string.links_loading));
			} else if (mLinks.get(pageId) == null) {
				text.append(getString(R.string.links_failed));
			} else {
				for (Link l : mLinks.get(pageId)) {
					text.append('\n').append(getString(R.string.link_title, l.getId(), l.getType()));
				}
			}
			newPageText(page, R.color.page_background).setText(text);
			return page;
		}

		@Override
		public int getVerticalPageCount(int position) {
			// A page still loading and a failed page both count as zero vertical pages.
			List<Link> links = mLinks.get(mPageIds[position]);
			return (links != null) ? links.size() : 0;
		}

		@Override
		public View getVerticalPageView(int position, int verticalPosition, View convertView, ViewGroup parent) {
			// Relies on the page's list being non-null, which holds whenever getVerticalPageCount
			// gave this position a count above zero.
			Link l = mLinks.get(mPageIds[position]).get(verticalPosition);
			FrameLayout page = new FrameLayout(ReaderActivity.this);
			// A link without a URL shows only its title line.
			String url = (l.getUrl() != null) ? "\n" + l.getUrl() : "";
			newPageText(page, R.color.link_page_background).setText(
					getString(R.string.link_title, l.getId(), l.getType()) + url);
			return page;
		}
	}
}
