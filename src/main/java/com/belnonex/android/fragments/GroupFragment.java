/*
 * Lists the items of a group of businesses and opens a business screen from it. onCreateView
 * starts loadGroup, whose thread fetches the group through Connect with GroupParser and then posts
 * init to the list view. init reads the first item and the full item list from the local database,
 * fills the adapter and wires the clicks. When the group has exactly one item, that business opens
 * straight away.
 */
package com.belnonex.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.adapters.GroupListAdapter;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.GroupItem;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.utils.ParserUtils;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.sql.SQLException;
import java.util.List;

public class GroupFragment extends BaseFragment
{
	/**
	 * First stored group item, used when the list has a single entry.
	 */
	private GroupItem mFirstItem;
	private List<GroupItem> groupItems;
	private GroupListAdapter adapter;
	private ListView groupListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.group, container, false);
        groupListView = (ListView) view.findViewById(R.id.group_list);

        // init follows the load, so the list reads the group and items this load has just stored.
        loadGroup();
		return view;
	}
	
	private void init()
	{
		try
		{
			mFirstItem = OrmHelperFactory.getHelper().getGroupItemDao().getGroupItem();
		}
		catch(SQLException e)
		{
			// A database error here is only printed and leaves the field unchanged, which is null
			// on the first load.
			e.printStackTrace();
		}
		
		try
		{
			groupItems = OrmHelperFactory.getHelper().getGroupItemDao().getList();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}

		// The adapter is built after both reads, so it shows whatever the database held once the
		// load returned.
		adapter = new GroupListAdapter(getActivity(), groupItems);
		groupListView.setAdapter(adapter);

		// A group with a single business opens that business directly
		if(adapter.getCount() == 1)
		{
			Bundle bundle = new Bundle();
			bundle.putLong(Config.BUNDLE_BUSINESS_ID, mFirstItem.business_id);
			bundle.putInt(Config.BUNDLE_BUSINESS_TYPE, (int)mFirstItem.business_type_id);
			needOpenFragment(Config.FTYPE_BSN, bundle);
		}

		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows reporting a negative id are ignored.
                if (id >= 0)
                {
                    // The item is taken from the adapter by position, and its business id and type
                    // go to the business screen.
                    GroupItem groupItem = (GroupItem) groupListView.getAdapter().getItem(position);

                    Bundle bundle = new Bundle();
                    bundle.putLong(Config.BUNDLE_BUSINESS_ID, groupItem.business_id);
                    bundle.putInt(Config.BUNDLE_BUSINESS_TYPE, (int)groupItem.business_type_id);
                    needOpenFragment(Config.FTYPE_BSN, bundle);
                }
            }
        });
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Sets a fixed title and turns off home/up, so this screen shows no back arrow in the
		// action bar.
		getActivity().getActionBar().setTitle("Киссатэн");
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		getActivity().getActionBar().setHomeButtonEnabled(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.group_menu, menu);
	}

    // Loads the group on a background thread, then builds the list from the database on the main thread
    private void loadGroup()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Connect.loadGroup(new GroupParser());
                // init touches the list view, so it is posted to the view's thread after the load
                // call returns; it runs even when the load reported an error.
                groupListView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        init();
                    }
                });
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Parses a response whose "data" object carries the group and an "items" array. The group and
     * each item are handed to ParserUtils. It runs on the loader thread that loadGroup starts.
     */
    public class GroupParser implements IResponseParser
    {
        @Override
        public void parse(Object response, String url)
        {
            JsonObject group = JsonObject.readFrom((String)response).get("data").asObject();

            ParserUtils.parseGroup(group);

            JsonArray array = group.get("items").asArray();

            for(JsonValue bsnItem : array)
            {
                JsonObject object = bsnItem.asObject();

                ParserUtils.parseGroupItem(object);
            }
        }

        /**
         * Errors are ignored; init still runs afterwards and shows whatever is already stored.
         */
        @Override
        public void error(int errorCode)
        {
        }
    }
}
