/*
 * Stores one row per download in a single SQLite table and turns rows back into DownloadStatus
 * objects. Callers add a row when a download is created, then change its status, path, size, part
 * count, range flag, error code or completion time by URL, and read rows back one at a time or all
 * together. The URL column is the lookup key for every read, update and delete, while the table's
 * primary key is a separate integer ID. Readers pull columns by position, so they depend on the
 * column order set in onCreate.
 */
package com.garsalor.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
	private Context ctx;
	
	/**
	 * Passed to SQLiteOpenHelper; onUpgrade has an empty body, so raising this value runs no
	 * migration steps.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "DWN_DATA";
	
	private static final String TABLE_DOWNLOADS = "DOWNLOADS";
	private static final String DWN_URL = "URL";
	private static final String DWN_FILENAME = "FILENAME";
	private static final String DWN_STATUS = "STATUS";
	private static final String DWN_PATH = "PATH";
	private static final String DWN_SIZE = "SIZE";
	private static final String DWN_PARTS = "PARTS";
	private static final String DWN_HASRANGE = "RANGE";
	private static final String DWN_ADDEDTIME = "ADDTIME";
	private static final String DWN_COMPLETEDTIME = "COMPLTIME";
	private static final String DWN_MD5 = "MD5";
	private static final String DWN_SHA1 = "SHA1";
	private static final String DWN_SHA256 = "SHA256";
	private static final String DWN_ERRINFO = "ERRINFO";
	
	public DatabaseHandler(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		ctx=context;
	}
		
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Column order here fixes the cursor indexes used by the readers: 0 ID, 1 URL, 2 FILENAME,
		// 3 STATUS, 4 PATH, 5 SIZE, 6 PARTS, 7 RANGE, 8 ADDTIME, 9 COMPLTIME, 10 to 12 hashes, 13
		// ERRINFO. Inserting or reordering a column shifts every index used in getDownloadsAll and
		// getSingleDownload.
		String createTableDownloads = "CREATE TABLE " + TABLE_DOWNLOADS + " ( ID INTEGER PRIMARY KEY, " + DWN_URL + " VARCHAR(80) NOT NULL, " +
		  		DWN_FILENAME + " VARCHAR(50) NOT NULL, " + DWN_STATUS + " INTEGER NOT NULL, " + DWN_PATH + " VARCHAR(50) NOT NULL, " +
		  		DWN_SIZE + " BIGINT NOT NULL, " + DWN_PARTS + " INTEGER NOT NULL, " + 
		  		DWN_HASRANGE + " INTEGER NOT NULL, " + DWN_ADDEDTIME + " BIG INT NOT NULL, " + DWN_COMPLETEDTIME + " BIG INT, " +
		  		DWN_MD5 + " VARCHAR(100), " + DWN_SHA1 + " VARCHAR(100), "  + DWN_SHA256 + " VARCHAR(100), " + 
		  		DWN_ERRINFO + " INTEGER DEFAULT 0);";					
				
		db.execSQL(createTableDownloads);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
	}
	
	/**
	 * Inserts a new row with no check for an existing row with the same URL, so calling it twice
	 * for one URL leaves two rows, and later updates and deletes by URL hit both. ERRINFO takes
	 * its default of 0 and the hash columns stay null.
	 */
	public void addDownloadFile(String url, String filename, int status, 
			String path, long size, int downloadparts, boolean hasrange, long added, long completed)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(DWN_URL, url);
		values.put(DWN_FILENAME, filename);
		values.put(DWN_STATUS, status);
		values.put(DWN_PATH, path);
		values.put(DWN_SIZE, size);
        values.put(DWN_PARTS, downloadparts);
        // The boolean is bound as 1 or 0, which is what the readers test against.
        values.put(DWN_HASRANGE, hasrange);
        values.put(DWN_ADDEDTIME, added);
        values.put(DWN_COMPLETEDTIME, completed);
		
		db.insert(TABLE_DOWNLOADS, null, values);
		db.close();
	}
	
	/**
	 * Returns every row as a DownloadStatus in cursor order, or null instead of an empty list when
	 * the table has no rows, so callers must check for null. ERRINFO and the hash columns are not
	 * read, so each returned object keeps errorCode -1.
	 */
	public List<DownloadStatus> getDownloadsAll()
	{
		String Query = "SELECT DISTINCT *  FROM " + TABLE_DOWNLOADS;
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursore = db.rawQuery(Query, null);
		if (cursore != null )
		{
			if(cursore.getCount()>0)
			{
				cursore.moveToFirst();
				List<DownloadStatus> myreturn= new ArrayList<DownloadStatus>();
				for(int i=0; i<cursore.getCount(); i++)
				{
					boolean d;
					// Only the value 1 reads as true; 0 or any other value gives false.
					if(cursore.getInt(7)==1)
						d=true;
					else
						d=false;
					// The PARTS value sizes the object's per-part arrays; path, size and completed
					// time are not constructor arguments and are set just below.
					DownloadStatus dw=new DownloadStatus(cursore.getString(1), 
							cursore.getString(2),
							cursore.getInt(3),
							cursore.getInt(6),
							d,
							cursore.getLong(8));
					
					dw.setDownloadLocation(cursore.getString(4));
					dw.setTotalSize(cursore.getLong(5));
					dw.setCompletedTime(cursore.getLong(9));
					Log.d("CICCIOSAURO", "Got from DB: " + dw.getURL());
					myreturn.add(dw);
					cursore.moveToNext();
				}
				cursore.close();
				return myreturn;
			}
			else
			{
				cursore.close();
				return null;
			}
		}
		else
		{
			cursore.close();
			return null;
		}
	}
	
	/**
	 * Matches on URL through a bound parameter and builds the object from the first matching row
	 * only; returns null when no row matches.
	 */
	public DownloadStatus getSingleDownload(String url)
	{
		String Query = "SELECT DISTINCT *  FROM " + TABLE_DOWNLOADS + " WHERE " + DWN_URL + "=?";
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursore = db.rawQuery(Query, new String[] { url });
		if (cursore != null)
		{
			if(cursore.getCount()>0)
			{
				cursore.moveToFirst();	
					boolean d;
					if(cursore.getInt(7)==1)
						d=true;
					else
						d=false;
					DownloadStatus dw=new DownloadStatus(cursore.getString(1), 
							cursore.getString(2),
							cursore.getInt(3),
							cursore.getInt(6),
							d,
							cursore.getLong(8));
					
					dw.setDownloadLocation(cursore.getString(4));
					dw.setTotalSize(cursore.getLong(5));
					dw.setCompletedTime(cursore.getLong(9));		
				cursore.close();
				return dw;
			}
			else
			{
				cursore.close();
				return null;
			}
		}
		else
		{
			cursore.close();
			return null;
		}
	}
	
	/**
	 * Deletes every row whose URL equals the argument.
	 */
	public void removeDownload(String URL)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_DOWNLOADS, DWN_URL + "=?", new String[] { URL });
	}
	
	/**
	 * Writes the changeable fields of dwn to every row with the given URL; URL, filename and added
	 * time are not touched. The row is chosen by the URL argument, not by dwn.getURL().
	 */
	public void updateDownloadFile(String URL, DownloadStatus dwn)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(DWN_STATUS, dwn.getStatus());
		values.put(DWN_PATH, dwn.getDownloadLocation());
		values.put(DWN_SIZE, dwn.getTotalSize());
		values.put(DWN_PARTS, dwn.getDOWNLOAD_PARTS());
		values.put(DWN_ERRINFO, dwn.getErrorCode());
		// Written as an explicit 1 or 0 so the readers' test against 1 gives back the same flag.
		if(dwn.supporstRange())
			values.put(DWN_HASRANGE, 1);
		else
			values.put(DWN_HASRANGE, 0);
		values.put(DWN_COMPLETEDTIME, dwn.getCompletedTime());	
		
		db.update(TABLE_DOWNLOADS, values, DWN_URL + "=?", new String[] { URL });
		db.close();		
	}
	
	/**
	 * Changes only STATUS and leaves the other columns as they are; a URL with no row updates
	 * nothing.
	 */
	public void updateDownloadStatus(String URL, int status)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(DWN_STATUS, status);
		
		db.update(TABLE_DOWNLOADS, values, DWN_URL + "=?", new String[] { URL });
	}	

	/**
	 * Sets COMPLTIME alone on rows matching the URL.
	 */
	public void setDwnCompletedtime(String URL, long time) 
	{
		SQLiteDatabase db=this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(DWN_COMPLETEDTIME, time);
		
		db.update(TABLE_DOWNLOADS, values, DWN_URL + "=?", new String[] { URL });	
	}
}
