package com.galtero;

import com.bassgearmag.bassgear.R;

public class Config
{
	/**
	 * Icon and media URLs of a page are relative to their issue. For example, issue 7 and
	 * "icons/a.png" give PUBLICATION_URL + "7/icons/a.png".
	 */
	public static String formAbsoluteUrl(int issueId, String url)
	{
		return GalteRoApplication.getInstance().getString(R.string.PUBLICATION_URL) + issueId + "/" + url;
	}
}
