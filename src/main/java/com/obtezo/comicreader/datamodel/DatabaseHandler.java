package com.obtezo.comicreader.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtezo.comicreader.feedly.construct.Feed;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores subscribed feeds in one SQLite table keyed by feed id, with one row per subscribed feed.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	/**
	 * Any change to this number triggers onUpgrade, which drops every stored subscription.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "feedSubscriptionsStatus";

	// Subscribed feeds table name
	private static final String TABLE_FEEDS = "subscribedFeeds";

	// Subscribed feeds table column names
	private static final String KEY_ID = "feedId";
	private static final String KEY_TITLE = "title";
	private static final String KEY_URL = "url";
	private static final String KEY_VISUAL_URL = "visual_url";
	
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order here (id, title, url, visual_url) is what the index-based getString
		// calls in the readers rely on.
		String CREATE_FEEDS_TABLE = "CREATE TABLE " + TABLE_FEEDS + "("
				+ KEY_ID + " TEXT PRIMARY KEY," + KEY_TITLE + " TEXT,"
				+ KEY_URL + " TEXT," + KEY_VISUAL_URL + " TEXT" + ")";
		db.execSQL(CREATE_FEEDS_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDS);

		// Create tables again
		onCreate(db);
	}

	/**
	 * All CRUD(Create, Read, Update, Delete) Operations
	 */

	// Adding new feed
	public void addFeed(Feed feed) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// The feed id is the primary key, so inserting an id that is already stored fails and
		// leaves the existing row unchanged.
		values.put(KEY_ID, feed.getFeedId());
		values.put(KEY_TITLE, feed.getTitle());
		values.put(KEY_URL, feed.getUrl());
		values.put(KEY_VISUAL_URL, feed.getVisualUrl());

		// Inserting Row
		db.insert(TABLE_FEEDS, null, values);
		db.close(); // Closing database connection
	}

	// Getting single feed
	public Feed getFeed(String id) {
		SQLiteDatabase db = this.getReadableDatabase();

		// Columns are requested as id, title, url, visual_url, so index 0 is the id and index 3 is
		// the visual url.
		Cursor cursor = db.query(TABLE_FEEDS, new String[] { KEY_ID,
				KEY_TITLE, KEY_URL, KEY_VISUAL_URL }, KEY_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null, null);
		// An id that is not stored has no row, and gives null.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		// The Feed constructor takes (title, url, feedId, visualUrl), which is why the indices are
		// 1, 2, 0, 3.
		Feed feed = new Feed(cursor.getString(1),
				cursor.getString(2), cursor.getString(0), cursor.getString(3));
		cursor.close();
		// return feed
		return feed;
	}
	
	// Getting All Feeds
	public List<Feed> getAllFeeds() {
		List<Feed> feedList = new ArrayList<Feed>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_FEEDS;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// SELECT * yields the columns in creation order, so the indices match the ones
				// used in getFeed.
				Feed feed = new Feed(cursor.getString(1),
						cursor.getString(2), cursor.getString(0), cursor.getString(3));

				// Adding feed to list
				feedList.add(feed);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return feed list
		return feedList;
	}

	// Deleting single feed
	public void deleteFeed(Feed feed) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_FEEDS, KEY_ID + " = ?",
				new String[] { String.valueOf(feed.getFeedId()) });
		db.close();
	}

	// Getting feeds Count
	public int getFeedsCount() {
		// The count is taken from the size of the result cursor rather than from a COUNT query.
		String countQuery = "SELECT  * FROM " + TABLE_FEEDS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		// return count
		return count;
	}

}
