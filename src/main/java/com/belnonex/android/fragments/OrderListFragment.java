/*
 * Shows the signed-in user's orders and fills in any businesses they refer to that are missing
 * from the local database. On resume, an unauthorized user is sent through Authorizer with
 * OnAuthHandler, whose onComplete starts loadOrderList; an authorized user only gets refresh().
 * loadOrderList fetches orders on a daemon thread, and OrderListParser collects the business ids
 * not yet stored, each once, then starts a second fetch whose results BusinessParser stores. Both
 * parsers hand their UI work to mUIHandler, so refresh() and toasts run on the handler's looper
 * thread.
 */
package com.belnonex.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.adapters.OrderListAdapter;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.Order;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.Authorizer;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.push.GcmRegistrator;
import com.belnonex.android.utils.ParserUtils;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;

public class OrderListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the fragment.
	 */
	private Handler mUIHandler;
	private ListView mList;
	private ProgressBar mProgress;
	private View mEmptyListLabel;

	public OrderListFragment() {
		mType = Config.FTYPE_ORDER_LIST;
		mUIHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.order_list,
				container, false);

		mProgress = (ProgressBar) v.findViewById(R.id.order_list_progress);

		mList = (ListView) v.findViewById(R.id.order_list_list);
		mList.setAdapter(new OrderListAdapter(getActivity()));
		mList.setOnItemClickListener(this);
		
		mEmptyListLabel = v.findViewById(R.id.order_list_empty);

		return v;
	}

	@Override
	public void onResume() {
		// load and show list only when user is authorized
		super.onResume();
		getActivity().getActionBar().setTitle(R.string.main_menu_order_list);

		// needLoading() also starts authorization as a side effect, so loading waits for
		// OnAuthHandler.onComplete.
		if (needLoading())
			loadOrderList();
		else
			refresh();
	}

	/**
	 * Returns true when already authorized; otherwise it logs the event, launches authorization
	 * for this fragment type and returns false.
	 */
	private boolean needLoading() {
		boolean result = true;
		if (!Authorizer.isAuthorized(getActivity())) {
			Analytics.orderListActions("unauthorized");
			Authorizer.authorization(getActivity(), new OnAuthHandler(), mType);
			result = false;
		}
		return result;
	}

	/**
	 * Redraws from whatever data the adapter can load now; the empty label appears only when the
	 * adapter reports zero rows.
	 */
	@Override
	public void refresh() {
		mProgress.setVisibility(View.GONE);
		((OrderListAdapter) mList.getAdapter()).refresh();
		mEmptyListLabel.setVisibility(mList.getAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private class OnAuthHandler implements Authorizer.OnAuthListener {
		@Override
		public void onCancel() {
			// Cancelling authorization leaves the list and opens the main screen.
			needOpenFragment(Config.FTYPE_MAIN, null);
		}

		@Override
		public void onError(int errorCode) {
			String notification = getString(R.string.notification_connection_error);
			// Each "%" in the resource text is replaced by the code, so an errorCode of 500 puts
			// "500" in its place.
			notification = notification.replace("%", String.valueOf(errorCode));
			Toast.makeText(getActivity(), notification, Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onComplete() {
			loadOrderList();
			// The push token is sent only after a successful authorization, alongside the first
			// load.
			GcmRegistrator.sendGcmToken(getActivity());
		}
	}

	private void loadOrderList() {
		// The spinner shows only for an empty list, so rows already on screen stay visible during
		// a reload.
		mProgress.setVisibility(mList.getAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
		SharedPreferences prefs = getActivity().getSharedPreferences(
				Config.APP_PATH, Context.MODE_PRIVATE);
		// Missing credentials fall back to empty strings rather than null.
		final String phone = prefs.getString(Config.SK_PHONE, "");
		final String pin = prefs.getString(Config.SK_PIN, "");
		Thread connect = new Thread(new Runnable() {
			@Override
			public void run() {
				Connect.loadOrderList(new OrderListParser(), phone, pin);
			}
		});
		connect.setDaemon(true);
		connect.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Analytics.orderListActions("show");
		Bundle data = new Bundle();
		Order o = (Order) parent.getAdapter().getItem(position);
		// The flag tells the details screen it was opened from this list.
		data.putLong(Config.BUNDLE_ORDER_ID, o.id);
		data.putBoolean(Config.BUNDLE_FROM_ORDER_LIST, true);
		needOpenFragment(Config.FTYPE_ORDER_DETAILS, data);
	}
	
	/**
	 * Runs the business request off the UI thread; the daemon flag keeps the thread from holding
	 * the process open.
	 */
	private void loadBusiness(final JsonArray list) {
		Thread load = new Thread(new Runnable() {
			@Override
			public void run() {
				Connect.loadBusinessList(new BusinessParser(), list);
			}
		});
		load.setDaemon(true);
		load.start();
	}

	private class OrderListParser implements IResponseParser {
		@Override
		public void parse(Object data, String url) {
			JsonArray orderList = JsonArray.readFrom((String) data);
			JsonArray businessListToLoad = new JsonArray();
			// Tracks ids already queued; for orders with business ids 7, 7 and 9, none stored, the
			// request gets two entries, 7 and 9.
			ArrayList<Long> listIds = new ArrayList<>();
			int orderCount = orderList.size();
			for (int index = 0; index < orderCount; index++) {
				JsonObject rawOrder = orderList.get(index).asObject();
				Order o = ParserUtils.parseOrder(rawOrder);

				boolean isBusinessExists = false;
				try {
					isBusinessExists = OrmHelperFactory.getHelper()
							.getBusinessDAO().idExists(o.businessId);
				} catch (SQLException dbException) {
				} catch (Exception otherError) {
					Logger.traceException("OrderListParser", "parse()",
							otherError);
					continue;
				}

				if (!isBusinessExists) {
					JsonObject rawBusiness = new JsonObject();
					rawBusiness.add("business_id", o.businessId);
					if (!listIds.contains(o.businessId)) {
						listIds.add(o.businessId);
						businessListToLoad.add(rawBusiness);
					}
				}
			}
			
			// A second request is made only when at least one business is missing.
			if (businessListToLoad.size() > 0)
				loadBusiness(businessListToLoad);
			
			// The refresh is posted whether or not businesses are still loading; BusinessParser
			// refreshes again when they arrive.
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}

		@Override
		public void error(final int errorCode) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					// Nothing to show once the user has left the screen.
					if (getActivity() == null) return;
					refresh();
					try {
						String notification = getActivity().getString(
								R.string.notification_connection_error);
						notification = notification.replace("%",
								String.valueOf(errorCode));
						Toast.makeText(getActivity(), notification,
								Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						Toast.makeText(getActivity(),
								"Неизвестная ошибка", Toast.LENGTH_LONG)
								.show();
					}

				}
			});
		}
	}
	
	private class BusinessParser implements IResponseParser {	
		@Override
		public void parse(Object response, String url) {
			JsonArray data = JsonArray.readFrom((String) response);
			
			int size = data.size();
			for (int index = 0; index < size; index++) {
				JsonObject business = data.get(index).asObject();
				ParserUtils.parseBusiness(business);
				// Services are parsed from each business's "categories" array together with its
				// "business_type_id".
				ParserUtils.parseServices(business.get("categories").asArray(), business.get("business_type_id").asInt());
				try {
					ParserUtils.parseEmployees(business.get("employees").asArray());
				} catch (NullPointerException empMissing) {}
			}
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
		
		/**
		 * A failed business fetch leaves the list as it is, with no message.
		 */
		@Override
		public void error(int code) {
		}
	}
}
