/*
 * Lists specials and shows a detail dialog for a tapped one. On each resume it shows progress if
 * the list is empty, starts Connect.loadSpecials on a background thread, and refreshes the adapter
 * at once. SpecialsParser reads a JSON array of businesses, each carrying a "specials_list", and
 * hands every special to ParserUtils.parseNews with the business type. It then posts to the UI
 * thread to hide progress, refresh the adapter and toggle the empty label. The dialog hides its
 * logo and photo until the photo loads, through this fragment's ImageLoadingListener, and its open
 * button requests the business screen.
 */
package com.belnonex.android.fragments;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.adapters.SpecialsAdapter;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.Business;
import com.belnonex.android.db.tables.News;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.utils.DateUtils;
import com.belnonex.android.utils.ParserUtils;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.sql.SQLException;
import java.util.Date;

public class SpecialsFragment extends BaseFragment implements AdapterView.OnItemClickListener, ImageLoadingListener {
	private SpecialsAdapter adapterSpecials;
	private ProgressBar mProgress;
	private ListView mList;
	private View mEmptyListLabel;

	private Handler mUIHandler;

	private ImageLoader mImageLoader;
	private DisplayImageOptions mImageOptions;

	/**
	 * The handler binds to the looper of the thread constructing the fragment; parser callbacks
	 * post to it.
	 */
	public SpecialsFragment() {
		mType = Config.FTYPE_SPECIALS;
		mUIHandler = new Handler();

		mImageLoader = ImageLoader.getInstance();
		// Memory and disk caching let a reopened special reuse its downloaded images.
		mImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fView = inflater.inflate(R.layout.specials, container, false);

		mProgress = (ProgressBar) fView.findViewById(R.id.specials_progress);

		mList = (ListView) fView.findViewById(R.id.specials_list);
		adapterSpecials = new SpecialsAdapter(getActivity());
		mList.setAdapter(adapterSpecials);
		mList.setOnItemClickListener(this);

		mEmptyListLabel = fView.findViewById(R.id.specials_empty);

		return fView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(R.string.main_menu_specials);
		loadSpecials();
	}

