/*
 * Downloads the resource URLs of several HTML links as one ParallelDownloader group and copies
 * each finished file into a directory named after each link id that lists it. The listener fires
 * once every list entry has been accounted for. start() builds the group after construction, and
 * shutdown() detaches from the downloader and drops the group. Successful downloads and failed
 * ones both lower the same outstanding count, so the listener still runs when some resources fail.
 */
package com.galtero.downloader;

import android.util.Log;
import android.util.SparseArray;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HTMLLinkResourceLoader implements IOnDownloadCompleteListener
{
	public interface IOnHTMLLinkResourceLoadListener
    {
	    void onHTMLLinkResourcesLoad(SparseArray<List<String>> sources, Object userObject);
    }
	
	/**
	 * mSources maps link id to resource URLs, and the same object is passed back to the listener.
	 */
	private SparseArray<List<String>>         mSources;
	private int mGroupSize;
	private IOnHTMLLinkResourceLoadListener   mCallback;
	
	private ParallelDownloader mPD;
	private Object             mUserObject;
	/**
	 * mGroup stays -1 before start() and after completion, and both download handlers act only
	 * while it is positive.
	 */
	private int                mGroup;
	
	public HTMLLinkResourceLoader(SparseArray<List<String>> htmlResources, IOnHTMLLinkResourceLoadListener callback, Object userObject)
	{
		super();

		mSources = htmlResources;        // htmlLinkId -> list of resource URLs
		mCallback = callback;
		mUserObject = userObject;
		mGroup = -1;
		mPD = GalteRoApplication.getParallelDownloaderInstance();
	}

	public void start()
	{
		// All lists are flattened in key order into one download request.
		int size = mSources.size();
        ArrayList<String> resourceLoadList = new ArrayList<String>();
        for (int i=0; i < size; ++i)
        {
        	List<String> resURList = mSources.valueAt(i);
            resourceLoadList.addAll(resURList);
        }
        // This counts every list entry, duplicates included, and a finished URL takes off each of
        // its entries.
        mGroupSize = resourceLoadList.size();
        // The listener is added before the group is requested, so no event is missed.
        mPD.addListener(this);
        mGroup = mPD.downloadGroup(resourceLoadList, false, 0);
	}

	public void shutdown()
	{
		mPD.removeListener(this);
		// Only a positive group id is removed, and any error from the removal is ignored.
		if (mGroup > 0)
		{
			try
			{
				mPD.removeGroup(mGroup);
			}
			catch (Throwable e)
			{ } // we do not care if we fail in group removal in shutdown
			mGroup = -1;
		}
	}
	
	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi)
	{
		if (mGroup > 0)
		{
			if (mGroup == dsi.groupId)
			{
				File filesDir = GalteRoApplication.getExternalFiles();
                URI resURI = null;
                File file = new File(dsi.local);
            
                int size = mSources.size();
                // A URL shared by several links is copied into each of their directories and
                // counted once per entry.
                for (int i = 0; i < size; i++) 
                {
                    int id = mSources.keyAt(i);
                    
                    List<String> resURLs = mSources.valueAt(i);
                    // A directory is made for every link id on each completion, even for ids that
                    // do not list this URL; mkdir creates only the last level, and its result is
                    // ignored.
                    File dir = new File(filesDir, Integer.toString(id));
                    if (!dir.exists()) 
                    {
                        //noinspection ResultOfMethodCallIgnored
                    	dir.mkdir();
                    }
                    
                    if (resURLs.contains(dsi.url)) 
                    {
                        // Say the URL appears twice in link 5's list and once in link 7's. This
                        // loop then lowers the count by 3, matching its three entries from
                        // start().
                        mGroupSize -= Collections.frequency(resURLs, dsi.url);
                        File newfile = null;
                        
                        if(resURLs.contains(dsi.url))
                        {
                        	try
                        	{
                        		resURI = new URI(dsi.url.trim());                        		
                        		String filePath = resURI.getPath();
                        		int lastPathSeparatorPos = filePath.lastIndexOf('/');
                        		String shortFileName = filePath.substring(lastPathSeparatorPos + 1);
                        		String newLocalFileName = dir.getAbsolutePath()+"/"+shortFileName;
                        		newfile = new File(newLocalFileName);
                        		
                        		if (!copyTo(file, newfile))
                        		{
                        			Log.e("HTMLLinkResourceLoader", "Cannot rename file: from '" + dsi.local + "'\nto '" + newLocalFileName + "'");
                        		}
                        	}
                        	catch(URISyntaxException e) // URISyntaxException - Если url имеет неправильный синтаксис
                        	{
     	                	}
                        }
                    }
                }
				// The listener runs only when the count reaches exactly zero.
				if (mGroupSize == 0)
				{
					mGroup = -1;
					mPD.removeListener(this);
					if (mCallback != null)
					{
						mCallback.onHTMLLinkResourcesLoad(mSources, mUserObject);
					}
				}
			}
		}
	}
	
	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi)
	{
		if (mGroup > 0)
		{
			if (mGroup == dsi.groupId)
			{
				for (int i=0; i < mSources.size(); i++)
			    {
					List<String> resURLs = mSources.valueAt(i);
					if (resURLs.contains(dsi.url))
			        {
			            // Errors lower the count just as completions do, without any copy.
			            mGroupSize -= Collections.frequency(resURLs, dsi.url);
		            }
                }
				if (mGroupSize == 0)
				{
					mGroup = -1;
					mPD.removeListener(this);
					if (mCallback != null)
					{
						mCallback.onHTMLLinkResourcesLoad(mSources, mUserObject);
					}
				}
			}
		}
	}
	
	@Override
	public void onNoSDCardListener()
	{
		// do nothing
	}
	
	/**
	 * Copies through a buffer of the file length, capped at a third of maxMemory. With a 96 MB
	 * heap limit, a 50 MB file goes out as a 32 MB write and then an 18 MB write. An empty source
	 * only creates an empty target and returns true. The result is false when the sizes differ
	 * afterwards, and then the target is deleted.
	 */
	private boolean copyTo(File oldFile, File newFile)
	{
		boolean ret = true;
		int len = (int)oldFile.length();
		int maxBufLen = (int)Runtime.getRuntime().maxMemory();
		if (len == 0)
		{
			try
			{
				newFile.createNewFile();
			}
			catch (IOException e)
			{ } // in this case we do not care about file renaming
		}
		else
		{
			maxBufLen /= 3; // it cannot beat biggest block in memory
			if (maxBufLen >= len)
			{
				maxBufLen = len; // if we have enought memory than let's use it
			}
			byte[] buf = new byte[maxBufLen];
			int totalRead = 0;
			int bufferFill = 0;
			int bytesRead = 0;
			try (RandomAccessFile oldRAF = new RandomAccessFile(oldFile, "r");
				 RandomAccessFile newRAF = new RandomAccessFile(newFile, "rws"))
			{
				while (totalRead < len)
				{
					// Each read fills the rest of the buffer, and a full buffer is written whole.
					bytesRead = oldRAF.read(buf, bufferFill, maxBufLen - bufferFill);
					if (bytesRead > 0)
					{
						bufferFill += bytesRead;
						totalRead += bytesRead;
						if (bufferFill == maxBufLen)
						{
							newRAF.write(buf);
							bufferFill = 0;
						}
					}
					else if (bytesRead < 0)
					{
						// At end of stream, any partial buffer is flushed before the loop is left.
						if (bufferFill > 0)
						{
							newRAF.write(buf, 0, bufferFill);
							bufferFill = 0;
						}
						break;
					}
				}
				// write the last partially filled buffer
				if (bufferFill > 0)
				{
					newRAF.write(buf, 0, bufferFill);
				}
			}
			catch (IOException e)
			{ }
			// IOExceptions are swallowed above, so this length comparison alone decides success.
			if (newFile.length() != oldFile.length()) // file rename failed; we must remove new file
			{
				newFile.delete();
				ret =  false;
			}
		}
		return ret;
	}
}
