/*
 * Tests for the Top Comics list and subscriptions. The list's rows come from the bundled results
 * tagged as web comics; ticking a row's checkbox or tapping the row toggles a subscription, which
 * the database keeps and the action bar's list mirrors. listedAndStored puts the spinner's titles
 * beside the titles read straight from the database, so that one string checks both stay in step.
 * Other tests cover a restart, unsubscribing from every feed, and a duplicate subscription.
 */
package com.obtezo.comicreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.obtezo.comicreader.datamodel.DatabaseHandler;
import com.obtezo.comicreader.datamodel.EntryModel;
import com.obtezo.comicreader.datamodel.SubscribedFeedsModel;
import com.obtezo.comicreader.feedly.construct.Feed;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class TopComicsTest extends ReaderTestBase
{
    /** Titles in the action bar's list, then the titles of the stored subscriptions. */
    private String listedAndStored()
    {
        // The spinner is found by walking the window's view tree.
        SpinnerAdapter list = navigationList(mActivity.getWindow().getDecorView()).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
        {
            // String.valueOf, since the adapter hands items back as Object.
            titles.add(String.valueOf(list.getItem(i)));
        }
        List<String> stored = new ArrayList<String>();
        // A new DatabaseHandler reads what was stored, not the model's list in memory.
        for (Feed feed : new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllFeeds())
        {
            stored.add(feed.getTitle());
        }
        // For example "[Top Comics, xkcd] [xkcd]" with only xkcd subscribed.
        return titles + " " + stored;
    }

    @Test
    public void startsOnTopComicsWithTheWebComicsOfTheBundledList() throws Exception
    {
        launch();
        // At launch, position 0 of the list is chosen and shows Top Comics.
        assertTrue(mActivity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content) instanceof TopComicsFragment);
        assertEquals("Top Comics", mActivity.getTitle());
        ListView list = topComics();
        List<String> rows = new ArrayList<String>();
        // Only rows laid out on screen are children of the list; the assertion below expects all
        // five.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.feedName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.feedUrl)).getText());
            assertNotNull(row.findViewById(R.id.feedIcon));
            assertFalse(((CheckBox) row.findViewById(R.id.checkSubscribed)).isChecked());
        }
        // Ars Technica is not tagged as a web comic; the others are, in four spellings.
        assertEquals("[xkcd https://xkcd.com/, Questionable Content https://www.questionablecontent.net/,"
                + " Saturday Morning Breakfast Cereal https://www.smbc-comics.com/,"
                + " Dinosaur Comics , Penny Arcade https://www.penny-arcade.com/]", rows.toString());
    }

    @Test
    public void anEntryWithoutVisualUrlShowsThePlaceholderAndNoWebsite() throws Exception
    {
        launch();
        // Row 3 is Dinosaur Comics, whose search result has neither a website nor a visual URL.
        View row = topComics().getChildAt(3);
        assertEquals("Dinosaur Comics", ((TextView) row.findViewById(R.id.feedName)).getText());
        ImageView icon = (ImageView) row.findViewById(R.id.feedIcon);
        // No icon is set, and the placeholder is the view's background.
        assertNull(icon.getDrawable());
        assertNotNull(icon.getBackground());
    }

    @Test
    public void checkingSubscribesAndUncheckingUnsubscribes() throws Exception
    {
        launch();
        checkBoxOf("xkcd").performClick();
        idle();
        assertEquals("[Top Comics, xkcd] [xkcd]", listedAndStored());
        checkBoxOf("xkcd").performClick();
        idle();
        assertEquals("[Top Comics] []", listedAndStored());
        // Unsubscribing removes the feed's row from the database, not just its title.
        assertNull(new DatabaseHandler(RuntimeEnvironment.getApplication()).getFeed(XKCD));
    }

    @Test
    public void aRowTapTogglesTheSubscription() throws Exception
    {
        launch();
        ListView list = topComics();
        // Row 4, Penny Arcade; tapping the row toggles the same subscription that the checkbox
        // does.
        list.performItemClick(list.getChildAt(4), 4, 0);
        idle();
        assertTrue(checkBoxOf("Penny Arcade").isChecked());
        assertEquals("[Top Comics, Penny Arcade] [Penny Arcade]", listedAndStored());
        list.performItemClick(list.getChildAt(4), 4, 0);
        idle();
        assertFalse(checkBoxOf("Penny Arcade").isChecked());
        assertEquals("[Top Comics] []", listedAndStored());
    }

    @Test
    public void subscriptionsSurviveARestart() throws Exception
    {
        launch();
        checkBoxOf("Questionable Content").performClick();
        // Finishing and clearing the model's singleton make the second launch read the
        // subscriptions from the database alone.
        mActivity.finish();
        ReflectionHelpers.setStaticField(SubscribedFeedsModel.class, "mInstance", null);
        launch();
        assertTrue(checkBoxOf("Questionable Content").isChecked());
        assertEquals("[Top Comics, Questionable Content] [Questionable Content]", listedAndStored());
    }

    @Test
    public void choosingAFeedOpensItAndTopComicsComesBack() throws Exception
    {
        launch();
        checkBoxOf("xkcd").performClick();
        idle();
        // Position 1 is the first subscribed feed.
        Fragment feed = choose(1);
        assertTrue(feed instanceof ShowEntriesActivity);
        // The fragment gets the feed's id through its arguments.
        assertEquals(XKCD, feed.getArguments().getString(ShowEntriesActivity.EXTRA_FEED_ID));
        // Top Comics is chosen as the feed's comics arrive, before they are shown.
        navigationList(mActivity.getWindow().getDecorView()).setSelection(0, false);
        // Not waitFor: the main looper must not run until Top Comics is chosen.
        for (int i = 0; EntryModel.getInstance().getEntryList(XKCD) == null; i++)
        {
            // A thousand waits of ten milliseconds bound the loop at about ten seconds.
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
        }
        // Gives the background fetch time to post its results before the main looper runs.
        Thread.sleep(100);
        // Running the looper delivers both the choice of Top Comics and the feed's results; Top
        // Comics must remain on screen.
        assertTrue(choose(0) instanceof TopComicsFragment);
        assertTrue(checkBoxOf("xkcd").isChecked());
        assertFalse(checkBoxOf("Penny Arcade").isChecked());
    }

    @Test
    public void unsubscribingFromAllLeavesNoFeed() throws Exception
    {
        launch();
        checkBoxOf("xkcd").performClick();
        checkBoxOf("Penny Arcade").performClick();
        idle();
        // Clears every subscription through the model rather than through the rows.
        SubscribedFeedsModel.getInstance().unsunbscribeAllFeeds();
        idle();
        assertEquals("[Top Comics] []", listedAndStored());
        // The model's own check agrees with the list and the database.
        assertFalse(SubscribedFeedsModel.getInstance().isFeedIdSubscribed(XKCD));
    }

    @Test
    public void aSecondSubscriptionToTheSameFeedIsIgnored() throws Exception
    {
        launch();
        checkBoxOf("xkcd").performClick();
        // A second Feed with the same id XKCD; the list and the database still hold one xkcd.
        SubscribedFeedsModel.getInstance().addSubscription(new Feed("xkcd", null, XKCD, null));
        idle();
        assertEquals("[Top Comics, xkcd] [xkcd]", listedAndStored());
    }
}
