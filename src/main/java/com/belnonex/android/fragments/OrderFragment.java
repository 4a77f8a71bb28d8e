/*
 * Booking form for a service of one category. onCreateView loads the category and its services,
 * fills the service spinner, sets today's date and calls updateOrderDate, which starts the first
 * schedule request. Schedule and order requests run on daemon threads. ScheduleParser passes the
 * free times to parseScheduleList, which posts to the main thread, where updateEmployees fills the
 * employee spinner; choosing an employee fills the time spinner through updateSchedules. Save
 * either sends the order at once or, for an unauthorized user, authorizes first and sends from
 * OnAuthHandler. OrderParser reloads the schedule on a busy reply and opens the order details on
 * success. sendingRequest prevents schedule requests from overlapping.
 */
package com.belnonex.android.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.components.CustomProgressDialog;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.db.tables.Category;
import com.belnonex.android.db.tables.Service;
import com.belnonex.android.holders.Schedule;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.Authorizer;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.managers.UserLocation;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.push.GcmRegistrator;
import com.belnonex.android.utils.DateUtils;
import com.belnonex.android.utils.ParserUtils;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Фрагмент, показывающий форму для составления заказа выбраной услуги или любы услуг из выбранной категории.
 */
public class OrderFragment extends BaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /** сдвиг от текущего времени (15 минут), раньше которого свободное время не показывается */
    private static final long TIME_BY_DEFAULT = Config.SCHEDULE_START_FACTOR;

    /**
     * Copy of the arguments or of the saved state, with the category id, initial service position,
     * business name and type.
     */
    private Bundle mData;
    /**
     * Created on the main thread in onCreateView; the parsers post view updates through it.
     */
    private Handler mUIHandler;

    private Spinner mSpServ;
    private Spinner mSpEmpl;
    private Spinner mSpSched;
    private Button  mBtnDate;
    /**
     * Replaced by each new request, so dismiss calls always reach the dialog shown last.
     */
    private Dialog  mProgressDialog;

    /** выбранная дата для бронирования */
    private Date mDate;

    /** список услуг выбранной категории */
    private List<Service> mServices;

    /** расписание для всех сотрудников выбранного бизнеса */
    private List<Schedule> mScheduleList;
    /**
     * Gives the category's _id for loading its services and its bsnId for schedule requests.
     */
    private Category mCategory;

    /** флаг, чтобы выбор даты обрабатывался только один раз после показа диалога */
    private boolean mAwaitingDate = false;

    /**
     * Disabled while a schedule loads and whenever the chosen employee has no free times.
     */
    private View mBtnSave;

    /** флаг который показывает есть ли запросы на расписание сейчас */
    private boolean sendingRequest = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.order, container, false);
        // Keeps this instance and its fields across configuration changes.
        setRetainInstance(true);

        if (savedInstanceState == null) {
            mData = (Bundle) getArguments().clone();
        } else {
            mData = (Bundle) savedInstanceState.clone();
        }

        try {
            mCategory = OrmHelperFactory.getHelper().getCategoryDAO().queryForId(mData.getString(Config.BUNDLE_CATEGORY_ID));
            // The order of this list defines the service spinner positions; getServiceId indexes
            // the same list.
            mServices = OrmHelperFactory.getHelper().getServiceDAO().getList(mCategory._id);
        } catch (SQLException e) {
            Logger.traceException(OrderFragment.class.getSimpleName(), "onCreateView() exception =", e);
        }

        mType = Config.FTYPE_ORDER;
        mUIHandler = new Handler();

        GregorianCalendar gc = new GregorianCalendar();
        // java.util.Date's (year, month, day) constructor takes a shifted year, so the calendar
        // year is adjusted by DATE_YEAR_CORRECTOR; the time of day is midnight.
        mDate = new Date(gc.get(GregorianCalendar.YEAR) - DateUtils.DATE_YEAR_CORRECTOR, gc.get(GregorianCalendar.MONTH), gc.get(GregorianCalendar.DATE));

        TextView label = (TextView) layout.findViewById(R.id.order_category);
        label.setText(mCategory.name);

        mSpServ = (Spinner) layout.findViewById(R.id.order_service);
        mSpServ.setAdapter(createServiceAdapter());
        // BUNDLE_POSITION picks the initial service; an absent key gives position 0.
        mSpServ.setSelection(mData.getInt(Config.BUNDLE_POSITION));
        mSpServ.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			    Analytics.orderChangeParameter("service");
				// A new service needs new free times; the call does nothing while another schedule
				// request is in flight.
				requestForTime();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }

		});

        mBtnDate = (Button) layout.findViewById(R.id.order_date);
        mBtnDate.setOnClickListener(this);

        mSpEmpl = (Spinner) layout.findViewById(R.id.order_employee);
        mSpEmpl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                Analytics.orderChangeParameter("employee");
                // Only the times of the chosen employee change, so no server request is made.
                updateSchedules();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) { }
        });

        mSpSched = (Spinner) layout.findViewById(R.id.order_schedule);
        mSpSched.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                Analytics.orderChangeParameter("time");
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) { }
        });

        mBtnSave = layout.findViewById(R.id.order_btn_save);
        mBtnSave.setOnClickListener(this);

        // Sets the date button's text and starts the first schedule request.
        updateOrderDate();

        return layout;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(mData);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(mData.getString(Config.BUNDLE_BUSINESS_NAME));
    }

    @Override
    public void onDestroy() {
        // Clears the large references when the fragment is destroyed.
        mData = null;
        mServices = null;
        mScheduleList = null;
        super.onDestroy();
    }

    /**
     * Генерация адаптера для списка сервисов этой категории.
     *
     * @return - готовый адаптер
     */
    private SpinnerAdapter createServiceAdapter() {
        int size = mServices.size();
        String[] items = new String[size];
        Service service;

        for (int i = 0; i < size; i++) {
            service = mServices.get(i);
            // Each label is the name, the cost and the currency; for example, "Cut" at 20 gives
            // "Cut - 20 " followed by the currency.
            items[i] = service.name + " - " + service.cost + " " + UserLocation.getCurrency();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.order_btn_save:
                // Unauthorized users go through Authorizer; OnAuthHandler then sends the order
                // when authorization completes.
                if (Authorizer.isAuthorized(getActivity())) {
                    sendOrder();
                } else {
                    //попал на фрагмент неавторизованным
                    Analytics.makeOrder("unauthorized", 0);
                    Authorizer.authorization(getActivity(), new OnAuthHandler(), mType);
                }
                break;

            case R.id.order_date:
                showDatePickerDialog();
                break;
        }
    }

    /**
     * Метод вызывающий диалог выбора даты бронирования.
     */
    private void showDatePickerDialog() {
        // Set before the dialog opens, so onDateSet handles only the first callback from this
        // dialog.
        mAwaitingDate = true;
        // Adds DATE_YEAR_CORRECTOR back to turn the stored year into the calendar year the picker
        // expects.
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, mDate.getYear() + DateUtils.DATE_YEAR_CORRECTOR, mDate.getMonth(), mDate.getDate());
        dpd.setTitle(R.string.date_picker_dialog_title);
        dpd.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (mAwaitingDate) {
            mAwaitingDate = false;
            Date picked = new Date(year - DateUtils.DATE_YEAR_CORRECTOR, month, day);
            // Picking the date already shown starts no new request.
            if (!picked.equals(mDate)) {
                mDate = picked;
                Analytics.orderChangeParameter("date");
                updateOrderDate();
            }
        }
    }

    /**
     * Обновление информации о дате бронирования.
     */
    private void updateOrderDate() {
        mBtnDate.setText(DateUtils.formatToString(mDate, DateUtils.DATE_FORMAT_ORDER_VIEW));
        requestForTime();
    }

    /**
     * Метод, посылающий запрос серверу про свободное время дата и именно по этой услуге.
     */
    private void requestForTime() {
        // Cleared by ScheduleParser in both parse and error; while it is set, further service or
        // date changes are ignored.
        if (sendingRequest == false) {
            sendingRequest = true;

            //блокируем элементы пока не обновятся
            mSpSched.setEnabled(false);
            // These controls stay disabled until updateEmployees and updateSchedules decide from
            // the new data whether to enable them again.
            mSpEmpl.setEnabled(false);
            mBtnSave.setEnabled(false);

            mProgressDialog = new CustomProgressDialog(getActivity());
            mProgressDialog.show();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The service id is read from the spinner when the worker thread runs.
                    Connect.loadSchedule(new ScheduleParser(), mDate, mCategory.bsnId, mData.getInt(Config.BUNDLE_BUSINESS_TYPE), getServiceId());
                }
            });

            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Метод, возвращающий id выбранной услуги.
     *
     * @return - id выбранной услуги
     */
    private long getServiceId() {
        int pos = mSpServ.getSelectedItemPosition();
        // The spinner position is used directly as the index into mServices, which matches the
        // adapter order.
        return mServices.get(pos).id;
    }

    /**
     * Метод, отправляющий заказ на серевер.
     */
    private void sendOrder() {
        mProgressDialog = new CustomProgressDialog(getActivity());
        mProgressDialog.show();

        // The time is the string in the time spinner; for example, date D and "14:30" give "D
        // 14:30:00".
        final String date = DateUtils.formatToString(mDate, DateUtils.DATE_FORMAT_ORDER_REQUEST);
        final String time = String.valueOf(mSpSched.getSelectedItem());

        final JsonObject data = new JsonObject();
        // The employee id comes from the schedule whose name matches the employee spinner.
        data.add("masterId", getSelectedSchedule().employeeId);
        data.add("orderedDateTime", date + " " + time + ":00");
        data.add("serviceId", getServiceId());

        SharedPreferences sp = getActivity().getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE);
        final String phone = sp.getString(Config.SK_PHONE, "");
        final String pin = sp.getString(Config.SK_PIN, "");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Connect.sendOrder(new OrderParser(), data.toString(), mData.getInt(Config.BUNDLE_BUSINESS_TYPE), phone, pin);
            }
        });

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Метод, обновляющий выпадающий список со свободным временем.
     */
    private void updateSchedules() {
        // Shows only the free times of the chosen employee.
        ArrayAdapter<String> adapter = new ArrayAdapter<>
                (getActivity(), R.layout.spinner_item, getSelectedSchedule().times);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpSched.setAdapter(adapter);

        // The time spinner and save button are disabled when the employee has no slots left.
        mSpSched.setEnabled(adapter.getCount() > 0);
        mBtnSave.setEnabled(adapter.getCount() > 0);
    }

    /**
     * Метод, возвращающий время выбранного сотрудника из списков времени.
     *
     * @return - интересующую запись
     */
    private Schedule getSelectedSchedule() {
        String name = String.valueOf(mSpEmpl.getSelectedItem());
        // Schedules are matched by display name and the first match wins; with no match the method
        // returns null.
        for (Schedule schedule : mScheduleList) {
            if (name.equals(schedule.employeeName)) {
                return schedule;
            }
        }

        return null;
    }

    /**
     * Метод для раскладки данных о расписании работы сотрудников в списки для каждого сотрудника.
     *
     * @param list - данные в виде JsonArray
     */
    private void parseScheduleList(JsonArray list) {
        final int size = list.size();
        final List<Schedule> scheduleList = new ArrayList<>(size);
        JsonObject obj;
        Schedule item;

        //показываем только время, начиная через 15 минут от текущего
        long currentTime   = System.currentTimeMillis() + TIME_BY_DEFAULT;

        for (int i = 0; i < size; i++) {
            obj        = (JsonObject) list.get(i);
            item       = new Schedule();
            item.employeeId = obj.get("employee_id").asLong();
            // Keeps only the times that getTimes finds at or after currentTime.
            item.times = getTimes(obj.get("times").asArray(), currentTime);
            try {
                item.employeeName = OrmHelperFactory.getHelper().getEmployeeDAO().getNameById(item.employeeId);
            } catch (SQLException sqle) {
                Logger.traceException("ScheduleParser", "parse()", sqle);
            }
            // Inserting at index i during this loop appends the item.
            scheduleList.add(i, item);
        }

        // The new list and the spinner changes are posted to mUIHandler so they run on the main thread.
        mUIHandler.post( new Runnable() {
            @Override
            public void run() {
                mScheduleList = scheduleList;
                updateEmployees();
            }
        });
    }


    /**
     * Обновление информации о сотрудниках для выбранного сервиса.
     */
    private void updateEmployees() {
        // Stays null until the first schedule reply arrives.
        if (mScheduleList != null) {
            List<String> nameList = new ArrayList<>();
            
            for (Schedule schedule : mScheduleList) {
				try {
					// The local database decides whether the employee offers the chosen service; a
					// query failure leaves that employee out.
					boolean suited = OrmHelperFactory.getHelper().getEmployeeDAO()
							.hasService(schedule.employeeId, getServiceId());
					
					if (suited) {
                        nameList.add(schedule.employeeName);
                    }
				} catch (SQLException e) {
					Logger.traceException(OrderFragment.class.getSimpleName(), "updateEmployees() exception =", e);
				}
			}

            ArrayAdapter<String> adapter
                    = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, nameList);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpEmpl.setAdapter(adapter);
            // Closes the progress dialog opened by requestForTime or sendOrder.
            mProgressDialog.dismiss();

            // With no suitable employees the spinner stays disabled, as requestForTime left it.
            if (adapter.getCount() > 0) {
                mSpEmpl.setEnabled(true);
            }
        }
    }

    /**
     * Отбирает из списка времена (в формате "HH:mm") не раньше заданного момента.
     */
    private ArrayList<String> getTimes(JsonArray times, long time) {
        final int size = times.size();
        ArrayList<String> result = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            String current = times.get(i).asString();
            // Inclusive comparison; for example, with now plus the offset at 10:07 on the chosen
            // day, "10:00" is dropped and "10:15" is kept, while on a later day every time passes.
            if (getTime(current) >= time) {
                result.add(current);
            }
        }

        return result;
    }

    /**
     * Переводит время "HH:mm" на выбранную дату в миллисекунды.
     */
    private long getTime(String time) {
        // Works on a clone so mDate stays at midnight; "09:30" becomes 09:30 local time on the
        // chosen date.
        Date date = (Date) mDate.clone();
        String[] parts = time.split(":");
        date.setHours(Integer.valueOf(parts[0]));
        date.setMinutes(Integer.valueOf(parts[1]));
        return date.getTime();
    }

    /**
     * Обрабочик ответов сервера на запрос записи на бронь услуги.
     */
    private class OrderParser implements IResponseParser {

        @Override
        public void parse(final Object data, final String url) {
            // The status is always sent to analytics; statuses other than busy and done only close
            // the dialog.
            final JsonObject answer = JsonObject.readFrom((String) data);
            String status = answer.get("status").asString();
            Analytics.makeOrder(status, mData.getInt(Config.BUNDLE_BUSINESS_TYPE));
            JsonObject clearInfo;
            final Bundle bundle;

            if (status.equals(Config.STATUS_BUSY)) {
                // On a busy reply the server sends fresh schedules, which replace the lists as in
                // a schedule reply.
                JsonArray schedules = answer.get("data").asArray();
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.notification_order_is_busy), Toast.LENGTH_LONG).show();
                    }
                });

                parseScheduleList(schedules);
            } else if (status.equals(Config.STATUS_DONE)) {
                clearInfo = answer.get("data").asObject();
                bundle = new Bundle();
                // The new order id is passed to the details screen, which reads it under
                // BUNDLE_ORDER_ID.
                bundle.putLong(Config.BUNDLE_ORDER_ID, ParserUtils.parseOrder(clearInfo).id);

                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.notification_order_is_done), Toast.LENGTH_LONG).show();
                        needOpenFragment(Config.FTYPE_ORDER_DETAILS, bundle);
                    }
                });
            }

            // Runs for every status, after the busy or done handling.
            mProgressDialog.dismiss();
        }

        @Override
        public void error(final int code) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On failure the dialog is closed, two analytics events are sent and the
                    // response code is shown in the toast.
                    mProgressDialog.dismiss();
                    Analytics.errors("order_failed");
                    Analytics.makeOrder("error", 0);
                    String format = getActivity().getString(R.string.notification_connection_error);
                    String message = format.replace("%", String.valueOf(code));
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Обработчик ответов сервера на запросы расписания для всех мастеров выбранного бизнеса для выбранной услуги и даты.
     */
    private class ScheduleParser implements IResponseParser {

        @Override
        public void parse(Object data, String url) {
            final JsonArray schedules = JsonObject.readFrom((String) data).get("data").asArray();
            // Cleared on the callback thread before parsing, so the next service or date change
            // can request again.
            sendingRequest = false;
            parseScheduleList(schedules);
        }

        @Override
        public void error(final int code) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag here allows the user to retry by changing the service or
                    // date.
                    sendingRequest = false;
                    mProgressDialog.dismiss();
                    String format = getActivity().getString(R.string.notification_connection_error);
                    String message = format.replace("%", String.valueOf(code));
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * После успешной авторизации нужно сразу заказать услугу (при условии правильного заполнения запроса).
     */
    private class OnAuthHandler implements Authorizer.OnAuthListener {

        @Override
        public void onComplete() {
            // Places the order the user asked for before authorizing, then registers the push
            // token for the new session.
            sendOrder();
            GcmRegistrator.sendGcmToken(getActivity());
        }

        @Override
        public void onError(final int code) {
            // Shows the response code in the same connection-error text.
            String format = getString(R.string.notification_connection_error);
            String message = format.replace("%", String.valueOf(code));
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() { }
    }
}
