/*
 * Tests for the comic page's save and share menu actions and for the API calls beneath the app:
 * Feedly's feed search, which keeps only results tagged as web comics, fetching one entry by id,
 * and Reddit's content URLs. Saving writes a JPEG to the public Pictures folder's MyWebComicReader
 * directory and records it with the content resolver; sharing sends a saved file through a
 * chooser. Menu items are chosen through the window's options panel, the path a tap on the menu
 * takes.
 */
package com.obtezo.comicreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Window;

import com.obtezo.comicreader.datamodel.EntryModel;
import com.obtezo.comicreader.feedly.construct.Feed;
import com.obtezo.comicreader.feedlyapi.FeedlyCalls;
import com.obtezo.comicreader.feedlyapi.FeedlyGetEntry;
import com.obtezo.reddit.RedditDataModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SaveShareTest extends ReaderTestBase
{
    /** The comics saved so far; each test has its own external storage. */
    private static File[] saved()
    {
        // listFiles returns null while the directory does not exist, which the test with no loaded
        // image checks.
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyWebComicReader").listFiles();
    }

    /** Chooses an item of the menu of the comic on screen, as the platform does. */
    private void menu(int item) throws InterruptedException
    {
        // Routes the item through the activity's menu handling, as a tap on the options menu
        // would.
        mActivity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
        idle();
    }

    /** Opens xkcd; its first comic, the page on screen, is the stand-in's image 0-1. */
    private void openComic() throws Exception
    {
        // Subscribes, opens xkcd, waits for the pager to fill and then for the first comic's
        // bitmap.
        waitForComic(pageOnScreen(subscribeAndOpen("xkcd")));
    }

    @Test
    public void saveWritesTheComicOnScreenAsJpeg() throws Exception
    {
        openComic();
        menu(R.id.action_save);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        File[] saved = saved();
        assertEquals(1, saved.length);
        // The file name is the comic's title, a space, fourteen digits and .jpg.
        assertTrue(saved[0].getName(), saved[0].getName().matches("0-1 \\d{14}\\.jpg"));
        assertTrue(saved[0].length() > 0);
        // The inserted media row's DATA column holds the saved file's full path.
        assertEquals(saved[0].getAbsolutePath(), shadowOf(mActivity.getContentResolver())
                .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        // The feed reopened and its second comic on screen: that one is saved, not the first.
        choose(0);
        ShowEntriesActivity again = (ShowEntriesActivity) choose(1);
        pageOnScreen(again);
        // Moves to the second comic and waits for its bitmap, since pageOnScreen returns the page
        // at the pager's current item.
        again.mPager.setCurrentItem(1);
        idle();
        waitForComic(pageOnScreen(again));
        menu(R.id.action_save);
        // The second insert is titled after the second comic.
        assertEquals("0-2", shadowOf(mActivity.getContentResolver()).getInsertStatements().get(1)
                .getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void shareSendsTheSavedFile() throws Exception
    {
        openComic();
        menu(R.id.action_share);
        // Sharing starts a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The shared stream is the file that sharing saved first, the only file in the folder.
        assertEquals(Uri.fromFile(saved()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void beforeAnyImageLoadedNothingIsSavedOrShared() throws Exception
    {
        // The entries are cached, then the server that holds the images goes away.
        EntryModel.getInstance().fetchEntryList(XKCD);
        mStandIn.stop();
        pageOnScreen(subscribeAndOpen("xkcd"));
        menu(R.id.action_save);
        // With no bitmap loaded, saving reports this error toast.
        assertEquals("An error occured", ShadowToast.getTextOfLatestToast());
        menu(R.id.action_share);
        // No chooser is started either.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // Null: the folder was never created.
        assertNull(saved());
    }

    @Test
    public void searchFindsTheMatchingWebComicsOnly() throws Exception
    {
        List<String> found = new ArrayList<String>();
        // The search text goes to the server; the results come back as Feed objects.
        for (Feed feed : FeedlyCalls.getInstance().searchForFeed("A"))
        {
            // Missing fields come out as null, as in the Dinosaur Comics result below.
            found.add(feed.getTitle() + " " + feed.getFeedId() + " " + feed.getUrl() + " "
                    + feed.getVisualUrl());
        }
        // Ars Technica matches too, but is not tagged as a web comic.
        assertEquals("[Questionable Content feed/https://www.questionablecontent.net/QCRSS.xml"
                + " https://www.questionablecontent.net/ https://www.questionablecontent.net/favicon.png,"
                + " Saturday Morning Breakfast Cereal feed/https://www.smbc-comics.com/comic/rss"
                + " https://www.smbc-comics.com/ https://www.smbc-comics.com/favicon.ico,"
                + " Dinosaur Comics feed/https://www.qwantz.com/rssfeed.php null null,"
                + " Penny Arcade feed/https://www.penny-arcade.com/feed https://www.penny-arcade.com/"
                + " https://www.penny-arcade.com/favicon.ico]", found.toString());
        // No match gives an empty list.
        assertTrue(FeedlyCalls.getInstance().searchForFeed("no such comic").isEmpty());
    }

    @Test
    public void aSearchResultWithoutTagsLeavesTheResultsAfterIt() throws Exception
    {
        // A silent server, so that the test writes the search reply itself.
        ServerSocket server = silentServer();
        final List<Feed> found = new ArrayList<Feed>();
        // The search runs on its own thread because it waits on the reply that this thread sends.
        Thread search = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    found.addAll(FeedlyCalls.getInstance().searchForFeed("comic"));
                }
                catch (IOException e)
                {
                    // Wrapped, since run cannot throw a checked exception.
                    throw new RuntimeException(e);
                }
            }
        });
        search.start();
        // The first result has no deliciousTags field; the second carries the web comics tag.
        answer(server.accept(), "{\"results\":[{\"title\":\"Untagged\",\"feedId\":\"feed/a\"},"
                + "{\"title\":\"Tagged\",\"feedId\":\"feed/b\",\"deliciousTags\":[\"Web Comics\"]}]}");
        // Bounded wait for the search to finish.
        search.join(10000);
        server.close();
        // The untagged result is dropped, and the tagged one after it is still read.
        assertEquals(1, found.size());
        assertEquals("Tagged", found.get(0).getTitle());
    }

    @Test
    public void oneEntryIsFetchedById() throws Exception
    {
        // Takes the second item of the first page; FeedlyGetEntry's path is relative to the API
        // address.
        JSONObject item = new JSONObject(new FeedlyGetEntry("streams/" + URLEncoder.encode(XKCD,
                "UTF-8") + "/contents").execute()).getJSONArray("items").getJSONObject(1);
        // Asking for the entry by its id returns the same JSON as the stream's item.
        JSONObject entry = new JSONObject(new FeedlyGetEntry("entries/" + item.getString("id"))
                .execute());
        assertEquals(item.toString(), entry.toString());
    }

    @Test
    public void redditGivesTheContentUrlsOfItsPosts() throws Exception
    {
        // Loads the posts from the server at reddit.url.
        RedditDataModel.getInstance().fetchContent();
        List<String> urls = RedditDataModel.getInstance().getContentUrls();
        // Six posts; xkcd's, a text post, has no contentUrl and is skipped.
        assertEquals(5, urls.size());
        // The first URL begins with the server's address, with the webcomics path replaced by
        // images/1-0.
        assertTrue(urls.get(0), urls.get(0).startsWith(mStandIn.redditUrl().replace("reddit/webcomics", "images/1-0")));
        // With the server stopped, fetchContent throws IOException; fail() is reached only if it
        // returns.
        mStandIn.stop();
        try
        {
            RedditDataModel.getInstance().fetchContent();
            fail();
        }
        catch (IOException expected)
        {
        }
    }
}
