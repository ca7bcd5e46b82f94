/*
 * Connects a JavaScript page to the Adapter SIP singleton in both directions. execute() takes an
 * action name and a JSONArray of arguments, checks the argument count, calls the matching Adapter
 * method and returns a PluginResult; most failures reach the page as events rather than result
 * statuses. The static event methods build a script that calls SipPlug.fireEvent and pass it to
 * instance.ctx.c, so they depend on execute() having run at least once to set instance. The
 * keyguard fields link wakeUp() with enableKeyGuard(), and the error flag links one init call to
 * the next.
 */
package com.dormelix.phonegap.plugins.sip;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.util.Log;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;
import com.phonegap.api.PluginResult.Status;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SipPlugin extends Plugin {

	/**
	 * Negative codes sent as the numeric argument of 'error' events; within this class only
	 * E_INITIALIZATION_FAIL and E_STUN_SERVER_FAIL are sent.
	 */
	public static final int E_SERVER_UNREACHABLE     = -1;
	public static final int E_TIMEOUT                = -2;
	public static final int E_CREDENTIALS            = -3;
	public static final int INVALID_SIP_URI          = -4;
	public static final int E_SERVER_ERROR           = -5;
	public static final int E_BUDSY                  = -6;
	public static final int E_INVALID_CALL_ID        = -7;
	public static final int E_INVALID_ACC_ID         = -8;
	public static final int E_DND_ALREADY_SET        = -9;
	public static final int E_HOLD_ALREADY_SET       = -10;
	public static final int E_ALREADY_CONNECTED      = -11;
	public static final int E_UNAUTHORIZED           = -12;
	public static final int E_INITIALIZATION_FAIL    = -13;
	public static final int E_STUN_SERVER_FAIL       = -14;
	
	/**
	 * Set by every execute() call; all event methods read instance.ctx, so calling one before the
	 * first execute() dereferences null.
	 */
	private static SipPlugin instance = null;
	private static AppTimer timer = new AppTimer();
	/**
	 * True only between wakeUp() disabling the keyguard and the next enableKeyGuard().
	 */
	private static boolean keyguardDisabled = false;
	private static KeyguardManager keyguardManager = null;
	private static KeyguardManager.KeyguardLock keyguardLock = null;
	/**
	 * Sticky failure flag: once a failed init sets it, later init actions return INVALID_ACTION
	 * until setError(false) clears it.
	 */
	private static boolean error = false;
	
	/**
	 * Holds the last status from adapter init, call or holdCall; init and call treat 0 as success.
	 */
	private int lastStatus = -1;

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		// Null passes through, and StringBuilder.append writes it as the four letters null, so a
		// null user appears in the script as 'null'.
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled before quotes are escaped, otherwise the backslash added
		// before a quote would itself be doubled: it's becomes it\'s and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	public static void Calling(int callId) {
		StringBuilder sb = new StringBuilder();
		// For call id 7 this produces SipPlug.fireEvent('calling',7, SipPlug, 0); the id is
		// numeric, so it needs no escaping.
		sb.append("SipPlug.fireEvent('calling',").append(callId)
				.append(", SipPlug, 0);");

		instance.ctx.c(sb.toString());
	}

	public static void Connected(int callId) {
		StringBuilder sb = new StringBuilder();
		// This overload sets no data fields before passing data, unlike the five-argument
		// Connected, which fills account, user, realm and sipuri first.
		sb.append("SipPlug.fireEvent('connected', ").append(callId)
				.append(", SipPlug, data);");

		instance.ctx.c(sb.toString());
	}

	public static void Disconnected(int callId) {
		StringBuilder sb = new StringBuilder();
		sb.append("SipPlug.fireEvent('disconnected', ").append(callId)
				.append(", SipPlug)");

		instance.ctx.c(sb.toString());
		// Firing the disconnect also restores the keyguard if an incoming call disabled it.
		enableKeyGuard();
	}

	public void Dtmf(int callId, String dtmf) {
		StringBuilder sb = new StringBuilder();
		// The digits come from the JavaScript caller, so they go through escapeJs before being
		// placed between single quotes.
		sb.append("SipPlug.fireEvent('dtmfsent',").append(callId).append(",'")
				.append(escapeJs(dtmf)).append("', SipPlug);");

		instance.ctx.c(sb.toString());
	}

	public static void Error(String event, int error) {
		StringBuilder sb = new StringBuilder();
		// event is placed between quotes without escapeJs, so it must not contain a quote or
		// backslash; Error("init", -13) yields SipPlug.fireEvent('error','init',-13, SipPlug,'');
		sb.append("SipPlug.fireEvent('error','").append(event).append("',")
				.append(error).append(", SipPlug,");

		sb.append("'');");

		instance.ctx.c(sb.toString());
	}

	public static void Error(String event, int error, HashMap params) {
		StringBuilder sb = new StringBuilder();
		// String.valueOf turns a missing user or realm key into the text null, so escapeJs never
		// receives null here.
		sb.append("data.user = '").append(escapeJs(String.valueOf(params.get("user"))))
				.append("'; data.realm = '").append(escapeJs(String.valueOf(params.get("realm"))))
				.append("'; SipPlug.fireEvent('error','").append(event)
				.append("',").append(error).append(", SipPlug, data);");

		instance.ctx.c(sb.toString());
	}

	public static void Incomming(int accountId, String user, String realm,
			String sipuri, int callId, String remoteName, String activityClass) {
		Adapter adapter = Adapter.getInstance();
		
		// The adapter's screen lock is held from before wakeUp() until after the event is sent,
		// with ringing started in between.
		adapter.lockScreen();
		wakeUp(activityClass);
		adapter.startRinging();
				
		StringBuilder sb = new StringBuilder();
		sb.append("data.account_id = ").append(accountId)
				.append(";data.user = '").append(escapeJs(user)).append("'; data.realm = '")
				.append(escapeJs(realm)).append("';");
		sb.append("data.sipuri = '").append(escapeJs(sipuri)).append("';");

		// The data fields are assigned first; the fireEvent call itself passes the account id, the
		// call id and the escaped remote name.
		sb.append("SipPlug.fireEvent('incomingcall', ").append(accountId)
				.append(", ").append(callId).append(", '")
						.append(escapeJs(remoteName)).append("');");

		instance.ctx.c(sb.toString());

		adapter.unlockScreen();
	}

	public static void Registered(int accountId, String user, String realm,
			String sipuri) {
		StringBuilder sb = new StringBuilder();
		sb.append("data.account_id = ").append(accountId)
				.append(";data.user = '").append(escapeJs(user)).append("';data.realm = '")
				.append(escapeJs(realm)).append("';");
		sb.append("data.sipuri = '").append(escapeJs(sipuri)).append("';");

		sb.append("SipPlug.fireEvent('registered', ").append(accountId)
				.append(", ").append("SipPlug").append(", ").append("data")
						.append(");");

		instance.ctx.c(sb.toString());
	}

	public static void Unregistered(int accountId) {
		StringBuilder sb = new StringBuilder();
		sb.append("SipPlug.fireEvent('unregistered', ").append(accountId)
				.append(", SipPlug)");

		instance.ctx.c(sb.toString());
	}

	public static void acceptCall() {
		StringBuilder sb = new StringBuilder();
		sb.append("SipPlug.fireEvent('acceptCall', SipPlug);");

		instance.ctx.c(sb.toString());
	}
	
	public static void ContactsImported(String addedContacts, boolean isUpdated) {
		StringBuilder sb = new StringBuilder();
		// addedContacts is inserted without quotes or escaping, so it must already be JavaScript
		// expression text such as an array literal; isUpdated becomes the literal true or false.
		sb.append("SipPlug.fireEvent('contactsImported', ").append(addedContacts).append(", ")
			.append(isUpdated ? "true" : "false").append(", SipPlug);");

		instance.ctx.c(sb.toString());
	}

	public static void StartTimer(int seconds, HashMap params) {
		// All timer calls share the one static AppTimer; init starts it with its timeout and the
		// user/realm map, and stops it after adapter.init returns while error is false.
		timer.scheduleTimeout(seconds, params);
	}

	public static void StopTimer() {
		timer.cancelTimer();
	}
	
	public static void Connected(int accountId, String user, String realm,
			String sipuri, int callId) {
		StringBuilder sb = new StringBuilder();
		sb.append("data.account_id = ").append(accountId)
				.append(";data.user = '").append(escapeJs(user)).append("';data.realm = '")
				.append(escapeJs(realm)).append("';");
		sb.append("data.sipuri = '").append(escapeJs(sipuri)).append("';");

		sb.append("SipPlug.fireEvent('connected', ").append(callId)
				.append(", SipPlug, data)");

		instance.ctx.c(sb.toString());
	}

	public static void reregister() {
		StringBuilder sb = new StringBuilder();
		sb.append("SipPlug.fireEvent('reset', SipPlug);");		
		instance.ctx.c(sb.toString());
	}
	
	public static void acceptCall(final int callId, final int timeout) {
		Adapter adapter = Adapter.getInstance();

		// No status is checked before the connected event is fired.
		adapter.acceptCall(callId, timeout);
		Connected(callId);
	}

	public static void rejectCall(int callId, int timeout) {
		Adapter adapter = Adapter.getInstance();
		adapter.rejectCall(callId, timeout);
		Disconnected(callId);
		// This second enableKeyGuard() does nothing when Disconnected has already re-enabled the
		// keyguard, because the first call clears keyguardDisabled.
		enableKeyGuard();
	}

	public static void hangupCall(final int callId) {
		Adapter adapter = Adapter.getInstance();
		adapter.hangupCall(callId);
		Disconnected(callId);
		enableKeyGuard();
	}

	public static void setError(boolean err) {
		error = err;
	}
	
	public static boolean getError() {
		return error;
	}
	
	public static void enableKeyGuard() {
		// Acts only after wakeUp() has set keyguardDisabled.
		if(keyguardDisabled) {
			if(keyguardManager == null) {
				keyguardManager = (KeyguardManager) instance.ctx.getSystemService(Activity.KEYGUARD_SERVICE);
			}
			if(keyguardLock == null) {
				keyguardLock = keyguardManager.newKeyguardLock("com.dormelix.sipphone");
			}
			keyguardLock.reenableKeyguard();
			keyguardDisabled = false;
		}
	}
	
	public static void wakeUp(String activityClass) {
		
        // Each call replaces the manager and lock, so a later enableKeyGuard() re-enables the
        // keyguard through this newest lock.
        keyguardManager = (KeyguardManager) instance.ctx.getSystemService(Activity.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("com.dormelix.sipphone");
                
        // The keyguard is disabled only when the device is in restricted input mode, and the flag
        // records that so enableKeyGuard() knows to undo it.
        if(keyguardManager.inKeyguardRestrictedInputMode()) {
        	keyguardLock.disableKeyguard();
        	keyguardDisabled = true;
        }
                
        Intent intent = new Intent();
        // activityClass is a fully qualified class name, resolved against the plugin context's
        // package.
        intent.setClassName(instance.ctx, activityClass);
        instance.ctx.startActivity(intent);
	}

	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		final Adapter adapter = Adapter.getInstance();
		// Every call refreshes the adapter's context and the static instance before the action is
		// dispatched.
		adapter.setContext(this.ctx);

		instance = this;

		PluginResult result = null;

		if (action.equals("init_pjsua")) {

			// init_pjsua expects exactly eight elements, in this order: STUN server array, SIP
			// server, port, user, password, domain, realm and timeout.
			if (data.length() != 8) {
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			try {
				JSONArray servers = data.getJSONArray(0);

				String[] stunServers = new String[servers.length()];

				String sipServer = data.getString(1);
				int sipPort = data.getInt(2);

				String user = data.getString(3);
				String passwd = data.getString(4);

				String domain = data.getString(5);
				String realm = data.getString(6);

				int timeout = data.getInt(7);

				for (int i = 0; i < servers.length(); i++) {
					stunServers[i] = servers.getString(i);
				}

				HashMap params = new HashMap();
				params.put("user", user);
				params.put("realm", realm);

				// The timer is started before adapter.init, so it is already running during that
				// call.
				this.StartTimer(timeout, params);

				lastStatus = adapter.init(stunServers, sipServer, sipPort, user, user,
						passwd, realm, timeout);
				// If error is already true when init returns, the timer is not stopped and the
				// action answers INVALID_ACTION.
				if(!error) {
					if (lastStatus == 0) {
						this.StopTimer();
						this.Registered(0, user, realm, "sip:" + user + "@" + realm);
						result = new PluginResult(PluginResult.Status.OK);
					}
					else {
						this.StopTimer();
						// A status of 320007 is reported as E_STUN_SERVER_FAIL and any other
						// nonzero status as E_INITIALIZATION_FAIL; the action still returns OK, so
						// the failure reaches JavaScript only through the error event.
						if(lastStatus == 320007) {
							error = true;
							this.Error("init", E_STUN_SERVER_FAIL);
						}
						else {
							error = true;
							this.Error("init", E_INITIALIZATION_FAIL);
						}
						result = new PluginResult(PluginResult.Status.OK);
					}
				}
				else {
					result = new PluginResult(Status.INVALID_ACTION);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed argument fires the init error event but leaves the error flag unset,
				// so a retry is not blocked.
				this.Error("init", E_INITIALIZATION_FAIL);
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		}
		else if (action.equals("unregisterAccount")) {

			// Two elements are required, although only the first, the account id, is read.
			if (data.length() != 2) {
				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			try {
				final int accountId = data.getInt(0);

				adapter.unregisterAccount(accountId);
				// No status is read before the event fires.
				Unregistered(accountId);

				result = new PluginResult(PluginResult.Status.OK);

			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (action.equals("acceptCall")) {

			if (data.length() != 2) {
				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			try {
				final int callId = data.getInt(0);
				final int timeout = data.getInt(1);

				acceptCall(callId, timeout);

				result = new PluginResult(PluginResult.Status.OK);

			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}

		} else if (action.equals("rejectCall")) {

			if (data.length() != 2) {
				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			try {
				final int callId = data.getInt(0);
				final int timeout = data.getInt(1);

				rejectCall(callId, timeout);

				result = new PluginResult(PluginResult.Status.OK);

			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (action.equals("call")) {

			if (data.length() != 3) {
				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			try {

				final int accountId = data.getInt(0);
				final String sipTo = data.getString(1);
				final int timeout = data.getInt(2);

				lastStatus = adapter.call(accountId, sipTo, timeout);

				// Any nonzero status fires a disconnected event with call id 0, which also
				// restores the keyguard; the action itself still answers OK.
				if(lastStatus != 0) {
					Disconnected(0);
				}

				result = new PluginResult(PluginResult.Status.OK);

			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (action.equals("hangupCall")) {

			if (data.length() != 1) {
				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			try {
				final int callId = data.getInt(0);

				hangupCall(callId);

				result = new PluginResult(PluginResult.Status.OK);

			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (action.equals("holdCall")) {

			if (data.length() != 2) {
				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			try {
				final int callId = data.getInt(0);
				final int timeout = data.getInt(1);

				lastStatus = adapter.holdCall(callId, timeout);

				// OK is returned whatever status holdCall reported.
				result = new PluginResult(PluginResult.Status.OK, "holdCall() success");

			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (action.equals("unholdCall")) {

			if (data.length() != 2) {
				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				// A wrong argument count here answers INSTANTIATION_EXCEPTION, unlike the
				// INVALID_ACTION used by the other actions.
				result = new PluginResult(Status.INSTANTIATION_EXCEPTION);
				return result;
			}

			try {
				final int callId = data.getInt(0);
				final int timeout = data.getInt(1);

				lastStatus = adapter.holdCall(callId, timeout);

				result = new PluginResult(PluginResult.Status.OK);

			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (action.equals("dtmf")) {

			if (data.length() != 2) {

				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			try {

				final int callId = data.getInt(0);
				final String dtmf = data.getString(1);

				adapter.dtmf(callId, dtmf);

				// The dtmfsent event echoes the digits only after adapter.dtmf has been called.
				Dtmf(callId, dtmf);

				result = new PluginResult(PluginResult.Status.OK);

			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (action.equals("dnd")) {

			// Two elements are required, but none is read; the event reports the adapter's current
			// account id from getAccId().
			if (data.length() != 2) {
				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			adapter.dnd();

			this.ctx.c("SipPlug.fireEvent('dndon', "
					+ adapter.getAccId() + ", SipPlug);");

			result = new PluginResult(PluginResult.Status.OK);
		} else if (action.equals("undnd")) {

			if (data.length() != 2) {
				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			adapter.undnd();

			this.ctx.c("SipPlug.fireEvent('dndoff', "
					+ adapter.getAccId() + ", SipPlug);");

			result = new PluginResult(PluginResult.Status.OK);
		} else if (action.equals("mute")) {
			if (data.length() != 1) {
				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}
			try {
				final int accountId = data.getInt(0);

				adapter.mute(accountId);

				// The muteon event carries the constant 1 rather than accountId, and muteoff below
				// carries no argument.
				this.ctx.c("SipPlug.fireEvent('muteon', 1)");

				result = new PluginResult(PluginResult.Status.OK);

			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (action.equals("unmute")) {

			if (data.length() != 1) {
				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}
			try {
				final int accountId = data.getInt(0);

				adapter.unmute(accountId);

				this.ctx.c("SipPlug.fireEvent('muteoff');");

				result = new PluginResult(PluginResult.Status.OK);

			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (action.equals("setWidebandSpeex")) {

			if (data.length() != 2) {
				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			try {
				final int quality = data.getInt(0);
				final int complexity = data.getInt(1);

				// quality and complexity are passed straight to the adapter without range checks.
				adapter.setWidebandSpeex(quality, complexity);

				result = new PluginResult(PluginResult.Status.OK);
			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (action.equals("setNarrowbandSpeex")) {

			if (data.length() != 2) {

				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			try {
				final int quality = data.getInt(0);
				final int complexity = data.getInt(1);

				adapter.setNarrowbandSpeex(quality, complexity);

				result = new PluginResult(PluginResult.Status.OK);
			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (action.equals("reset")) {

			// reset takes no arguments and only answers OK; no adapter call is made.
			if (data.length() != 0) {

				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			result = new PluginResult(PluginResult.Status.OK);
		}
		else if (action.equals("importContacts")) {
			if (data.length() != 1) {

				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}

			try {
				String contacts = data.getString(0);
				// A RuntimeException from the import answers ERROR; the JSONException catch covers
				// data.getString.
				adapter.importContacts(contacts);
				result = new PluginResult(PluginResult.Status.OK);
			} catch (RuntimeException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.ERROR);
			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else if (action.equals("log")) {

			// Accepts either [level, message] or [message]; levels e, w and i go to Log.e, Log.w
			// and Log.i with tag SipPlugin and a "JS log : " prefix.
			if (data.length() != 2 && data.length() != 1) {

				Log.e("SipPlugin", "Wrong parameters number (" + data.length()
						+ ") in " + action);
				result = new PluginResult(Status.INVALID_ACTION);
				return result;
			}
			try {
				if(data.length() == 2) {
					String level = data.getString(0);
					String message = data.getString(1);
					if(level.equals("d")) {
						String logLine = "JS log : " + message;
					}
					else if(level.equals("e")) {
						Log.e("SipPlugin", "JS log : " + message);
					}
					else if(level.equals("w")) {
						Log.w("SipPlugin", "JS log : " + message);
					}
					else if(level.equals("v")) {
						String logLine = "JS log : " + message;
					}
					else if(level.equals("i")) {
						Log.i("SipPlugin", "JS log : " + message);
					}
				}
				else {
					String logLine = "JS log : " + data.getString(0);
				}
				result = new PluginResult(PluginResult.Status.OK);
			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		}
		else {

			// Invalid Action
			result = new PluginResult(Status.INVALID_ACTION);
		}

		return result;
	}

	@Override
	public void onDestroy() {
		Adapter adapter = Adapter.getInstance();
		adapter.destroy();
	}
}