	private void loadSpecials() {
		// Progress is shown only when nothing is listed yet; otherwise the old items stay visible
		// while reloading.
		if (mList.getAdapter().getCount() == 0) {
			mProgress.setVisibility(View.VISIBLE);
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Connect.loadSpecials(new SpecialsParser());
			}
		});
		t.setDaemon(true);
		t.start();

		// Runs immediately on the UI thread without waiting for the network; the parser refreshes
		// again once data arrives.
		adapterSpecials.refresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			News ni = (News) mList.getAdapter().getItem(position);
			// The tapped item's bsnId selects its business; a SQLException is only logged and no
			// dialog opens.
			Business b = OrmHelperFactory.getHelper().getBusinessDAO().queryForId(ni.bsnId);
			openSpecial(ni, b);
		} catch (SQLException e) {
			Logger.traceException("SpecialsFragment", "onItemClick() exception =", e);
		}
	}

	private void openSpecial(News ni, final Business b) {
		final ViewGroup dialogView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_special_details, null);
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(true).setView(dialogView).create();

		final ImageView logo = (ImageView) dialogView.findViewById(R.id.sid_logo);
		logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		logo.setImageResource(R.drawable.image_def);
		logo.setVisibility(View.GONE);
		mImageLoader.displayImage(b.squareLogoUrl, logo, mImageOptions);

		// the logo is shown together with the image once it has loaded
		final ImageView image = (ImageView) dialogView.findViewById(R.id.sid_image);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setVisibility(View.GONE);
		// The tag links the photo to the logo. Only the photo load gets this listener, so if the
		// photo fails both views stay hidden even when the logo loaded.
		image.setTag(logo);
		mImageLoader.displayImage(ni.photoUrl, image, mImageOptions, this);

		TextView label = (TextView) dialogView.findViewById(R.id.sid_b_name);
		label.setText(b.name);

		label = (TextView) dialogView.findViewById(R.id.sid_b_type);
		label.setText(getTypeString(b.type));

		label = (TextView) dialogView.findViewById(R.id.sid_title);
		label.setText(ni.title);

		label = (TextView) dialogView.findViewById(R.id.sid_date);
		// The Date constructor treats ni.time as milliseconds since the epoch.
		label.setText(DateUtils.formatToString(new Date(ni.time), DateUtils.DATE_FORMAT_ORDER_VIEW));

		label = (TextView) dialogView.findViewById(R.id.sid_content);
		label.setText(ni.content);

		View btnOpen = dialogView.findViewById(R.id.sid_btn_open);
		btnOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Bundle data = new Bundle();
				data.putLong(Config.BUNDLE_BUSINESS_ID, b.id);
				data.putInt(Config.BUNDLE_BUSINESS_TYPE, b.type);
				// Asks the business screen to open on the service tab.
				data.putString(Config.BUNDLE_TAB, getString(R.string.bns_tab_id_service));
				needOpenFragment(Config.FTYPE_BSN, data);
			}
		});

		dialog.show();
	}

	private String getTypeString(int type) {
		// For a restaurant the result is "/" plus the restaurant string; an unknown type yields
		// just "/".
		StringBuilder typeStr = new StringBuilder("/");
		switch (type) {
			case Config.BUSINESS_TYPE_STORE:
				typeStr.append(getString(R.string.bsn_type_store));
				break;
			case Config.BUSINESS_TYPE_SAUNA:
				typeStr.append(getString(R.string.bsn_type_sauna));
				break;
			case Config.BUSINESS_TYPE_CARWASH:
				typeStr.append(getString(R.string.bsn_type_carwash));
				break;
			case Config.BUSINESS_TYPE_BEAUTY:
				typeStr.append(getString(R.string.bsn_type_beauty));
				break;
			case Config.BUSINESS_TYPE_RESTAURANT:
				typeStr.append(getString(R.string.bsn_type_restaurant));
				break;
			case Config.BUSINESS_TYPE_SERVICE_STATION:
				typeStr.append(getString(R.string.bsn_type_service_station));
				break;
		}
		return typeStr.toString();
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// Here view is the photo ImageView and its tag is the logo set in openSpecial.
		view.setVisibility(View.VISIBLE);
		((View) view.getTag()).setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	private class SpecialsParser implements IResponseParser {
		@Override
		public void parse(Object content, String url) {
			// The content must be a JSON array of objects, each with a "specials_list" array;
			// otherwise an exception escapes parse and no UI update is posted.
			JsonArray array = JsonArray.readFrom((String) content);
			final int size = array.size();

			for (int i = 0; i < size; i++) {
				JsonObject bnsObj = array.get(i).asObject();
				// Only the parsed business's type is used here, to tag each of its specials.
				Business b = ParserUtils.parseBusiness(bnsObj);
				parseSpecials(b.type, bnsObj.get("specials_list").asArray());
			}

			// Views are touched only on the UI thread, after all specials have been parsed.
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgress.setVisibility(View.GONE);
					((SpecialsAdapter) mList.getAdapter()).refresh();
					mEmptyListLabel.setVisibility(mList.getAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
				}
			});
		}

		private void parseSpecials(int type, JsonArray array) {
			final int size = array.size();
			// An empty list contributes nothing for this business.
			if (size == 0) return;

			for (int i = 0; i < size; i++) {
				JsonObject object = array.get(i).asObject();
				ParserUtils.parseNews(object, type);
			}
		}

		@Override
		public void error(final int statusCode) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgress.setVisibility(View.GONE);
					// The empty label appears only if the adapter still holds nothing, so items
					// loaded earlier remain visible after a failed reload.
					mEmptyListLabel.setVisibility(mList.getAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
					// Every '%' in the message becomes the status code. No toast once the user
					// has left the screen.
					if (getActivity() != null) {
						String str = getActivity().getString(R.string.notification_connection_error);
						Toast.makeText(getActivity(), str.replace("%", String.valueOf(statusCode)), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
}
