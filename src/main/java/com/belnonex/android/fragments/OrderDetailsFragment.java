/*
 * Shows one stored order and lets the user cancel it. onCreateView copies the arguments or saved
 * state into mData, loads the order by the id kept there, and fills the label with text from
 * getTextStringByBsnType, which reads the related business, service, category and employee rows. A
 * click on the cancel button calls sendOrderCancellation, which sends the request from a daemon
 * thread. OrderCancellationParser then records analytics, deletes the local order row and posts
 * back to the main thread through mUIHandler. onCreateView must run before any click, because
 * mOrder, mData and mUIHandler are set only there.
 */
package com.belnonex.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.Order;
import com.belnonex.android.db.tables.Service;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.managers.UserLocation;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.utils.DateUtils;

import java.sql.SQLException;
import java.util.Date;

/**
 * Фрагмент, который показывает информацию о заказе.
 */
public class OrderDetailsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created on the main thread in onCreateView; parser callbacks post their view work through
     * it.
     */
    private Handler mUIHandler;
    /**
     * Copy of the arguments or of the saved state, holding the order id and the origin flag;
     * onSaveInstanceState writes it back.
     */
    private Bundle mData;

    /** текущий выбранный заказ */
    private Order mOrder;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.order_details, container, false);
        // Keeps this instance and its fields across configuration changes.
        setRetainInstance(true);

        // The arguments are used on first creation; later the saved state holds the same keys,
        // because onSaveInstanceState copied all of mData into it.
        if (savedInstanceState == null) {
            mData = (Bundle) getArguments().clone();
        } else {
            mData = (Bundle) savedInstanceState.clone();
        }

        mType = Config.FTYPE_ORDER_DETAILS;
        mUIHandler = new Handler();
        try {
            // A database failure is only logged, and mOrder keeps its previous value.
            mOrder = OrmHelperFactory.getHelper().getOrderDAO().queryForId(mData.getLong(Config.BUNDLE_ORDER_ID));
        } catch (SQLException exception) {
            Logger.traceException(OrderDetailsFragment.class.getSimpleName(), "onCreateView() exception =", exception);
        }
        
        TextView label = (TextView) layout.findViewById(R.id.order_details_label);
        // The whole order description is one string with placeholders filled from the database.
        label.setText(getTextStringByBsnType( mOrder.businessType ));
        
        View btn = layout.findViewById(R.id.order_detail_btn_cancellation);
        btn.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Puts every mData key into the state, so the restore branch in onCreateView finds the
        // order id again.
        outState.putAll(mData);
    }

    @Override
    public void onResume() {
        super.onResume();

        // "$1" in the title becomes businessId, a dash and id; for example, business 12 and order
        // 345 give "12-345".
        getActivity().getActionBar().setTitle(getString(R.string.order_details_title).replace("$1", mOrder.businessId + "-" + mOrder.id));
    }

    /**
     * Метод для генерации соответствующей строки информации о заказе.
     *
     * @param bsnType - тип бизнеса для которого будет рассчитываться информация
     * @return - готовая строка информации о заказе
     */
    private String getTextStringByBsnType(int bsnType) {
        // An unknown business type leaves this empty, so the replacements below change nothing.
        String result = "";
        // Cleared for restaurants and stores, which skip the category and employee lookups and get
        // empty "$3" and "$4".
        boolean isFull = true;

        switch ( bsnType ){
        case Config.BUSINESS_TYPE_BEAUTY:
            result = getActivity().getString( R.string.order_details_beauty );
            break;

        case Config.BUSINESS_TYPE_CARWASH:
            result = getActivity().getString( R.string.order_details_carwash );
            break;

        case Config.BUSINESS_TYPE_SAUNA:
            result = getActivity().getString( R.string.order_details_sauna );
            break;

        case Config.BUSINESS_TYPE_RESTAURANT:
            result = getActivity().getString( R.string.order_details_restaurant );
            isFull = false;
            break;

        case Config.BUSINESS_TYPE_SERVICE_STATION:
            result = getActivity().getString( R.string.order_details_service_station );
            break;

        case Config.BUSINESS_TYPE_STORE:
            result = getActivity().getString( R.string.order_details_store );
            isFull = false;
            break;
        }

        try {
            String bsnName    = OrmHelperFactory.getHelper().getBusinessDAO().queryForId( mOrder.businessId ).name;
            // Service rows are keyed by business id and service id joined by an underscore; for
            // example, 7 and 15 give "7_15".
            Service selSrv    = OrmHelperFactory.getHelper().getServiceDAO().queryForId( mOrder.businessId + "_" + mOrder.serviceId );
            String srvName    = "";
            String employee   = "";
            String dateString = "";

            //показываем только для определенных типов бизнеса
            if ( isFull ) {

            	String catName = OrmHelperFactory.getHelper().getCategoryDAO().queryForId( selSrv.categoryId ).name;
            	srvName = catName + " - " + selSrv.name;
            	
            	employee   = OrmHelperFactory.getHelper().getEmployeeDAO().getNameById( mOrder.employeeId );
            }
            
            // The start time is parsed in the full request format and shown again in the list-view
            // format.
            Date date = DateUtils.getFromString( mOrder.startTime, DateUtils.DATE_FORMAT_ORDER_REQUEST_FULL );
            dateString = DateUtils.formatToString(date, DateUtils.DATE_FORMAT_ORDER_LIST_VIEW );

            //заменяем все данные в строке информации на реальные
            result = result.replace("$2", bsnName);
            result = result.replace("$3", srvName);
            result = result.replace("$4", employee);
            result = result.replace("$5", dateString);
            result = result.replace("$6", String.valueOf( mOrder.cost ));
            result = result.replace("$7", UserLocation.getCurrency());
        } catch (Exception exception) {
            //показываем заглушку
            result = getString( R.string.order_details_empty_data_title) + " " + getString( R.string.order_details_empty_data_content);
            Logger.traceException(OrderDetailsFragment.class.getSimpleName(), "getTextStringByBsnType() exception =", exception);
        }

        return result;
    }

    @Override
    public void onClick(final View v) {
        // The cancel button is the only view registered with this listener.
        sendOrderCancellation();
    }

    /**
     * Метод, отправляющий запрос на удаление (отмену) заказа.
     */
    private void sendOrderCancellation() {
        // Credentials are read here, on the UI thread: the user may leave before the thread runs.
        SharedPreferences prefs = getActivity().getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE);
        // Missing preference keys fall back to empty strings.
        final String phone = prefs.getString(Config.SK_PHONE, "");
        final String pin = prefs.getString(Config.SK_PIN, "");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The order's business type and id identify it to the server; the result arrives
                // in OrderCancellationParser.
                Connect.cancelOrder(new OrderCancellationParser(), mOrder.businessType, mOrder.id, phone, pin);
            }
        });

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Обработчик ответа сервера на запрос об удалении заказа.
     */
    private class OrderCancellationParser implements IResponseParser {

        @Override
        public void parse(final Object data, final String url) {
            // The analytics label depends on whether the screen was opened from the order list; an
            // absent flag counts as false.
            if (mData.getBoolean(Config.BUNDLE_FROM_ORDER_LIST, false)) {
                Analytics.orderListActions("cancel");
            } else {
                Analytics.orderChangeParameter("cancel");
            }

            try {
                // The local copy is removed once the server reports success; a database failure is
                // only logged.
                OrmHelperFactory.getHelper().getOrderDAO().deleteById(mOrder.id);
            } catch (SQLException e) {
                Logger.traceException(OrderDetailsFragment.class.getSimpleName(), "parse() exception =", e);
            }

            // UI work goes through mUIHandler, which was created on the main thread in
            // onCreateView, so it runs there. A user who has already left is not moved back.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        getActivity().onBackPressed();
                }
            });
        }

        @Override
        public void error(final int code) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // No toast once the user has left the screen.
                    if (getActivity() != null) {
                        String format = getActivity().getString(R.string.notification_connection_error);
                        // Every "%" in the error text is replaced by the response code, for
                        // example 404.
                        String message = format.replace("%", String.valueOf(code));
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
