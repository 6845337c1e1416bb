package com.obtezo.comicreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtezo.comicreader.datamodel.EntryModel;
import com.obtezo.comicreader.datamodel.SubscribedFeedsModel;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import standin.FeedlyStandIn;

/**
 * Starts the stand-in, points the app at it and launches the manifest's launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase
{
    /**
     * A feed id is "feed/" plus its RSS URL; it is URL-encoded wherever it goes into a request
     * path.
     */
    static final String XKCD = "feed/https://xkcd.com/rss.xml";

    FeedlyStandIn mStandIn;
    MainActivity mActivity;

    @Before
    public void startStandIn() throws Exception
    {
        // The app's singletons outlive a test in Robolectric's sandbox: each test starts afresh.
        ReflectionHelpers.setStaticField(SubscribedFeedsModel.class, "mInstance", null);
        ReflectionHelpers.setStaticField(EntryModel.class, "mInstance", null);
        // Otherwise receivers and image loaders tied to an earlier test's activity would still be
        // in place.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // Starts empty, so no feed reopens on a page that an earlier test left it on.
        ReflectionHelpers.setStaticField(ShowEntriesActivity.class, "sStateMap",
                new HashMap<String, Integer>());
        // Port 0 picks a free port; apiUrl and redditUrl carry the port that was chosen.
        mStandIn = new FeedlyStandIn(0);
        // The app reads its server addresses from these properties.
        System.setProperty("feedly.url", mStandIn.apiUrl());
        System.setProperty("reddit.url", mStandIn.redditUrl());
    }

    @After
    public void stopStandIn()
    {
        mStandIn.stop();
    }

    /**
     * Launches through the package's launch intent, so the test follows the manifest rather than
     * naming MainActivity.
     */
    MainActivity launch() throws Exception
    {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        mActivity = (MainActivity) Robolectric.buildActivity(Class.forName(
                intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        return mActivity;
    }

    /** Lets the main looper run, with the clock moving, for about half a second. */
    static void idle() throws InterruptedException
    {
        // 10 steps of 50 ms give 500 ms of looper time; each sleep lets background threads run in
        // real time.
        for (int i = 0; i < 10; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // A wall-clock deadline, because the work being waited on runs on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Points the app at a server that takes requests and answers none until the test does. */
    static ServerSocket silentServer() throws IOException
    {
        // Backlog of one, bound to loopback only.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("feedly.url", "http://" + silent.getInetAddress().getHostAddress() + ":"
                + silent.getLocalPort() + "/v3/");
        return silent;
    }

    /** Answers a request that the silent server took with this JSON. */
    static void answer(Socket request, String json) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
        // Reads the header lines up to the blank line; the request body is ignored.
        while (!in.readLine().isEmpty())
        {
        }
        byte[] body = json.getBytes("UTF-8");
        OutputStream out = request.getOutputStream();
        // Content-Length tells the client where the body ends; closing the socket afterwards ends
        // the exchange.
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        request.close();
    }

    /** Chooses an item of the action bar's list: 0 is Top Comics, then the subscribed feeds. */
    Fragment choose(int position) throws InterruptedException
    {
        // The two-argument form: Robolectric's shadow of setSelection(int) calls the listener at
        // once, and then the layout calls it again, which a device doesn't.
        navigationList(mActivity.getWindow().getDecorView()).setSelection(position, false);
        // Lets the spinner's listener run and the fragment transaction land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The action bar's list of Top Comics and the subscribed feeds. */
    static Spinner navigationList(View view)
    {
        // Depth-first, so it returns the first Spinner found in the tree, or null if there is
        // none.
        if (view instanceof Spinner)
        {
            return (Spinner) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            Spinner spinner = navigationList(((ViewGroup) view).getChildAt(i));
            if (spinner != null)
            {
                return spinner;
            }
        }
        return null;
    }

    /** Launches the app, subscribes to the Top Comics row with this title and opens its feed. */
    ShowEntriesActivity subscribeAndOpen(String title) throws Exception
    {
        launch();
        // With no other subscription, the new feed becomes row 1 once idle() has let the update
        // broadcast through.
        checkBoxOf(title).performClick();
        idle();
        return (ShowEntriesActivity) choose(1);
    }

    /** Waits until the feed's entries are in the pager, and returns the page on screen. */
    static ShowEntriesActivity.ComicEntryFragment pageOnScreen(final ShowEntriesActivity feed)
            throws Exception
    {
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // The progress bar goes away once the feed's entries are in the adapter.
                return feed.mProgressBar.getVisibility() == View.GONE;
            }
        });
        return (ShowEntriesActivity.ComicEntryFragment) feed.mAdapter.instantiateItem(feed.mPager,
                feed.mPager.getCurrentItem());
    }

    /** Waits until the page has loaded its comic. */
    static void waitForComic(final ShowEntriesActivity.ComicEntryFragment page) throws Exception
    {
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return page.mBitmap != null;
            }
        });
    }

    /** The drawable resource that the image view shows, 0 for any other image. */
    static int shownResource(ImageView view)
    {
        // Returns 0 when the bitmap did not come from a resource.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    ListView topComics()
    {
        return (ListView) mActivity.findViewById(R.id.topComicsListView);
    }

    /** The checkbox of the Top Comics row with the given title. */
    CheckBox checkBoxOf(String title)
    {
        ListView list = topComics();
        // Only rows that are laid out are searched, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (((TextView) list.getChildAt(i).findViewById(R.id.feedName)).getText().equals(title))
            {
                return (CheckBox) list.getChildAt(i).findViewById(R.id.checkSubscribed);
            }
        }
        throw new AssertionError("no row " + title);
    }
}
