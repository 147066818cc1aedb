/*
 * Opens the app's SQLite file. On first open, every statement of SCHEMA runs in order to build the
 * tables. Callers take connections through the getWritableDB and getReadableDB wrappers.
 */
package com.galtero.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the file cache and resume bookkeeping, and the links of the pages.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "galtero.db";
	private static final int DB_VERSION = 1;

	/**
	 * Only newcache, resumedcache and content have a key. The link, slide, rollover and html_link
	 * tables accept duplicate rows, which is why LinkFactory.parse clears a page's rows through
	 * LinkDB.clearAllLinks before storing new ones.
	 */
	private static final String[] SCHEMA = new String[] {
		"CREATE TABLE newcache (resource_url TEXT, filename TEXT, filesize INTEGER, persist INTEGER, issueid INTEGER, UNIQUE (resource_url, issueid))",
		"CREATE TABLE resumedcache (resource_url TEXT PRIMARY KEY, resource_local TEXT, partlen INTEGER, contlen INTEGER, etag TEXT, lastmoddate INTEGER)",
		"CREATE TABLE link (lid INTEGER, liid INTEGER, lpid INTEGER, ltype INTEGER, lurl TEXT, licon TEXT, larticle INTEGER)",
		"CREATE TABLE slide (siid INTEGER, spid INTEGER, slink_id INTEGER, simage TEXT)",
		"CREATE TABLE rollover (riid INTEGER, rpid INTEGER, rlink_id INTEGER, rurl TEXT)",
		"CREATE TABLE html_link (hiid INTEGER, hpid INTEGER, hlink_id INTEGER, html_resourse TEXT)",
		"CREATE TABLE content (ciid INTEGER, carticle_id INTEGER, ctext TEXT, UNIQUE (ciid, carticle_id))",
	};

	public DatabaseHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// SQLiteOpenHelper calls onCreate inside its own transaction, so a failing statement
		// leaves no half-built schema.
		for (String sql : SCHEMA)
		{
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public SQLiteDatabase getWritableDB()
	{
		return getWritableDatabase();
	}

	public SQLiteDatabase getReadableDB()
	{
		return getReadableDatabase();
	}
}
