/*
 * A link that keeps a list of resource URLs, added one by one, and can report which of them the
 * file cache cannot return yet.
 */
package com.galtero.structure.links;

import com.galtero.origin.FileCache;

import java.util.ArrayList;
import java.util.List;

public class RolloverLink extends Link
{
	private ArrayList<String> mResourceURLs = new ArrayList<String>();

	public RolloverLink(int id, int issueId, int pageId, int type, String url, String smallIconUrl)
	{
		super(id, issueId, pageId, type, url, smallIconUrl);
	}

	public void addResourceURL(String url)
	{
		mResourceURLs.add(url);
	}

	// The resource URLs that are not in the file cache yet.
	public List<String> verifyResourceURLs()
	{
		ArrayList<String> ret = new ArrayList<String>();
		for (String url : mResourceURLs)
		{
			// checkFile gives null for a URL with no cache entry, so only those URLs are
			// collected; the result is empty when every resource is cached.
			if (FileCache.getInstance().checkFile(url) == null)
			{
				ret.add(url);
			}
		}
		return ret;
	}
}
