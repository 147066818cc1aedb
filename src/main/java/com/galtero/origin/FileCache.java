/*
 * Keeps track of downloaded files in two SQLite tables. "newcache" maps each resource URL to a
 * local file name, size, persistent flag and issue id, and "resumedcache" holds lengths and
 * validators for partial downloads. A single shared FileCache is reached through getInstance, and
 * every query goes through the application's database helper. CachedFileInfo builds each file's
 * local name and path: the external files directory when persistent, the external cache directory
 * otherwise. proceedHTTPResponse creates the resumedcache row that updatePartialLength only
 * updates, and the partlen stored there drives the Range header and the length check of later
 * responses.
 */
package com.galtero.origin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;
import android.util.Log;

import com.galtero.GalteRoApplication;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.StringTokenizer;
import java.util.UUID;

public class FileCache 
{	
	private final String LOG_TAG = this.getClass().getName();

	private static final boolean DEBUG_RESUMEDOWNLOAD = false;
	private static FileCache inst = null;

	/**
	 * Order matters: checkFile reads these columns by index, with 0 as filename, 1 as filesize, 2
	 * as persist and 3 as issueid.
	 */
	private static final String[] checkFileColumns = new String[] {
																	  "filename",
																	  "filesize",
																	  "persist",
																	  "issueid"
																};
	private static final String[] clearTemporariesColumns = new String[] {
																			"issueid",
																			"resource_url",
																			"filename"
																		};
	private static final String[] clearIssueColumns = new String[] {
																		"resource_url",
																		"filename"
																	};
	private static final String[] isResumeDownloadInfoExistsColumns = new String[] {
																						"resource_local",
																						"partlen"
																					};
	private static final String[] setExpirationHeadersOnRequestColumns = new String[] {
																							"etag",
																							"lastmoddate"
																						};
	private static final String[] setResumeDownloadHeadersOnRequestColumns = new String[] { "partlen" };
	
	private static final String[] proceedHTTPResponseColumns = new String[] {
																				"partlen",
																				"contlen"
																			};
	private static final String[] getPartialLengthColumns = new String[] { "partlen" };

	/**
	 * Both stay null if StatFs could not be built for their directory; isFreeSpaceOnStorage then
	 * skips the space check.
	 */
	private StatFs tempCacheStat;
	private StatFs persistentCacheStat;
	
	protected FileCache()
	{
		String cachePath = GalteRoApplication.getExternalCache().getAbsolutePath();
		try
		{
			tempCacheStat = new StatFs(cachePath);
		} catch (Exception e) { Log.e(LOG_TAG, "temporary Statfs failed!!!!!!!!!!!!!!!!!!! "); }
		
		try
		{
			persistentCacheStat = new StatFs(GalteRoApplication.getExternalFiles().getAbsolutePath());
		} catch (Exception e) { Log.e(LOG_TAG, "persistent Statfs failed!!!!!!!!!!!!!!!!!!! "); }
	}
	
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static FileCache getInstance()
	{
		if (inst == null)
		{
			inst = new FileCache();
		}
		return inst;
	}
	
	public void shutdown()
	{
	}

	/**
	 * Free space is available blocks times block size on the chosen storage, re-read on each call.
	 * An equal size counts as not enough: 8192 bytes needed with exactly 8192 free returns false.
	 */
	public boolean isFreeSpaceOnStorage(long fileSize, boolean isOnPersistentCache)
	{
		long freeSpaceBytes;
		if (isOnPersistentCache)
		{
			if (persistentCacheStat == null) return true;
			persistentCacheStat.restat(GalteRoApplication.getExternalFiles().getAbsolutePath());
			// Storing into a long before multiplying keeps the product from overflowing int. For
			// example, 3,000,000 blocks of 4096 bytes is about 12.3 GB, which is past the int
			// range.
			freeSpaceBytes = persistentCacheStat.getAvailableBlocks();
			freeSpaceBytes *= persistentCacheStat.getBlockSize(); 
		} else
		{
			if (tempCacheStat == null) return true;
			tempCacheStat.restat(GalteRoApplication.getExternalCache().getAbsolutePath());
			freeSpaceBytes = tempCacheStat.getAvailableBlocks();
			freeSpaceBytes *= tempCacheStat.getBlockSize(); 
		}
		
		if (fileSize >= freeSpaceBytes) return false;
		return true;
	}
	
