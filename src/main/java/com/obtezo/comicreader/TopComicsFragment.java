/*
 * Lists the web comics from a JSON file bundled in the app's assets and lets the user subscribe to
 * them with a checkbox per row. onCreateView reads the whole file and keeps only the results whose
 * tags mark them as a web comic, turning each into a Feed. It then shows them through
 * TopComicsAdapter. Each row's checkbox starts from SubscribedFeedsModel's current state, and
 * changes to it call that model's add or remove method. Tapping anywhere on a row toggles its
 * checkbox, so a tap follows the same path as a direct check.
 */
package com.obtezo.comicreader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.picasso.Picasso;
import com.obtezo.comicreader.datamodel.SubscribedFeedsModel;
import com.obtezo.comicreader.feedly.construct.Feed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopComicsFragment extends SherlockFragment
{
    ListView mTopComicListView;

    public TopComicsFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View topComicView = inflater.inflate(R.layout.fragment_top_comics, container, false);
        mTopComicListView = (ListView) topComicView.findViewById(R.id.topComicsListView);
        List<Feed> topComicList = new ArrayList<Feed>();
        try
        {
            InputStream inStream = getSherlockActivity().getAssets().open("topWebComics.json");
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inStream));
            StringBuilder responseStrBuilder = new StringBuilder();
            // Reads the whole asset into one string. Line breaks are dropped, which JSON parsing
            // doesn't need.
            for (;;)
            {
                String inputStr = streamReader.readLine();
                if (inputStr == null)
                    break;
                responseStrBuilder.append(inputStr);
            }
            streamReader.close();
            JSONObject jsonFile = new JSONObject(responseStrBuilder.toString());
            // Expects a top-level object whose "results" array holds objects with "deliciousTags",
            // "title" and "feedId".
            JSONArray comicsArray = jsonFile.getJSONArray("results");
            for (int i = 0; i < comicsArray.length(); i++)
            {
                JSONObject feedObject = (JSONObject) comicsArray.get(i);
                JSONArray tags = feedObject.getJSONArray("deliciousTags");
                boolean isComic = false;
                for (int k = 0; k < tags.length(); k++)
                {
                    String tag = tags.getString(k);
                    // Four spellings count as a web comic tag, compared without regard to case;
                    // the first match ends the tag scan.
                    if (tag.equalsIgnoreCase("webcomic") || tag.equalsIgnoreCase("web comic")
                            || tag.equalsIgnoreCase("webcomics") || tag.equalsIgnoreCase("web comics"))
                    {
                        isComic = true;
                        break;
                    }
                }
                if (isComic)
                {
                    Feed f = new Feed();
                    // Title and feedId are required: if either is missing, the outer catch ends
                    // the whole loop, and feeds added before that are still listed.
                    f.setTitle(feedObject.getString("title"));
                    f.setFeedId(feedObject.getString("feedId"));

                    try
                    {
                        // visualUrl and website are optional. A missing visualUrl also skips
                        // reading website, since the try stops at the first throw, but the feed is
                        // still added.
                        f.setVisualUrl(feedObject.getString("visualUrl"));
                        f.setUrl(feedObject.getString("website"));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    topComicList.add(f);
                }
                // Logs every result, comic or not.
                Log.d("TopComics", feedObject.getString("title"));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Runs even after a read or parse failure, so the list may be partial or empty.
        mTopComicListView.setAdapter(new TopComicsAdapter(getSherlockActivity(), topComicList));
        mTopComicListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                CheckBox checkSubscribed = (CheckBox) view.findViewById(R.id.checkSubscribed);
                // Tapping a row toggles the checkbox, whose listener subscribes or unsubscribes.
                checkSubscribed.toggle();
            }
        });

        return topComicView;
    }

    public void onStart()
    {
        super.onStart();
        // Set on every start, so the title returns when the user navigates back to this fragment.
        getActivity().setTitle("Top Comics");
    }

    public static class TopComicsAdapter extends BaseAdapter
    {
        Context mContext;
        List<Feed> mFeedList;

        public TopComicsAdapter(Context context, List<Feed> feedList)
        {
            mContext = context;
            mFeedList = feedList;
        }

        @Override
        public int getCount()
        {
            // A null list counts as empty rather than throwing.
            return mFeedList == null ? 0 : mFeedList.size();
        }

        public void setData(List<Feed> newData)
        {
            mFeedList = newData;
            notifyDataSetChanged();
        }

        @Override
        public Feed getItem(int i)
        {
            return mFeedList.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final Feed currentFeed = mFeedList.get(position);
            // A new row is inflated on each call; convertView is not used.
            View rowView = inflater.inflate(R.layout.feed_top_comics_entry, parent, false);
            TextView t = (TextView) rowView.findViewById(R.id.feedName);
            t.setText(currentFeed.getTitle());
            t = (TextView) rowView.findViewById(R.id.feedUrl);
            t.setText(currentFeed.getUrl());
            Picasso.with(mContext).load(currentFeed.getVisualUrl())
                    .into((ImageView) rowView.findViewById(R.id.feedIcon));
            CheckBox cb = (CheckBox) rowView.findViewById(R.id.checkSubscribed);
            // The stored state is applied before the listener is attached, so showing it doesn't
            // call addSubscription or removeSubscription.
            cb.setChecked(SubscribedFeedsModel.getInstance().isFeedIdSubscribed(currentFeed.getFeedId()));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // currentFeed is the feed of this row, captured when the row was built, so the
                    // change applies to the feed shown in it.
                    if (isChecked)
                    {
                        SubscribedFeedsModel.getInstance().addSubscription(currentFeed);
                    }
                    else
                    {
                        SubscribedFeedsModel.getInstance().removeSubscription(currentFeed);
                    }
                }
            });

            return rowView;
        }

    }
}
