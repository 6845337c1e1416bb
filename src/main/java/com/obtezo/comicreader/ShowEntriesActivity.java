/*
 * Shows one feed's comic entries as pages the user swipes through, one image per page.
 * onCreateView reads the feed id from the arguments and gets the entry list from the EntryModel
 * singleton on a worker thread, fetching it first if the model has none. It hands the list to
 * SectionsPagerAdapter on the UI thread, and a local broadcast receiver reloads the list whenever
 * an entry-list update arrives. The adapter builds one ComicEntryFragment per entry and asks the
 * model for more entries near the end of the list. Each ComicEntryFragment loads its image through
 * Picasso, retrying on failure, and offers save and share actions. A static map keeps the last
 * page per feed: it is written in onStop and read once the list has loaded.
 */
package com.obtezo.comicreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.obtezo.comicreader.datamodel.EntryModel;
import com.obtezo.comicreader.feedly.construct.Entry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ShowEntriesActivity extends SherlockFragment
{
    /**
     * Argument key under which the creator must put the feed id; onCreateView reads it from
     * getArguments, which therefore must not be null.
     */
    public static final String EXTRA_FEED_ID = "extra_feed_id";
    /**
     * Last shown page index per feed id. It is static, so it outlives this fragment and is shared
     * by every instance in the process.
     */
    private static HashMap<String, Integer> sStateMap = new HashMap<String, Integer>();
    SectionsPagerAdapter mAdapter;
    ViewPager mPager;
    View mProgressBar;
    private String mFeedId;
    private BroadcastReceiver mEntryListReceiver;

    public ShowEntriesActivity()
    {

    }

    public void onStop()
    {
        super.onStop();
        // Records the current page under this feed's id, so a later instance for the same feed
        // reopens at that page.
        sStateMap.put(mFeedId, mPager.getCurrentItem());
    }

    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; without it the receiver would keep
        // reloading into a fragment whose views are gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mEntryListReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.activity_show_entries, container, false);

        mProgressBar = rootView.findViewById(R.id.progressBar);
        Bundle arguments = getArguments();
        mFeedId = arguments.getString(ShowEntriesActivity.EXTRA_FEED_ID);
        setHasOptionsMenu(true);
        // The entry list is fetched off the UI thread because fetchEntryList can do network I/O;
        // results are handed back through the activity's runOnUiThread, and dropped there when the
        // user has left the feed meanwhile.
        final Activity activity = getActivity();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A null list means the model has nothing cached for this feed, so it is
                    // fetched first; a cached list is shown without a fetch.
                    if (EntryModel.getInstance().getEntryList(mFeedId) == null)
                    {
                        EntryModel.getInstance().fetchEntryList(mFeedId);
                    }
                    final List<Entry> entryList = EntryModel.getInstance().getEntryList(mFeedId);
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The fragment may have been detached while the worker ran;
                            // getActivity is then null and the result is dropped.
                            if (getActivity() == null)
                            {
                                return;
                            }
                            mProgressBar.setVisibility(View.GONE);
                            // Runs after onCreateView has returned, so mAdapter and mPager are
                            // already set by the time this posts to the UI thread. A feed that
                            // was busy has no list yet: the receiver below gets it when it comes.
                            if (entryList != null)
                            {
                                mAdapter.setEntryList(entryList);
                            }
                            Picasso.with(getActivity());
                            // Restore the page last shown for this feed
                            Integer prevState = sStateMap.get(mFeedId);
                            if (prevState != null)
                            {
                                // Jumps without the scroll animation; for example, a feed left on
                                // page 7 reopens straight at page 7.
                                mPager.setCurrentItem(prevState, false);
                            }

                        }
                    });

                }
                catch (IOException e)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getActivity() == null)
                            {
                                return;
                            }
                            // On an IOException the user gets a dismissible cannot-connect dialog,
                            // and the progress bar stays visible.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.cannot_connect_title))
                                    .setMessage(
                                            getResources().getString(R.string.cannot_connect_message))
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }

                                    }).show();
                        }
                    });
                }
            }
        }).start();

        // Any "entryListUpdated" broadcast, such as one that follows a background fetch started by
        // the adapter, reloads the list from the model, until onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mEntryListReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        // A broadcast sent before onDestroyView still arrives after it.
                        if (getActivity() == null)
                        {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The broadcast carries nothing used here; this fragment's own
                                // feed list is read again from the model.
                                List<Entry> entryList = EntryModel.getInstance().getEntryList(
                                        mFeedId);
                                mAdapter.setEntryList(entryList);
                            }
                        });
                    }
                }, new IntentFilter(EntryModel.ENTRY_LIST_UPDATED));

        mPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // Keeps three pages on each side of the current one, so up to seven comic pages hold views
        // and images at once.
        mPager.setOffscreenPageLimit(3);
        // Starts empty, so getCount is 0 until setEntryList is called by the loader thread or the
        // receiver.
        mAdapter = new SectionsPagerAdapter(getFragmentManager(), new ArrayList<Entry>(), mFeedId);
        mPager.setAdapter(mAdapter);
        return rootView;
    }

    public static class ComicEntryFragment extends SherlockFragment
    {
        /**
         * Because mRetries starts at 0 and the check is mRetries <= MAX_RETRIES, a failing URL is
         * reloaded three times (at counts 0, 1 and 2), each 2000 ms after a failure, before the
         * failed placeholder shows.
         */
        private static final int MAX_RETRIES = 2;
        public static final String ARG_COMIC_URL = "comic_url";
        /**
         * Set only when Picasso delivers the image; saveToDisk, and so share, depend on it being
         * non-null.
         */
        Bitmap mBitmap;
        ImageView mImageView;
        /**
         * Kept in a field because Picasso holds a Target only weakly; a local variable could be
         * collected before the image arrives.
         */
        Target mTarget;
        String mUrl;
        int mRetries = 0;

        public ComicEntryFragment()
        {
            // Lets each page take part in menu creation, which onCreateOptionsMenu then limits to
            // the visible page.
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
        {
            // The pages of a feed that was left stay in the activity's fragment manager, off
            // screen; like the menu, the actions belong to the page on screen.
            if (!isVisible())
            {
                return false;
            }
            boolean handled = true;
            switch (item.getItemId())
            {
                case R.id.action_save:

                    saveToDisk();
                    break;

                case R.id.action_share:
                    share();
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
            }
            return handled;
        }

        public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
                                        com.actionbarsherlock.view.MenuInflater inflater)
        {
            if (isVisible())
            {
                // Only the page on screen adds the save and share items, so pages kept alive off
                // screen don't add duplicates.
                inflater.inflate(R.menu.main, menu);
            }
        }

        @Override
        public final View onCreateView(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState)
        {
            Bundle arguments = getArguments();
            String url = arguments.getString(ComicEntryFragment.ARG_COMIC_URL);
            View rootView = inflater.inflate(R.layout.comic_fragment, container, false);
            mImageView = (ImageView) rootView.findViewById(R.id.comic_image);
            // A loading placeholder stays until onBitmapLoaded or the final failure replaces it.
            mImageView.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.loadingtext));

            mTarget = new Target()
            {

                @Override
                public void onBitmapFailed(Drawable errorDrawable)
                {
                    if (mRetries <= MAX_RETRIES)
                    {
                        mRetries++;
                        new Handler().postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                if (getActivity() != null)
                                {
                                    // Reloads into the same target, so a further failure comes
                                    // back to this callback and counts toward the same mRetries.
                                    Picasso.with(getActivity()).load(mUrl).into(mTarget);
                                }
                            }
                        }, 2000);
                    }
                    else
                    {
                        // This can run after the fragment has left its activity, hence the null
                        // checks.
                        if (mImageView != null && getActivity() != null)
                        {
                            mImageView.setImageBitmap(BitmapFactory.decodeResource(getActivity()
                                    .getResources(), R.drawable.failedtext));
                        }
                    }
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                {
                    mBitmap = bitmap;
                    mImageView.setImageBitmap(mBitmap);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable)
                {

                }

            };

            // Must be set before the load, because the retries reload from mUrl.
            mUrl = url;
            Picasso.with(getActivity()).load(mUrl).into(mTarget);

            return rootView;
        }

        /**
         * Writes the loaded bitmap as JPEG into Pictures/MyWebComicReader and registers it with
         * MediaStore. Returns the absolute path, or null when no bitmap has loaded yet or the file
         * can't be written.
         */
        private String saveToDisk()
        {
            String filePath = null;

            if (mBitmap != null)
            {
                File path = new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        + "/MyWebComicReader/");
                path.mkdirs();
                File file;
                FileOutputStream fOut = null;
                String urlParts[] = mUrl.split("/");
                // Worked example: a URL ending in "/comics/strip.png" gives "strip.png" as the
                // last part and "strip" as imgName; a last part without a dot is kept whole.
                String imgName = urlParts[urlParts.length - 1].split("\\.")[0];
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date now = new Date();
                String strDate = sdf.format(now);
                // The 14-digit timestamp, running from year to second, makes saves of the same
                // strip in different seconds land in different files named like "strip
                // <timestamp>.jpg".
                file = new File(path, String.format("%s %s.jpg", imgName, strDate));
                try
                {
                    fOut = new FileOutputStream(file);
                    // JPEG at quality 90; the toast appears only when compress reports success.
                    if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut))
                    {
                        Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
                finally
                {
                    // Runs after both success and failure; a flush or close error is only logged.
                    if (fOut != null)
                    {
                        try
                        {
                            fOut.flush();
                            fOut.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // Tell the media scanner about the new file so that it is immediately available
                // to the user.
                final String mimeType = "image/jpeg";
                // Capacity 3 matches the three columns put below.
                ContentValues values = new ContentValues(3);
                values.put(MediaStore.Images.Media.TITLE, imgName);
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                // The DATA column gives the absolute path, so the media store indexes the file
                // where it was written.
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                ContentResolver contentResolver = getActivity().getContentResolver();

                Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                contentResolver.insert(base, values);
                filePath = file.getAbsolutePath();
            }
            else
            {
                // Reached when no image has loaded yet; the method then returns null.
                Toast.makeText(getActivity(), "An error occured", Toast.LENGTH_SHORT).show();
            }

            return filePath;

        }

        private void share()
        {
            // Each share writes a new copy through saveToDisk; nothing is sent when that returns
            // null.
            String filePath = saveToDisk();
            if (filePath != null)
            {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                startActivity(Intent.createChooser(share, "Share Image"));
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys pages that leave the offscreen range and recreates them
     * through getItem, so getItem may run more than once for the same index.
     */
    static class SectionsPagerAdapter extends FragmentStatePagerAdapter
    {
        List<Entry> mEntryList;
        String mFeedId;

        public SectionsPagerAdapter(FragmentManager fm, List<Entry> entryList, String feedId)
        {
            super(fm);
            mEntryList = entryList;
            mFeedId = feedId;
        }

        @Override
        public final Fragment getItem(int i)
        {
            Fragment fragment = new ComicEntryFragment();
            Bundle args = new Bundle();
            // The fragment loads this entry's URL in its own onCreateView.
            args.putString(ComicEntryFragment.ARG_COMIC_URL, mEntryList.get(i).getUrl());
            fragment.setArguments(args);
            // Near the end of the list: fetch more entries in the background
            if (i > mEntryList.size() - 5)
            {
                new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            EntryModel.getInstance().fetchEntryList(mFeedId);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                    }

                }).start();
            }
            return fragment;
        }

        @Override
        public final int getCount()
        {
            // Counts the list most recently given to setEntryList, or the empty list from
            // construction.
            return mEntryList.size();
        }

        public void setEntryList(List<Entry> newEntryList)
        {
            // Stores the given list itself rather than a copy; notifyDataSetChanged makes the
            // pager read getCount and the pages again.
            mEntryList = newEntryList;
            notifyDataSetChanged();
        }
    }
}
