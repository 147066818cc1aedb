/*
 * Parses a page's rollover XML and records each image twice: on the matching in-memory
 * RolloverLink, and as a row of the rollover table keyed by issue, page and link id.
 * LinkDB.checkLinkDB reads those rows back in insertion order.
 */
package com.galtero.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;
import com.galtero.structure.links.RolloverLink;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AuxDB
{
	public static class RolloverHelper
	{
		/**
		 * SAX handler for a page's rollover XML, <rollovers> of <rollover id> of <image url/>. Each
		 * image is added to the page's rollover link of that id and stored for it.
		 */
		public static class RolloverXMLHandler extends DefaultHandler
		{
			private int mIssueId;
			private int mPageId;
			private List<RolloverLink> mLinks;
			private RolloverLink mLink;
			private SQLiteDatabase mDb;

			public RolloverXMLHandler(int issueId, int pageId, List<RolloverLink> links)
			{
				mIssueId = issueId;
				mPageId = pageId;
				mLinks = links;
				// The writable connection is taken once, here, and used for every image row of
				// this parse.
				mDb = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
			{
				if (localName.equals("rollover"))
				{
					// Reset at each rollover, so images under an id that matches no link are
					// skipped and never land on the previous link.
					mLink = null;
					for (RolloverLink l : mLinks)
					{
						// The ids are compared as text, so "12" matches link id 12 but "012" does
						// not. If two links share an id, the last one wins.
						if (String.valueOf(l.getId()).equals(attributes.getValue("id")))
						{
							mLink = l;
						}
					}
				}
				else if (localName.equals("image") && (mLink != null))
				{
					String url = attributes.getValue("url");
					mLink.addResourceURL(url);

					ContentValues cv = new ContentValues();
					cv.put("riid", mIssueId);
					cv.put("rpid", mPageId);
					cv.put("rlink_id", mLink.getId());
					cv.put("rurl", url);
					// insert returns -1 rather than throwing when the row cannot be written, so
					// the URL can be on the link without being stored.
					mDb.insert("rollover", null, cv);
				}
			}
		}
	}
}
