/*
 * Shows the shopping basket for a delivery order and sends it to the server. The business type is
 * kept in mBundle, taken from the arguments, the saved state or the basket's business, and is
 * later sent with the order and to analytics. A broadcast receiver, registered between onResume
 * and onPause, updates the total whenever the basket changes. The send button needs a non-empty
 * basket and an authorized user and then opens an address form. The form's positive button builds
 * a JSON order from the form fields and the basket lines and sends it on a daemon thread; on a
 * done status the parser resets the basket and leaves the screen.
 */
package com.belnonex.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.adapters.DeliveryAdapter;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.Service;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.Authorizer;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.managers.ShopBasket;
import com.belnonex.android.managers.UserLocation;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.push.GcmRegistrator;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.List;

public class DeliveryFragment extends BaseFragment implements View.OnClickListener {

    private TextView mTotal;
    private Handler mUIHandler;
    private Bundle mBundle;

    /**
     * Registered only while the screen is resumed; each basket-change broadcast rewrites the total
     * text.
     */
    private BroadcastReceiver onShopBasketChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateTotal();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.delivery_fragment, container, false);
        setRetainInstance(true);

        mType = Config.FTYPE_DELIVERY;

        // mBundle is a copy of the arguments, or of the saved state on recreation. It is empty on
        // first creation without arguments (the full-basket dialog opens the basket so).
        if (savedInstanceState == null) {

            // The arguments are cloned so that later writes into mBundle leave them unchanged.
            mBundle = getArguments() != null ? (Bundle) getArguments().clone() : new Bundle();

        } else
            mBundle = (Bundle) savedInstanceState.clone();

        // The full-basket question opens the basket with another screen's bundle; the type of the
        // basket's own business is sent then.
        if (!mBundle.containsKey(Config.BUNDLE_BUSINESS_TYPE)) {
            try {
                // Looks up the basket's business by id. If the lookup fails or returns no row, the
                // error is logged and the key stays absent, so the order is later sent with type
                // -1.
                mBundle.putInt(Config.BUNDLE_BUSINESS_TYPE, OrmHelperFactory.getHelper().getBusinessDAO().queryForId(ShopBasket.getBusinessId()).type);
            } catch (Exception e) {
                Logger.traceException("DeliveryFragment", "onCreateView() exception =", e);
            }
        }

        // Bound to the UI thread; the parser callbacks post through it from the loader thread.
        mUIHandler = new Handler();

        ListView listView = (ListView) layout.findViewById(R.id.delivery_list);
        listView.setAdapter(new DeliveryAdapter(getActivity()));

        layout.findViewById(R.id.delivery_btn_send).setOnClickListener(this);
        layout.findViewById(R.id.delivery_btn_clear).setOnClickListener(this);

        mTotal = (TextView) layout.findViewById(R.id.delivery_in_total);
        updateTotal();

        return layout;
    }

    private void updateTotal() {
        // "$1" becomes the basket total and "$2" the user's currency, so a total of 15 fills in
        // "15".
        mTotal.setText(getString(R.string.delivery_total)
                .replace("$1", String.valueOf(ShopBasket.getTotal()))
                .replace("$2", UserLocation.getCurrency()));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Copies all of mBundle, so the business type and any argument values survive recreation.
        bundle.putAll(mBundle);
    }

    @Override
    public void onResume() {

        super.onResume();
        getActivity().getActionBar().setTitle(getString(R.string.delivery_fragment_title));
        getActivity().registerReceiver(onShopBasketChanged, new IntentFilter(Config.IA_SHOP_BASKET_CHANGED));
    }

    @Override
    public void onPause() {

        // Unregisters the receiver that onResume registered; the two calls must stay paired.
        getActivity().unregisterReceiver(onShopBasketChanged);
        // mBundle is passed to onSaveInstanceState, so whatever that method adds ends up in
        // mBundle.
        onSaveInstanceState(mBundle);
        super.onPause();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.delivery_btn_send:

                // An order can be sent only when the total is above zero; a total of 0 shows the
                // empty-basket toast instead.
                if (ShopBasket.getTotal() > 0) {

                    // An authorized user gets the form directly. Otherwise the form opens only
                    // after authorization completes, and then the push token is sent too; a
                    // cancelled authorization does nothing.
                    if (Authorizer.isAuthorized(getActivity()))
                        openDeliveryForm();
                    else
                        Authorizer.authorization(getActivity(), new Authorizer.OnAuthListener() {

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onError(int code) {
                                String message = getString(R.string.notification_connection_error);
                                Toast.makeText(getActivity(),
                                        message.replace("%", String.valueOf(code)), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onComplete() {
                                openDeliveryForm();
                                GcmRegistrator.sendGcmToken(getActivity());
                            }
                        }, mType);
                } else
                    Toast.makeText(getActivity(), getString(R.string.shop_basket_is_empty), Toast.LENGTH_LONG).show();
                break;

            case R.id.delivery_btn_clear:
                // Clearing empties the basket and leaves the screen.
                ShopBasket.reset();
                getActivity().onBackPressed();
                break;
        }
    }

    private void openDeliveryForm() {

        // The phone and name fields are prefilled from the app preferences, with empty text when a
        // value is missing; the phone is shown as plain text.
        final SharedPreferences preferences = getActivity().getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE);

        View form = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delivery_form, null);
        TextView phone = (TextView) form.findViewById(R.id.dialog_df_phone);
        phone.setText(preferences.getString(Config.SK_PHONE, ""));

        final EditText name  = (EditText) form.findViewById(R.id.dialog_df_name);
        name.setText(preferences.getString(Config.SK_USER_NAME, ""));

        final EditText street = (EditText) form.findViewById(R.id.dialog_df_street);
        final EditText house  = (EditText) form.findViewById(R.id.dialog_df_house);
        final EditText flat   = (EditText) form.findViewById(R.id.dialog_df_flat);
        final EditText note   = (EditText) form.findViewById(R.id.dialog_df_note);

        // The dialog cannot be cancelled by touch or back; the negative button has no listener and
        // only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setCancelable(false)
                .setView(form)
                .setNegativeButton(getString(R.string.dialog_delivery_form_negative), null)
                .setPositiveButton(getString(R.string.dialog_delivery_form_positive), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        switch (item) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Name, street and house must be non-blank after trimming, while
                                // flat and note may be empty; the name is only checked and is not
                                // put into the order.
                                if (!name.getText().toString().trim().isEmpty() &&
                                        !street.getText().toString().trim().isEmpty() &&
                                        !house.getText().toString().trim().isEmpty()) {

                                    JsonObject jAddress = new JsonObject();

                                    // The address uses the current city id and the field text as
                                    // typed, not trimmed.
                                    jAddress.add("city_id", UserLocation.getCityId());
                                    jAddress.add("street", street.getText().toString());
                                    jAddress.add("building", house.getText().toString());
                                    jAddress.add("apartment", flat.getText().toString());

                                    JsonArray jArray = new JsonArray();
                                    JsonObject jService;
                                    List<Service> shopBasketList = ShopBasket.getList();
                                    List<Integer> shopBasketCountList = ShopBasket.getCountList();
                                    int size = shopBasketList.size();
                                    Service service;

                                    // The basket list and the count list are read in parallel by
                                    // index, so the count list must be at least as long. For
                                    // example, two of item 7 at cost 3 becomes
                                    // {"item_id":7,"cost":3,"count":2}.
                                    for (int i = 0; i < size; i++) {

                                        service = shopBasketList.get(i);
                                        jService = new JsonObject();
                                        jService.add("item_id", service.id);
                                        jService.add("cost", service.cost);
                                        jService.add("count", shopBasketCountList.get(i).intValue());

                                        jArray.add(jService);
                                    }
                                    // The order holds business_id, comment, address and items.
                                    JsonObject jDelivery = new JsonObject();

                                    jDelivery.add("business_id", ShopBasket.getBusinessId());
                                    jDelivery.add("comment", note.getText().toString());
                                    jDelivery.add("address", jAddress);
                                    jDelivery.add("items", jArray);

                                    sendDelivery(jDelivery);
                                    dialog.dismiss();
                                } else
                                    Toast.makeText(getActivity(), getString(R.string.notification_delivery_empty_fields), Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void sendDelivery(final JsonObject jDelivery) {

        // Phone and PIN are read on the UI thread before the thread starts; missing values become
        // empty strings.
        SharedPreferences preferences = getActivity().getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE);
        final String phone = preferences.getString(Config.SK_PHONE, "");
        final String pin = preferences.getString(Config.SK_PIN, "");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The business type defaults to -1 when mBundle has no entry for it.
                Connect.sendDelivery(new DeliveryParser(), mBundle.getInt(Config.BUNDLE_BUSINESS_TYPE, -1), jDelivery.toString(), phone, pin);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private class DeliveryParser implements IResponseParser {

        @Override
        public void parse(Object response, String url) {

            JsonObject jAnswer = JsonObject.readFrom((String) response);

            // Logged with the answer's status for every parsed response.
            Analytics.makeOrder(jAnswer.get("status").asString(), mBundle.getInt(Config.BUNDLE_BUSINESS_TYPE));

            // Only Config.STATUS_DONE resets the basket and leaves the screen; any other status is
            // logged but shows nothing to the user.
            if (jAnswer.get("status").asString().equals(Config.STATUS_DONE)) {

                // The basket is reset on the loader thread, before the UI post.
                ShopBasket.reset();

                mUIHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Nothing to show or leave once the user has left the screen.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.notification_order_is_done), Toast.LENGTH_LONG).show();
                            getActivity().onBackPressed();
                        }
                    }
                });
            }
        }

        @Override
        public void error(final int code) {

            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The toast is skipped once the screen is detached, and "%" in the text
                    // becomes the error code.
                    if (getActivity() != null) {
                        String message = getActivity().getString(R.string.notification_connection_error);
                        Toast.makeText(getActivity(),
                                message.replace("%", String.valueOf(code)), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
