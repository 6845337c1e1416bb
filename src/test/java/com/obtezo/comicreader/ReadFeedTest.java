/*
 * Tests for opening a subscribed feed from the action bar's list: the first page and its comic,
 * fetching further pages, reopening on the last position, a failed connection, a feed left while
 * it loads, image retries, and the entry model's paging and guard against fetching a feed twice.
 * Each test starts from the fresh state that ReaderTestBase sets up, with mStandIn serving the
 * API. The counts rest on its paging: pages of ten items, each with one text post, give nine
 * comics a page.
 */
package com.obtezo.comicreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;

import com.obtezo.comicreader.datamodel.EntryModel;
import com.obtezo.comicreader.feedlyapi.FeedlyCalls;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.FeedlyStandIn;

public class ReadFeedTest extends ReaderTestBase
{
    @Test
    public void openingAFeedShowsItsFirstPageAndLoadsTheComicOnScreen() throws Exception
    {
        // Launches, ticks the xkcd row of Top Comics and chooses position 1 of the list, the first
        // subscribed feed.
        ShowEntriesActivity feed = subscribeAndOpen("xkcd");
        ShowEntriesActivity.ComicEntryFragment page = pageOnScreen(feed);
        // The stand-in's first page has ten items, one of them a text post with no image.
        assertEquals(9, feed.mAdapter.getCount());
        // Until the bitmap arrives, the page shows the loadingtext resource.
        assertEquals(R.drawable.loadingtext, shownResource(page.mImageView));
        waitForComic(page);
        // The page keeps the loaded bitmap in mBitmap, and its image view draws that same bitmap.
        assertSame(page.mBitmap, ((BitmapDrawable) page.mImageView.getDrawable()).getBitmap());
        assertEquals(64, page.mBitmap.getWidth());
    }

