/*
 * Loads the links of one page, or of a group of pages, and reports them to listeners on the main
 * thread. start first asks mediaFilesLoad whether the links stored in LinkDB and the files they
 * need are already cached. If they are not, it downloads the page XML through the shared
 * ParallelDownloader and parses it into the database on the background executor. LinkXMLParseTask
 * then sorts the links into branches (articles, icons, media, HTML, rollover, slideshow) and
 * starts each one. Every branch shrinks its own list or counter as its callbacks arrive, and the
 * branch that empties last calls callLoadComplete. startGroup does a cache check for each page on
 * its own thread and then hands the pages it could not find to LinkGroupMainURLCompletionHandler;
 * shutdownGroup stops the whole group.
 */
package com.galtero.downloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.bassgearmag.bassgear.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.AuxDB;
import com.galtero.origin.BackgroundTaskExecutor.BackgroundTask;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadMemoryInfo;
import com.galtero.origin.ParallelDownloader.DownloadStreamInfo;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.CarouselLink.Slide;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RolloverLink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * One instance carries the state of one page load or one group load. The downloader, contents,
 * verifier and resource-loader callbacks below all share the branch lists and counters declared
 * here.
 */
public class LinkDownloader  implements IOnDownloadCompleteListener,
										IOnDownloadToMemoryCompleteListener,
										ContentsDownloader.IContentsListener,
										HTMLLinkResourceLoader.IOnHTMLLinkResourceLoadListener,
										OnMediaLinkVerifyCompleteListener {
	/**
	 * onLinkGroupLoadFinished is called in two cases: once the check thread finds every page
	 * cached, or once the last downloaded page has been reported, whether it failed or succeeded.
	 */
	public static interface ILinkGroupLoadListener extends ILinkLoadListener {
		public void onLinkGroupLoadFinished();
	}
	
	/**
	 * callResourceCheck asks checkLoadResources whether a link's resource URLs should be fetched.
	 * The two result methods are always posted through the main-thread handler.
	 */
	public static interface ILinkLoadListener {
		public boolean checkLoadResources(int pageId, Link link, List<String> resourcePaths);
		public void onLinksLoaded(int pageId, List<Link> links);
		public void onLinksLoadFails(int pageId);
	}
	
	/**
	 * These modes apply to links of types 5, 2 and 7. NONE leaves those links alone. VERIFY starts
	 * a MediaLinksVerifier for each one. PERMANENTLYLOAD downloads their absolute URLs
	 * persistently, and it also makes mediaFilesLoad require the media file to be in the cache.
	 */
	public static final int MEDIA_PROCESSING_NONE = 0;
	public static final int MEDIA_PROCESSING_VERIFY = 1;
	public static final int MEDIA_PROCESSING_PERMANENTLYLOAD = 2;
	
	private static final String LOG_TAG = "LinkDownloader";
	
	private int pageId;
	private int issueId;
	private boolean isRight;
	/**
	 * This and the other group ids come from ParallelDownloader, and -1 means nothing is pending.
	 * The callbacks compare a result's groupId against these fields to decide which branch it
	 * belongs to.
	 */
	private int linkLoadGroup = -1;
	private ParallelDownloader multiLoader;
	private List<ILinkLoadListener> listeners;
	private int mediaLoadGroup = -1;
	private int iconLoadGroup = -1;
	/**
	 * The number of ContentsDownloader results still expected. Each completed or failed article
	 * decrements it once.
	 */
	private int mArticleCount;
	/**
	 * The number of icon download results still expected. Each success or error decrements it
	 * once, and when it reaches zero the icon branch has ended.
	 */
	private int mMediaIconCount;
	private int mHTMLLinkXMLGroup = -1;
	private int mRolloverLinkXMLGroup = -1;
	private int mRolloverResourceGroup = -1;
	/**
	 * The number of unique rollover resource URLs still awaited. It is set from the deduplicated
	 * list in RolloverLinkParseTask.
	 */
	private int mRolloverResourceCount;
	private int mSlideshowLinkXMLGroup = -1;
	/**
	 * The number of unique slideshow resource URLs still awaited. SlideshowLinkParseTask sets it
	 * just before starting the group.
	 */
	private int mSlideShowResourceCount;
	private int mSlideShowResourceGroup = -1;
	private int mediaProcessingMode = MEDIA_PROCESSING_NONE;
	/**
	 * isEveryBranchEnded treats an empty list here as a branch that has ended. Each branch empties
	 * its list only when it has finished.
	 */
	private ArrayList<ArticleLink> mArticleLinks = new ArrayList<ArticleLink>();
	private ArrayList<RolloverLink> mRolloverLinks = new ArrayList<RolloverLink>();
	private ArrayList<CarouselLink> mSlideshowLinks = new ArrayList<CarouselLink>();
	private ArrayList<HTMLLink> mHTMLLinks = new ArrayList<HTMLLink>();
	/**
	 * Media links waiting for a verifier result in VERIFY mode. Success and failure both remove
	 * the link.
	 */
	private ArrayList<Link> mMediaLinksToVerify = new ArrayList<Link>();
	/**
	 * Maps each absolute media URL to its link, so that a failed download can drop the right link.
	 * An empty map means the media branch has ended. A duplicate URL keeps only the last link put.
	 */
	private Hashtable<String, Link> mediaUrls = new Hashtable<String, Link>();
	/**
	 * Absolute icon URLs for this issue, each stored once, which are downloaded as a single
	 * persistent group.
	 */
	private List<String> mIconUrls = new ArrayList<String>();
	/**
	 * The parsed links of the page. It is the list reported to listeners, and links whose content,
	 * media or XML failed are removed from it as the branches end.
	 */
	private List<Link> mAllLinks;
	private String mPublicationURL;
	private HTMLLinkResourceLoader mPageHTMLResourceLoader = null;
	/**
	 * Bound to the main looper. The group events are posted with LinkDownloader.this as their
	 * token, so removeCallbacksAndMessages with that token cancels all of them at once.
	 */
	private Handler callbackHandler;
	private Context parent;
	private LinkGroupCheckThread mGroupCheckThread;
	private LinkGroupMainURLCompletionHandler mGroupCompletionHandler;
	
	/**
	 * Delivers the cached links of one group page to the group callback. It does nothing if the
	 * callback is null.
	 */
	private class PostLoadCompleteEvent implements Runnable {
		private int mPageId;
		private List<Link> mLinks;
		private boolean mIsRight;
		private ILinkGroupLoadListener mCallback;
		
		public PostLoadCompleteEvent(ILinkGroupLoadListener cbk,
				int pageId, List<Link> links, boolean isRight) {
			mPageId = pageId;
			mLinks = links;
			mIsRight = isRight;
			mCallback = cbk;
		}
		
		@Override
		public void run() {
			if (mCallback != null)
				mCallback.onLinksLoaded(mPageId, mLinks);
		}
	}
	
	/**
	 * Delivers the failure of one group page to the group callback. It skips a null callback.
	 */
	private class PostLoadFailEvent implements Runnable {
		private int mPageId;
		private ILinkGroupLoadListener mCallback;
		
		public PostLoadFailEvent(ILinkGroupLoadListener cbk, int pageId) {
			mPageId = pageId;
			mCallback = cbk;
		}
		
		@Override
		public void run() {
			if (mCallback != null)
				mCallback.onLinksLoadFails(mPageId);
		}
	}
	
	/**
	 * Does the per-page cache checks off the main thread, because checkLinkDB and mediaFilesLoad
	 * read the database and the file cache.
	 */
	private class LinkGroupCheckThread extends Thread {
		private static final String TAG = "LinkGroupCheckThread";
		
		private int[] mPageIds;
		private boolean mIsRight;
		private ILinkGroupLoadListener mCallback;
		
		public LinkGroupCheckThread(int pageIds[],
				boolean isRight, ILinkGroupLoadListener callback) {
			mPageIds = pageIds;
			mIsRight = isRight;
			mCallback = callback;
		}
		
		@Override
		public void run() {
			int pageCount = mPageIds.length;
			
			// linkUrls keeps the download order of the missing pages, and the map resolves each
			// URL back to its page id when its result arrives.
			ArrayList<String> linkUrls = new ArrayList<String>();
			HashMap<String, Integer> mapLinkUrlToPageId = new HashMap<String, Integer>();
			
			for (int i = 0; i < pageCount; i++) {
				// The interrupt flag is checked once per page. On interrupt, the events already
				// posted for earlier pages are withdrawn, so none reach the callback after
				// shutdownGroup.
				if (isInterrupted()) {
					callbackHandler.removeCallbacksAndMessages(LinkDownloader.this);
					return;
				}
				
				int pageId = mPageIds[i];
				List<Link> links = LinkDB.checkLinkDB(pageId);
				// A page counts as cached only if LinkDB has its links and every file they depend
				// on is present. Any other page is queued for download.
				if (links != null && mediaFilesLoad(issueId, links, mediaProcessingMode)) {
					// Posting with the token, rather than with plain post, is what lets an
					// interrupt or shutdownGroup remove this event later.
					callbackHandler.postAtTime(
							new PostLoadCompleteEvent(
									mCallback, pageId,
									links, isRight), LinkDownloader.this,
							SystemClock.uptimeMillis() + 1);
				} else {
					// The URL is kept both in the ordered list and in the map that leads back to
					// its page.
					String linkUrl = generateUrlFrom(issueId, pageId);
					linkUrls.add(linkUrl);
					mapLinkUrlToPageId.put(linkUrl, pageId);
				}
			}
			
			//pages missing from the cache are loaded as a group; otherwise the group is finished
			if (mapLinkUrlToPageId.size() > 0) {
				// The handler is stored before the load begins, so that shutdownGroup, which joins
				// this thread first, finds it and can stop it.
				LinkGroupMainURLCompletionHandler gch = new
						LinkGroupMainURLCompletionHandler(mPageIds, mIsRight, mCallback,
								linkUrls, mapLinkUrlToPageId);
				mGroupCompletionHandler = gch;
				gch.initiateGroupLoad();
			} else {
				// Every page was cached. This finish event is posted after the per-page events
				// through the same handler, so it runs after them.
				callbackHandler.postAtTime(new Runnable() {
						@Override
						public void run() {
							mCallback.onLinkGroupLoadFinished();
						}
					}, LinkDownloader.this, SystemClock.uptimeMillis()+1);
			}
		}
	}
	
	/**
	 * Tracks the pending URLs of one group download. Each result removes its URL, and the listener
	 * is detached once the map is empty. Each page XML is parsed into the database on the
	 * background executor, its page reported, and the group once every page has been.
	 */
	private class LinkGroupMainURLCompletionHandler
				implements IOnDownloadToMemoryCompleteListener {
		/**
		 * mGroup stays -1 until initiateGroupLoad stores the id of the group download.
		 */
		private int mPageIds[],
					mGroup = -1;
		private boolean mIsRight;
		private ILinkGroupLoadListener mCallback;
		private List<String> mUrls;
		private Map<String, Integer> mUrlToPageId;
		/**
		 * Starts at the number of missing pages and drops once per page on an error or after its
		 * parse is reported. For example, with 3 pages, one error and two parses, the third
		 * decrement triggers onLinkGroupLoadFinished.
		 */
		private int mPagesToReport;

		public LinkGroupMainURLCompletionHandler(int pageIds[],
				boolean isRight, ILinkGroupLoadListener callback,
				List<String> linkUrls, Map<String, Integer> mapUrlToPageId) {
			mPageIds = pageIds;
			mIsRight = isRight;
			mCallback = callback;
			mUrls = linkUrls;
			mUrlToPageId = mapUrlToPageId;
			mPagesToReport = mapUrlToPageId.size();
		}
		
		/**
		 * The listener is registered before the group starts, so that the group's results can
		 * reach it.
		 */
		public void initiateGroupLoad() {
			multiLoader.addMemoryDownloadListener(this);
			mGroup = multiLoader.downloadGroupToMemoryWithCookies(mUrls, null,
					GalteRoApplication.getInstance().getCookieString());
		}
		
		/**
		 * The callback is cleared first, so any parse tasks still running report nothing. Errors
		 * thrown while detaching are swallowed.
		 */
		public void stopGroupLoad() {
			try {
				mCallback = null;
				multiLoader.removeMemoryDownloadListener(this);
				// Only a positive group id is removed from the downloader.
				if (mGroup > 0) {
					multiLoader.removeGroup(mGroup);
					mGroup = -1;
				}
			} catch (Throwable tr) {
			}
		}


		@Override
		public void onDownloadToMemoryErrorListener(DownloadMemoryInfo dmi) {
			// The downloader instance is shared, so results from other groups are ignored by
			// comparing group ids.
			if (mGroup != -1 &&
					mGroup == dmi.groupId) {
				// The URL must still be in the map. Each URL is removed right after its first
				// result.
				Integer pageId = mUrlToPageId.get(dmi.url);
				int pageIdValue = pageId.intValue();
				mUrlToPageId.remove(dmi.url);
				
				if (null != mCallback) {
					mCallback.onLinksLoadFails(pageIdValue);
				}
				pageReported();
				
				// Once every URL has answered, the listener is detached. Parse tasks posted
				// earlier can still report afterwards through pageReported.
				if (mUrlToPageId.size() == 0) {
					mGroup = -1;
					multiLoader.removeMemoryDownloadListener(this);
				}
			}
		}

		
		@Override
		public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo dmi) {
			if (mGroup != -1 &&
					mGroup == dmi.groupId) {
				// Parsing runs on the background executor. This page is counted only in the task's
				// postOnUIThread, not here.
				GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(parent,
						new PageXMLParseTask(mUrlToPageId.get(dmi.url).intValue(), dmi.data));
				mUrlToPageId.remove(dmi.url);
				if (mUrlToPageId.size() == 0) {
					mGroup = -1;
					multiLoader.removeMemoryDownloadListener(this);
				}
			}
		}
		
		private void pageReported() {
			mPagesToReport--;
			if (mPagesToReport == 0 && null != mCallback) {
				mCallback.onLinkGroupLoadFinished();
			}
		}
		
		/**
		 * Parses one page XML of the group as LinkXMLParseTask does, without its branches.
		 */
		private class PageXMLParseTask extends BackgroundTask {
			private int mPageId;
			private byte[] mData;
			private List<Link> mLinks;
			
			public PageXMLParseTask(int pageId, byte[] data) {
				mPageId = pageId;
				mData = data;
			}
			
			@Override
			public void run() {
				// The parse and its database writes share one transaction, so an exception rolls
				// back the partial writes for the page.
				SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				db.beginTransaction();
				try {
					mLinks = LinkFactory.parse(parent, issueId, mPageId, new ByteArrayInputStream(mData), db);
					db.setTransactionSuccessful();
				} catch (Exception ex) {
					Log.e(LOG_TAG, "Can't load links of page " + mPageId + ". ERROR: " + ex.getMessage());
				} finally {
					db.endTransaction();
				}
				
				// mLinks stays null on an exception or when the parse returns null. In both cases
				// the stored links of the page are cleared, so a later checkLinkDB finds none for
				// it.
				if (mLinks == null) {
					LinkDB.clearAllLinks(issueId, mPageId);
				}
			}
			
			@Override
			public void postOnUIThread() {
				// stopGroupLoad may have nulled the callback. pageReported runs anyway, so the
				// count still drops.
				if (null != mCallback) {
					if (mLinks != null) {
						mCallback.onLinksLoaded(mPageId, mLinks);
					} else {
						mCallback.onLinksLoadFails(mPageId);
					}
				}
				pageReported();
			}
		}
	}
	
	/**
	 * callLoadComplete posts one of these for each registered listener, carrying the same links
	 * list to each.
	 */
	private class LinkLoadRunnable implements Runnable {
		private ILinkLoadListener callback;
		private int pageId;
		private List<Link> links;
		private boolean isRight;
		
		public LinkLoadRunnable(ILinkLoadListener callback,
				int pageId, List<Link> links, boolean isRight) {
			this.callback = callback;
			this.pageId = pageId;
			this.links = links;
			this.isRight = isRight;
		}

		@Override
		public void run() {
			if (callback != null)
				callback.onLinksLoaded(pageId, links);
		}
	}
	
	/**
	 * callLoadFails posts one of these for each registered listener.
	 */
	private class LinkLoadFailRunnable implements Runnable {
		private ILinkLoadListener callback;
		private int pageId;
		
		public LinkLoadFailRunnable(ILinkLoadListener callback,
				int pageId) {
			this.callback = callback;
			this.pageId = pageId;
		}

		@Override
		public void run() {
			if (callback != null)
				callback.onLinksLoadFails(pageId);
		}
	}
	
	/**
	 * Runs on the background executor once the page XML has arrived. It parses the links into the
	 * database, sorts them into branches and starts each branch.
	 */
	private class LinkXMLParseTask extends BackgroundTask {
		private byte[] mData;
		
		public LinkXMLParseTask(byte[] data) {
			mData = data;
		}
		
		@Override
		public void run() {
			ByteArrayInputStream is = new ByteArrayInputStream(mData);
			SQLiteDatabase db = null;
			boolean linkParseFailed = false;
			boolean dbTransactionBegan = false;
			
			try {
				// Clearing these four lists first keeps entries from an earlier start out of the
				// branch checks.
				mArticleLinks.clear();
				mHTMLLinks.clear();
				mRolloverLinks.clear();
				mSlideshowLinks.clear();
				db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				db.beginTransaction();
				dbTransactionBegan = true;
				// The transaction is committed and ended here, and the flag is reset so that the
				// finally block does not end it a second time.
				List<Link> links = LinkFactory.parse(parent, issueId, pageId, is, db);
				db.setTransactionSuccessful();
				db.endTransaction();
				dbTransactionBegan = false;
				mAllLinks = links;
				
				if (links != null) {
					for (Link e : links) {
						final String relUrl = e.getUrl();
						final int linkType = e.getType();
						final String iconUrl = e.getSmallIconUrl();
						
						// Icons are collected once for every link that has one, whatever its type, and
						// made absolute for this issue.
						if ((iconUrl != null) && !mIconUrls.contains(Config.formAbsoluteUrl(issueId, iconUrl)))
							mIconUrls.add(Config.formAbsoluteUrl(issueId, iconUrl));

						// A type 6 link is cast to ArticleLink and goes to the article branch.
						// Types 5, 2 and 7 reach the media branch only when the mode is not NONE.
						// In NONE mode such a link falls through to the HTML, rollover and
						// slideshow tests, matches none of them, and joins no branch.
						if (linkType == 6) {
							mArticleLinks.add((ArticleLink)e);
						} else if (mediaProcessingMode != MEDIA_PROCESSING_NONE &&
								(linkType == 5 || linkType == 2 || linkType == 7)) {
							if (mediaProcessingMode == MEDIA_PROCESSING_VERIFY) {
								mMediaLinksToVerify.add(e);
							} else if (mediaProcessingMode == MEDIA_PROCESSING_PERMANENTLYLOAD) {
								// The map is recreated here if it is null, because
								// isEveryBranchEnded calls size() on it.
								if (mediaUrls == null) {
									mediaUrls = new Hashtable<String, Link>();
								}
								
								// The key is the absolute URL, so that the download callbacks,
								// which report absolute URLs, can find the link again.
								mediaUrls.put(Config.formAbsoluteUrl(issueId, relUrl), e);
							}
						} else if (linkType == 19) {
							mHTMLLinks.add((HTMLLink)e);
						} else if (linkType == 12) {
							mRolloverLinks.add((RolloverLink) e);
						} else if (linkType == 17) {
							mSlideshowLinks.add((CarouselLink) e);
						}
					}
					
					// The count is fixed before the group starts, and before any article can end
					// the page. Each icon callback, success or error, decrements it once.
					mMediaIconCount = mIconUrls.size();

					// The count is set before any ContentsDownloader is created, since their
					// callbacks decrement it.
					if (mArticleLinks.size() > 0) {
						mArticleCount = mArticleLinks.size();
						for (ArticleLink l : mArticleLinks) {
							// Each ContentsDownloader reports to onContentLoadCompleted or
							// onContentLoadFailed on this instance.
							new ContentsDownloader(l, LinkDownloader.this);
						}
					}

					if (mMediaIconCount > 0) {
						multiLoader.addListener(LinkDownloader.this);
						// Icons are stored persistently for this issue. Their results come back
						// through onDownloadCompleteListener and onErrorDownloadListener.
						iconLoadGroup = multiLoader.downloadGroupPersistently(mIconUrls, issueId, null);
					}

					if (((mMediaLinksToVerify.size() > 0) ||
							(mediaUrls.size() > 0)) && mediaProcessingMode != MEDIA_PROCESSING_NONE) {
						if (mediaProcessingMode == MEDIA_PROCESSING_VERIFY) {
							for (Link e : mMediaLinksToVerify) {
								new MediaLinksVerifier(issueId, e, LinkDownloader.this);
							}
						} else if (mediaProcessingMode == MEDIA_PROCESSING_PERMANENTLYLOAD) {
							// In PERMANENTLYLOAD mode, every collected media URL is fetched as one
							// persistent group, whose id routes the results to mediaUrls.
							multiLoader.addListener(LinkDownloader.this);
							mediaLoadGroup = multiLoader.downloadGroupPersistently(new ArrayList<String>(mediaUrls.keySet()), issueId, null);
						}
					}

					if (mHTMLLinks.size() > 0) {
						// The struct travels as the group's user object, so each memory callback
						// can map its URL back to the HTMLLink and collect the XML text.
						List<String> urls = new ArrayList<String>();
						HTMLLinkParseIntermediate struct = new HTMLLinkParseIntermediate();
						
						for (HTMLLink l : mHTMLLinks) {
							String urlXmLink = l.getUrl();
							
							urls.add(urlXmLink);
							struct.mMapUrlToLink.put(urlXmLink, l);
						}
						
						multiLoader.addMemoryDownloadListener(LinkDownloader.this);
						mHTMLLinkXMLGroup = multiLoader.downloadGroupToMemoryWithCookies(urls, struct,
								GalteRoApplication.getInstance().getCookieString());
					}
					
					if (mRolloverLinks.size() > 0) {
						// A single XML describes every rollover on the page. For example, page 12
						// gives mPublicationURL followed by rollovers.php?id=12.
						String urlXmLink = new StringBuilder(mPublicationURL)
													.append("rollovers.php?id=")
													.append(pageId).toString();
						
						multiLoader.addMemoryDownloadListener(LinkDownloader.this);
						mRolloverLinkXMLGroup = multiLoader.downloadToMemoryWithCookies(urlXmLink, null,
								GalteRoApplication.getInstance().getCookieString());
					}
					
					if (mSlideshowLinks.size() > 0) {
						// Built the same way as the HTML group: one XML per slideshow link, with
						// the struct as the user object.
						List<String> urls = new ArrayList<String>();
						SlideshowLinkParseIntermediate struct = new SlideshowLinkParseIntermediate();
						
						for (CarouselLink l : mSlideshowLinks) {
							String urlXmLink = l.getUrl();
							
							urls.add(urlXmLink);
							struct.mMapUrlToLink.put(urlXmLink, l);
						}
						
						multiLoader.addMemoryDownloadListener(LinkDownloader.this);
						mSlideshowLinkXMLGroup = multiLoader.downloadGroupToMemoryWithCookies(urls, struct,
								GalteRoApplication.getInstance().getCookieString());
					}
				}
				
				is.close();
				
				// No branch was started, so the listeners are detached and the page is reported
				// straight away.
				if (mArticleCount == 0 && mMediaLinksToVerify.size() == 0 &&
						mediaUrls.size() == 0 && mIconUrls.size() == 0 &&
						mHTMLLinks.size() == 0 && mRolloverLinks.size() == 0 &&
						mSlideshowLinks.size() == 0) {
					multiLoader.removeMemoryDownloadListener(LinkDownloader.this);
					multiLoader.removeListener(LinkDownloader.this);
					callLoadComplete(pageId, mAllLinks, isRight);
				}
			} catch (ParserConfigurationException ex) {
				Log.e(LOG_TAG, "Can't load links1. ERROR: " + ex.getMessage());
				linkParseFailed = true;
			} catch (SAXException ex) {
				Log.e(LOG_TAG, "Can't load links2. ERROR: " + ex.getMessage());
				linkParseFailed = true;
			} catch (IOException ex) {
				Log.e(LOG_TAG, "Can't load links3. ERROR: " + ex.getMessage());
				linkParseFailed = true;
			} catch (Exception ex) {
				Log.e(LOG_TAG, "Can't load links4. ERROR: " + ex.getMessage(), ex);
				linkParseFailed = true;
			} finally {
				// The transaction is ended here only if an exception interrupted it before the
				// explicit end above.
				if (db != null && dbTransactionBegan) {
					db.endTransaction();
				}
			}
			
			// On failure, the stored links of the page are removed and every listener is told the
			// load failed.
			if (linkParseFailed) {
				LinkDB.clearAllLinks(issueId, pageId);
				callLoadFails(pageId);
			}
		}

		/**
		 * Nothing is left to do here, because completion and failure are posted through
		 * callLoadComplete and callLoadFails.
		 */
		@Override
		public void postOnUIThread() {
		}
	}
	
	/**
	 * Runs once every HTML link XML has answered. It parses each collected XML with
	 * HTMLLinkHandler, which writes into the database.
	 */
	private class HTMLLinkParseTask extends BackgroundTask {
		private Map<HTMLLink, String> mSource;
		private SparseArray<List<String>> mPageHTMLResources;
		private boolean mIsPageHTMLResourcesLoad = false;
		
		public HTMLLinkParseTask(Map <HTMLLink, String> xmls) {
			mSource = xmls;
			
		}
		@Override
		public void run() {
			Set<HTMLLink> sourceSet = mSource.keySet();
			Iterator<HTMLLink> sourceIt = sourceSet.iterator();
			
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			
			// mIsCancelled stops the loop between links, not in the middle of a parse.
			while (sourceIt.hasNext() && !mIsCancelled) {
				HTMLLink nextLink = sourceIt.next();
				String xmlString = mSource.get(nextLink);
				
				HTMLLinkHandler nextLinkHandler = new HTMLLinkHandler(nextLink, issueId, pageId, db);
				
				try {
					Xml.parse(xmlString, nextLinkHandler);
				} catch (SAXException se) {
					// A link whose XML does not parse is dropped from the reported links, and the
					// loop moves on to the next one.
					mAllLinks.remove(nextLink);
					
					continue;
				}
				
				List<String> linkResourceList = nextLinkHandler.getResourceURList();
				
				if (linkResourceList != null && linkResourceList.size() > 0) {
					// Resources are kept only if a listener accepts them. They are keyed by link
					// id for HTMLLinkResourceLoader.
					if (callResourceCheck(pageId, nextLink, linkResourceList)) {
						mIsPageHTMLResourcesLoad = true;
						
						if (mPageHTMLResources == null) {
							mPageHTMLResources = new SparseArray<List<String>>();
						}
						
						mPageHTMLResources.put(nextLink.getId(), linkResourceList);
					}
				}
			}
		}
		@Override
		public void postOnUIThread() {
			// When resources are pending, the loader's onHTMLLinkResourcesLoad ends the HTML
			// branch later. Otherwise the branch ends now.
			if (mIsPageHTMLResourcesLoad && mPageHTMLResources != null && mPageHTMLResources.size() > 0) {
				mPageHTMLResourceLoader = new HTMLLinkResourceLoader(mPageHTMLResources, LinkDownloader.this, null);
				mPageHTMLResourceLoader.start();
			} else {
				removeHTMLLinksAndTestCompletion();
			}
		}
	}
	
	/**
	 * Parses the page's single rollover XML against all rollover links, and then gathers the
	 * resource URLs the links still need.
	 */
	public class RolloverLinkParseTask extends BackgroundTask {
		private String mSource;
		private SparseArray<List<String>> mPageRolloverResources;
		private boolean mIsPageRolloverResourcesLoad = false;
		private List<String> mLinkResourceList;
		
		public RolloverLinkParseTask(String xmls) {
			mSource = xmls;
		}


		@Override
		public void run() {
			AuxDB.RolloverHelper.RolloverXMLHandler nextLinkHandler =
					new AuxDB.RolloverHelper.RolloverXMLHandler(issueId, pageId, mRolloverLinks);

			try {
				Xml.parse(mSource, nextLinkHandler);
			} catch (SAXException se) {
				// postOnUIThread ends the branch, with no resources to load.
				mAllLinks.removeAll(mRolloverLinks);
				
				return ;
			}

			Iterator<RolloverLink> sourceIt = mRolloverLinks.iterator();
			mLinkResourceList = new ArrayList<String>();

			while (sourceIt.hasNext()) {
				RolloverLink nextLink = sourceIt.next();
				// A non-empty list means files still to fetch, the same reading that
				// mediaFilesLoad uses for rollovers.
				List<String> nextLinkResList = nextLink.verifyResourceURLs();
				
				if (nextLinkResList != null && nextLinkResList.size() > 0 &&
						callResourceCheck(pageId, nextLink, nextLinkResList)) {
					Iterator<String> urlIt = nextLinkResList.iterator();
					while (urlIt.hasNext()) {
						String resUrl = urlIt.next();

						// URLs shared by several rollovers are kept once, so the resource count
						// matches the number of download results.
						if (!mLinkResourceList.contains(resUrl)) {
							mLinkResourceList.add(resUrl);
						}
					}
				}
			}
		}

		@Override
		public void postOnUIThread() {
			// Each unique URL produces one success or error callback, and each callback decrements
			// the count.
			if (mLinkResourceList != null && mLinkResourceList.size() > 0) {
				mRolloverResourceCount = mLinkResourceList.size();
				
				multiLoader.addListener(LinkDownloader.this);
				mRolloverResourceGroup =
						multiLoader.downloadGroupPersistently(mLinkResourceList, issueId, null);
			} else {
				removeRolloverLinksAndTestCompletion();
			}
		}
		
	}
	
	/**
	 * Parses every collected slideshow XML with SlideshowLinkHandler and merges the accepted slide
	 * resources into one deduplicated list.
	 */
	private class SlideshowLinkParseTask extends BackgroundTask {
		private Map<CarouselLink, String> mSource;
		private ArrayList<String> mPageSlideshowResources;
		private boolean mIsPageSlideshowResourceLoad;
		
		public SlideshowLinkParseTask(Map <CarouselLink, String> slideXMLs) {
			mSource = slideXMLs;
		}
		
		@Override
		public void run() {
			Set<CarouselLink> sourceSet = mSource.keySet();
			Iterator<CarouselLink> sourceIt = sourceSet.iterator();
			
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			
			while (sourceIt.hasNext() && !mIsCancelled) {
				CarouselLink nextLink = sourceIt.next();
				String xmlString = mSource.get(nextLink);
				
				SlideshowLinkHandler nextLinkHandler =
						new SlideshowLinkHandler(issueId, pageId,
								nextLink, db);
				
				try {
					Xml.parse(xmlString, nextLinkHandler);
				} catch (SAXException se) {
					// A slideshow whose XML does not parse is dropped from the reported links.
					mAllLinks.remove(nextLink);
					continue;
				}
				
				List<String> linkResourceList = nextLinkHandler.getSlideshowResourceUrls();
				
				if (null != linkResourceList && linkResourceList.size() > 0) {
					if (callResourceCheck(pageId, nextLink, linkResourceList)) {
						mIsPageSlideshowResourceLoad = true;
						if (null == mPageSlideshowResources) {
							mPageSlideshowResources = new ArrayList<String>();
						}
						
						Iterator<String> linkResourceIt = linkResourceList.iterator();
						while (linkResourceIt.hasNext()) {
							String linkResource = linkResourceIt.next();
							
							if (!mPageSlideshowResources.contains(linkResource)) {
								mPageSlideshowResources.add(linkResource);
							}
						}
					}
				}
			}
			
		}

		@Override
		public void postOnUIThread() {
			// With nothing accepted or nothing to fetch, the slideshow branch ends immediately.
			if (mIsPageSlideshowResourceLoad &&
					null != mPageSlideshowResources &&
					mPageSlideshowResources.size() > 0) {
				mSlideShowResourceCount = mPageSlideshowResources.size();
				
				multiLoader.addListener(LinkDownloader.this);
				mSlideShowResourceGroup =
						multiLoader.downloadGroupPersistently(mPageSlideshowResources, issueId, null);
			} else {
				removeSlideshowLinksAndTestCompletion();
			}
		}
		
	}

	/**
	 * mMapUrlToLink holds the URLs still awaited, and mMapLinkToXMLString collects the bodies
	 * received. A link whose download failed or came back empty is missing from the second map, so
	 * the parse task skips it but it stays in mAllLinks.
	 */
	private class HTMLLinkParseIntermediate {
		private Map<String, HTMLLink> mMapUrlToLink = new HashMap<String, HTMLLink>();
		private Map<HTMLLink, String> mMapLinkToXMLString = new HashMap<HTMLLink, String>();
	}
	
	private class RolloverLinkParseIntermediate {
		private Map<String, RolloverLink> mMapUrlToLink = new HashMap<String, RolloverLink>();
		private Map<RolloverLink, String> mMapLinkToXMLString = new HashMap<RolloverLink, String>();
	}

	private class SlideshowLinkParseIntermediate {
		private Map<String, CarouselLink> mMapUrlToLink = new HashMap<String, CarouselLink>();
		private Map<CarouselLink, String> mMapLinkToXMLString = new HashMap<CarouselLink, String>();
	}
	
	/**
	 * mediaProcessingFlags is compared by equality with the MEDIA_PROCESSING_ constants, so it
	 * must be exactly one of them.
	 */
	public LinkDownloader(Context parent,
			int issueId, int mediaProcessingFlags) {
		mPublicationURL = parent.getResources().getString(R.string.PUBLICATION_URL);
		this.issueId = issueId;
		mediaProcessingMode = mediaProcessingFlags;
		this.parent = parent;
		// listener callbacks are delivered on the main thread
		callbackHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Builds the page XML URL. For example, page 12 of issue 3 gives the PAGE_URL resource
	 * followed by ?id=12&id_issue=-3.
	 */
	public static String generateUrlFrom(int issueId, int pageId) {
		StringBuffer url = new StringBuffer();
		url.append(GalteRoApplication.getInstance().getString(R.string.PAGE_URL));
		url.append("?id=");
		url.append(String.valueOf(pageId));
		url.append("&id_issue=");
		url.append('-');
		url.append(String.valueOf(issueId));
		
		return url.toString();
	}
	
	/**
	 * Listeners must be added before this call, because callLoadComplete and callLoadFails post
	 * only to listeners already registered. The cached path reports without touching the
	 * downloader.
	 */
	public void start(int pageId) {
		List<Link> links = LinkDB.checkLinkDB(pageId);
		
		if (links != null &&
				mediaFilesLoad(issueId, links, mediaProcessingMode)) {
			callLoadComplete(pageId, links, isRight);
		} else {
			this.pageId = pageId;
			multiLoader = ParallelDownloader.getInstance();
			multiLoader.addMemoryDownloadListener(this);
			multiLoader.addListener(this);
			// linkLoadGroup identifies the page XML download, so that the memory callbacks can
			// tell it apart from the HTML, rollover and slideshow groups.
			linkLoadGroup = multiLoader.downloadToMemoryWithCookies(
				generateUrlFrom(issueId, pageId), null,
					GalteRoApplication.getInstance().getCookieString());
		}
	}
	
	/**
	 * multiLoader is set here because the check thread may go on to create the group handler,
	 * which uses it.
	 */
	public void startGroup(int[] pageIds, boolean isRight, ILinkGroupLoadListener callback) {
		multiLoader = ParallelDownloader.getInstance();
		mGroupCheckThread = new LinkGroupCheckThread(pageIds, isRight, callback);
		mGroupCheckThread.start();
	}
	
	/**
	 * Stops the group: its check thread, its group load and the events it has posted.
	 */
	public void shutdownGroup() {
		if (mGroupCheckThread != null) {
			mGroupCheckThread.interrupt();
			try {
				// The join lets the thread finish first, so a completion handler it may have
				// created is already stored and is stopped below.
				mGroupCheckThread.join();
			} catch (InterruptedException e) {
			}
			mGroupCheckThread = null;
		}
		if (mGroupCompletionHandler != null) {
			mGroupCompletionHandler.stopGroupLoad();
			mGroupCompletionHandler = null;
		}
		// This removes any page or finish events already posted with this instance as their token.
		callbackHandler.removeCallbacksAndMessages(LinkDownloader.this);
	}
	
	/**
	 * Returns true only if every link's dependent files exist, and an empty list gives true. The
	 * loop stops at the first article whose content is not stored, or at the first missing icon or
	 * media file.
	 */
	public static boolean mediaFilesLoad(int issueId, List<Link> links, int mode) {
		boolean ret = true; //true if all links CACHED; false otherwise
		FileCache psCache = GalteRoApplication.getInstance().getFileCacheInstance();
		
		for (Link e : links) {
			if (e.getType() == 6) {
				ArticleLink al = (ArticleLink) e;
				Content c = ContentsDownloader.loadContent(issueId, al.getArticleId());
				
				if (c == null) {
					ret = false;
					break;
				}
			} else if (e.getType() == 5 ||
					e.getType() == 2) {
				String aurl =  Config.formAbsoluteUrl(issueId,
						e.getUrl());
				String iconUrl = e.getSmallIconUrl();
				
				if (iconUrl != null) {
					iconUrl = Config.formAbsoluteUrl(issueId,
													iconUrl);
				}
				
				// The icon is required in every mode, but the media file itself is required only
				// in PERMANENTLYLOAD mode.
				if (iconUrl != null &&
						psCache.checkFile(iconUrl) == null) {
					ret = false;
					break;
				}
				
				if (psCache.checkFile(aurl) == null &&
						mode == MEDIA_PROCESSING_PERMANENTLYLOAD) {
					ret = false;
					break;
				}
			} else if (e.getType() == 17) {
				CarouselLink slideLink = (CarouselLink) e;
				ArrayList<Slide> slideList = slideLink.getSlideList();
				
				if (slideList != null && slideList.size() > 0) {
					Iterator<Slide> it = slideList.iterator();
					while (it.hasNext()) {
						Slide slide = it.next();
						String slideImageUrl = slide.getSlideImage();
						
						// Slide image URLs are checked as stored, without being made absolute. A
						// missing image sets the result to false and leaves the slide loop.
						if (psCache.checkFile(slideImageUrl) == null) {
							ret = false;
							break;
						}
					}
				}
			} else if (e.getType() == 12) {
				RolloverLink rl = (RolloverLink) e;
				List<String> resURLList = rl.verifyResourceURLs();
				
				// Any URL that verifyResourceURLs returns counts as not cached.
				if (resURLList != null && resURLList.size() > 0) {
					ret = false;
					break;
				}
			}
		}
		
		return ret;
	}
	
		
	/**
	 * The list is created on first use and accepts duplicates, so a listener added twice receives
	 * every callback twice.
	 */
	public void addListener(ILinkLoadListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<ILinkLoadListener>();
		}
		
		listeners.add(listener);
	}
	
	public void removeListener(ILinkLoadListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * The result is true once any listener accepts. For example, answers of false, true, false
	 * give false, true, true, so the method returns true. With no listeners it returns false.
	 */
	private boolean callResourceCheck(int pageId, Link link, List<String> resourceFileUrls) {
		boolean ret = false;
		
		if (listeners != null) {
			for(int i = 0; i < listeners.size(); i++) {
				if (!ret && false == listeners.get(i).checkLoadResources(pageId, link, resourceFileUrls)) {
					ret = false;
				} else {
					ret = true;
				}
			}
		}
		
		return ret;		
	}
	
	public void callLoadFails(int pageId) {
		// The listeners are detached from the shared downloader instance before the failure events
		// are posted.
		GalteRoApplication.getParallelDownloaderInstance().
			removeListener(LinkDownloader.this);
		GalteRoApplication.getParallelDownloaderInstance().
			removeMemoryDownloadListener(LinkDownloader.this);
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				callbackHandler.post(new LinkLoadFailRunnable(listeners.get(i),
							pageId));
			}
		}
	}
	
	public void callLoadComplete(int pageId, List<Link> links, boolean isRight) {
		// The listeners are detached from the shared downloader, and then one completion event per
		// listener is posted to the main thread.
		GalteRoApplication.getParallelDownloaderInstance().
			removeListener(LinkDownloader.this);
		GalteRoApplication.getParallelDownloaderInstance().
			removeMemoryDownloadListener(LinkDownloader.this);
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				callbackHandler.post(new LinkLoadRunnable(listeners.get(i),
							pageId, links, isRight));
			}
		}
	}
	
	/**
	 * Each branch clears its own list or counter and then completes the page only if every branch
	 * has ended.
	 */
	private boolean isEveryBranchEnded() {
		return mArticleCount == 0 && mMediaLinksToVerify.size() == 0 && mediaUrls.size() == 0 &&
				mMediaIconCount == 0 && mHTMLLinks.size() == 0 && mRolloverLinks.size() == 0 &&
				mSlideshowLinks.size() == 0;
	}
	
	/**
	 * The HTML branch ends as a whole, whatever happened to its individual links. The page
	 * completes only if every other branch has also ended.
	 */
	private void removeHTMLLinksAndTestCompletion() {
		mHTMLLinks.clear();
		if (isEveryBranchEnded()) {
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}
	
	private void removeRolloverLinksAndTestCompletion() {
		mRolloverLinks.clear();
		
		if (isEveryBranchEnded()) {
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}
	
	private void removeSlideshowLinksAndTestCompletion() {
		mSlideshowLinks.clear();
		
		if (isEveryBranchEnded()) {
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}

	@Override
	public void onHTMLLinkResourcesLoad(SparseArray<List<String>> htmlResources, Object userObject) {
		removeHTMLLinksAndTestCompletion();
	}

	@Override
	public void onDownloadToMemoryErrorListener(DownloadMemoryInfo dmi) {
		// The page XML itself failed. The stored links are cleared and the failure is reported
		// from the background executor.
		if (linkLoadGroup == dmi.groupId) {
			multiLoader.removeMemoryDownloadListener(this);
			linkLoadGroup = -1;
			GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(parent, new BackgroundTask() {
				@Override
				public void run() {
					LinkDB.clearAllLinks(issueId, pageId);
					callLoadFails(pageId);
				}

				@Override
				public void postOnUIThread() {
					
				}
			});
		} else if (mHTMLLinkXMLGroup != -1 &&
				mHTMLLinkXMLGroup == dmi.groupId) {
			// A failed HTML XML only leaves the pending map. When the last pending URL has
			// answered, the parse runs on whatever bodies were collected.
			HTMLLinkParseIntermediate struct =
					(HTMLLinkParseIntermediate) dmi.user;
			struct.mMapUrlToLink.remove(dmi.url);
			
			if (struct.mMapUrlToLink.size() == 0) {
				GalteRoApplication.getInstance().getBackgroundExecutor()
						.postBackgroundTask(parent, new HTMLLinkParseTask(struct.mMapLinkToXMLString));
			}
		} else if (mRolloverLinkXMLGroup != -1 &&
				mRolloverLinkXMLGroup == dmi.groupId) {
			// A failed rollover XML ends the rollover branch at once.
			mRolloverLinkXMLGroup = -1;
			removeRolloverLinksAndTestCompletion();
		} else if (mSlideshowLinkXMLGroup != -1 &&
				mSlideshowLinkXMLGroup == dmi.groupId) {
			SlideshowLinkParseIntermediate struct =
					(SlideshowLinkParseIntermediate) dmi.user;
			struct.mMapUrlToLink.remove(dmi.url);
			
			if (struct.mMapUrlToLink.size() == 0) {
				GalteRoApplication.getInstance().getBackgroundExecutor()
						.postBackgroundTask(parent, new SlideshowLinkParseTask(struct.mMapLinkToXMLString));
			}
		}
	}

	@Override
	public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo dmi) {
		// The page XML arrived, so the listener is detached from further memory results for it and
		// the parse task is queued.
		if (linkLoadGroup == dmi.groupId) {
			linkLoadGroup = -1;
			multiLoader.removeMemoryDownloadListener(this);
			GalteRoApplication.getInstance()
							.getBackgroundExecutor().postBackgroundTask(parent, 
									new LinkXMLParseTask(dmi.data));
		} else if (mHTMLLinkXMLGroup != -1 &&
				mHTMLLinkXMLGroup == dmi.groupId) {
			HTMLLinkParseIntermediate struct =
					(HTMLLinkParseIntermediate) dmi.user;
			
			// An empty or missing body is not collected, but its URL still leaves the pending map.
			if (dmi.data != null && dmi.data.length != 0) {
				String xmlString = new String(dmi.data);
				HTMLLink htmlLink = struct.mMapUrlToLink.get(dmi.url);
				struct.mMapLinkToXMLString.put(htmlLink, xmlString);
			}
			
			struct.mMapUrlToLink.remove(dmi.url);
			
			if (struct.mMapUrlToLink.size() == 0) {
				GalteRoApplication.getInstance()
						.getBackgroundExecutor().postBackgroundTask(parent, 
								new HTMLLinkParseTask(struct.mMapLinkToXMLString));
			}
		} else if (mRolloverLinkXMLGroup != -1 &&
				mRolloverLinkXMLGroup == dmi.groupId) {
			// The id is reset before the parse is queued, so a repeated result for the same group
			// is ignored.
			mRolloverLinkXMLGroup = -1;
			if (dmi.data != null && dmi.data.length != 0) {
				String xmlString = new String(dmi.data);
				
				GalteRoApplication.getInstance()
						.getBackgroundExecutor().postBackgroundTask(parent, 
								new RolloverLinkParseTask(xmlString));
			} else {
				removeRolloverLinksAndTestCompletion();
			}
		} else if (mSlideshowLinkXMLGroup != -1 &&
				mSlideshowLinkXMLGroup == dmi.groupId) {
			SlideshowLinkParseIntermediate struct =
					(SlideshowLinkParseIntermediate) dmi.user;
			
			if (dmi.data != null && dmi.data.length != 0) {
				String xmlString = new String(dmi.data);
				CarouselLink slideLink = struct.mMapUrlToLink.get(dmi.url);
				struct.mMapLinkToXMLString.put(slideLink, xmlString);
			}
			
			struct.mMapUrlToLink.remove(dmi.url);
			
			if (struct.mMapUrlToLink.size() == 0) {
				GalteRoApplication.getInstance()
						.getBackgroundExecutor().postBackgroundTask(parent, 
								new SlideshowLinkParseTask(struct.mMapLinkToXMLString));
			}
		}
	}
	
	@Override
	public void onErrorDownloadListener(DownloadStreamInfo dsi) {
		// Media and icon failures are passed through a task whose run is empty. The bookkeeping
		// happens in postOnUIThread.
		if (mediaLoadGroup == dsi.groupId) {
			GalteRoApplication.getInstance().getBackgroundExecutor()
								.postBackgroundTask(parent, new BackgroundTask() {
				@Override
				public void run() {
				}

				@Override
				public void postOnUIThread() {
					// This runs on the main thread, as the success path does. A failed media URL
					// removes its link from the result and from the database.
					Link l = mediaUrls.remove(dsi.url);
					// A URL with no entry in the map changes nothing, but completion is still
					// tested.
					if (l != null) {
						mAllLinks.remove(l);
						LinkDB.removeFailedLink(issueId, l.getPageId(), l.getId());
					}
					
					if (isEveryBranchEnded()) {
						multiLoader.removeListener(LinkDownloader.this);
						mediaLoadGroup = -1;
						callLoadComplete(pageId, mAllLinks, isRight);
					}
				}
			});
		} else if (iconLoadGroup == dsi.groupId) {
			GalteRoApplication.getInstance().getBackgroundExecutor().
									postBackgroundTask(parent, new BackgroundTask() {
				@Override
				public void run() {
				}

				@Override
				public void postOnUIThread() {
					// On the main thread, as the success path counts.
					mMediaIconCount--;
					if (mMediaIconCount == 0) {
						iconLoadGroup = -1;
						
						if (isEveryBranchEnded()) {
							multiLoader.removeListener(LinkDownloader.this);
							callLoadComplete(pageId, mAllLinks, isRight);
						}
					}
				}
			});
		} else if (mRolloverResourceGroup != -1 &&
					mRolloverResourceGroup == dsi.groupId) {
			// A failed rollover resource counts the same as a successful one, and the branch ends
			// once every URL has answered.
			mRolloverResourceCount--;
			if (mRolloverResourceCount == 0) {
				mRolloverResourceGroup = -1;
				removeRolloverLinksAndTestCompletion();
			}
		} else if (mSlideShowResourceGroup != -1 &&
				mSlideShowResourceGroup == dsi.groupId) {
			// A failed slideshow resource is counted like a success, so the branch ends when every
			// URL has answered.
			mSlideShowResourceCount--;
			if (mSlideShowResourceCount == 0) {
				mSlideShowResourceGroup = -1;
				removeSlideshowLinksAndTestCompletion();
			}
		}
		
	}

	@Override
	public void onDownloadCompleteListener(DownloadStreamInfo dsi) {
		// Each successful media URL leaves the map. For example, two URLs produce two callbacks,
		// and the map is empty after the second.
		if (mediaLoadGroup == dsi.groupId) {
			this.mediaUrls.remove(dsi.url);
			if (isEveryBranchEnded()) {
				mediaLoadGroup = -1;
				this.multiLoader.removeListener(LinkDownloader.this);
				callLoadComplete(pageId, mAllLinks, isRight);
			}
		} else if (iconLoadGroup == dsi.groupId) {
			// This is the success half of the icon count, and it matches the error path above.
			mMediaIconCount--;
			if (mMediaIconCount == 0) {
				iconLoadGroup = -1;
				
				if (isEveryBranchEnded()) {
					multiLoader.removeListener(LinkDownloader.this);
					callLoadComplete(pageId, mAllLinks, isRight);
				}
			}
		} else if (mRolloverResourceGroup != -1 &&
					mRolloverResourceGroup == dsi.groupId) {
			mRolloverResourceCount--;
			if (mRolloverResourceCount == 0) {
				mRolloverResourceGroup = -1;
				removeRolloverLinksAndTestCompletion();
			}
		} else if (mSlideShowResourceGroup != -1 &&
				mSlideShowResourceGroup == dsi.groupId) {
			mSlideShowResourceCount--;
			if (mSlideShowResourceCount == 0) {
				mSlideShowResourceGroup = -1;
				removeSlideshowLinksAndTestCompletion();
			}
		}
	}
	
	@Override
	public void onNoSDCardListener() {
		// The listeners are detached from both kinds of result, and no completion or failure is
		// posted.
		this.multiLoader.removeListener(this);
		this.multiLoader.removeMemoryDownloadListener(this);
	}
	

	@Override
	public void onContentLoadCompleted(ArticleLink src, Content content) {
		// A null content drops the article from the reported links and from the database, the same
		// way a failure does.
		if (content != null) {
			src.setContent(content);
		} else {
			mAllLinks.remove(src);
			LinkDB.removeFailedLink(issueId, src.getPageId(), src.getId());
		}
		
		mArticleCount--;
		
		if (isEveryBranchEnded()) {
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}
	
	@Override
	public void onContentLoadFailed(ArticleLink l) {
		// The counter drops first, so the completion test below already counts this article.
		mArticleCount--;
		mAllLinks.remove(l);
		LinkDB.removeFailedLink(issueId, l.getPageId(), l.getId());
		
		if (isEveryBranchEnded()) {
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}
	
	@Override
	public void onMediaLinkVerifySuccess(Link link) {
		// A verified link stays in mAllLinks. Only its pending entry is removed.
		mMediaLinksToVerify.remove(link);
		
		if (isEveryBranchEnded()) {
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}
	
	@Override
	public void onMediaLinkVerifyFail(Link link) {
		// A link that fails verification is removed from the database and from the reported links.
		mMediaLinksToVerify.remove(link);
		LinkDB.removeFailedLink(issueId, link.getPageId(), link.getId());
		mAllLinks.remove(link);
		
		if (isEveryBranchEnded()) {
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}
	
}
