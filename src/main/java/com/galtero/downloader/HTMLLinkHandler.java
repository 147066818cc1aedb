/*
 * SAX handler for an HTML overlay description that collects the text of each html and resource
 * element into a list of URLs to download. For each html element it also works out a local file
 * URL (the external files dir, then the link id, then the bare file name). It sets that URL on the
 * link and inserts a row into the html_link table. Text is buffered only between the start of an
 * html or resource element and the next end tag.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.structure.links.HTMLLink;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HTMLLinkHandler extends DefaultHandler
{
	private StringBuffer buff;	
	private boolean buffering;
	
	private ArrayList<String> mResourceURLs;
	
	private HTMLLink link;
	private int pageId;
	private int issueId;
	private int linkId;
	
	private SQLiteDatabase db;
	
	/**
	 * A single ContentValues is reused and cleared at the start of each html element.
	 */
	private ContentValues cv = new ContentValues();
	
	
	public HTMLLinkHandler(HTMLLink link, int issueId, int pageId, SQLiteDatabase db)
	{
		buff = new StringBuffer();
		mResourceURLs = new ArrayList<String>();
		
		this.pageId = pageId;
		this.issueId = issueId; // issue id
		this.link = link;
		this.db = db;
	}

	public List<String> getResourceURList()
	{
		return mResourceURLs;
	}
	
	@Override	
    public void characters(char[] ch, int start, int length) {
		if (this.buffering) {
			buff.append(ch, start, length);
		}
	}
	
	@Override	
    public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException 
	{
		if (!localName.equals("HTML5Overlays"))
		{
			if (localName.equals("html"))
			{
				buff.setLength(0);
				this.buffering = true;
				
				// The link id is read anew for each html element, and the same HTMLLink object is
				// updated each time.
				linkId = link.getId();
				
				cv.clear();			
				cv.put("hiid", issueId); 
				cv.put("hpid", pageId); 
				cv.put("hlink_id", linkId);				
			}
			else if (localName.equals("resource"))
			{
				buff.setLength(0);
				this.buffering = true;				
			}
		}
		super.startElement(uri, localName, qName, attributes);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		
		// Any end tag stops buffering, including a nested child's, so text after a child's end tag
		// is not kept.
		this.buffering = false;
		
		if (localName.equals("html"))
		{
			String url = buff.toString();
			// The full URL goes into the download list, while the stored path keeps only the file
			// name.
			mResourceURLs.add(url);
			
			String htmlLink = "";
			StringBuffer bf = new StringBuffer();			
						
			// keep only the last path segment of the URL
			StringTokenizer st = new StringTokenizer(url, "/");

			do {
			     htmlLink = st.nextToken();
			     bf = new StringBuffer(htmlLink);
			} while (st.hasMoreTokens());
			
			// the query is cut off, as the resource loader saves the file under its bare name
			for(int i=0; i<bf.length(); i++)
			{
				if(bf.charAt(i)=='?')
				{
					// Truncating at the first '?' also ends the loop, leaving "page.html".
					bf.setLength(i);
				}				
			}

			htmlLink	= bf.toString();
			
			// This layout matches the directory and file name HTMLLinkResourceLoader writes each
			// copied resource to.
			String filesDirUrl = "file://"+GalteRoApplication.getExternalFiles()+"/";
			String content =  filesDirUrl+linkId+"/"+htmlLink; 
			
			link.setResourseUrl(content);
			cv.put("html_resourse", content);
			
			try
			{
				// A failed insert is only logged; the link keeps its new resource URL and parsing
				// continues.
				db.insert("html_link", null, cv);
			}
			catch ( Exception e )
			{
				Log.e( "HTMLLinkHandler", "Error inserting link into database; issueId " + issueId + "  pageId " + pageId );
			}
		}
		else if (localName.equals("resource"))
		{
			String content = buff.toString();
			mResourceURLs.add(content);
		}
		super.endElement(uri, localName, qName);
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

}
