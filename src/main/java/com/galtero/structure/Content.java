package com.galtero.structure;

/**
 * The content of an article.
 */
public class Content
{
	private String mText;

	public Content(String text)
	{
		mText = text;
	}

	public String getText()
	{
		return mText;
	}
}
