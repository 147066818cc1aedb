/*
 * Holds the magazine's issues in the order of the ids given. Each issue's screen orientation stays
 * unspecified until it is set, as OrientationXMLHandler does.
 */
package com.galtero.downloader;

import android.content.pm.ActivityInfo;

import java.util.ArrayList;

/**
 * The magazine and its issues, as the loaders read and fill them.
 */
public class IssueListPartialDownloader
{
	public static class Magazine
	{
		private ArrayList<Issue> mIssues = new ArrayList<Issue>();

		public Magazine(int[] issueIds)
		{
			for (int id : issueIds)
			{
				mIssues.add(new Issue(id));
			}
		}

		/**
		 * The raw index is the position in the constructor's id array. An index out of range
		 * throws IndexOutOfBoundsException.
		 */
		public Issue getIssueAtRawIndex(int index)
		{
			return mIssues.get(index);
		}

		public int getRawIssuesSize()
		{
			return mIssues.size();
		}

		public static class Issue
		{
			private int mIssueId;
			// an ActivityInfo.SCREEN_ORIENTATION_* value; unspecified until loaded
			private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

			public Issue(int issueId)
			{
				mIssueId = issueId;
			}

			public int getIssueId()
			{
				return mIssueId;
			}

			public int getOrientation()
			{
				return mOrientation;
			}

			public void setOrientation(int orientation)
			{
				// Takes an ActivityInfo.SCREEN_ORIENTATION_* value.
				mOrientation = orientation;
			}
		}
	}
}
