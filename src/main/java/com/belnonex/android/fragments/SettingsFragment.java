/*
 * Shows the signed-in user's phone, name and email, lets the user edit name and email, and sends
 * the changes to the server. onResume either runs authorization first or calls setParameters
 * directly, which loads the stored values into the fields and into the saved baseline. Text
 * listeners call updateSaveButton, which compares the fields to that baseline. saveData checks the
 * email, logs analytics and calls Connect.saveCustomer on a background thread. The Parser callback
 * writes the saved values to preferences and posts UI updates through the handler created in
 * onCreateView.
 */
package com.belnonex.android.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.managers.Analytics;
import com.belnonex.android.managers.Authorizer;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.push.GcmRegistrator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsFragment extends BaseFragment implements
		TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
	public static final String EMPTY_STRING = "";
	private EditText mInputUserName;
	private EditText mInputEmail;
	private TextView mPhoneLabel;

	private View mBtnSave;

	/**
	 * Baseline for change detection, set by setParameters and after a successful save;
	 * updateSaveButton compares the trimmed field text against these two values.
	 */
	private String mSavedUserNameText;
	private String mSavedEmailText;

	/**
	 * Created in onCreateView on the UI thread, so callbacks running on the network thread can
	 * post view updates back to it.
	 */
	private Handler mUIHandler;
	private SharedPreferences mPreferences;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings, container, false);
		mType = Config.FTYPE_SETTINGS;

		mUIHandler = new Handler();
		mPreferences = getActivity().getSharedPreferences(Config.APP_PATH, Activity.MODE_PRIVATE);

		assert layout != null;
		mPhoneLabel = (TextView) layout.findViewById(R.id.sett_label_phone);

		mInputUserName = (EditText) layout.findViewById(R.id.sett_input_user_name);
		mInputUserName.addTextChangedListener(this);
		mInputUserName.setOnEditorActionListener(this);

		mInputEmail = (EditText) layout.findViewById(R.id.sett_input_email);
		mInputEmail.addTextChangedListener(this);
		mInputEmail.setOnEditorActionListener(this);

		View btnClear = layout.findViewById(R.id.sett_btn_clear);
		btnClear.setOnClickListener(this);

		mBtnSave = layout.findViewById(R.id.sett_btn_save);
		mBtnSave.setOnClickListener(this);

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().getActionBar().setTitle(R.string.main_menu_settings);

		// When not authorized, the fields are filled only after onComplete; on cancel or error the
		// main screen is requested instead.
		if (!Authorizer.isAuthorized(getActivity())) {
			Analytics.settingsAction("unauthorized");
			Authorizer.authorization(getActivity(), new Authorizer.OnAuthListener() {
				@Override
				public void onCancel() {
					needOpenFragment(Config.FTYPE_MAIN, null);
				}

				@Override
				public void onError(int errorCode) {
					needOpenFragment(Config.FTYPE_MAIN, null);
					String str = getString(R.string.notification_connection_error);
					// Every '%' in the message is replaced by the error code.
					Toast.makeText(getActivity(), str.replace("%", String.valueOf(errorCode)), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onComplete() {
					setParameters();
					//refresh GCM token upon successful login
					GcmRegistrator.sendGcmToken(getActivity());
				}
			}, mType);
		}
		else setParameters();
	}

	/**
	 * The baselines are assigned before setText, so the two onTextChanged calls fired by setText
	 * end with both fields equal to the baseline, leaving Save disabled.
	 */
	private void setParameters() {
		// get current settings
		mSavedUserNameText = mPreferences.getString(Config.SK_USER_NAME, EMPTY_STRING);
		mSavedEmailText = mPreferences.getString(Config.SK_EMAIL, EMPTY_STRING);
		mPhoneLabel.setText(mPreferences.getString(Config.SK_PHONE, EMPTY_STRING));
		mInputUserName.setText(mSavedUserNameText);
		mInputEmail.setText(mSavedEmailText);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mInputUserName = null;
		mInputEmail = null;
		mPreferences = null;
		mPhoneLabel = null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.sett_btn_save:
				saveData();
				break;
			case R.id.sett_btn_clear:
				Analytics.settingsAction("logout");
				Authorizer.logout(getActivity());
				// Requests the settings screen again after logout, so its onResume checks
				// authorization anew.
				needOpenFragment(Config.FTYPE_SETTINGS, null);
				break;
			default:
				break;
		}
	}

	private void saveData() {
		// Save is disabled before validation; on an invalid email it stays disabled until an edit
		// re-runs updateSaveButton, and on success or error the Parser re-evaluates it.
		mBtnSave.setEnabled(false);
		// Trimmed the same way as in updateSaveButton, so the value sent matches the value
		// compared.
		final String email = mInputEmail.getText().toString().trim();
		if (!emailIsValid(email)) {
			Toast.makeText(getActivity(), R.string.notification_invalid_email, Toast.LENGTH_LONG).show();
		} else {
			final String oldName = mPreferences.getString(Config.SK_USER_NAME, EMPTY_STRING);
			final String oldEmail = mPreferences.getString(Config.SK_EMAIL, EMPTY_STRING);
			final String name = mInputUserName.getText().toString().trim();
			final String phone = mPreferences.getString(Config.SK_PHONE, EMPTY_STRING);
			final String pin = mPreferences.getString(Config.SK_PIN, EMPTY_STRING);
			Analytics.settingsAction("save");
			// A change is logged only when a previous value existed; a first-time entry logs just
			// "save".
			if (!oldName.isEmpty()) {
				if (!oldName.equals(name)) Analytics.settingsChange("name");
			}
			if (!oldEmail.isEmpty()) {
				if (!oldEmail.equals(email)) Analytics.settingsChange("email");
			}
			// The network call runs off the UI thread; the values are captured as finals so later
			// edits do not alter what is sent.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					Connect.saveCustomer(new Parser(name, email, mPreferences), name, email, phone, pin);
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each keystroke in either field re-evaluates whether Save is enabled.
		updateSaveButton();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		final boolean imeActionDone = actionId == EditorInfo.IME_ACTION_DONE;
		final boolean enterKeyPressed = event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
		// A null event counts as a submit, as do IME Done and an Enter key-down; saveData disables
		// Save, so a following key-up cannot send twice. Returning false leaves the event to
		// default handling.
		final boolean shouldInterceptEvent = event == null || imeActionDone || enterKeyPressed;
		if (shouldInterceptEvent && mBtnSave.isEnabled()) saveData();
		return false;
	}

	private void updateSaveButton() {
		final String userNameText = mInputUserName.getText().toString().trim();
		final String emailText = mInputEmail.getText().toString().trim();
		// For example, name "Ann" and email "" gives false; name "Ann" with an unchanged email and
		// an unchanged name gives changed false; either way Save stays disabled.
		final boolean shouldEnabled = !userNameText.isEmpty() && !emailText.isEmpty();
		final boolean changed = !userNameText.equals(mSavedUserNameText) || !emailText.equals(mSavedEmailText);
		mBtnSave.setEnabled(shouldEnabled && changed);
	}

	private static boolean emailIsValid(String email) {
		// Recompiled on each call; matches() requires the whole string to fit, so trailing text
		// after a valid address fails.
		final Pattern pattern = Pattern.compile(Config.EMAIL_REGEXP);
		final Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * parse stores the values captured in saveData, the ones the server saved, in the preferences
	 * captured there too: the user may have edited the fields or left the screen (onDestroy) since.
	 */
	private class Parser implements IResponseParser {
		private final String mName;
		private final String mEmail;
		private final SharedPreferences mSavedPreferences;

		Parser(String name, String email, SharedPreferences preferences) {
			mName = name;
			mEmail = email;
			mSavedPreferences = preferences;
		}

		@Override
		public void parse(Object data, String url) {
			// Runs on the network thread; apply() writes to memory at once and persists to disk
			// asynchronously.
			mSavedPreferences.edit()
					.putString(Config.SK_USER_NAME, mName)
					.putString(Config.SK_EMAIL, mEmail)
					.apply();

			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					// Nothing to update once the user has left the screen.
					if (getActivity() == null) return;
					// Updated only on the UI thread, where updateSaveButton also reads them.
					mSavedUserNameText = mName;
					mSavedEmailText = mEmail;
					// The baseline now equals the values sent, so this disables Save unless the
					// fields were edited since.
					updateSaveButton();
					Toast.makeText(getActivity(), R.string.notification_save_done, Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void error(final int statusCode) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null) return;
					// The baseline is unchanged on error, so Save is re-enabled if the fields
					// still differ and are non-empty, letting the user retry.
					updateSaveButton();
					String str = getActivity().getString(R.string.notification_connection_error);
					Toast.makeText(getActivity(), str.replace("%", String.valueOf(statusCode)), Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
