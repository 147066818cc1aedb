/*
 * Fetches one article's text into memory through the shared ParallelDownloader, sending the
 * session cookie. On success it saves the text to the content table before handing it to the
 * listener, and loadContent reads that saved copy back. Each instance registers as a
 * memory-download listener, keeps the group id of its single-URL download, and ignores events of
 * other groups. It unregisters on the first success or error, so it reports exactly one result.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bassgearmag.bassgear.R;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;

/**
 * Fetches an article's content, PUBLICATION_URL + "content.php?id=<article>", stores it, and tells
 * the listener on the main thread. It starts from the constructor.
 */
public class ContentsDownloader implements IOnDownloadToMemoryCompleteListener
{
	/**
	 * Both callbacks run on the main thread, because ParallelDownloader posts its events there.
	 */
	public interface IContentsListener
	{
		public void onContentLoadCompleted(ArticleLink src, Content content);

		public void onContentLoadFailed(ArticleLink src);
	}

	private ArticleLink mLink;
	private IContentsListener mListener;
	private ParallelDownloader mPD;
	/**
	 * Written by the constructing thread and read in the main-thread callbacks.
	 */
	private volatile int mGroup;

	public ContentsDownloader(ArticleLink link, IContentsListener listener)
	{
		mLink = link;
		mListener = listener;
		GalteRoApplication app = GalteRoApplication.getInstance();
		String url = app.getString(R.string.PUBLICATION_URL) + "content.php?id=" + link.getArticleId();

		mPD = GalteRoApplication.getParallelDownloaderInstance();
		// Registering before the download starts means the result event cannot be posted before
		// this listener is in the list.
		mPD.addMemoryDownloadListener(this);
		// A null cookie string sends the request with no Cookie header.
		mGroup = mPD.downloadToMemoryWithCookies(url, null, app.getCookieString());
	}

	// The stored content of the article, or null when there is none.
	public static Content loadContent(int issueId, int articleId)
	{
		Content ret = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor c = db.query("content", new String[] { "ctext" }, "ciid=? AND carticle_id=?",
							new String[] { String.valueOf(issueId), String.valueOf(articleId) }, null, null, null);
		// The UNIQUE (ciid, carticle_id) constraint allows at most one row, so the first row is
		// the whole answer.
		if (c.moveToFirst())
		{
			ret = new Content(c.getString(0));
		}
		c.close();
		return ret;
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi)
	{
		// Every memory download of every group reaches every registered listener, so the group id
		// is what picks out this article's result.
		if (mGroup == dmi.groupId)
		{
			// Removing itself while the downloader loops over its listeners is allowed, because
			// that list is copy-on-write.
			mPD.removeMemoryDownloadListener(this);
			// The bytes are decoded with the platform's default charset.
			Content content = new Content(new String(dmi.data));

			ContentValues cv = new ContentValues();
			cv.put("ciid", mLink.getIssueId());
			cv.put("carticle_id", mLink.getArticleId());
			cv.put("ctext", content.getText());
			// replace overwrites an earlier text of the same issue and article instead of failing
			// on the UNIQUE constraint.
			GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().replace("content", null, cv);

			// The listener is called only after the text is stored, so a later loadContent returns
			// it.
			mListener.onContentLoadCompleted(mLink, content);
		}
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi)
	{
		if (mGroup == dmi.groupId)
		{
			mPD.removeMemoryDownloadListener(this);
			mListener.onContentLoadFailed(mLink);
		}
	}
}