	/**
	 * Writes a newcache row only when the info already knows a size (isCacheable). The size stored
	 * is the one measured again from disk just before the write.
	 */
	public void storeFileInCache(CachedFileInfo fileInfo)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		if (fileInfo.isCacheable())
		{
			ContentValues cv = new ContentValues();
			cv.put("resource_url", fileInfo.getUrl());
			cv.put("filename", fileInfo.getShortFileName());
			cv.put("persist", fileInfo.getPersistentCacheFlag() ? 1 : 0);
			
			fileInfo.updateFileSize();
			cv.put("filesize", fileInfo.getFileSize());
			
			cv.put("issueid", fileInfo.getIssueId());

			// Expected pairing is issue id -1 for temporary files and a positive id for persistent
			// ones. A mismatch is only logged, and the row is still written.
			if ((fileInfo.getIssueId() == -1) && fileInfo.getPersistentCacheFlag() ||
				(fileInfo.getIssueId() > 0) && !fileInfo.getPersistentCacheFlag())
			{
				Log.e("FileCache", "Logical error on file writing\n" + fileInfo.toString());
			}
			
			// Stays -1 if replace throws, so a failed write and an exception both reach the log
			// below.
			long debugRt = -1;

			try
			{
				debugRt = db.replace("newcache", null, cv);
			} catch (Exception e) { Log.e(LOG_TAG, " Failed to close DB propely"); }

			if (debugRt < 0)
			{
				Log.e("FileCache", "Replace failed on cache update!");				
			}			
		}
	}

	/**
	 * Returns the cached record for the url, or null when there is no row or the file on disk no
	 * longer matches the stored size.
	 */
	public CachedFileInfo checkFile(String url)
	{
		CachedFileInfo ret = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();

		if (db != null)
		{

			Cursor c = db.query("newcache",
								checkFileColumns,
								"resource_url=?",
								new String[] { String.valueOf(url) },
								null,
								null,
								"issueid");

			if (c != null)
			{
				c.moveToFirst();
				int count = c.getCount();
				if (count > 0)
				{
					int issueid = c.getInt(3);
					boolean isPersistent = c.getInt(2) != 0;
					String fileName = c.getString(0);
					
					if (issueid >= 0)
					{
						ret = new CachedFileInfo(issueid, isPersistent, url, fileName);
					}
					else
					{
						// A lone -1 row gives a temporary, issue-less info through the
						// two-argument constructor.
						if (count == 1)
						{
							ret = new CachedFileInfo(url, fileName);
						}
						else
						{
							// Several records for the url: the next one, an issue's, is taken whole
							c.moveToNext();
							ret = new CachedFileInfo(c.getInt(3), c.getInt(2) != 0, url, c.getString(0));
						}
					}
				
					// Read from the cursor's current row, so when the second row was chosen its
					// size is the one used.
					long fileSize = c.getLong(1);
					ret.setFileSize(fileSize);

					// double-check the file against the record
					if (!ret.verifyFile())
					{
						ret = null;
					}
				}
				c.close();
			}
		}
		return ret;
	}

	
	/**
	 * Deletes every non-persistent file listed in newcache and its rows, then empties the external
	 * cache directory itself. Files with no row are removed too.
	 */
	public void clearTemporaries()
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

		Cursor c = db.query("newcache",
							clearTemporariesColumns,
							"persist=0",
							null,
							null,
							null,
							null);

		if (c != null)
		{
			c.moveToFirst();
			int count = c.getCount();
			if (count > 0)
			{
				do
				{
					// Index 2 is filename in clearTemporariesColumns. Names resolve directly under
					// the external cache directory.
					String cachedFileName = c.getString(2);	// filename column
					File cachedFile = new File(GalteRoApplication.getExternalCache(), cachedFileName);
					
					if (cachedFile.exists())
					{
						cachedFile.delete();
					}
				} while (c.moveToNext());
			}
			
			c.close();
		}

		db.delete("newcache",
				  "persist=0",
				  null);
		
		//Remove all files physically (for the case they are downloading with fixed names)
		File cacheDirectory = GalteRoApplication.getExternalCache();
	    // listFiles returns null if the directory is missing or unreadable, so the loop is
	    // guarded.
	    File[] arrayFiles = cacheDirectory.listFiles();
        if (arrayFiles != null)
		{
			for (int i=0; i<arrayFiles.length; i++)
			{
				arrayFiles[i].delete();
			}
		}
	}
	
	// Removes the persistent files downloaded for the issue 
	public void clearIssue(int issueId)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

		Cursor c = db.query("newcache",
							clearIssueColumns,
							"persist=1 AND issueid="+Integer.toString(issueId),
							null,
							null,
							null,
							null);

		if (c != null)
		{
			c.moveToFirst();
			int count = c.getCount();
			if (count > 0)
			{
				do
				{
					// Index 1 is filename in clearIssueColumns. The file is looked up directly
					// under the external files directory.
					String cachedFileName = c.getString(1);	// filename column
					File cachedFile = new File(GalteRoApplication.getExternalFiles(), cachedFileName);
					
					if (cachedFile.exists())
					{
						cachedFile.delete();
					}
				} while (c.moveToNext());
			}
			
			c.close();
		}

		db.delete("newcache",
				  "persist=1 AND issueid="+Integer.toString(issueId),
				  null);		
	}	
	
	/**
	 * Removes only the newcache rows for the url, for every issue. The file on disk is left in
	 * place.
	 */
	public void drop(CachedFileInfo info)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		int n = db.delete(	  "newcache",
							  "resource_url=?",
							  new String[] { String.valueOf(info.getUrl()) });
		
		if (n <=0)
		{
			Log.e("FileCache", "Error on removing single file from cache");
			Log.e("FileCache", info.toString());
		}
	}
	
	/////////////////////////////////////////////////////////////////////
	/*
	 * Methods for resumed downloadings support.
	 */
	
	public boolean isResumeDownloadInfoExists(String resourceUrl)
	{
		// Returns true only when a resumedcache row exists, names a non-empty local file, and that
		// file's length equals the stored partlen.
		boolean ret = false;
		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		Cursor cr = db.query("resumedcache",
							 isResumeDownloadInfoExistsColumns,
							 "resource_url=?",
							 new String[] { String.valueOf(resourceUrl) },
							 null,
							 null,
							 null);
		
		String localFileName = null;
		long localLength = -1;
		cr.moveToFirst();
		ret = cr.getCount() != 0;	// There is one or no record
		if (ret)
		{
			localFileName = cr.getString(0);
			localLength = cr.getLong(1);
		}
		cr.close();
		
		if (ret && (localFileName != null) && !localFileName.equals(""))
		{
			// Check the consistence of local file and db info
			File localFile = new File(localFileName);

			// File.length is 0 for a missing file, so a vanished file fails this check unless
			// partlen was 0.
			ret = localFile.length() == localLength;
			
			if (!ret)
			{
				// On mismatch, both the partial file and its row are dropped, so the next download
				// starts from zero.
				localFile.delete();
				db.delete("resumedcache",
						  "resource_url=?",
						  new String[] { String.valueOf(resourceUrl) });
			}
		}
		else
		{
			// A row whose local name is null or empty is reported as absent but is not deleted.
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Adds conditional-request headers from the stored ETag and last-modified time. Each one is
	 * skipped when its column is null.
	 */
	public void setExpirationHeadersOnRequest(String url, HttpURLConnection httpURLConn)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query("resumedcache",
							 setExpirationHeadersOnRequestColumns,
							 "resource_url=?",
							 new String[] { String.valueOf(url) },
							 null,
							 null,
							 null);
		
		// Reads the first row without checking the count, so a resumedcache row for the url is
		// expected to exist.
		cr.moveToFirst();
		if (!cr.isNull(0))
		{
			httpURLConn.setRequestProperty("If-None-Match", cr.getString(0));
		}
		
		if (!cr.isNull(1))
		{
			httpURLConn.setIfModifiedSince(cr.getLong(1));
		}
		cr.close();
	}
	
	/**
	 * Asks the server for the bytes from partlen onward. For example, partlen 1000 gives
	 * "bytes=1000-"; a null or zero partlen adds no header.
	 */
	public void setResumeDownloadHeadersOnRequest(String url, HttpURLConnection httpURLConn)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query("resumedcache",
							 setResumeDownloadHeadersOnRequestColumns,
							 "resource_url=?",
							 new String[] { String.valueOf(url) },
							 null,
							 null,
							 null);
		
		cr.moveToFirst();
		if (!cr.isNull(0))
		{
			long resumeFrom = cr.getLong(0);
			if (resumeFrom > 0)
			{
				httpURLConn.setRequestProperty("Range", "bytes="+resumeFrom+"-");
			}
		}
		cr.close();
	}
	
	/**
	 * Returns true when the response can be resumed or stored for later resuming. Any false result
	 * deletes the url's resumedcache row.
	 */
	public boolean proceedHTTPResponse(String url, HttpURLConnection httpURLConn)
	{
		boolean ret;
		boolean rowExists = false;
		boolean needs_db_update = false;
		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		String acceptRanges = httpURLConn.getHeaderField("Accept-Ranges");
		String ETag = httpURLConn.getHeaderField("ETag");	// Should be enclosed with wrapping quotations, which are part of the stored string.
		long lastModificationDate = httpURLConn.getLastModified();
		int contentLength = httpURLConn.getContentLength();
		
		// Three rules must all hold: the server accepts byte ranges, it reports a positive content
		// length, and it sends a non-empty ETag or a last-modified time.
		ret = (acceptRanges != null) && acceptRanges.equals("bytes");	// the server must support rangedown and return contentlength
		ret = ret && (contentLength > 0);
		ret = ret && ((ETag != null) && !ETag.equals("") || (lastModificationDate != 0));	// either Etag or lastModdate should be used
		if (ret)
		{
			long partialLengthActual;
			long contentLengthActual;
			
			// check the stored lengths against the response
			Cursor cr = db.query("resumedcache",
					 			 proceedHTTPResponseColumns,
					 			 "resource_url=?",
					 			 new String[] { String.valueOf(url) },
					 			 null,
					 			 null,
					 			 null);

			cr.moveToFirst();
			rowExists = cr.getCount() != 0;
			
			if (rowExists)
			{
				partialLengthActual = cr.getLong(0);	// partlen
				contentLengthActual = cr.getLong(1);	// contlen
			}
			else
			{
				partialLengthActual = 0;
				// With no row, the whole response is the file, so the check below holds trivially
				// and a new row is inserted.
				contentLengthActual = contentLength;
				needs_db_update = true;
			}
			
			// A ranged response should carry exactly the missing bytes. For example, stored
			// partlen 1000 and contlen 5000 with a response length of 4000 gives 1000 + 4000 =
			// 5000, which passes; any other length fails.
			ret = (partialLengthActual + contentLength) == contentLengthActual;
			cr.close();
		}
		
		if (!ret)
		{
			db.delete("resumedcache",
					  "resource_url=?",
					  new String[] { String.valueOf(url) });
		}
		else
		{
			// needs_db_update is set only when no row was found.
			if (needs_db_update)
			{
				ContentValues cv = new ContentValues();
				if ((ETag != null) && !ETag.equals(""))
				{
					cv.put("etag", ETag);
				}
				if (lastModificationDate != 0)
				{
					cv.put("lastmoddate", lastModificationDate);
				}
				
				if (rowExists)
				{
					// update http-headers info

					db.update("resumedcache",
							  cv,
							  "resource_url=?",
							  new String[] { String.valueOf(url) });
				}
				else
				{
					// The new row starts with partlen 0 and the full length as contlen, which
					// later responses are checked against.
					cv.put("contlen", contentLength);
					cv.put("partlen", 0);
					cv.put("resource_url", url);
					
					db.insert("resumedcache", null, cv);
				}
			}
		}
		
		return ret;
	}
	
	public void removeResumeDownloadInfo(String url)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		db.delete("resumedcache",
				  "resource_url=?",
				  new String[] { String.valueOf(url) });
	}
	
	/**
	 * Returns 0 when the url has no resumedcache row.
	 */
	public long getPartialLength(String url)
	{
		long ret;
		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query("resumedcache",
							 getPartialLengthColumns,
							 "resource_url=?",
							 new String[] { String.valueOf(url) },
							 null,
							 null,
							 null);
		
		cr.moveToFirst();
		ret = cr.getCount() > 0 ? cr.getLong(0) : 0;		// There is one or no record
		cr.close();
		return ret;
	}
	
	/**
	 * Records the current size of the partial file as partlen and remembers its path. It does
	 * nothing when no row exists for the url.
	 */
	public void updatePartialLength(String url, String localFileName)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		File f = new File(localFileName);
		long len = f.length();
		
		ContentValues cv = new ContentValues();
		
		// check if row with the url is present
		try 
		{
			Cursor cr = db.query("resumedcache",
					 		new String[]{ "count() " },
					 		"resource_url=?",
					 		new String[] { String.valueOf(url) },
					 		null,
					 		null,
					 		null);
		
			cr.moveToFirst();
			boolean hasRow = cr.getInt(0) != 0;
		
			cr.close();
			if (!hasRow)
			{
				// the caller has supplied invalid url, just exit
				return;
			}
			
			// A length of 0, which File.length also returns for a missing file, removes the row
			// instead of storing it.
			if (len == 0)
			{
				// delete row
				db.delete("resumedcache",
							   "resource_url=?",
							   new String[] { String.valueOf(url) });
				return;
			}
		}
		catch (Exception e)
		{
			// Query or delete errors end the call silently, leaving the row as it was.
			return;
		}
		
		cv.put("resource_local", localFileName);
		cv.put("partlen", len);	// the same as file size !
		
		try
		{
			db.update("resumedcache",
					   cv,
					   "resource_url=?",
					   new String[] { String.valueOf(url) });
		}
		catch(Exception e)
		{
			return;
		}
	}
	
	/**
	 * Describes one cached file: its url, local name, optional subdirectory fragment, issue id,
	 * storage choice and size, where -1 means not measured.
	 */
	public class CachedFileInfo
	{
		private boolean mPersistent;	// will be included into ContentValues as (mPersistent ? 1 : 0)
		private long mSize;
		private int id;
		private String mURL;
		private String mNativeFileName;		// straightforward file name without path.
		
		private String localPathFragment;
		
		public CachedFileInfo(int issueId, boolean toPersistentCache, String url, String nativeFileName)
		{
			localPathFragment = "";
			mPersistent = toPersistentCache;
			mSize = -1;	// unknown until the file is measured
			id = issueId;
			mURL = url;
			mNativeFileName = nativeFileName;
		}
		
		/**
		 * With localPath_UUIDType the local name is a name-based UUID of the url's bytes, so the
		 * same url always maps to the same name. Otherwise the name comes from the url's last path
		 * segments.
		 */
		public CachedFileInfo(int issueId, boolean toPersistentCache, String url, String fileNameSuffix, String givenLocalPath, boolean localPath_UUIDType)
		{
			localPathFragment = "";
			mPersistent = toPersistentCache;
			mSize = -1;	// unknown until the file is measured
			id = issueId;
			mURL = url;
			localPathFragment = givenLocalPath;

			if (!localPath_UUIDType)
			{
				// local cache file name is built from the last url segments
				StringTokenizer st = new StringTokenizer(url, "/");
				String prefix = "";
				do
				{
					if (localPathFragment.equals(""))	// without a path fragment the previous segment becomes a prefix
					{
						prefix = mNativeFileName;
					}
					mNativeFileName = st.nextToken();
				} while( st.hasMoreTokens() );
				
				// strip '?' characters from the name
				StringBuffer sb = new StringBuffer(prefix + mNativeFileName);
				for(int i=0; i<sb.length(); i++)
				{
					if (sb.charAt(i) == '?')
					{
						// Stepping i back after a deletion rechecks the shifted character, so
						// "a??b" becomes "ab". In the example above, "bimg.png?x" becomes
						// "bimg.pngx".
						sb.deleteCharAt(i--);
					}
				}
				
				// finalize the file name to right shape
				mNativeFileName = sb.toString();
				if (fileNameSuffix != null)
				{
					mNativeFileName = mNativeFileName.concat(fileNameSuffix);
				}
			}
			else
			{
				// from url get the universal unique id from this name
				UUID localFileId = UUID.nameUUIDFromBytes(url.getBytes());	
				mNativeFileName = localFileId.toString();
			}
			
			// The fragment is appended straight to the absolute path, here and in getCachePath, so
			// it must begin with a separator to name a subdirectory. mkdir creates only that last
			// level, and always under the external files directory.
			if (!localPathFragment.equals(""))
			{
				File fpth = new File(GalteRoApplication.getExternalFiles().getAbsolutePath() + givenLocalPath);
				if (!fpth.exists())
				{
					fpth.mkdir();
				}
			}
		}
		
		/**
		 * An issue-less temporary entry: issue id -1, not persistent, and the given name used as
		 * is.
		 */
		public CachedFileInfo(String url, String localFile)
		{
			this(-1, false, url, localFile);
		}
		
		public boolean getPersistentCacheFlag()
		{
			return mPersistent;
		}
		
		public String getUrl()
		{
			return mURL;
		}
		
		/**
		 * True once a size is known, from setFileSize or a successful updateFileSize.
		 */
		public boolean isCacheable()
		{
			return mSize >= 0;
		}
		
		protected void setFileSize(long size)
		{
			mSize = size;
		}
	
		private String getCachePath()
		{
			String ret;
			File f;
			
			f = mPersistent ? GalteRoApplication.getExternalFiles() : GalteRoApplication.getExternalCache();
			ret = f.getAbsolutePath() + localPathFragment;
			return ret;
		}

		/**
		 * Resets the size to -1 first, so a missing file leaves the info non-cacheable.
		 */
		public void updateFileSize()
		{
			File f = new File(getCachePath() + "/" + mNativeFileName);
			
			mSize = -1;
			if (f.exists())
			{
				mSize = f.length();
			}
		}
		
		/**
		 * A missing file fails. An unmeasured size accepts any existing file and records its
		 * length, while a known size must match the file's length exactly.
		 */
		public final boolean verifyFile()
		{
			File f = new File(getCachePath() + "/" + mNativeFileName);
			boolean ret = false;
			
			if (f.exists())
			{
				ret = true;
				if (mSize < 0)
				{
					updateFileSize();
				}
				else
				{
					if (f.length() != mSize)
					{
						ret = false;
					}
				}
			}
			return ret;
		}
		
		public long getFileSize()
		{
			return mSize;
		}
		
		public int getIssueId()
		{
			return id;
		}
		
		public void setIssueId(int id)
		{
			this.id = id;
		}
		
		protected String getShortFileName()
		{
			return mNativeFileName;
		}
		
		/**
		 * The full path: storage directory, then the fragment, then the local name.
		 */
		public String getFileName()
		{
			String ret;
			
			ret = getCachePath() + "/" + mNativeFileName;
			return ret;
		}
		
		public String toString()
		{
			StringBuilder ret = new StringBuilder();
			
			ret.append("Issue "); ret.append(id); ret.append("\n");
			ret.append("URL ["); ret.append(mURL); ret.append("]\n");
			ret.append("Localfile ["); ret.append(mNativeFileName); ret.append("]\n");
			ret.append("Size "); ret.append(mSize); ret.append(" bytes\n");
			ret.append("In "); ret.append(mPersistent ? "persistent" : "temporary");
			ret.append("cache\n");
			
			return ret.toString();
		}
	}
}
