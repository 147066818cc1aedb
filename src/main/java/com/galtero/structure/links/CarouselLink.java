/*
 * A slideshow link whose slides sit in a list. SlideshowLinkHandler and LinkDB append to that list
 * directly, in document or rowid order.
 */
package com.galtero.structure.links;

import java.util.ArrayList;

/**
 * A slideshow: its url is the slideshow XML, which lists the slides.
 */
public class CarouselLink extends Link
{
	public static class Slide
	{
		private String mSlideImage;

		public Slide(String slideImage)
		{
			mSlideImage = slideImage;
		}

		public String getSlideImage()
		{
			return mSlideImage;
		}
	}

	private ArrayList<Slide> mSlides = new ArrayList<Slide>();

	public CarouselLink(int id, int issueId, int pageId, int type, String url, String smallIconUrl)
	{
		super(id, issueId, pageId, type, url, smallIconUrl);
	}

	/**
	 * Returns the live list, so callers that add to it change this link.
	 */
	public ArrayList<Slide> getSlideList()
	{
		return mSlides;
	}
}
