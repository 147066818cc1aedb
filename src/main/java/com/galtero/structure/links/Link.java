package com.galtero.structure.links;

/**
 * A link on a page. Its type tells its kind: 6 article, 12 rollover, 17 slideshow, 19 HTML;
 * 2, 5 and 7 are media.
 */
public class Link
{
	private int mId;
	private int mIssueId;
	private int mPageId;
	private int mType;
	private String mUrl;
	private String mSmallIconUrl;

	public Link(int id, int issueId, int pageId, int type, String url, String smallIconUrl)
	{
		mId = id;
		mIssueId = issueId;
		mPageId = pageId;
		mType = type;
		mUrl = url;
		mSmallIconUrl = smallIconUrl;
	}

	public int getId()
	{
		return mId;
	}

	public int getIssueId()
	{
		return mIssueId;
	}

	public int getPageId()
	{
		return mPageId;
	}

	public int getType()
	{
		return mType;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public String getSmallIconUrl()
	{
		return mSmallIconUrl;
	}
}
