package com.obtezo.comicreader.datamodel;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obtezo.comicreader.ComicReaderApplication;
import com.obtezo.comicreader.feedly.construct.Entry;
import com.obtezo.comicreader.feedlyapi.FeedlyCalls;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide cache of entries per feed, holding a paging continuation and an in-flight flag for
 * each feed.
 */
public class EntryModel {
	private static EntryModel mInstance;

	public static final String ENTRY_LIST_UPDATED = "entryListUpdated";

	public static final String EXTRA_FEED_ID = "extraFeedId";

	// hash map enabling us to get the list of entries given the feed id
	private Map<String, List<Entry>> mFeedEntryMap = new HashMap<String, List<Entry>>();
	private Map<String, String> mFeedContinuationMap = new HashMap<String, String>();
	private Map<String, Boolean> mFeedBusyMap = new HashMap<String, Boolean>();

	private EntryModel() {

	}

	public static EntryModel getInstance() {
		if (mInstance == null) {
			mInstance = new EntryModel();
		}
		return mInstance;
	}

	public void fetchEntryList(String feedId) throws IOException {

		// A feed already being fetched is skipped, so overlapping calls for the same feed do not
		// request the same page twice.
		if (mFeedBusyMap.get(feedId) != null && mFeedBusyMap.get(feedId)) {
			return;
		}

		// A feed whose last page has arrived has no continuation left, and nothing more to fetch.
		if (mFeedEntryMap.get(feedId) != null && mFeedContinuationMap.get(feedId) == null) {
			return;
		}

		List<Entry> entryList = null;

		try {
			mFeedBusyMap.put(feedId, true);
			entryList = mFeedEntryMap.get(feedId);
			// The feed id is URL-encoded because it is inserted into the request path; a null
			// continuation asks for the first page.
			FeedlyCalls.FeedEntryResultHolder result = FeedlyCalls.getInstance()
					.getFeedEntries(URLEncoder.encode(feedId, "UTF-8"),
							mFeedContinuationMap.get(feedId));
			// The first page is announced too, for a view that found the feed busy.
			if (entryList == null) {
				mFeedEntryMap.put(feedId, new ArrayList<Entry>());
			}
			if (result.entryList != null)
				updateEntryList(feedId, result.entryList);
			// The next call resumes from this token; a null token marks the last page.
			mFeedContinuationMap.put(feedId, result.continuation);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			mFeedBusyMap.put(feedId, false);
		}
	}

	private void updateEntryList(String feedId, List<Entry> entryList) {
		// Callers must ensure the list for this feed already exists, since fetchEntryList stores
		// it first.
		mFeedEntryMap.get(feedId).addAll(entryList);
		Intent notification = new Intent();
		notification.setAction(ENTRY_LIST_UPDATED);
		notification.putExtra(EXTRA_FEED_ID, feedId);
		LocalBroadcastManager.getInstance(ComicReaderApplication.getInstance())
				.sendBroadcast(notification);
	}

	public List<Entry> getEntryList(String feedId) {
		List<Entry> entryList = mFeedEntryMap.get(feedId);

		if (entryList == null) {
			return null;
		}
		// A copy is returned so callers cannot change the cached list.
		return new ArrayList<Entry>(entryList);
	}
}
