/*
 * Keeps the subscribed feeds as a list in memory, loaded from DatabaseHandler when the single
 * instance is first made. Each add or remove writes the database first, then the list, then sends
 * SUBSCRIBED_FEEDS_UPDATED through LocalBroadcastManager so listeners can reload.
 */
package com.obtezo.comicreader.datamodel;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obtezo.comicreader.ComicReaderApplication;
import com.obtezo.comicreader.feedly.construct.Feed;

import java.util.ArrayList;
import java.util.List;

public class SubscribedFeedsModel {
	private static SubscribedFeedsModel mInstance;

	private List<Feed> mSubcribedFeeds = new ArrayList<Feed>();
	private DatabaseHandler mDbHandler;

	public static final String SUBSCRIBED_FEEDS_UPDATED = "subscribed_feeds_updated";

	private SubscribedFeedsModel() {
		mDbHandler = new DatabaseHandler(ComicReaderApplication.getInstance());
		mSubcribedFeeds = mDbHandler.getAllFeeds();
	}

	public static SubscribedFeedsModel getInstance() {
		if (mInstance == null) {
			mInstance = new SubscribedFeedsModel();
		}

		return mInstance;
	}

	/**
	 * Returns the model's own list, not a copy, so callers see later changes, and edits made
	 * through it skip the database and the broadcast.
	 */
	public List<Feed> getSubscribedFeeds() {
		return mSubcribedFeeds;
	}

	public void addSubscription(Feed f) {
		// Duplicates are ignored: a feed whose id is already listed adds no row and sends no
		// broadcast.
		if (!isSubscribed(f)) {
			mDbHandler.addFeed(f);
			mSubcribedFeeds.add(f);
			sendSubscriptionChangeBroadcast();
		}
	}

	public void removeSubscription(Feed f) {
		if (isSubscribed(f)) {
			mDbHandler.deleteFeed(f);
			mSubcribedFeeds.remove(f);
			sendSubscriptionChangeBroadcast();
		}
	}

	/**
	 * Checks if the feed is subscribed to
	 */
	public boolean isSubscribed(Feed f) {
		for (Feed feed : mSubcribedFeeds) {
			if (feed.equals(f))
				return true;
		}
		return false;
	}

	/**
	 * Checks if the feed with given feedId is subscribed to or not
	 */
	public boolean isFeedIdSubscribed(String feedId) {
		for (Feed feed : mSubcribedFeeds) {
			// Unlike isSubscribed, this match ignores case.
			if (feed.getFeedId().equalsIgnoreCase(feedId))
				return true;
		}
		return false;
	}

	/**
	 * Unsubscribes from all the feed subscriptions, by deleting them from the database
	 */
	public void unsunbscribeAllFeeds() {
		for (Feed f : mSubcribedFeeds) {
			mDbHandler.deleteFeed(f);
		}
		// The list is cleared only after every row is deleted, since the loop walks it.
		mSubcribedFeeds.clear();
		sendSubscriptionChangeBroadcast();
	}

	public void sendSubscriptionChangeBroadcast() {
		Intent notification = new Intent();
		notification.setAction(SUBSCRIBED_FEEDS_UPDATED);
		LocalBroadcastManager.getInstance(ComicReaderApplication.getInstance())
				.sendBroadcast(notification);
	}
}
