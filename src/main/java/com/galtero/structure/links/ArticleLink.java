/*
 * A link that carries an article id. ContentsDownloader fetches and stores that article's text,
 * and setContent keeps the loaded Content on the link.
 */
package com.galtero.structure.links;

import com.galtero.structure.Content;

public class ArticleLink extends Link
{
	private int mArticleId;
	private Content mContent;

	public ArticleLink(int id, int issueId, int pageId, int type, String url, String smallIconUrl, int articleId)
	{
		super(id, issueId, pageId, type, url, smallIconUrl);
		mArticleId = articleId;
	}

	public int getArticleId()
	{
		return mArticleId;
	}

	public void setContent(Content content)
	{
		mContent = content;
	}
}
