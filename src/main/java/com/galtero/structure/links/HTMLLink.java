package com.galtero.structure.links;

/**
 * Its url is the overlay XML; the resource url is the local copy of the overlay's page.
 */
public class HTMLLink extends Link
{
	private String mResourseUrl;

	public HTMLLink(int id, int issueId, int pageId, int type, String url, String smallIconUrl)
	{
		super(id, issueId, pageId, type, url, smallIconUrl);
	}

	public void setResourseUrl(String url)
	{
		mResourseUrl = url;
	}
}
