/*
 * Shows either the Top Comics fragment or one subscribed feed's entries fragment in the content
 * area, picked from the action bar's list-navigation spinner. The spinner's adapter holds "Top
 * Comics" at position 0, then the subscribed feeds' titles in the order SubscribedFeedsModel
 * returns them. listFeeds rebuilds that list in onCreate and again on each
 * SUBSCRIBED_FEEDS_UPDATED local broadcast. onNavigationItemSelected maps position n above 0 back
 * to subscribed feed n-1, so the adapter and the model's list must stay in the same order.
 */
package com.obtezo.comicreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obtezo.comicreader.datamodel.SubscribedFeedsModel;
import com.obtezo.comicreader.feedly.construct.Feed;

/**
 * Launcher activity: the action bar's list offers Top Comics, then each subscribed feed.
 */
public class MainActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener
{
    /**
     * Adapter behind the action bar's list: position 0 is always "Top Comics", position i from 1
     * on is the title of subscribed feed i-1.
     */
    private ArrayAdapter<String> mFeedNames;

    /**
     * Rebuilds the list whenever the subscriptions change, so the spinner follows subscribing and
     * unsubscribing without a restart.
     */
    private BroadcastReceiver mSubscriptionsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            listFeeds();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // The action bar's themed context, so the spinner rows take the action bar's styling
        // rather than the activity's.
        mFeedNames = new ArrayAdapter<String>(actionBar.getThemedContext(),
                R.layout.sherlock_spinner_item);
        mFeedNames.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        // Filled before the adapter is handed to the action bar, so the list has its entries when
        // it is first shown.
        listFeeds();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(mFeedNames, this);
        // Registered with the process-wide LocalBroadcastManager; the matching unregister in
        // onDestroy keeps it from holding this activity after it is gone.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSubscriptionsReceiver,
                new IntentFilter(SubscribedFeedsModel.SUBSCRIBED_FEEDS_UPDATED));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSubscriptionsReceiver);
        super.onDestroy();
    }

    /**
     * Clears and refills the adapter: with xkcd and Penny Arcade subscribed it becomes [Top
     * Comics, xkcd, Penny Arcade].
     */
    private void listFeeds()
    {
        mFeedNames.clear();
        mFeedNames.add("Top Comics");
        for (Feed feed : SubscribedFeedsModel.getInstance().getSubscribedFeeds())
        {
            mFeedNames.add(feed.getTitle());
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {
        // Position 0 keeps this default.
        Fragment fragment = new TopComicsFragment();
        if (itemPosition > 0)
        {
            fragment = new ShowEntriesActivity();
            Bundle arguments = new Bundle();
            // Position 1 maps to subscribed feed 0; the mapping holds only while the model's list
            // is the one that listFeeds last read.
            arguments.putString(ShowEntriesActivity.EXTRA_FEED_ID, SubscribedFeedsModel
                    .getInstance().getSubscribedFeeds().get(itemPosition - 1).getFeedId());
            fragment.setArguments(arguments);
        }
        // replace drops whichever fragment held the content area.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                .commit();
        // At once: a feed's pager that gets its comics meanwhile would run this replace itself,
        // and fail to save pages that it hasn't added yet.
        getSupportFragmentManager().executePendingTransactions();
        return true;
    }
}
