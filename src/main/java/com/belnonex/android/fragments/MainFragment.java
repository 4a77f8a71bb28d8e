/*
 * Home screen with a grid of business categories plus menu, call and search buttons. Each action
 * that needs the user's city checks UserLocation.getCity() first. When no city is set, the same
 * action is passed as a callback to UserLocation.setCity instead of running at once. Grid clicks
 * pass the item id on as the business type.
 */
package com.belnonex.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belnonex.android.Config;
import com.belnonex.android.MainActivity;
import com.belnonex.android.R;
import com.belnonex.android.adapters.MainAdapter;
import com.belnonex.android.db.tables.City;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.UserLocation;
import com.belnonex.android.utils.PhoneUtils;

public class MainFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.main, container, false);
		mType = Config.FTYPE_MAIN;

		GridView gridView = (GridView)view.findViewById(R.id.main_grid);
		gridView.setAdapter(new MainAdapter(getActivity()));
		gridView.setOnItemClickListener(this);

		view.findViewById(R.id.main_btn_menu).setOnClickListener(this);

		view.findViewById(R.id.main_call).setOnClickListener(this);
		view.findViewById(R.id.main_search).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.main_btn_menu:
				((MainActivity)getActivity()).openMenu();
			break;

			case R.id.main_call:
				// The call button is reported to analytics as item 0.
				Analytics.mainFragmentClick(0);

				City city = UserLocation.getCity();

				if(city != null)
				{
					PhoneUtils.call(getActivity(), city.phone);
				}
				else
				{
					// With no city, the call is made from the callback, which reads the phone
					// number of the city set by then.
					UserLocation.setCity(new Runnable() {
						@Override
						public void run()
						{
							PhoneUtils.call(getActivity(), UserLocation.getCity().phone);
						}
					});
				}
			break;

			case R.id.main_search:
				openSearch();
			break;
		}
	}

	private void openSearch()
	{
		// Declared final so the callback below can use it; search opens with an empty bundle.
		final Bundle bundle = new Bundle();

		if(UserLocation.getCity() != null)
			needOpenFragment(Config.FTYPE_SEARCH, bundle);
		else
		{
			UserLocation.setCity(new Runnable() {
				public void run()
				{
					needOpenFragment(Config.FTYPE_SEARCH, bundle);
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, final long id)
	{
		Analytics.mainFragmentClick((int)id);

		final Bundle bundle = new Bundle();
		// The grid item id is used as the business type.
		bundle.putInt(Config.BUNDLE_BUSINESS_TYPE, (int)id);

		if(UserLocation.getCity() != null)
		{
			// Positive ids open the list of businesses of that type, while 0 or a negative id
			// opens the FTYPE_FSERVICE screen; for example, id 3 opens a list and id 0 does not.
			needOpenFragment(id > 0 ? Config.FTYPE_BSN_LIST : Config.FTYPE_FSERVICE, bundle);
		}
		else
		{
			UserLocation.setCity(new Runnable() {
				public void run()
				{
					needOpenFragment(id > 0 ? Config.FTYPE_BSN_LIST : Config.FTYPE_FSERVICE, bundle);
				}
			});
		}
	}
}
