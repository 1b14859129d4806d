/*
 * Searchable list screen: it receives a hint, a list of ZalrafenSearchObject and an optional
 * starting query as intent extras, and shows the list under a SearchView. Each text change passes
 * the trimmed query to the inner adapter, which refills the displayed list with items whose value
 * contains it, ignoring case. Tapping a row returns that item's value, group and child positions
 * and direct link flag with RESULT_OK. The activity's list field and the adapter's displayed list
 * are the same object, which keeps tap positions in step with the filtered rows.
 */
package com.zalrafen.global.ZalrafenSearch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;
import java.util.Locale;

public class ZalrafenSearchView extends ZalrafenForm implements SearchView.OnQueryTextListener
{
    private CharSequence queryHint = "";
    private CharSequence query = "";

    private SearchView searchView;
    private ListView listView;

    private ArrayList<ZalrafenSearchObject> fullSearchableList;

    private SearchViewListAdapter searchViewListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setScreen()
    {
        setContentView(R.layout.zalrafen_search_view);

        Bundle bundle = getIntent().getExtras();

        // getCharSequence returns null for a missing key, and bindData checks for that before use.
        queryHint = bundle.getCharSequence("queryHint");
        // The list must be an ArrayList of ZalrafenSearchObject; when the key is missing, no
        // adapter is set in bindData.
        fullSearchableList = (ArrayList<ZalrafenSearchObject>) bundle.getSerializable("fullSearchableList");
        query = bundle.getCharSequence("query");
    }

    @Override
    public void initializeControls()
    {
        searchView = (SearchView) findViewById(R.id.searchView);
        listView = (ListView) findViewById(R.id.listView);
    }

    @Override
    protected void startEventHandlers()
    {
        // There are no null checks here, so both views must have been found in initializeControls.
        searchView.setOnQueryTextListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent returnIntent = new Intent();
                // Indexes the activity's list, which the adapter filters in place, so position
                // matches the tapped row. For example, the list Apple, Banana filtered by "an"
                // becomes Banana alone, and position 0 returns Banana.
                returnIntent.putExtra("selectedQuery", fullSearchableList.get(position).getItemValue());
                returnIntent.putExtra("groupPosition", fullSearchableList.get(position).getOriginalListGroupPosition());
                returnIntent.putExtra("childPosition", fullSearchableList.get(position).getOriginalListChildPosition());
                returnIntent.putExtra("directLink", fullSearchableList.get(position).isDirectLink());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    protected void bindData()
    {
        if (queryHint != null) searchView.setQueryHint(queryHint);

        if (fullSearchableList != null)
        {
            searchViewListAdapter = new SearchViewListAdapter(this, fullSearchableList);
            listView.setAdapter(searchViewListAdapter);
        }

        // Runs after the adapter is set because setting the text fires onQueryTextChange, which
        // filters nothing while the adapter is null.
        if (query != null) searchView.setQuery(query, true);

        searchView.requestFocus();
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Returning false leaves submission to SearchView's default handling; filtering already
        // happens on each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Because of the trim, "  an " filters the same as "an".
        if (searchViewListAdapter != null) searchViewListAdapter.filterResults(newText.trim());

        return false;
    }

    private class SearchViewListAdapter extends BaseAdapter
    {
        private LayoutInflater layoutInflater;
        private ArrayList<ZalrafenSearchObject> queriedSearchList;
        private ArrayList<ZalrafenSearchObject> fullSearchableList;

        public SearchViewListAdapter(Context context, ArrayList<ZalrafenSearchObject> fullSearchableList)
        {
            layoutInflater = LayoutInflater.from(context);
            // Not copied: this is the activity's list, and filtering clears and refills it. The
            // copy below keeps every item so later queries can widen the results again.
            this.queriedSearchList = fullSearchableList;
            this.fullSearchableList = new ArrayList<>(fullSearchableList);
        }

        @Override
        public int getCount()
        {
            return queriedSearchList.size();
        }

        @Override
        public Object getItem(int i)
        {
            return queriedSearchList.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder holder;

            // Row views are recycled through the holder, so the two labels are looked up only when
            // a row is first inflated.
            if (view == null)
            {
                holder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.zalrafen_search_item, null);
                holder.itemType = (TextView) view.findViewById(R.id.itemType);
                holder.itemValue = (TextView) view.findViewById(R.id.itemValue);

                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            holder.itemType.setText(queriedSearchList.get(position).getItemType());
            holder.itemValue.setText(queriedSearchList.get(position).getItemValue());

            return view;
        }

        public void filterResults(String searchValue)
        {
            // An empty query leaves the displayed list empty rather than showing every item.
            queriedSearchList.clear();

            if (searchValue.length() != 0)
            {
                // Lowercasing both sides in the default locale makes the match case-insensitive,
                // so "APP" matches "apple".
                for (int j = 0; j < fullSearchableList.size(); j++)
                    if (fullSearchableList.get(j).getItemValue().toLowerCase(Locale.getDefault()).contains(searchValue.toLowerCase(Locale.getDefault())))
                        queriedSearchList.add(fullSearchableList.get(j));
            }

            // Tells the ListView to redraw from the refilled list.
            notifyDataSetChanged();
        }

        private class ViewHolder
        {
            TextView itemType;
            TextView itemValue;
        }
    }
}
