/*
 * Turns each <link> of a page XML into a Link subclass chosen by its numeric type and inserts it
 * as a link row. The page's earlier rows are deleted first. Slides and rollover images are not
 * read here; SlideshowLinkHandler and the rollover handler fill those.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RolloverLink;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a page XML, <links> of <link id type url icon article/>, into links of the class their
 * type names, and stores them in place of the page's earlier links.
 */
public class LinkFactory
{
	/**
	 * Types 6, 12, 17 and 19 map to ArticleLink, RolloverLink, CarouselLink and HTMLLink. Every
	 * other type, including 2, 5 and 7, gives a plain Link. Only ArticleLink keeps articleId.
	 */
	public static Link createLink(int id, int issueId, int pageId, int type, String url, String icon, int articleId)
	{
		switch (type)
		{
			case 6:
				return new ArticleLink(id, issueId, pageId, type, url, icon, articleId);
			case 12:
				return new RolloverLink(id, issueId, pageId, type, url, icon);
			case 17:
				return new CarouselLink(id, issueId, pageId, type, url, icon);
			case 19:
				return new HTMLLink(id, issueId, pageId, type, url, icon);
			default:
				return new Link(id, issueId, pageId, type, url, icon);
		}
	}

	public static List<Link> parse(Context context, final int issueId, final int pageId, InputStream is, final SQLiteDatabase db)
			throws ParserConfigurationException, SAXException, IOException
	{
		final ArrayList<Link> links = new ArrayList<Link>();
		// Clearing first stops a re-parse from doubling rows, since the link table has no key. The
		// page's old rows are gone even if this parse then fails.
		LinkDB.clearAllLinks(issueId, pageId);

		SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler()
		{
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
			{
				if (qName.equals("link"))
				{
					String article = attributes.getValue("article");
					// A link with no article attribute is stored with -1 in larticle.
					int articleId = (article != null) ? Integer.parseInt(article) : -1;
					// A missing or non-numeric id or type throws NumberFormatException out of
					// parse. By then the old rows are cleared and the links before it are already
					// stored.
					Link link = createLink(Integer.parseInt(attributes.getValue("id")), issueId, pageId,
							Integer.parseInt(attributes.getValue("type")), attributes.getValue("url"),
							attributes.getValue("icon"), articleId);

					ContentValues cv = new ContentValues();
					cv.put("lid", link.getId());
					cv.put("liid", issueId);
					cv.put("lpid", pageId);
					cv.put("ltype", link.getType());
					cv.put("lurl", link.getUrl());
					cv.put("licon", link.getSmallIconUrl());
					cv.put("larticle", articleId);
					// insertOrThrow throws SQLException on a failed insert, which also ends the
					// parse.
					db.insertOrThrow("link", null, cv);
					links.add(link);
				}
			}
		});
		// The links are returned in document order.
		return links;
	}
}
