/*
 * Places phone and SIP calls, ends the active call through hidden telephony methods reached by
 * reflection, and shows a countdown overlay that ends the call when its time runs out.
 * makeRegularCall builds an ACTION_CALL intent and falls back through up to four intent variants,
 * using applySimSlotExtras to pick SIM 1 or SIM 2. Each call path marks the CallStateTracker as
 * initiated just before starting the dialer. showCallingDialog keeps its overlay, window manager
 * and timer in static fields, so resetOverlay, the stop button and onDestroy can tear it down from
 * anywhere. The callStarted and autoEndCall flags are static so that CallDetection can read them.
 */
package ru.zenvotia.autodialer.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

import ru.zenvotia.autodialer.CallActivity;
import ru.zenvotia.autodialer.R;
import ru.zenvotia.autodialer.ScheduleAlarmCallActivity;

public class CallUtility extends CallActivity{
	// extra keys used by various vendors to select the SIM slot
	private static final String[] stringSimCards = { "extra_asus_dial_use_dualsim",
			"com.android.phone.extra.slot", "slot", "simslot", "sim_slot",
			"subscription", "Subscription", "phone", "com.android.phone.DialingMode",
			"simSlot", "slot_id", "simId", "simnum", "phone_type", "slotId",
			"slotIdx" };
	/**
	 * Only one countdown exists at a time, because showCallingDialog cancels the previous one
	 * before creating a new one.
	 */
	private static CountDownTimer countDownTimer;
	private static boolean callStarted = false;
	private static boolean autoEndCall = false;
	/**
	 * The overlay root added to the window, or null when no overlay is shown; resetOverlay and
	 * removeOverlay set it back to null.
	 */
	protected static LinearLayout overlayLayout;
	/**
	 * The window manager that added overlayLayout, kept so resetOverlay removes the view through
	 * the same instance.
	 */
	public static WindowManager windowManager;
	
	
	/**
	 * The first attempt reaches the internal ITelephony object through TelephonyManager's hidden
	 * getITelephony method. Any exception switches to the ServiceManager route. When no
	 * TelephonyManager is available, neither route runs. In every case the countdown overlay is
	 * reset afterward.
	 */
	public static void endCall(Context context) {
		
		AppLog.debug("TOB_4 endCall");
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Method sthmn = null;

			if (tm != null) {
				Class<?> classTelephony = Class.forName(tm.getClass().getName());
				sthmn = classTelephony.getDeclaredMethod("getITelephony");
			}
		
			if (sthmn != null) {
				// The method is not public, so it has to be made accessible before it can be
				// invoked.
				sthmn.setAccessible(true);
				Object objPhone = sthmn.invoke(tm);
				Class<?> classPhone = Class.forName(objPhone.getClass().getName());
				Method callMethod = classPhone.getDeclaredMethod("endCall");
				callMethod.invoke(objPhone);
			}
			
		} catch (Exception e) {
			AppLog.error("PhoneStateReceiver **" + e.getMessage(), e.getCause());
			endCallViaServiceManager(context);
		}
		resetOverlay(context);
	}

	// fallback: obtains ITelephony through the hidden ServiceManager by reflection
	private static void endCallViaServiceManager(Context context) {
		try{
					Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
					Class<?>[] innerClasses = telephonyClass.getClasses();
					// The first public nested class of ITelephony is used as its Stub, which
					// supplies the asInterface method called below.
					Class<?> stubClass = innerClasses[0];		
					Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
					Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
							
					Method getService = serviceManagerClass.getMethod("getService", String.class);
					Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
					
					// ServiceManagerNative.asInterface needs some binder argument; this local
					// Binder has no real interface attached.
					Binder tmpBinder = new Binder();
					tmpBinder.attachInterface(null, "fake");

					Object serviceManager = tempInterfaceMethod.invoke(null, tmpBinder);
					// The binder registered under the name "phone" is wrapped by the Stub into an
					// ITelephony proxy, and endCall is called on that proxy. Failures are only
					// logged.
					IBinder retbinder = (IBinder) getService.invoke(serviceManager, "phone");
					
					Method serviceMethod = stubClass.getMethod("asInterface", IBinder.class);
					Object telephonyObject = serviceMethod.invoke(null, retbinder);
					Method endCall = telephonyClass.getMethod("endCall");

					endCall.invoke(telephonyObject);
					} catch (Exception er){
						AppLog.error("QWE_ TOB_ **" + er.getMessage(), er.getCause());
					}
		}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	@SuppressWarnings({ "deprecation", "WrongConstant" })
	public static void makeRegularCall(Context context, String phoneNumber,
						 SharedPreferences preferences, String currSim) {
		// The slot index is 0 unless currSim trims to "sim2" in any letter case; for example "
		// SIM2 " gives 1, while null or "sim1" gives 0.
		int currentSim = 0;
		if (currSim != null && (currSim.trim().equalsIgnoreCase("sim2"))) {
			currentSim = 1;
		}
		AppLog.debug("QWE_ TTB_7  makeRegularCall");
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A '#' is percent-encoded, so "*100#" becomes "*100%23" and is not read as a URI
			// fragment. Later attempts repeat the check, but after the first replacement no '#' is
			// left, so nothing is encoded twice.
			if (phoneNumber.contains("#")) {
				phoneNumber = phoneNumber.replaceAll("#", Uri.encode("#"));
			}
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			// On Lollipop and later the first attempt targets the telecom package and adds SIM
			// extras; older versions target the phone package without them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				callIntent.setPackage("com.android.server.telecom");
				applySimSlotExtras(context, callIntent, currentSim);
			} else
				callIntent.setPackage("com.android.phone");
			// Without CALL_PHONE the method returns here after a toast. The fallback attempts make
			// the same check but return without a toast.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(context, R.string.no_permission_read_phone_state, Toast.LENGTH_LONG).show();
				return;
			}
			// The tracker is marked just before startActivity. If startActivity throws, the flag
			// stays set and the next attempt sets it again.
			CallStateTracker tracker = CallStateTracker.getInstance(appContext);
			if(tracker!=null){
				tracker.setCallInitiated(true);
			}
			context.startActivity(callIntent);
		} catch (Exception e1) {
			AppLog.error("QWY_ " + e1.getMessage());
			try {
				// Second attempt: the phone package with SIM extras, tried whatever the API level.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (phoneNumber.contains("#")) {
                    phoneNumber = phoneNumber.replaceAll("#", Uri.encode("#"));
                }
				callIntent.setPackage("com.android.phone");
				callIntent.setData(Uri.parse("tel:" + phoneNumber));
				applySimSlotExtras(context, callIntent, currentSim);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				CallStateTracker tracker = CallStateTracker.getInstance(appContext);
				if(tracker!=null){
					tracker.setCallInitiated(true);
				}
				context.startActivity(callIntent);
			} catch (Exception e2) {
				AppLog.error("QWY_ " + e2.getMessage());
				try {
					// Third attempt: no package, so the system resolves the dialer, with SIM
					// extras still added.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (phoneNumber.contains("#")) {
						phoneNumber = phoneNumber.replaceAll("#", Uri.encode("#"));
					}
					callIntent.setData(Uri.parse("tel:" + phoneNumber));
					applySimSlotExtras(context, callIntent, currentSim);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
							ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					CallStateTracker tracker = CallStateTracker.getInstance(appContext);
					if(tracker!=null){
						tracker.setCallInitiated(true);
					}
					context.startActivity(callIntent);
				} catch (Exception e3) {
					AppLog.error("QWY_ " + e3.getMessage());
					try {
						// Last attempt: no package and no SIM extras; if this fails too, the error
						// is only logged.
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (phoneNumber.contains("#")) {
							phoneNumber = phoneNumber.replaceAll("#", Uri.encode("#"));
						}
						callIntent.setData(Uri.parse("tel:" + phoneNumber));
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
								ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
							return;
						}
						CallStateTracker tracker = CallStateTracker.getInstance(appContext);
						if(tracker!=null){
							tracker.setCallInitiated(true);
						}
						context.startActivity(callIntent);
					} catch (Exception e4) {
						AppLog.error("QWY_ " + e4.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Below Marshmallow nothing is added. On Marshmallow and later the two forcing extras are
	 * always set. If READ_PHONE_STATE is missing, the method shows a toast and stops, so only
	 * those two extras remain on the intent.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static void applySimSlotExtras(Context context, Intent callIntent,
										   int currentSim) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				callIntent.putExtra("com.android.phone.force.slot", true);
				callIntent.putExtra("Cdma_Supp", true);
				TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
				if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
					Toast.makeText(context, R.string.no_permission_read_phone_state, Toast.LENGTH_LONG).show();
					return;
				}
				if (telecomManager != null) {
					// Call-capable accounts are assumed to be in slot order. Slot 1 uses the
					// second account and needs at least two; slot 0 uses the first and needs at
					// least one. With fewer accounts, only the vendor keys are set.
					List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
					if (currentSim == 1) {
						//	 Looping over the extras
						for (String option : stringSimCards) {
							// adds the extra to the Intent
							callIntent.putExtra(option, 1);
						}
						if (phoneAccountHandleList != null && phoneAccountHandleList.size() > 1) {
							//Selecting SIM-2 index 1
							callIntent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandleList.get(1));
						}
					} else {
						//	 Looping over the extras
						for (String option : stringSimCards) {
							// adds the extra to the Intent
							callIntent.putExtra(option, 0);
						}
						if (phoneAccountHandleList != null && phoneAccountHandleList.size() > 0) {
							//Selecting SIM-1 index 0
							callIntent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandleList.get(0));
						}
					}
				}
			}
		} catch (Exception e) {
			AppLog.error(e.getMessage());
		}
	}
	
	/**
	 * The URI has the form "sip:address@provider" with an empty fragment. Unlike makeRegularCall,
	 * there is no fallback, and a missing CALL_PHONE permission returns silently.
	 */
	public static void makeSipCall(Context context, String sipAddress, String sipProvider,
						 SharedPreferences preferences) {
		try {
			Uri uri = Uri.fromParts("sip", sipAddress + "@" + sipProvider, "");
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			CallStateTracker tracker = CallStateTracker.getInstance(appContext);
			if(tracker!=null){
				tracker.setCallInitiated(true);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			AppLog.error(e.getMessage());
		}
	}
	
	// removes the overlay through a freshly obtained WindowManager
	static void removeOverlay(Context context) {
		try {
			boolean isGranted = true;
			// Before Marshmallow overlay permission is granted at install, so the check starts as
			// true.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				isGranted = Settings.canDrawOverlays(context);
			}
			if (isGranted){
				final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				if (overlayLayout != null) {
					if(windowManager!=null){
						windowManager.removeView(overlayLayout);
					}
					overlayLayout = null;
				}
			}
		} catch (Exception e) {
			AppLog.error(e.getMessage());
		}
	}

	// removes the overlay through the stored WindowManager and clears both references
	public static void resetOverlay(Context context) {
		try {
			boolean isGranted = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				isGranted = Settings.canDrawOverlays(context);
			}
			if (isGranted){
				if (overlayLayout != null) {
					if(windowManager!=null){
						windowManager.removeView(overlayLayout);
					}
					overlayLayout = null;
					windowManager = null;
				}
			}
		} catch (Exception e) {
			AppLog.error(e.getMessage());
		}
	}

	/**
	 * Tears down any overlay left when this activity is destroyed, using the shared application
	 * context.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		resetOverlay(appContext);
	}

	/**
	 * The overlay appears only when the call comes from a schedule or the "set_switch_duration"
	 * preference is on, overlay permission is granted, and the duration is above zero. When the
	 * countdown finishes, the call is ended only if the tracker reports it went off-hook.
	 */
	static void showCallingDialog(final Context context, final boolean fromSchedule) {
		AppLog.debug("GGH_2 showCallingDialog");

		AppLog.debug("GGH_3 showCallingDialog");

		boolean isuser;
		SharedPreferences preferences = context.getSharedPreferences("user_prefs", 0);
		isuser = fromSchedule || preferences.getBoolean("set_switch_duration", false);
		// Any earlier overlay and its timer are removed first, so only one of each runs at a time.
		resetOverlay(context);
		if (countDownTimer != null) countDownTimer.cancel();
		try {
			boolean isGranted = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				isGranted = Settings.canDrawOverlays(context);
			AppLog.debug("QWE_4 QWT_ isGranted=" + isGranted);
			if ((isGranted) && (isuser)) {
				final long duration;
				if (fromSchedule) {
					duration = ScheduleAlarmCallActivity.getCallDuration();
				} else {
					duration = CallActivity.getCallDuration();
				}
				AppLog.debug("TOB_4 showCallingDialog");
				AppLog.debug("QWT_ showCallingDialog duration=" + duration);
				if (duration > 0) {
					final WindowManager.LayoutParams params;
					int type;
					int flag;
					// Oreo and later allow only TYPE_APPLICATION_OVERLAY for app overlays; older
					// versions use TYPE_SYSTEM_ALERT.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
						flag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
					} else {
						type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
						flag = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
					}
					// Stored in the static field so resetOverlay can later remove the view from
					// the same window manager.
					windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					// Full-screen, not focusable and not touch-modal: touches outside the
					// overlay's views still reach the call screen underneath.
					params = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.MATCH_PARENT,
							type,
							WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
									| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
					params.x = 0;
					params.y = 0;
					params.format = PixelFormat.TRANSLUCENT;
					overlayLayout = new LinearLayout(context);
					overlayLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					overlayLayout.setOrientation(LinearLayout.HORIZONTAL);
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if (inflater != null) {
						final View view = inflater.inflate(R.layout.dialactivity_layout, overlayLayout, false);
						overlayLayout.addView(view);
						if(windowManager!=null){
							windowManager.addView(overlayLayout, params);
						}
						final TextView secondsText = (TextView) view.findViewById(R.id.secDurDial);
						// Seconds shown are the remainder after whole minutes; for example 125000
						// ms gives 125 s, shown as 5, with 2 minutes.
						int secondsShipped = (int) (duration / 1000) % 60;
						secondsText.setText(String.valueOf(secondsShipped));
						final TextView minutesText = (TextView) view.findViewById(R.id.minDurDial);
						final TextView minutesLabel = (TextView) view.findViewById(R.id.minDurDialText);
						final boolean hideMinutes;
						// Whether minutes are hidden is decided once from the starting duration. A
						// 45000 ms countdown hides them throughout, while a 125000 ms one keeps
						// them visible even when they reach 0.
						if(duration / (60 * 1000) == 0) { // hiding minutes if minutes is zero
							hideMinutes = true;
						} else{
							hideMinutes = false;
						}
						if(hideMinutes){
							minutesText.setVisibility(View.GONE);
							minutesLabel.setVisibility(View.GONE);
						} else {
							minutesText.setVisibility(View.VISIBLE);
							minutesLabel.setVisibility(View.VISIBLE);
							int minutes = (int) (duration / (60 * 1000));
							minutesText.setText(String.valueOf(minutes));
						}

						// Ticks every 1000 ms; with 61000 ms left the overlay shows 1 minute and 1
						// second.
						countDownTimer = new CountDownTimer(duration, 1000) {
							@Override
							public void onTick(long millisUntilFinished) {
								int seconds = (int) (millisUntilFinished / 1000) % 60;
								secondsText.setText(String.valueOf(seconds));
								if(!hideMinutes) { // minutes are shown, keep them updated
									int minutes = (int) (millisUntilFinished / (60 * 1000));
									minutesText.setText(String.valueOf(minutes));
								}
							}

							@Override
							public void onFinish() {
								try{
									CallStateTracker tracker;
									if (fromSchedule) {
										// The tracker is taken from the scheduled activity or from
										// the application context, matching where the duration
										// came from.
										tracker = ScheduleAlarmCallActivity.getCallStateTracker();
									} else {
										tracker = CallStateTracker.getInstance(CallActivity.appContext);
									}
									AppLog.debug("GGH_2 pscl.wasOffhook=" + tracker.wasOffhook);
									AppLog.debug("GGH_3 onFinish counttimer ");
									if (tracker.wasOffhook) {
										endCall(context);
									}
								} catch (Exception e){
									AppLog.error(e.getMessage());
								}
							}
						};
						countDownTimer.start();

						AppCompatButton stopButton = (AppCompatButton) view.findViewById(R.id.stop_timer);
						// Stopping cancels the countdown and removes the overlay, but leaves the
						// call running.
						stopButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								countDownTimer.cancel();
								resetOverlay(context);
							}
						});
					}
				}
			}
		} catch (Exception e) { 
			AppLog.error(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Read by CallDetection when an answered call is detected; it chooses whether
	 * handleCallStarted runs.
	 */
	public static boolean isCallStarted() {
		return callStarted;
	}

	public static void setCallStarted(boolean value) {
		callStarted = value;
	}

	/**
	 * Read by CallDetection; when true, an answered call is passed to handleAutoEndCall.
	 */
	public static boolean isAutoEndCall() {
		return autoEndCall;
	}

	public static void setAutoEndCall(boolean value) {
		autoEndCall = value;
	}

}
