/*
 * Runs a phone-number-and-PIN sign-in as a chain of modal dialogs kept in static state, so only
 * one sign-in can be in progress at a time. The phone step may first go through a one-time
 * agreement dialog. It then registers a PIN push receiver and sends the number on a background
 * thread. PhoneParser turns the server status into the next step and posts every UI change through
 * mHandler: "created" or "existed" opens one of two PIN dialogs, and "verified" stores the
 * credentials and profile in shared preferences and reports completion. Ending paths call clear(),
 * which drops the listener, context and views.
 */
package com.belnonex.android.managers;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.adapters.AuthCountryAdapter;
import com.belnonex.android.components.CustomProgressDialog;
import com.belnonex.android.db.OrmHelperFactory;
import com.belnonex.android.net.Connect;
import com.belnonex.android.net.IResponseParser;
import com.belnonex.android.push.GcmRegistrator;
import com.belnonex.android.utils.TimerText;
import com.crashlytics.android.Crashlytics;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Authorizer {
	private static boolean mNewUser;
	private static boolean mSendingPhone = true;
	/**
	 * Created on the thread that first calls authorization() and reused afterwards, so work posted
	 * from network threads runs on that thread.
	 */
	private static Handler mHandler;
	/**
	 * Weak, so the static field does not hold the Context alive. clear() sets it to null, after
	 * which each get() here throws and the surrounding catch blocks end the flow.
	 */
	private static WeakReference<Context> mContext;
	/**
	 * The auth or agreement dialog currently open, or null when none is. It guards against opening
	 * a second dialog and tells the push receiver and the parser which step is on screen.
	 */
	private static AlertDialog mShowedDialog;
	private static Dialog mProgress;
	private static OnAuthListener mListener;
	private static EditText mInput;
	private static Spinner mCountry;
	private static TextView mRepin;
	/**
	 * Used only for analytics when the PIN is verified.
	 */
	private static int mFragmentId;
	
	private static final int DIALOG_AUTH_PHONE = 1;
	private static final int DIALOG_AUTH_PIN1 = 2;
	private static final int DIALOG_AUTH_PIN2 = 3;
	private static String mPhone, mPin;

	/**
	 * Each callback is posted through mHandler and followed by clear(), which nulls the listener,
	 * so a listener hears at most one of them per attempt.
	 */
	public interface OnAuthListener {
		void onComplete();
		void onCancel();
		void onError(final int code);
	}
	
	/**
	 * Shared by the phone send, the PIN re-send and the PIN check. A fresh instance is made per
	 * request and keeps no state of its own; it reads and writes Authorizer's static fields.
	 */
	private static class PhoneParser implements IResponseParser {
		@Override
		public void parse(Object data, String url) {
			JsonObject json = JsonObject.readFrom((String)data);
			// A status other than the three handled below changes nothing.
			final String status = json.get("status").asString();
			Logger.trace("Auth.parser() status =", status);

			if (status.equals(Config.STATUS_CREATED)) {
				Analytics.registered();
				Analytics.authSendPhone("done");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Remembered for the analytics label sent when the PIN is later verified.
						mNewUser = true;
						// A PIN re-send may answer "created" too, while its PIN dialog is still shown.
						if (mShowedDialog == null) {
							showDialog(DIALOG_AUTH_PIN1);
						}
						GcmRegistrator.sendGcmToken(mContext.get());
					}
				});				
			} else if (status.equals(Config.STATUS_EXISTED)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mNewUser = false;
						// A PIN re-send answers "existed" too, while its PIN dialog is still shown.
						if (mShowedDialog == null) {
							showDialog(DIALOG_AUTH_PIN2);
						}
					}
				});
			} else if (status.equals(Config.STATUS_VERIFIED)) {
				// mNewUser still holds the answer from the phone step: true after "created", false
				// after "existed".
				Analytics.changeAuth(mNewUser ? "registered" : "authorized");		
				Analytics.authorized();
				Analytics.authSendPin("done");
				Analytics.authFrom(mFragmentId);
				// The PIN has been accepted, so the PIN push receiver is no longer needed.
				unRegistrationPush();
					
				JsonObject userData = json.get("data").asObject();
				
				JsonValue nameValue = userData.get("name");
				// A JSON null name or email is stored as an empty string.
				final String name = nameValue.isNull() ? "" : nameValue.asString();
				
				JsonValue emailValue = userData.get("email");
				final String email = emailValue.isNull() ? "" : emailValue.asString();

				mHandler.post(new Runnable() {					
					@Override
					public void run() {				
						try {
							Crashlytics.setUserIdentifier(mPhone);
							mContext.get().getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE).edit()
									.putBoolean(Config.SK_AUTORIZED, true)
									.putString(Config.SK_PHONE, mPhone)
									.putString(Config.SK_PIN, mPin)
									.putString(Config.SK_USER_NAME, name)
									.putString(Config.SK_EMAIL, email).commit();
						} catch (Exception e) {
							clear();
							return;
						}								
						if (mListener != null) {
							mListener.onComplete();
						}
						clear();
					}
				});				
			}
		}
		
		@Override
		public void error(final int code) {							
			Analytics.errors("login_failed");
			
			// mSendingPhone tells which request failed: it is true while the phone dialog was the
			// last one opened and false once a PIN dialog was.
			if (mSendingPhone) {
				Analytics.authSendPhone("error");
			} else {
				Analytics.authSendPin("error");
			}
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onError(code);
					}
					// The PIN push receiver registered for this attempt goes with it.
					unRegistrationPush();
					clear();
				}
			});
		}
	};
	
	/**
	 * Reads only the stored flag, which is set on PIN verification and reset by logout().
	 */
	public static boolean isAuthorized(Context context) {
		return context.getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE).getBoolean(Config.SK_AUTORIZED, false);
	}

	public static void logout(Context context) {
		try {
			// A failure to clear stored orders is logged and does not stop the sign-out below.
			OrmHelperFactory.getHelper().clearOrderTable();
		} catch (Exception e) {
			Logger.traceException("Authorizer", "logout() exception =", e);
		}

		context.getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE).edit()
				.putString(Config.SK_PHONE, "")
				.putString(Config.SK_PIN, "")
				.putString(Config.SK_USER_NAME, "")
				.putString(Config.SK_EMAIL, "")
				.putBoolean(Config.SK_AUTORIZED, false).commit();

		Analytics.changeAuth("unauthorized");
	}
	
	/**
	 * The first call must come from a thread with a Looper, because it creates mHandler there. If
	 * a dialog is already open, the new listener and context replace the old ones, but no second
	 * phone dialog is shown.
	 */
	public static void authorization(Context context, OnAuthListener listener, int fragmentId) {
		mListener = listener;
		mContext = new WeakReference<Context>(context);
		mFragmentId = fragmentId;
		
		if (mHandler == null) {
			mHandler = new Handler();
		}

		if (mShowedDialog == null) {
			showDialog(DIALOG_AUTH_PHONE);
		}
	}
	
	/**
	 * Ends an attempt: it hides the progress dialog and drops every reference, including the
	 * listener, so later callbacks find nothing to notify. mShowedDialog is only set to null here,
	 * not dismissed.
	 */
	private static void clear() {
		mInput = null;
		mCountry = null;
		mPhone = null;
		mPin = null;
		mListener = null;
		hideProgress();
		mProgress = null;
		mShowedDialog = null;		
		mContext = null;
		mRepin = null;
	}
	
	private static void hideProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
		}
	}
	
	/**
	 * One layout serves all three steps. The phone step shows the country spinner, both PIN steps
	 * hide it, and only PIN2 adds the re-send link.
	 */
	private static void showDialog(final int dialogId) {
		Context context;		
		try {
			context = mContext.get();
			mSendingPhone = (dialogId == DIALOG_AUTH_PHONE);
		} catch (Exception e) {
			clear();
			return;
		}			
		
		ViewGroup viewDialog = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_auth, null);
		
		TextView label = (TextView) viewDialog.findViewById(R.id.dialog_auth_label);
		label.setText(getDialogLabel(context, dialogId));
		
		mInput = (EditText) viewDialog.findViewById(R.id.dialog_auth_input);
		
		mCountry = (Spinner) viewDialog.findViewById(R.id.dialog_auth_country);
		
		if (dialogId == DIALOG_AUTH_PHONE) {
			mInput.setHint(context.getString(R.string.dialog_auth_phone_hint));
			AuthCountryAdapter adapter = new AuthCountryAdapter(context);
			// Preselects the country that matches the device language; the lookup itself is done
			// by the adapter.
			int pos = adapter.getCountryPosition(context.getResources().getConfiguration().locale.getLanguage());
			mCountry.setVisibility(View.VISIBLE);
			mCountry.setAdapter(adapter);
			mCountry.setSelection(pos);
		} else {
			mInput.setHint("");
			mCountry.setVisibility(View.GONE);
		}

		if (dialogId == DIALOG_AUTH_PIN2) {
			mRepin = (TextView) viewDialog.findViewById(R.id.dialog_auth_label2);
			mRepin.setVisibility(View.VISIBLE);
			final TextView btn = (TextView) viewDialog.findViewById(R.id.dialog_auth_repin);
			btn.setVisibility(View.VISIBLE);
			
			btn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Each click asks the server to send the PIN again for the same stored number,
					// and the reply comes back through PhoneParser.
					TimerText.run(btn, context.getString(R.string.dialog_auth_btn_repin_disable), 60);
					updateRegistration();
				}
			});
		}
		
		// Null button listeners here; the working ones are attached in onShow.
		final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
				.setCancelable(false)
				.setTitle(context.getString(R.string.dialog_auth_title))
				.setView(viewDialog)
				.setPositiveButton(R.string.dialog_auth_btn_next, null)
				.setNegativeButton(R.string.dialog_auth_btn_prev, null).create();

		mShowedDialog = dialog;
		
		// Listeners set on the shown buttons replace the builder's auto-dismiss, so an invalid
		// entry leaves the dialog open and only shows a toast.
		mShowedDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				Button b = mShowedDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialogId == DIALOG_AUTH_PHONE) {
							// The full number is the selected country item's text followed by the
							// input with non-word characters removed; for example, an input of
							// "(29) 123-45" contributes "2912345".
							String phone = String.valueOf(mCountry.getAdapter().getItem(mCountry.getSelectedItemPosition()));
							phone += mInput.getText().toString().replaceAll("\\W*", "");
							if (phoneIsValid(phone)) {
								mPhone = phone;
								// The number is saved before the network call, so it stays stored
								// even if sign-in later fails.
								mContext.get().getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE).edit()
								.putString(Config.SK_PHONE, mPhone).commit();
								mShowedDialog.dismiss();
								// Cleared before sending so that the parser's null check lets it
								// open the PIN dialog.
								mShowedDialog = null;
								sendRegistration();
							} else {
								// The same invalid-phone toast is shown for a rejected PIN.
								sendNotification();
							}
						} else {
							String pin = mInput.getText().toString().trim();	
							if (pinIsValid(pin)) {
								mPin = pin;
								mShowedDialog.dismiss();
								mShowedDialog = null;
								sendPin();
							} else {
								sendNotification();
							}
						}
					}
				});

				b = mShowedDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mShowedDialog.dismiss();
						mShowedDialog = null;
						// Back on the phone step cancels the whole attempt; back on a PIN step
						// returns to phone entry.
						if (dialogId == DIALOG_AUTH_PHONE) {	
							if (mListener != null) {		
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mListener.onCancel();
										clear();
									}
								});
							} else {
								clear();
							}
						} else {
							// The receiver is registered again by the next phone send.
							unRegistrationPush();
							showDialog(DIALOG_AUTH_PHONE);
						}
					}
				});
			}
		});
		mShowedDialog.show();
	}
	
	private static String getDialogLabel(Context context, int dialogId) {
		// An unknown id yields null.
		String label = null;
		
		switch (dialogId) {
		case DIALOG_AUTH_PHONE:
			label = context.getString(R.string.dialog_auth_label);
			break;
		case DIALOG_AUTH_PIN1:
			label = context.getString(R.string.dialog_auth_label_pin);
			break;
		case DIALOG_AUTH_PIN2:
			label = context.getString(R.string.dialog_auth_label_pin2);
			break;
		}		
		
		return label;
	}
	
	private static void sendNotification() {
		Context context;
		try {
			context = mContext.get();
		} catch (Exception e) {
			clear();
			return;
		}				
		Toast.makeText(context, R.string.notification_invalid_phone, Toast.LENGTH_LONG).show();
	}
				
	/**
	 * Both validators compile their pattern on every call and require the whole string to match.
	 */
	private static boolean phoneIsValid(CharSequence phone) {
		Pattern p = Pattern.compile(Config.PHONE_REGEXP);
		Matcher m = p.matcher(phone);
		return m.matches();
	}
	
	private static boolean pinIsValid(String code) {
		Pattern p = Pattern.compile(Config.PIN_REGEXP);
		Matcher m = p.matcher(code);
		return m.matches();
	}
		
	private static void sendRegistration() {
		boolean bShow = true;
		hideProgress();
		Context context;

		try {
			context = mContext.get();
		} catch (Exception e) {
			clear();
			return;
		}			
		
		// The agreement is shown until it has been accepted once. Accepting calls this method
		// again, and that second call sends the number.
		if (context.getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE).getBoolean(Config.SK_SHOWED_AGREEMENT, false)) {
			bShow = false;
		}
				
		if (bShow) {
			showAgreement(context);
		} else {
			mProgress = new CustomProgressDialog(context);
			mProgress.show();
			// Registered before the request so that a PIN push arriving quickly is not missed.
			registrationPush();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Connect.sendPhone(new PhoneParser(), mPhone);
				}
			});
			thread.setDaemon(true);
			thread.start();
		}
	}	
	
	private static void registrationPush() {
		Context context;

		try {
			context = mContext.get();
		} catch (Exception e) {
			clear();
			return;
		}
		
		context.registerReceiver(onGetPin, new IntentFilter(Config.IA_PUSH_MESSAGE));
	}
	
	private static void unRegistrationPush() {
		Context context;

		try {
			context = mContext.get();
		} catch (Exception e) {
			clear();
			return;
		}
		
		// unregisterReceiver throws when the receiver is not registered. Ignoring that lets this
		// run on every exit path, whether or not the phone was sent.
		try {
			context.unregisterReceiver(onGetPin);
		} catch (Exception e) {}
	}
	
	/**
	 * Fills the open PIN dialog's input with the code carried by the push and puts the cursor
	 * after it. Pushes are ignored during the phone step or when no dialog is shown.
	 */
	private static BroadcastReceiver onGetPin = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mShowedDialog != null && mShowedDialog.isShowing() && !mSendingPhone) {
				EditText et = (EditText) mShowedDialog.findViewById(R.id.dialog_auth_input);
				String code = intent.getStringExtra(Config.BUNDLE_MESSAGE);
				et.setText(code);
				et.setSelection(code.length());
			}
		}
	};
	
	private static void showAgreement(final Context context) {
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The builder's listeners dismiss the agreement dialog themselves, so only the
				// reference is dropped here.
				mShowedDialog = null;
				if (which == DialogInterface.BUTTON_POSITIVE) {
					context.getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE).edit()
							.putBoolean(Config.SK_SHOWED_AGREEMENT, true).commit();
					sendRegistration();
				} else {
					// Declining returns to phone entry with the agreement flag still unset.
					showDialog(DIALOG_AUTH_PHONE);
				}
			}
		};

		View viewDialog = LayoutInflater.from(context).inflate(R.layout.dialog_agreement, null);
			
		AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
		.setCancelable(false)
		.setTitle(context.getString(R.string.dialog_agreement_title))
		.setView(viewDialog)
		.setPositiveButton(R.string.dialog_agreement_ok, dialogClickListener)
		.setNegativeButton(R.string.dialog_agreement_cancel, dialogClickListener)
		.create();
		mShowedDialog = dialog;
		mShowedDialog.show();
	}

	/**
	 * Unlike sendRegistration, this shows no progress dialog and does not register the receiver
	 * again; the PIN dialog stays open.
	 */
	private static void updateRegistration() {		
		Analytics.authSendPin("retry");
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Connect.updatePhone(new PhoneParser(), mPhone);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Sends the stored phone together with the entered PIN; the reply is handled by PhoneParser.
	 */
	private static void sendPin() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Connect.sendPIN(new PhoneParser(), mPhone, mPin);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
