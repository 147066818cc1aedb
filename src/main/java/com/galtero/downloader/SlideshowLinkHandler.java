/*
 * Parses a CarouselLink's slideshow XML. For each slide it appends to the link's slide list,
 * inserts a slide row keyed by issue, page and link id, and collects the image URL. The caller
 * reads those URLs through getSlideshowResourceUrls once parsing ends.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.structure.links.CarouselLink;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a slideshow XML, <slideshow> of <slide image/>. Each slide is added to the link
 * and stored for it, and its image URL collected.
 */
public class SlideshowLinkHandler extends DefaultHandler
{
	private ArrayList<String> mResourceURLs = new ArrayList<String>();

	private CarouselLink link;
	private int pageId;
	private int issueId;

	private SQLiteDatabase db;

	public SlideshowLinkHandler(int issueId, int pageId, CarouselLink link, SQLiteDatabase db)
	{
		this.issueId = issueId;
		this.pageId = pageId;
		this.link = link;
		this.db = db;
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public List<String> getSlideshowResourceUrls()
	{
		return mResourceURLs;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (localName.equals("slide"))
		{
			// A slide with no image attribute gets a null image, which is stored as NULL.
			String image = attributes.getValue("image");
			link.getSlideList().add(new CarouselLink.Slide(image));
			mResourceURLs.add(image);

			ContentValues cv = new ContentValues();
			cv.put("siid", issueId);
			cv.put("spid", pageId);
			cv.put("slink_id", link.getId());
			cv.put("simage", image);
			// insert returns -1 on failure without throwing, so the slide stays on the link and in
			// the URL list even if no row was stored.
			db.insert("slide", null, cv);
		}
	}
}
