package com.galtero.downloader;

import android.content.pm.ActivityInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for an issue's orientation XML, <issue orientation="landscape"/> or "portrait". It
 * sets the orientation of the issue it was made for.
 */
public class OrientationXMLHandler extends DefaultHandler
{
	private IssueListPartialDownloader.Magazine.Issue mIssue;

	public OrientationXMLHandler(IssueListPartialDownloader.Magazine.Issue issue)
	{
		mIssue = issue;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (localName.equals("issue"))
		{
			String orientation = attributes.getValue("orientation");
			if ("landscape".equals(orientation))
			{
				mIssue.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if ("portrait".equals(orientation))
			{
				mIssue.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
}