    /**
     * Swipes to the third comic, which brings the next page into the pager: its second page of
     * ten items, one of them again a text post, makes 18 comics.
     */
    private static void swipeToThirdComicAndWaitForNextPage(final ShowEntriesActivity feed)
            throws Exception
    {
        feed.mPager.setCurrentItem(2);
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return feed.mAdapter.getCount() == 18;
            }
        });
    }

    @Test
    public void swipingTowardsTheEndFetchesTheNextPage() throws Exception
    {
        ShowEntriesActivity feed = subscribeAndOpen("xkcd");
        pageOnScreen(feed);
        // Goes to the second comic first and lets the main looper run before the move to the
        // third.
        feed.mPager.setCurrentItem(1);
        idle();
        swipeToThirdComicAndWaitForNextPage(feed);
    }

    @Test
    public void aFeedReopensOnThePageLastShown() throws Exception
    {
        ShowEntriesActivity feed = subscribeAndOpen("xkcd");
        pageOnScreen(feed);
        feed.mPager.setCurrentItem(1);
        idle();
        // Top Comics replaces the feed's fragment; choosing the feed again builds a new fragment
        // instance.
        choose(0);
        ShowEntriesActivity again = (ShowEntriesActivity) choose(1);
        pageOnScreen(again);
        // The new instance starts on position 1, so the position came from state kept outside the
        // fragment, the static map that the base class empties before each test.
        assertEquals(1, again.mPager.getCurrentItem());
        // The first view's receiver is gone: the next page reaches the reopened pager only.
        swipeToThirdComicAndWaitForNextPage(again);
    }

    @Test
    public void withNothingListeningTheCannotConnectDialogShows() throws Exception
    {
        // With the server stopped, the feed's fetch cannot connect.
        mStandIn.stop();
        subscribeAndOpen("xkcd");
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // Polls until any alert dialog has been created.
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.cannot_connect_title),
                shadowOf(dialog).getTitle());
        // The failed fetch leaves the feed free: once the server is back, reopening shows it.
        dialog.dismiss();
        // A new server; feedly.url is pointed at its address again, since the stopped one no
        // longer listens.
        mStandIn = new FeedlyStandIn(0);
        System.setProperty("feedly.url", mStandIn.apiUrl());
        choose(0);
        ShowEntriesActivity again = (ShowEntriesActivity) choose(1);
        pageOnScreen(again);
        // Nine comics: the first page, fetched afresh after the failure.
        assertEquals(9, again.mAdapter.getCount());
    }

    @Test
    public void aFeedLeftBeforeItArrivesShowsWhenReopened() throws Exception
    {
        // Collects uncaught exceptions from any thread; a crash on a background thread would not
        // fail the test by itself.
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable e)
            {
                crashes.add(e);
            }
        });
        // feedly.url now points at a socket that takes the request and never replies, so the first
        // view's fetch hangs.
        ServerSocket silent = silentServer();
        subscribeAndOpen("xkcd");
        // Returns once the app's request has arrived, so the fetch is under way before the view is
        // left.
        Socket request = silent.accept();
        try
        {
            choose(0);
            // The feed is still being fetched for the view that was left; the new view waits.
            final ShowEntriesActivity again = (ShowEntriesActivity) choose(1);
            idle();
            // Reads the first page's JSON from the working server, the Scanner with the "\\A"
            // delimiter taking the whole stream as one token, and sends it as the reply to the
            // held request.
            answer(request, new Scanner(new URL(mStandIn.apiUrl() + "streams/"
                    + URLEncoder.encode(XKCD, "UTF-8") + "/contents").openStream(), "UTF-8")
                    .useDelimiter("\\A").next());
            waitFor(new Callable<Boolean>()
            {
                @Override
                public Boolean call()
                {
                    // The reopened view gets its comics from the fetch that began for the view
                    // that was left.
                    return again.mAdapter.getCount() == 9;
                }
            });
            // Extra time for any late callback aimed at the view that was left, so a crash it
            // causes lands in crashes before the check.
            Thread.sleep(300);
            idle();
        }
        finally
        {
            // Restored in finally so later tests run with the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
            request.close();
            silent.close();
        }
        // An empty list: no thread threw an uncaught exception.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void aComicWhoseImageFailsIsRetriedThenShowsTheFailureImage() throws Exception
    {
        // The feed's entries are cached, then the server that holds the images goes away.
        EntryModel.getInstance().fetchEntryList(XKCD);
        mStandIn.stop();
        final ShowEntriesActivity.ComicEntryFragment page = pageOnScreen(subscribeAndOpen("xkcd"));
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return shownResource(page.mImageView) == R.drawable.failedtext;
            }
        });
        // When the failure image is up, the page has counted three retries.
        assertEquals(3, page.mRetries);
    }

    @Test
    public void pagesSkipItemsWithoutAVisualAndTheLastHasNoContinuation() throws Exception
    {
        // Stream ids go into the path URL-encoded; getFeedEntries takes the id already encoded.
        String feed = URLEncoder.encode(XKCD, "UTF-8");
        // A null continuation asks for the first page.
        FeedlyCalls.FeedEntryResultHolder first = FeedlyCalls.getInstance().getFeedEntries(feed, null);
        // Ten items, the first of them a text post with no visual.
        assertEquals(9, first.entryList.size());
        assertEquals("10", first.continuation);
        // The continuation "20" asks for the third page, which returns no continuation.
        FeedlyCalls.FeedEntryResultHolder last = FeedlyCalls.getInstance().getFeedEntries(feed, "20");
        assertEquals(9, last.entryList.size());
        assertNull(last.continuation);
        // Once the last page is in, fetching again adds nothing.
        for (int i = 0; i < 4; i++)
        {
            EntryModel.getInstance().fetchEntryList(XKCD);
        }
        // Three pages of nine comics make 27.
        assertEquals(27, EntryModel.getInstance().getEntryList(XKCD).size());
    }

    @Test
    public void aFeedBeingFetchedIsNotFetchedAgain() throws Exception
    {
        // A server that takes the request and never answers keeps the first fetch busy.
        ServerSocket silent = silentServer();
        // Runs on its own thread, since its request blocks on the silent server.
        Thread first = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Expected once the test closes the sockets under the waiting request.
                    EntryModel.getInstance().fetchEntryList(XKCD);
                }
                catch (IOException expected)
                {
                }
            }
        });
        first.start();
        // Returns once the first fetch's request is in, so that fetch is in progress.
        Socket request = silent.accept();
        // Points back at the working server, so that a second fetch, had it been made, would
        // succeed and fill the list.
        System.setProperty("feedly.url", mStandIn.apiUrl());
        EntryModel.getInstance().fetchEntryList(XKCD);
        // Still null: the second call returned without fetching.
        assertNull(EntryModel.getInstance().getEntryList(XKCD));
        // Closing both sockets fails the first fetch, ending its thread; the join waits at most
        // ten seconds.
        silent.close();
        request.close();
        first.join(10000);
    }
}
