/*
 * Rebuilds a page's links from the link table, filling slideshow links from the slide table and
 * rollover links from the rollover table. It can also delete a page's stored rows. Every query
 * orders by rowid, so links, slides and rollover URLs come back in the order they were inserted.
 */
package com.galtero.downloader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RolloverLink;

import java.util.ArrayList;
import java.util.List;

/**
 * The links stored for the pages, with their slides and rollover resources.
 */
public class LinkDB
{
	/**
	 * The order matters: checkLinkDB reads these columns by index 0 to 5. lpid is left out because
	 * the page id is already known.
	 */
	private static final String[] checkLinkDBColumns = new String[] {
																		"lid",
																		"liid",
																		"ltype",
																		"lurl",
																		"licon",
																		"larticle"
																	};

	// The page's links as they were stored, or null when none are.
	public static List<Link> checkLinkDB(int pageId)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		ArrayList<Link> links = new ArrayList<Link>();

		// Only the page id is matched; each link's issue id comes from its own row.
		Cursor c = db.query("link", checkLinkDBColumns, "lpid=?", new String[] { String.valueOf(pageId) }, null, null, "rowid");
		while (c.moveToNext())
		{
			// LinkFactory.createLink picks the class from the stored type, for example 17 gives a
			// CarouselLink.
			Link link = LinkFactory.createLink(c.getInt(0), c.getInt(1), pageId, c.getInt(2), c.getString(3), c.getString(4), c.getInt(5));
			// These are the same issue, page and link keys that SlideshowLinkHandler and the
			// rollover handler write.
			String[] args = new String[] { String.valueOf(c.getInt(1)), String.valueOf(pageId), String.valueOf(link.getId()) };
			if (link instanceof CarouselLink)
			{
				Cursor sc = db.query("slide", new String[] { "simage" }, "siid=? AND spid=? AND slink_id=?", args, null, null, "rowid");
				while (sc.moveToNext())
				{
					((CarouselLink)link).getSlideList().add(new CarouselLink.Slide(sc.getString(0)));
				}
				sc.close();
			}
			else if (link instanceof RolloverLink)
			{
				Cursor rc = db.query("rollover", new String[] { "rurl" }, "riid=? AND rpid=? AND rlink_id=?", args, null, null, "rowid");
				while (rc.moveToNext())
				{
					((RolloverLink)link).addResourceURL(rc.getString(0));
				}
				rc.close();
			}
			links.add(link);
		}
		c.close();

		return links.isEmpty() ? null : links;
	}

	// Removes the page's links with their slides, rollover resources and HTML rows.
	public static void clearAllLinks(int issueId, int pageId)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		String[] args = new String[] { String.valueOf(issueId), String.valueOf(pageId) };

		// A page's links, slides, rollover URLs and HTML rows are all deleted by the same issue
		// and page pair.
		db.delete("link", "liid=? AND lpid=?", args);
		db.delete("slide", "siid=? AND spid=?", args);
		db.delete("rollover", "riid=? AND rpid=?", args);
		db.delete("html_link", "hiid=? AND hpid=?", args);
	}

	public static void removeFailedLink(int issueId, int pageId, int linkId)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		// Deletes only the link row; any slide or rollover rows under that link id stay.
		db.delete("link", "liid=? AND lpid=? AND lid=?",
				  new String[] { String.valueOf(issueId), String.valueOf(pageId), String.valueOf(linkId) });
	}
}
