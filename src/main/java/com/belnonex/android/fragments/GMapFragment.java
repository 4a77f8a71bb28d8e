/*
 * Shows businesses as markers on a Google map and opens a business screen when a marker's info
 * window is tapped. onActivityCreated reads a start point, zoom, mode (BUSINESS_LIST, BUSINESS or
 * ALL) and a value from the arguments or saved state. It then centres the camera and draws markers
 * from the local database through setMarker, which records each marker id against its business id
 * in mData for the click handler. In ALL mode it also starts six background downloads, one per
 * business type, and each successful one posts refresh to the main thread, which clears the map
 * and redraws every business of the user's city. onSaveInstanceState writes the current camera
 * target back into the kept bundle, so a recreated fragment reopens at that spot.
 */
package com.belnonex.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnonex.android.Config;
import com.belnonex.android.MainActivity;
import com.belnonex.android.R;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.Business;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.managers.UserLocation;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.utils.ParserUtils;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class GMapFragment extends SupportMapFragment
{
	/**
	 * Values of the bundle's BUNDLE_TYPE entry that choose which businesses onActivityCreated
	 * draws; any other value, including 0 when the entry is missing, draws no markers.
	 */
	public static final int BUSINESS_LIST = 1;
	public static final int BUSINESS = 2;
	public static final int ALL = 3;

	/**
	 * Created in onCreateView on the main thread, so runnables that the download threads post to
	 * it run on that thread.
	 */
	private Handler mUIHandler;
	/**
	 * Copy of the arguments or saved state; refresh reads the mode from it and onSaveInstanceState
	 * updates the position in it before copying it out.
	 */
	private Bundle mSaveBundle;
	private String className;
	/**
	 * Maps a marker id to a business id; setMarker fills it and the info window click reads it.
	 */
	private HashMap<String, Long> mData;
	/**
	 * Fragment type reported to MainActivity in onResume.
	 */
	private int mType;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		className = "GMapFragment";

		Logger.trace(className + ".onCreate()");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The instance survives configuration changes, so its fields stay set while the view is
		// rebuilt.
		setRetainInstance(true);
		mUIHandler = new Handler();

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		float latitude, longitude;
		int zoom, type;
		long value;

		// On first creation the arguments supply the state; after recreation the saved bundle
		// does, and it holds the last camera target stored by onSaveInstanceState.
		if(savedInstanceState == null)
			mSaveBundle = (Bundle)getArguments().clone();
		else
			mSaveBundle = (Bundle)savedInstanceState.clone();

		latitude = mSaveBundle.getFloat(Config.BUNDLE_LATITUDE);
		longitude = mSaveBundle.getFloat(Config.BUNDLE_LONGITUDE);
		zoom = mSaveBundle.getInt(Config.BUNDLE_ZOOM);
		type = mSaveBundle.getInt(Config.BUNDLE_TYPE);
		value = mSaveBundle.getLong(Config.BUNDLE_VALUE);

		mType = Config.FTYPE_MAP;
		mData = new HashMap<String, Long>();
		GoogleMap map = getMap();
		// Starts from an empty map so no markers from an earlier view remain.
		map.clear();
		map.setMyLocationEnabled(true);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker)
			{
				// mData links the tapped marker to its business; the id still goes into the bundle
				// when the lookup below fails, and the bundle then has no business type.
				long businessId = mData.get(marker.getId());
				Bundle bundle = new Bundle();

				try
				{
					Business business = OrmHelperFactory.getHelper().getBusinessDAO().queryForId(businessId);

					Analytics.mapOpenBusiness(business.type);
					bundle.putInt(Config.BUNDLE_BUSINESS_TYPE, business.type);
				}
				catch(SQLException e)
				{
					Logger.traceException(className, "onInfoWindowClick() exception =", e);
				}

				bundle.putLong(Config.BUNDLE_BUSINESS_ID, businessId);
				getParentActivity().openFragment(Config.FTYPE_BSN, bundle);
			}
		});

		UiSettings uiSettings = map.getUiSettings();
		uiSettings.setMyLocationButtonEnabled(true);
		uiSettings.setScrollGesturesEnabled(true);
		uiSettings.setZoomGesturesEnabled(true);
		uiSettings.setZoomControlsEnabled(true);

		// Only the start point goes into the builder, because setMarker adds no marker positions,
		// so the camera later animates to the start point.
		LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
		latLngBounds.include(new LatLng(latitude, longitude));

		switch(type)
		{
			case BUSINESS_LIST:
				try
				{
					// Here value is a business type, narrowed to int, and the list is limited to
					// the current user city.
					List<Business> list = OrmHelperFactory.getHelper().getBusinessDAO().getBusinessListByType((int)value, UserLocation.getCity().id);
					setMarkers(map, list, latLngBounds);
				}
				catch(SQLException e)
				{
					Logger.traceException(className, "onCreateView() exception =", e);
				}
			break;

			case BUSINESS:
				try
				{
					// Here value is a single business id.
					Business business = OrmHelperFactory.getHelper().getBusinessDAO().queryForId(value);
					setMarker(map, business, latLngBounds);
				}
				catch(SQLException e)
				{
					Logger.traceException(className, "onCreateView() exception =", e);
				}
			break;

			case ALL:
				try
				{
					List<Business> list = OrmHelperFactory.getHelper().getBusinessDAO().getBusinessList(UserLocation.getCity().id);
					// This only starts the downloads; this pass draws what the database already
					// holds, and each finished download redraws through refresh.
					loadData();
					setMarkers(map, list, latLngBounds);
				}
				catch(SQLException e)
				{
					Logger.traceException(className, "onCreateView() exception =", e);
				}
			break;
		}

		try
		{
			// build() throws IllegalStateException when no point was included; the exception is
			// swallowed and the camera stays where moveCamera put it.
			map.animateCamera(CameraUpdateFactory.newLatLng(latLngBounds.build().getCenter()));
		}
		catch(IllegalStateException e)
		{
		}
	}

	private void loadData()
	{
		// Starts one background download per listed type, six threads in all, and each success
		// ends in its own refresh.
		loadBusinessList(Config.BUSINESS_TYPE_BEAUTY);
		loadBusinessList(Config.BUSINESS_TYPE_CARWASH);
		loadBusinessList(Config.BUSINESS_TYPE_SERVICE_STATION);
		loadBusinessList(Config.BUSINESS_TYPE_SAUNA);
		loadBusinessList(Config.BUSINESS_TYPE_RESTAURANT);
		loadBusinessList(Config.BUSINESS_TYPE_STORE);
	}

	private void loadBusinessList(final int type)
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				Connect.loadBusinessList(new IResponseParser() {
					@Override
					public void parse(Object response, final String url)
					{
						// Runs on the worker thread: the response is read as a JSON array and each
						// element is handed to ParserUtils.parseBusiness.
						JsonArray array = JsonArray.readFrom((String)response);

						int size = array.size();

						for(int i = 0; i < size; i++)
						{
							JsonObject obj = array.get(i).asObject();
							ParserUtils.parseBusiness(obj);
						}

						// refresh touches the map, so it is posted to the main-thread handler
						// instead of running here.
						mUIHandler.post(new Runnable() {
							@Override
							public void run()
							{
								refresh();
							}
						});
					}

					// A failed download is ignored and triggers no redraw.
					@Override
					public void error(int errorCode)
					{
					}
				}, type);
			}
		});
		// Marked as a daemon, so the download thread does not keep the VM from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	public void refresh()
	{
		// Only ALL mode is redrawn; in other modes the markers from onActivityCreated stay.
		int type = mSaveBundle.getInt(Config.BUNDLE_TYPE);

		if(type == ALL)
		{
			try
			{
				List<Business> list = OrmHelperFactory.getHelper().getBusinessDAO().getBusinessList(UserLocation.getCity().id);
				GoogleMap map = getMap();

				// Without a map (its view is gone) there is nothing to redraw.
				if(map == null)
					return;

				// Old markers are cleared before the whole city list is drawn again, so repeated
				// refreshes from the six downloads do not stack duplicates.
				map.clear();

				// setMarkers adds no points to this builder, so build() below throws
				// IllegalStateException, which is caught, and the camera does not move on refresh.
				LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();

				setMarkers(map, list, latLngBounds);

				try
				{
					map.animateCamera(CameraUpdateFactory.newLatLng(latLngBounds.build().getCenter()));
				}
				catch(IllegalStateException e)
				{
				}
			}
			catch(SQLException e)
			{
				Logger.traceException(className, "refresh() exception =", e);
			}
		}
	}

	private void setMarkers(GoogleMap map, List<Business> list, LatLngBounds.Builder latLngBounds)
	{
		for(Business business : list)
		{
			setMarker(map, business, latLngBounds);
		}
	}

	private void setMarker(GoogleMap map, Business business, LatLngBounds.Builder latLngBounds)
	{
		// A latitude or longitude of exactly 0 counts as no position and gets no marker; for
		// example (53.9, 0.0) is skipped.
		if(business.latitude != 0.0f && business.longitude != 0.0f)
		{
			Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(business.latitude, business.longitude)).icon(getIcon(business.type, business.orderingAvailability)).title(business.name));
			mData.put(marker.getId(), business.id);
		}
	}

	/**
	 * Picks the icon from the business type, using the red variant when ordering is available and
	 * the grey one otherwise; an unmatched type returns null.
	 */
	private BitmapDescriptor getIcon(int type, boolean orderingAvailability)
	{
		BitmapDescriptor bitmapDescriptor;

		switch(type)
		{
			case Config.BUSINESS_TYPE_SERVICE_STATION:
				if(orderingAvailability)
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_service_station_red);
				else
				{
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_service_station_grey);
				}
			break;

			case Config.BUSINESS_TYPE_STORE:
				if(orderingAvailability)
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_store_red);
				else
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_store_grey);
			break;

			case Config.BUSINESS_TYPE_SAUNA:
				if(orderingAvailability)
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_sauna_red);
				else
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_sauna_grey);
			break;

			case Config.BUSINESS_TYPE_BEAUTY:
				if(orderingAvailability)
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_beauty_red);
				else
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_beauty_grey);
			break;

			case Config.BUSINESS_TYPE_CARWASH:
				if(orderingAvailability)
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_carwash_red);
				else
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_carwash_grey);
			break;

			case Config.BUSINESS_TYPE_RESTAURANT_DELIVERY:
				if(orderingAvailability)
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_delivery_red);
				else
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_delivery_grey);
			break;

			case Config.BUSINESS_TYPE_RESTAURANT:
				if(orderingAvailability)
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_restaurant_red);
				else
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_ga_restaurant_grey);
			break;

			default:
				return null;
		}

		return bitmapDescriptor;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the camera target narrowed to float, matching how onActivityCreated reads it
		// back; the stored zoom keeps its original value.
		LatLng latLng = getMap().getCameraPosition().target;
		mSaveBundle.putFloat(Config.BUNDLE_LATITUDE, (float)latLng.latitude);
		mSaveBundle.putFloat(Config.BUNDLE_LONGITUDE, (float)latLng.longitude);
		outState.putAll(mSaveBundle);
	}

	@Override
	public void onStart()
	{
		Logger.trace(className + ".onStart()");
		super.onStart();
	}

	@Override
	public void onResume()
	{
		Logger.trace(className + ".onResume()");
		super.onResume();
		// mType was set in onActivityCreated, which runs before onResume.
		getParentActivity().setCurrentFragmentType(mType);
	}

	@Override
	public void onPause()
	{
		Logger.trace(className + ".onPause()");
		super.onPause();
	}

	@Override
	public void onStop()
	{
		Logger.trace(className + ".onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		Logger.trace(className + ".onDestroy()");
		super.onDestroy();
	}

	private MainActivity getParentActivity()
	{
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		return (MainActivity)getActivity();
	}
}
