/*
 * Wraps one SharedPreferences store behind typed getters and setters, most of which resolve their
 * key from a string resource through the held Context and return a fixed default when the key is
 * absent. Every setter writes through one Editor created in the constructor, then flushes it with
 * commit (synchronous) or apply (queued). Because that editor is shared, a put left unflushed by
 * one method is written by whichever later method flushes it. Several settings hold numeric codes
 * as strings that are parsed into enum values. Server, account, login and capture-image lists are
 * stored as JSON array strings that are read, changed and rewritten whole.
 */
package com.vc.data.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.vc.app.App;
import com.vc.data.enums.AllowedVideoRecordingType;
import com.vc.data.enums.AudioEngineType;
import com.vc.data.enums.ContactClickActionType;
import com.vc.data.enums.PreferredCoderType;
import com.vc.hwlib.audio.AudioSettings;
import com.vc.interfaces.IPreferenceHolder;
import com.vc.utils.PackageHelper;
import com.vc.utils.txt.FormatHelper;
import com.vc.videochat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses reach the context, the store and the shared editor through the protected fields, so
 * their writes go through the same pending editor state as this class's setters.
 */
public class PreferencesManager implements IPreferenceHolder {

	private static final String TAG = PreferencesManager.class.getSimpleName();
	
	private final static boolean PRINT_LOG = false;
	/**
	 * Used as a literal key rather than a resource. Only the static theme methods read or write
	 * it, and they always use the default store, whichever store an instance wraps.
	 */
	private static final String PREF_KEY_CURRENT_APP_THEME = "app_theme";
	
	/**
	 * Used to resolve resource keys, defaults and string arrays. It is not used for storage once
	 * the store is opened.
	 */
	protected final Context mContext;
	/**
	 * The store every getter reads. Which file it is depends on the constructor used.
	 */
	protected final SharedPreferences mCustomPreferences;
	/**
	 * A single editor shared by all setters except setIgnoreProximitySensor. Puts accumulate in it
	 * until some method calls commit or apply.
	 */
	protected final SharedPreferences.Editor mSettingsEditor;

	/**
	 * Opens the default store through the application context. The editor is created here but not
	 * committed here, which is why the lint warning is suppressed.
	 */
	@SuppressLint("CommitPrefEdits")
	public PreferencesManager(Context context) {
		mContext = context;
		mCustomPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		mSettingsEditor = mCustomPreferences.edit();
	}

	/**
	 * Opens a named store with the given mode through the supplied context. Keys are still
	 * resolved through that same context.
	 */
	@SuppressLint("CommitPrefEdits")
	public PreferencesManager(Context context, String name, int mode) {
		mContext = context;
		mCustomPreferences = context.getSharedPreferences(name, mode);
		mSettingsEditor = mCustomPreferences.edit();
	}
	
	/**
	 * Wraps a store the caller already holds and creates the shared editor from it.
	 */
	@SuppressLint("CommitPrefEdits")
	public PreferencesManager(Context context, SharedPreferences sharedPreferences) {
		mContext = context;
		mCustomPreferences = sharedPreferences;
		mSettingsEditor = mCustomPreferences.edit();
	}

	/**
	 * Records the installed version code only when it is newer than the stored one. The stored
	 * value reads as 0 when absent, so a first run records any positive code. Example: stored 41
	 * and installed 42 writes 42, while installed 40 leaves 41 in place.
	 */
	public void updatePreferences() {
		int prevVersion = getPreviousLaunchVersionCode();
		int curVersion = PackageHelper.getVersionCode(mContext);
		
		if (curVersion > prevVersion) {
			mSettingsEditor.putInt(mContext.getString(R.string.pref_previous_launch_version_code), curVersion);
			mSettingsEditor.commit();
		}
	}
	
	/**
	 * Returns "" until a server has been stored.
	 */
	public String getLastPerformConnectionServer() {
		return mCustomPreferences.getString(mContext.getString(R.string.pref_last_perform_connection_server), "");
	}
	
	public void putLastPerformConnectionServer(String server) {
		mSettingsEditor.putString(mContext.getString(R.string.pref_last_perform_connection_server), server);
		mSettingsEditor.commit();
	}
	
	/**
	 * Stores the list's current value under the preference's own key, so the key here comes from
	 * the ListPreference and not from this class's resources.
	 */
	public void putListContactAction(ListPreference listPreference) {
		mSettingsEditor.putString(listPreference.getKey(), listPreference.getValue());
		mSettingsEditor.commit();
	}
	
	/**
	 * Reads true until putNeedAddAccount stores false. No method here sets it back to true.
	 */
	public boolean getNeedAddAccount() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_need_add_account), true);
	}
	
	public void putNeedAddAccount() {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_need_add_account), false);
		mSettingsEditor.commit();
	}
	
	//DeepLink processing
	public String getLastDeepLink() {
		return mCustomPreferences.getString(mContext.getString(R.string.pref_last_deeplink), "");
	}
	
	public void putLastDeepLink(String link) {
		mSettingsEditor.putString(mContext.getString(R.string.pref_last_deeplink), link);
		mSettingsEditor.commit();
	}
	
	/**
	 * Uses a different key from getSendExternalContactsTime. Both read 0 when no time has been
	 * stored.
	 */
	public long getSendMyExternalContactsTime() {
		return mCustomPreferences.getLong(mContext.getString(R.string.pref_send_external_contacts_time), 0);
	}
	
	public void putSendMyExternalContactsTime(long time) {
		mSettingsEditor.putLong(mContext.getString(R.string.pref_send_external_contacts_time), time);
		mSettingsEditor.commit();
	}
	
	public long getSendExternalContactsTime() {
		return mCustomPreferences.getLong(mContext.getString(R.string.pref_send_all_external_contacts_time), 0);
	}
	
	public void putSendExternalContactsTime(long time) {
		mSettingsEditor.putLong(mContext.getString(R.string.pref_send_all_external_contacts_time), time);
		mSettingsEditor.commit();
	}
	
	//video codec benchmark
	public long getVideoCodecBenchmarkRunTime() {
		return mCustomPreferences.getLong(mContext.getString(R.string.pref_video_codec_benchmark_run_time), 0);
	}

	/**
	 * Paired with getVideoCodecBenchmarkRunTime, which reads 0 when the benchmark time has never
	 * been stored.
	 */
	public void putVideoCodecBenchmarkRunTime(long time) {
		mSettingsEditor.putLong(mContext.getString(R.string.pref_video_codec_benchmark_run_time), time);
		mSettingsEditor.commit();
	}
	
	/**
	 * Reads -1 when no frame rate has been stored, so callers can tell a missing result from a
	 * measured one.
	 */
	public int getLastVideoCodecBenchmarkFps() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pref_video_codec_benchmark_last_fps), -1);
	}
	
	public void putLastVideoCodecBenchmarkFps(int fps) {
		mSettingsEditor.putInt(mContext.getString(R.string.pref_video_codec_benchmark_last_fps), fps);
		mSettingsEditor.commit();
	}
	
	public String getCustomServer() {
		return mCustomPreferences.getString(mContext.getString(R.string.pref_custom_server), "");
	}
	
	public void putCustomServer(String server) {
		mSettingsEditor.putString(mContext.getString(R.string.pref_custom_server), server);
		mSettingsEditor.commit();
	}
	
	public String getLogin() {
		return mCustomPreferences.getString(mContext.getString(R.string.pref_login), "");
	}
	
	/**
	 * Also stores the same value as the last successful login. clearLogin does not remove that
	 * key, so getLastSuccessfulLogin still returns it after a logout.
	 */
	public void putLogin(String login) {
		mSettingsEditor.putString(mContext.getString(R.string.pref_login), login);
		mSettingsEditor.putString(mContext.getString(R.string.pref_last_successful_login), login);
		mSettingsEditor.commit();
	}

	/**
	 * The login string itself is the key, so it shares one key space with every other preference.
	 * A login that has never been recorded reads as true.
	 */
	public boolean isFirstLogin(String login) {
		return mCustomPreferences.getBoolean(login, true);
	}

	/**
	 * Writes the flag under the raw login string, the same key that putFullLogin sets and
	 * isFirstLogin reads.
	 */
	public void putIsFirstLogin(String login, boolean isFirstLogin) {
		mSettingsEditor.putBoolean(login, isFirstLogin);
		mSettingsEditor.commit();
	}

    public String getLastEmailLogin() {
        return mCustomPreferences.getString(mContext.getString(R.string.pref_last_email_login), "");
    }

    public void putLastEmailLogin(String login) {
        mSettingsEditor.putString(mContext.getString(R.string.pref_last_email_login), login);
        mSettingsEditor.commit();
    }

	public boolean isNeedInviteFBFriends() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_is_need_invite_fb_friends), true);
	}

	/**
	 * apply queues the write and commit then writes the same editor state synchronously, so the
	 * value is on disk when this returns.
	 */
	public void putInvitationFBFriends(boolean isNeed) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_is_need_invite_fb_friends), isNeed);
		mSettingsEditor.apply();
		mSettingsEditor.commit();
	}

	public String getLastSuccessfulLogin() {
		return mCustomPreferences.getString(mContext.getString(R.string.pref_last_successful_login), "");
	}

	/**
	 * Only the presence of the key is tested, not its value. Example: login "u" maps to key
	 * "profile_u", and nothing here removes it once written.
	 */
	public boolean isProfileShownForLogin(String login) {
		return mCustomPreferences.contains("profile_" + login);
	}

	/**
	 * Uses apply, so the flag is visible to readers of this store at once, while the disk write
	 * finishes later.
	 */
	public void putProfileShownForLogin(String login) {
		mSettingsEditor.putBoolean("profile_" + login, true);
		mSettingsEditor.apply();
	}

	/**
	 * Tests presence of "invite_" + login, the key that putInviteShownForLogin writes.
	 */
	public boolean isInviteShownForLogin(String login) {
		return mCustomPreferences.contains("invite_" + login);
	}
	/**
	 * Reads true until putIsAfterLogin stores a value.
	 */
	public boolean isAfterLogin() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_permissions_after_login), true);
	}

	public void putIsAfterLogin(boolean isAfterLogin) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_permissions_after_login), isAfterLogin);
		mSettingsEditor.apply();
	}

	public void putInviteShownForLogin(String login) {
		mSettingsEditor.putBoolean("invite_" + login, true);
		mSettingsEditor.apply();
	}

	public boolean isPublicConference() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_public_conference), false);
	}

	public void putPublicConference(boolean isPublic) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_public_conference), isPublic);
		mSettingsEditor.commit();
	}

	/**
	 * Returns "" when absent, for example after clearLogin.
	 */
	public String getFullLogin() {
		return mCustomPreferences.getString(mContext.getString(R.string.pref_full_login), "");
	}

	/**
	 * The login string also serves as a key holding its first-login flag. That flag is true only
	 * when no key with that name exists yet. Example: the first call with "a@b" writes a@b=true
	 * and the second writes a@b=false. A prior putIsFirstLogin for the same login also makes the
	 * key exist, so it counts as not first here.
	 */
	public void putFullLogin(String login) {
		boolean firstlogin = !mCustomPreferences.contains(login);
		mSettingsEditor.putBoolean(login, firstlogin);
		mSettingsEditor.putString(mContext.getString(R.string.pref_full_login), login);
		
		mSettingsEditor.commit();
	}
	
	/**
	 * Removes only the login and full login. The last successful login, the per-login flags and
	 * the servers-logins array stay.
	 */
	public void clearLogin() {
		mSettingsEditor.remove(mContext.getString(R.string.pref_login));
		mSettingsEditor.remove(mContext.getString(R.string.pref_full_login));

		mSettingsEditor.commit();
	}
	
	public String getLastGoogleAccount() {
		return mCustomPreferences.getString(mContext.getString(R.string.pref_last_google_acc), "");
	}
	
	/**
	 * An absent account reads as "" from the getter, which counts here as not saved.
	 */
	public boolean isSavedLastGoogleAccount() {
		return getLastGoogleAccount() != null && !getLastGoogleAccount().equals("");
	}
	
	public void putLastGoogleAccount(String acc) {
		mSettingsEditor.putString(mContext.getString(R.string.pref_last_google_acc), acc);
		mSettingsEditor.commit();
	}
	
	/**
	 * Paired with getLastPeerRejectedCallTime, which reads 0 when no time has been stored.
	 */
	public void putLastPeerRejectedCallTime(long rejectTime) {
		mSettingsEditor.putLong(mContext.getString(R.string.pref_last_peer_rejected_call_time), rejectTime);
		mSettingsEditor.commit();
	}
	
	public long getLastPeerRejectedCallTime() {
		return mCustomPreferences.getLong(mContext.getString(R.string.pref_last_peer_rejected_call_time), 0);
	}
	
	/**
	 * Paired with getLastCallStartTime, which also reads 0 when no time has been stored.
	 */
	public void putLastCallStartTime(long callStartTime) {
		mSettingsEditor.putLong(mContext.getString(R.string.pref_last_call_start_time), callStartTime);
		mSettingsEditor.commit();
	}
	
	public long getLastCallStartTime() {
		return mCustomPreferences.getLong(mContext.getString(R.string.pref_last_call_start_time), 0);
	}
	
	/**
	 * The flag defaults to false on read.
	 */
	public void putShowSearchInAb(boolean show) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_show_search_in_ab), show);
		mSettingsEditor.commit();
	}
	
	public boolean isShowSearchInAb() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_show_search_in_ab), false);
	}
	
	/**
	 * This key and the two that follow are only read in this class. No setter here writes them,
	 * and each reads as false when unset.
	 */
	public boolean isBlockUnknownSourceCall() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_receive_calls_only_from_my_contacts), false);
	}
	
	public boolean isBlockUnknownSourceMsg() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_receive_msgs_only_from_my_contacts), false);
	}
	
	public boolean isAutoReplyCall() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_auto_receive_calls), false);
	}

	/**
	 * Reads true when unset. putLastReceiveWithVideo writes it with apply.
	 */
	public boolean isLastReceiveWithVideo() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_last_receive_with_video), true);
	}

	public void putLastReceiveWithVideo(boolean value) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_cb_key_last_receive_with_video), value);
		mSettingsEditor.apply();
	}

	/**
	 * Like isUseAppAutorun, this reads true when unset and has no setter in this class.
	 */
	public boolean isUseBuzzDeliveryEffects() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_buzz_delivery_effects), true);
	}
	
	public boolean isUseAppAutorun() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_autorun_app), true);
	}
	
	/**
	 * The default comes from a string resource, so an unset value and the resource default are
	 * indistinguishable to callers.
	 */
	public String getNetworkUsagePolicy() {
		return mCustomPreferences.getString(mContext.getString(R.string.pr_list_key_background_network_usage_policy),
					                    	mContext.getString(R.string.pr_list_defaultv_background_network_usage_policy));
	}
	
	/**
	 * Returns the stored suppression flag, or false when unset.
	 */
	public boolean getDirectConnectionState() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pb_cb_key_suppress_direct_connection), false);
	}
	
	/**
	 * Tells an explicit stored false apart from the unset default that getDirectConnectionState
	 * also reports as false.
	 */
	public boolean hasDirectConnectionSupressState() {
		return mCustomPreferences.contains(mContext.getString(R.string.pb_cb_key_suppress_direct_connection));
	}
	
	/**
	 * Returns the raw stored code as a string, or the resource default when unset. The two public
	 * readers below interpret it.
	 */
	private String getAllowVideoRecording() {
		return mCustomPreferences.getString (mContext.getString(R.string.pr_list_key_allow_video_recording_policy),
											 mContext.getString(R.string.pr_list_defaultv_allow_video_recording_policy));
	}
	
	/**
	 * Maps the stored code to its label by position in two parallel resource arrays, so entry i of
	 * values pairs with entry i of text. Returns "" when the code matches no value. The text array
	 * must be at least as long as the values array.
	 */
	public String getAllowVideoRecordingText() {
		String value = getAllowVideoRecording();
		String[] values = mContext.getResources().getStringArray(R.array.arr_allow_video_recording_policy_values);
		String[] text = mContext.getResources().getStringArray(R.array.arr_allow_video_recording_policy_text);
		
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return text[i];
			}
		}
		
		return "";
	}

	/**
	 * A value that fails to parse leaves allowCode at -1, which falls to the default case together
	 * with any other unknown code. Example: "2" gives ALWAYS, while "abc" or "7" give BY_REQUEST.
	 */
	public AllowedVideoRecordingType getAllowVideoRecordingPolicyEnumVal() {
		int allowCode = -1;
		try {
			allowCode = Integer.valueOf(getAllowVideoRecording());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		switch (allowCode) {
		case 0:
			return AllowedVideoRecordingType.NEVER;

		case 1:
			return AllowedVideoRecordingType.BY_REQUEST;
			
		case 2:
			return AllowedVideoRecordingType.ALWAYS;
		
		case 3:
			return AllowedVideoRecordingType.ONLY_FROM_MY_CONTACTS;
			
		default:
			return AllowedVideoRecordingType.BY_REQUEST;
		}
	}
	
	/**
	 * Resolves the key and the default through App.getAppContext() rather than mContext. The
	 * stored string goes to FormatHelper.parseIntSafe with 0 as the second argument.
	 */
	public int getEchoCancellerMode() {
		String echoCancellerMode = mCustomPreferences.getString(
				App.getAppContext().getResources().getString(R.string.pr_list_echocancellation_setting),
				App.getAppContext().getResources().getString(R.string.pr_list_defaultv_echocancellation_click_action)
		);
		int ret = 0;
		if (echoCancellerMode != null) {
			ret = FormatHelper.parseIntSafe(echoCancellerMode, ret);
		}
        return ret;
	}
	
	/**
	 * When unset, reads the opensl engine's integer code converted to a string, so the parse in
	 * getAudioEngineTypeEnumValue succeeds on the default.
	 */
	public String getAudioEngineType() {
		return mCustomPreferences.getString(mContext.getString(R.string.pr_list_key_audio_engine_type), Integer.toString(AudioEngineType.opensl.toInt()));
	}
	
	/**
	 * A string that fails to parse leaves engineType at -1 before the lookup. If getType yields
	 * stub, that result is replaced by AudioSettings.getDefaultEngineType().
	 */
	public AudioEngineType getAudioEngineTypeEnumValue() {
		int engineType = -1;
		try {
			engineType = Integer.valueOf(getAudioEngineType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AudioEngineType type =  AudioEngineType.getType(engineType);
		if (type != AudioEngineType.stub) {
			return type;
		}
		
		return AudioSettings.getDefaultEngineType();
	}
	
	/**
	 * Paired with getLastSocialShareShowTime, which reads 0 until a time is stored.
	 */
	public void putLastSocialShareShowTime(long timeMillis) {
		mSettingsEditor.putLong(mContext.getString(R.string.pref_last_social_share_show_time), timeMillis);
		mSettingsEditor.commit();
	}

	public long getLastSocialShareShowTime() {
		return mCustomPreferences.getLong(mContext.getString(R.string.pref_last_social_share_show_time), 0);
	}
	
	public void putSocialShareDone(boolean done) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_social_share_done), done);
		mSettingsEditor.commit();
	}
	
	public boolean isSocialShareDone() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_social_share_done), false);
	}

	/**
	 * Reads the raw policy string, falling back to the resource default when unset.
	 */
	public String getPreferredCallType() {
		return mCustomPreferences.getString(mContext.getString(R.string.pr_list_key_allow_show_video_policy), mContext.getString(R.string.pr_list_default_show_video_policy));
	}
	
	/**
	 * Logs every value set, then applies the change asynchronously.
	 */
	public void setPreferredCallType(String callType) {
		Log.d(TAG, "setPreferredCallType: " + callType);
		mSettingsEditor.putString(mContext.getString(R.string.pr_list_key_allow_show_video_policy), callType);
		mSettingsEditor.apply();
	}

	/**
	 * Serialises the whole map as one JSON object string, replacing any earlier map.
	 * getServerPropertyFakeValues parses it back.
	 */
	public void putServerPropertyFakeValues(HashMap<String, String> presenceProps) {
		mSettingsEditor.putString(mContext.getString(R.string.pref_server_fake_property_values), new JSONObject(presenceProps).toString());
		mSettingsEditor.commit();
	}
	
	/**
	 * Scans the stored array of server/login objects and returns the login of the first entry
	 * whose server equals the argument. Returns "" when nothing matches or when parsing throws,
	 * because the exception is caught and the initial value is kept. Example: with
	 * [{"server":"s1","login":"u"}], passing "s1" gives "u" and passing "s2" gives "".
	 */
	public String getServerLogin(String server) {
		String jsonArrStr = mCustomPreferences.getString(mContext.getString(R.string.pref_servers_logins_arr), "[]");
		String login = "";
		try {
			JSONArray jsonArray = new JSONArray(jsonArrStr);
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				if (jsonObject.getString("server").equals(server)) {
					login = jsonObject.getString("login");
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return login;
	}

	/**
	 * A null or empty array returns early and leaves the stored array unchanged rather than
	 * clearing it.
	 */
	public void putCaptureImageFormatEntryValuesArray(String[] captureImageFormatEntryValues) {
		if (captureImageFormatEntryValues == null || captureImageFormatEntryValues.length == 0) {
			return;
		}

		JSONArray jsonArray = new JSONArray();
		for (String captureImageFormatEntryValue : captureImageFormatEntryValues) {
			jsonArray.put(captureImageFormatEntryValue);
		}
		mSettingsEditor.putString(mContext.getString(R.string.pref_array_capture_image_format_entry_values), jsonArray.toString());
		mSettingsEditor.commit();
	}

	/**
	 * Same early return as the entry-values setter. Entries and entry values live under separate
	 * keys and are written by separate calls.
	 */
	public void putCaptureImageFormatEntriesArray(String[] captureImageFormatEntries) {
		if (captureImageFormatEntries == null || captureImageFormatEntries.length == 0) {
			return;
		}

		JSONArray jsonArray = new JSONArray();
		for (String captureImageFormatEntry : captureImageFormatEntries) {
			jsonArray.put(captureImageFormatEntry);
		}
		mSettingsEditor.putString(mContext.getString(R.string.pref_array_capture_image_format_entries), jsonArray.toString());
		mSettingsEditor.commit();
	}

	public boolean isAppSuspended() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_is_app_suspended), false);
	}

	public void setAppSuspended(boolean value) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_is_app_suspended), value);
		mSettingsEditor.commit();
	}

	public boolean isSaveMicrophoneAudio() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_save_microphone_audio_to_file), false);
	}

	public boolean isSaveReceivedAudio() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_save_received_audio_to_file), false);
	}

	/**
	 * Read and written as a flag separate from the stored map, so turning it off keeps the map.
	 */
	public boolean isUseFakePropertyValues() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_use_server_fake_property_values), false);
	}

	public void putUseFakePropertyValues(boolean value) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_use_server_fake_property_values), value);
		mSettingsEditor.commit();
	}

	public boolean isUseCustomBandwidth() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_enabling_bandwidth_settings), false);
	}

	public void putUseCustomBandwidth(boolean value) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_cb_key_enabling_bandwidth_settings), value);
		mSettingsEditor.commit();
	}

	/**
	 * Reads 10*1024 = 10240 when nothing is stored. The output getter below uses the same default.
	 */
	public int getCurrentInputBandwidth() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pr_seekbar_key_input), 10*1024);
	}

	public int getCurrentOutputBandwidth() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pr_seekbar_key_output), 10*1024);
	}

	/**
	 * Commits synchronously, so the identifier is on disk when this returns.
	 */
	public void putUUID(String uuid) {
		mSettingsEditor.putString(mContext.getString(R.string.pref_uuid), uuid);
		mSettingsEditor.commit();
	}

	/**
	 * Unlike most string getters here, this returns null rather than "" when the key is absent, so
	 * callers can test for a missing value.
	 */
	public String getUUID() {
		return mCustomPreferences.getString(mContext.getString(R.string.pref_uuid), null);
	}

	/**
	 * Stores a flag that isAppVersionChanged reads as false when unset. updatePreferences does not
	 * touch this flag.
	 */
	public void putAppVersionChanged(boolean isAppVersionChanged) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_is_version_app_changed), isAppVersionChanged);
		mSettingsEditor.commit();
	}

	public boolean isAppVersionChanged() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_is_version_app_changed), false);
	}

	public boolean isIgnoreProximitySensor() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_custom_use_proximity_sensor), false);
	}

	public void setIgnoreProximitySensor(boolean ignoreProximitySensor) {
		// Uses a fresh editor instead of mSettingsEditor, so this call does not flush puts still
		// pending on the shared editor.
		mCustomPreferences.edit().putBoolean(mContext.getString(R.string.pr_cb_key_custom_use_proximity_sensor), ignoreProximitySensor).apply();
	}

	/**
	 * values and items are parallel arrays. The label at the first index whose value equals curVal
	 * is returned, cast to String, so items must hold strings. If no value matches, "" is
	 * returned. Equality uses values[i].equals, so a match needs value elements comparable to a
	 * String.
	 */
	public <T> String getPrefListSummaryText(T[] values, T[] items, String curVal) {
		for (int i = 0; i < values.length; i++) {
	        if (values[i].equals(curVal)) {
	            return (String) items[i];
	        }
	    }

	    return "";
	}

	private String getPreferredEncoder() {
		return mCustomPreferences.getString(mContext.getString(R.string.pr_list_key_andvanced_video_encoder), mContext.getString(R.string.pr_list_default_video_encoder));
	}

	private String getPreferredDecoder() {
		return mCustomPreferences.getString(mContext.getString(R.string.pr_list_key_andvanced_video_decoder), mContext.getString(R.string.pr_list_default_video_decoder));
	}

	/**
	 * Returns 0 when the stored string does not parse, which is also the code that
	 * getPreferredEncoderEnumValue maps to H264.
	 */
	public int getPreferredEncoderIntValue() {
		int value = 0;
		try {
			value = Integer.valueOf(getPreferredEncoder());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * A parse failure leaves -1, which falls to the default case. Every code except 1 therefore
	 * yields H264. Example: "1" gives VP8, while "0", "5" or "" give H264.
	 */
	public PreferredCoderType getPreferredEncoderEnumValue() {
		int prefEncoder = -1;
		try {
			prefEncoder = Integer.valueOf(getPreferredEncoder());
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (prefEncoder) {
			case 0:
				return PreferredCoderType.H264;
			case 1:
				return PreferredCoderType.VP8;
			default:
				return PreferredCoderType.H264;
		}
	}

	/**
	 * Mirrors the encoder mapping but reads the decoder key, so the two can differ.
	 */
	public PreferredCoderType getPreferredDecoderEnumValue() {
		int prefDecoder = -1;
		try {
			prefDecoder = Integer.valueOf(getPreferredDecoder());
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (prefDecoder) {
			case 0:
				return PreferredCoderType.H264;
			case 1:
				return PreferredCoderType.VP8;
			default:
				return PreferredCoderType.H264;
		}
	}

	/**
	 * Reads tab 0 when none has been stored. putLastAddressBookTab writes with apply.
	 */
	public int getLastAddressBookTab() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pref_last_address_book_tab), 0);
	}

	public void putLastAddressBookTab(int last_tab) {
		mSettingsEditor.putInt(mContext.getString(R.string.pref_last_address_book_tab), last_tab);
		mSettingsEditor.apply();
	}

	public boolean isAddressBookFilterAll() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_is_address_book_filter_all), true);
	}

	public void putAddressBookFilterAll(boolean address_book_all) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_is_address_book_filter_all), address_book_all);
		mSettingsEditor.commit();
	}

	public boolean isCallHistoryFilterAll() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_is_call_history_filter_all), true);
	}

	public void putCallHistoryFilterAll(boolean call_history_all) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_is_call_history_filter_all), call_history_all);
		mSettingsEditor.commit();
	}

	/**
	 * Index and top offset go into one commit, so they are stored together and read back as a pair
	 * by the two getters.
	 */
	public void putAddressBookScrollPosition(int index, int top) {
		mSettingsEditor.putInt(mContext.getString(R.string.pref_address_book_scroll_index), index);
		mSettingsEditor.putInt(mContext.getString(R.string.pref_address_book_scroll_top), top);
		mSettingsEditor.commit();
	}

	public int getAddressBookScrollPositionIndex() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pref_address_book_scroll_index), 0);
	}

	public int getAddressBookScrollPositionTop() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pref_address_book_scroll_top), 0);
	}

	/**
	 * Index and top offset are stored together by putCallHistoryScrollPosition. Both read 0 when
	 * unset.
	 */
	public int getCallHistoryScrollPositionTop() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pref_call_history_scroll_top), 0);
	}

	public int getCallHistoryScrollPositionIndex() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pref_call_history_scroll_index), 0);
	}

	public void putCallHistoryScrollPosition(int index, int top) {
		mSettingsEditor.putInt(mContext.getString(R.string.pref_call_history_scroll_index), index);
		mSettingsEditor.putInt(mContext.getString(R.string.pref_call_history_scroll_top), top);
		mSettingsEditor.commit();
	}

	/**
	 * Commits synchronously, so isNeedQuit sees the value immediately and it is persisted before
	 * the method returns.
	 */
	public void putNeedQuit(boolean isNeed) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_need_quit), isNeed);
		mSettingsEditor.commit();
	}

	public boolean isNeedQuit() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_need_quit), false);
	}

	/**
	 * Returns "" until putServerIp has stored an address.
	 */
	public String getServerIp() { return mCustomPreferences.getString(mContext.getString(R.string.pref_server_ip), ""); }

	public void putServerIp(String serverIp) {
		mSettingsEditor.putString(mContext.getString(R.string.pref_server_ip), serverIp);
		mSettingsEditor.commit();
	}

	public String getFacebookUserId() {
		return mCustomPreferences.getString(mContext.getString(R.string.pref_facebook_id), "");
	}

	public void putFacebookUserId(String id) {
		mSettingsEditor.putString(mContext.getString(R.string.pref_facebook_id), id);
		mSettingsEditor.commit();
	}

	public boolean isUseCameraSetDisplayOrientation() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_use_camera_set_display_orientation), true);
	}
	
	/**
	 * Static, so it always writes to the default store through App.getAppContext(), not to the
	 * store an instance wraps. The write is queued with apply.
	 */
	public static void changeAppTheme(boolean isDefaultTheme) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		prefs.edit().putBoolean(PREF_KEY_CURRENT_APP_THEME, isDefaultTheme).apply();
	}
	
	/**
	 * Reads true when the theme key was never written.
	 */
	public static boolean isDefaultAppTheme() {
		return PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getBoolean(PREF_KEY_CURRENT_APP_THEME, true);
	}

	/**
	 * Each element is converted with toString, so numbers or nested objects become their text
	 * form. If a JSONException occurs, the list returned holds only the elements added before it.
	 */
	private ArrayList<String> getArrayListFromJSONArray(JSONArray jsonArray){
		ArrayList<String> list = new ArrayList<>();
		try {
			int len = jsonArray.length();
			for (int i=0;i<len;i++){ 
			    list.add(jsonArray.get(i).toString()); 
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}

	/**
	 * Text that is not a JSON array yields an empty list instead of an exception. The "[]"
	 * defaults of the callers parse to an empty list too.
	 */
	private ArrayList<String> getArrayListFromJSONArrayString(String jsonArrStr){
		ArrayList<String> list = new ArrayList<>();
		try {
			JSONArray jsonArray = new JSONArray(jsonArrStr);
			list = getArrayListFromJSONArray(jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}

	/**
	 * When the stored text is absent or is not a JSON object, the constructor throws and an empty
	 * map is returned. Each value is read with getString, so the map holds strings.
	 */
	public HashMap<String, String> getServerPropertyFakeValues() {
		String jsonStr = mCustomPreferences.getString(mContext.getString(R.string.pref_server_fake_property_values), "");
		HashMap<String, String> map = new HashMap<>();

		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			Iterator<?> keys = jsonObj.keys();
			while( keys.hasNext() ){
				String key = (String)keys.next();
				map.put(key, jsonObj.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Returns an empty list when no servers have been stored.
	 */
	public ArrayList<String> getServersArray() {
		String jsonArrStr = mCustomPreferences.getString(mContext.getString(R.string.pref_servers_arr), "[]");
		
		return getArrayListFromJSONArrayString(jsonArrStr);
	}
	
	/**
	 * A read-modify-write cycle: loads the list, appends the server only if it is absent, and
	 * rewrites the whole array. Null, empty or duplicate names cause no write. Example: with
	 * ["a"], adding "b" stores ["a","b"], and adding "a" again changes nothing.
	 */
	public void addToServersArray(String server) {
		if (server == null || server.length() == 0) {
			return;
		}
		
		ArrayList<String> serversArr = getServersArray();
		if (!serversArr.contains(server)) {
			serversArr.add(server);
			
			JSONArray jsonArray = new JSONArray();
			for (int i=0;i< serversArr.size();i++){ 
			    jsonArray.put(serversArr.get(i)); 
			} 
			
			mSettingsEditor.putString(mContext.getString(R.string.pref_servers_arr), jsonArray.toString());
			mSettingsEditor.commit();
		}
	}
	
	/**
	 * ArrayList.remove(Object) drops only the first equal entry. A name that is not present causes
	 * no write.
	 */
	public void deleteFromServersArray(String server) {
		if (server == null || server.length() == 0) {
			return;
		}
		
		ArrayList<String> serversArr = getServersArray();
		if (serversArr.contains(server)) {
			serversArr.remove(server);
			
			JSONArray jsonArray = new JSONArray();
			for (int i=0;i< serversArr.size();i++){ 
			    jsonArray.put(serversArr.get(i)); 
			} 
			
			mSettingsEditor.putString(mContext.getString(R.string.pref_servers_arr), jsonArray.toString());
			mSettingsEditor.commit();
		}
	}
	
	/**
	 * Paired with getLastServerConnectionError, which reads 0 when no error has been stored.
	 */
	public void putLastServerConnectionError(int error) {
		mSettingsEditor.putInt(mContext.getString(R.string.pref_server_error), error);
		mSettingsEditor.commit();
	}
	
	public int getLastServerConnectionError() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pref_server_error), 0);
	}
	
	/**
	 * Same append-if-absent rewrite as addToServersArray, under the used-accounts key. No method
	 * in this class removes an account from that list.
	 */
	public void putUsedGoogleAccount(String account) {
		if (account == null || account.length() == 0) {
			return;
		}
		
		ArrayList<String> accountsArr = getUsedGoogleAccounts();
		if (!accountsArr.contains(account)) {
			accountsArr.add(account);
			
			JSONArray jsonArray = new JSONArray();
			for (int i=0;i< accountsArr.size();i++){ 
			    jsonArray.put(accountsArr.get(i)); 
			} 
			
			mSettingsEditor.putString(mContext.getString(R.string.pref_used_google_accounts), jsonArray.toString());
			mSettingsEditor.commit();
		}
	}
	
	private ArrayList<String> getUsedGoogleAccounts() {
		String jsonArrStr = mCustomPreferences.getString(mContext.getString(R.string.pref_used_google_accounts), "[]");
		
		return getArrayListFromJSONArrayString(jsonArrStr);
	}
	
	/**
	 * Reloads and parses the stored array on every call.
	 */
	public boolean isUsedGoogleAccount(String account) {
		return getUsedGoogleAccounts().contains(account);
	}
	
	/**
	 * Each element is cast to JSONObject. If one is not an object, the exception ends the loop and
	 * only the entries before it are returned.
	 */
	private ArrayList<JSONObject> getServersLogins() {
		String jsonArrStr = mCustomPreferences.getString(mContext.getString(R.string.pref_servers_logins_arr), "[]");
		ArrayList<JSONObject> list = new ArrayList<>();
		try {
			JSONArray jsonArray = new JSONArray(jsonArrStr);
			int len = jsonArray.length();
			for (int i=0;i<len;i++){ 
			    JSONObject jsonObject = (JSONObject)jsonArray.get(i);
			    
			    list.add(jsonObject); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Updates the login of the first entry whose server matches, commits and returns. Otherwise it
	 * appends a new entry. The list is stored via ArrayList.toString, which wraps each object's
	 * JSON text in brackets with ", " separators, and JSONArray parses that back. Example: with
	 * [{"server":"s1","login":"a"}], calling (s1, b) rewrites the login as b, while (s2, c)
	 * appends a second entry. If an entry lacks "server", getString throws, the update loop stops
	 * and a new entry is appended instead.
	 */
	public void addToServersLoginsArray(String server, String login) {
		if (server == null || server.length() == 0) {
			return;
		}
		
		ArrayList<JSONObject> serversLoginsArr = getServersLogins();
		try {
			for (int i=0;i<serversLoginsArr.size();i++){ 
			    JSONObject jsonObject = serversLoginsArr.get(i);
			    if(jsonObject.getString("server").equals(server)) {
			    	jsonObject.put("login", login);
			    	
			    	mSettingsEditor.putString(mContext.getString(R.string.pref_servers_logins_arr), serversLoginsArr.toString());
					mSettingsEditor.commit();
					
					return;
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("server", server);
			jsonObject.put("login", login);

			serversLoginsArr.add(jsonObject);
			mSettingsEditor.putString(mContext.getString(R.string.pref_servers_logins_arr), serversLoginsArr.toString());
			mSettingsEditor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public boolean isShowConferenceFps() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_show_fps), false);
	}
	
	public boolean isShowAppStatus() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_show_notifications_status), false);
	}
	
	public void putShowAppStatusFlag(boolean show) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_cb_key_show_notifications_status), show);
		mSettingsEditor.commit();
	}
	
	/**
	 * Writes the "require" flag, a separate key from the one putShowAppStatusFlag writes.
	 * isNeedToShowAppStatusByDefault reads it as true when unset.
	 */
	public void showAppStatusByDefault(boolean isShow) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_cb_key_require_notifications_status), isShow);
		mSettingsEditor.commit();
	}
	
	public boolean isNeedToShowAppStatusByDefault() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_require_notifications_status), true);
	}

	public boolean isSyncContacts() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_contacts_sync), true);
	}
	
	public boolean isSaveSystemLog() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_save_system_logs), false);
	}

	public void putSaveSystemLog(boolean save_logs) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_cb_key_save_system_logs), save_logs);
		mSettingsEditor.commit();
	}
	
	/**
	 * Stored independently of the version code that updatePreferences maintains. Nothing here
	 * keeps the two in step.
	 */
	public void putPreviousLaunchVersionName(String versionName) {
		mSettingsEditor.putString(mContext.getString(R.string.pref_previous_launch_version_name), versionName);
		mSettingsEditor.commit();
	}
	
	public String getPreviousLaunchVersionName() {
		return mCustomPreferences.getString(mContext.getString(R.string.pref_previous_launch_version_name), "");
	}
	
	/**
	 * Read only by updatePreferences. Reads 0 when no version has been recorded.
	 */
	private int getPreviousLaunchVersionCode() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pref_previous_launch_version_code), 0);	
	}
	
	private String getCurrentContactsListClickAction() {
		return mCustomPreferences.getString(mContext.getString(R.string.pr_list_key_contact_list_click_action),
										    mContext.getString(R.string.pr_list_defaultv_contact_list_click_action));
		
	}
	
	/**
	 * Parses the stored action code. A parse failure leaves -1, which like any unknown code falls
	 * to MENU. Example: "3" gives PROFILE and "x" gives MENU.
	 */
	public ContactClickActionType getCurrentContactsListClickActionEnumVal() {
		int action = -1;
		try {
			action = Integer.valueOf(getCurrentContactsListClickAction());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		switch (action) {
		case 0:
			return ContactClickActionType.MENU;
			
		case 1:
			return ContactClickActionType.CALL;
			
		case 2:
			return ContactClickActionType.CHAT;
			
		case 3:
			return ContactClickActionType.PROFILE;
			
		default:
			return ContactClickActionType.MENU;
		}
	}
	
	/**
	 * Uses the same parallel-array lookup as getAllowVideoRecordingText. Returns "" when the
	 * stored code has no matching value.
	 */
	public String getListContactListClickActionText() {
		String value = getCurrentContactsListClickAction();
		String[] values = mContext.getResources().getStringArray(R.array.arr_contact_list_click_action_values);
		String[] text = mContext.getResources().getStringArray(R.array.arr_contact_list_click_action_text);
		
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return text[i];
			}
		}
		
		return "";
	}

	/**
	 * Paired with getLastNoNetworkExitTime, which reads 0 until a time is stored.
	 */
	public void putLastNoNetworkExitTime(long currentTimeMillis) {
		mSettingsEditor.putLong(mContext.getString(R.string.pref_last_no_network_exit_time), currentTimeMillis);
		mSettingsEditor.commit();
	}

	public long getLastNoNetworkExitTime() {
		return mCustomPreferences.getLong(mContext.getString(R.string.pref_last_no_network_exit_time), 0);
	}

	/**
	 * Returns an empty array when the key is unset, because of the "[]" default. Elements come
	 * back in stored order.
	 */
	public String[] getCaptureImageSizeInPixelsEntryValuesArray() {
		String jsonArrStr = mCustomPreferences.getString(mContext.getString(R.string.pref_array_capture_image_size_in_pixels_entry_values), "[]");

		ArrayList<String> list = getArrayListFromJSONArrayString(jsonArrStr);

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Like the other capture-image setters, a null or empty input keeps the previous array.
	 */
	public void putCaptureImageSizeInPixelsEntryValuesArray(String[] captureImageSizeInPixelsEntryValues) {
		if (captureImageSizeInPixelsEntryValues == null || captureImageSizeInPixelsEntryValues.length == 0) {
			return;
		}

		JSONArray jsonArray = new JSONArray();
		for (String captureImageSizeInPixelsEntryValue : captureImageSizeInPixelsEntryValues) {
			jsonArray.put(captureImageSizeInPixelsEntryValue);
		}
		mSettingsEditor.putString(mContext.getString(R.string.pref_array_capture_image_size_in_pixels_entry_values), jsonArray.toString());
		mSettingsEditor.commit();
	}

	/**
	 * Entries and entry values are stored under separate keys. Callers needing them paired must
	 * write both with arrays of the same length.
	 */
	public String[] getCaptureImageSizeInPixelsEntriesArray() {
		String jsonArrStr = mCustomPreferences.getString(mContext.getString(R.string.pref_array_capture_image_size_in_pixels_entries), "[]");

		ArrayList<String> list = getArrayListFromJSONArrayString(jsonArrStr);

		return list.toArray(new String[list.size()]);
	}

	public void putCaptureImageSizeInPixelsEntriesArray(String[] captureImageSizeInPixelsEntries) {
		if (captureImageSizeInPixelsEntries == null || captureImageSizeInPixelsEntries.length == 0) {
			return;
		}

		JSONArray jsonArray = new JSONArray();
		for (String captureImageSizeInPixelsEntry : captureImageSizeInPixelsEntries) {
			jsonArray.put(captureImageSizeInPixelsEntry);
		}
		mSettingsEditor.putString(mContext.getString(R.string.pref_array_capture_image_size_in_pixels_entries), jsonArray.toString());
		mSettingsEditor.commit();
	}

	/**
	 * Reads back what putCaptureImageFormatEntryValuesArray stored, as a String array.
	 */
	public String[] getCaptureImageFormatEntryValuesArray() {
		String jsonArrStr = mCustomPreferences.getString(mContext.getString(R.string.pref_array_capture_image_format_entry_values), "[]");

		ArrayList<String> list = getArrayListFromJSONArrayString(jsonArrStr);

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Reads back what putCaptureImageFormatEntriesArray stored. Unset reads as an empty array.
	 */
	public String[] getCaptureImageFormatEntriesArray() {
		String jsonArrStr = mCustomPreferences.getString(mContext.getString(R.string.pref_array_capture_image_format_entries), "[]");

		ArrayList<String> list = getArrayListFromJSONArrayString(jsonArrStr);

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Despite the "is" prefix, this returns a string code. If the key holds a non-string value
	 * such as a boolean, getString throws ClassCastException. The key is then removed and "0" is
	 * returned, so later calls read the resource default.
	 */
	public String isUseCardBoard() {
		String result;
		try {
			result = mCustomPreferences.getString(mContext.getString(R.string.pr_cb_key_use_cardboard),
					mContext.getString(R.string.video_type_default));
		} catch (ClassCastException e) {
			mSettingsEditor.remove(mContext.getString(R.string.pr_cb_key_use_cardboard));
			mSettingsEditor.commit();
			result = "0";
		}
		return result;
	}

	/**
	 * Falls back to the literal "3" rather than a resource default when unset.
	 */
	public String getAntibandingParam() {
		return mCustomPreferences.getString(mContext.getString(R.string.pr_list_key_antibanding_setting),
				"3");
	}

	/**
	 * This and the three similar setters below use apply. Their getters read false when unset.
	 */
	public void putUseHardwareEncoded_VP8(boolean isUse) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_cd_key_use_hardware_encoded_VP8), isUse);
		mSettingsEditor.apply();
	}

	public boolean isUseHardwareEncoded_VP8() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cd_key_use_hardware_encoded_VP8), false);
	}

	public void putUseHardwareEncoded_H264(boolean isUse) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_cd_key_use_hardware_encoded_h264), isUse);
		mSettingsEditor.apply();
	}

	public boolean isUseHardwareEncoded_H264() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cd_key_use_hardware_encoded_h264), false);
	}

	public void putUseHardwareDecoded_VP8(boolean isUse) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_cd_key_use_hardware_decoded_VP8), isUse);
		mSettingsEditor.apply();
	}

	public boolean isUseHardwareDecoded_VP8() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cd_key_use_hardware_decoded_VP8), false);
	}

	public void putUseHardwareDecoded_H264(boolean isUse) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_cd_key_use_hardware_decoded_h264), isUse);
		mSettingsEditor.apply();
	}

	public boolean isUseHardwareDecoded_H264() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cd_key_use_hardware_decoded_h264), false);
	}

	/**
	 * Commits synchronously so the cause is on disk by the time this returns.
	 */
	public void putLogoutCause(int errorCode) {
		mSettingsEditor.putInt(mContext.getString(R.string.pref_logout_error), errorCode);
		mSettingsEditor.commit();
	}
	
	/**
	 * Reads -1 when no logout cause has been stored.
	 */
	public int getLogoutCause() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pref_logout_error), -1);
	}

	public boolean isRateUsPositive() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_is_positive_rate_us), false);
	}

	/**
	 * Stores the flag that isRateUsPositive reads as false when unset.
	 */
	public void setRateUsPositive(boolean isRateUsPositive) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_is_positive_rate_us), isRateUsPositive);
		mSettingsEditor.commit();
	}
	
	/**
	 * Paired with getCallDurationForRating, which reads 0 until a duration is stored.
	 */
	public void setCallDurationForRating(int callDurationForRating) {
		mSettingsEditor.putInt(mContext.getString(R.string.pref_call_duration_for_rating), callDurationForRating);
		mSettingsEditor.commit();
	}

    public int getCallDurationForRating() {
        return mCustomPreferences.getInt(mContext.getString(R.string.pref_call_duration_for_rating), 0);
    }
    
    /**
     * A key separate from isIgnoreNetworkFromSettings. This one has a setter here, while that one
     * is only read.
     */
    public boolean isIgnoreNetworkStates() {
    	return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_ignore_network_states), false);
    }
    
    public void setIgnoreNetworkStates(boolean isIgnoreNetworkStates) {
    	mSettingsEditor.putBoolean(mContext.getString(R.string.pref_ignore_network_states), isIgnoreNetworkStates);
		mSettingsEditor.commit();
    }
    
    public boolean getBackgroundAppFlag() {
    	return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_app_was_in_background_state), false);
    }
    
    /**
     * Commits synchronously, so getBackgroundAppFlag reflects the new state at once and across a
     * restart.
     */
    public void setBackgroundAppFlag(boolean isBackgroundState) {
    	mSettingsEditor.putBoolean(mContext.getString(R.string.pref_app_was_in_background_state), isBackgroundState);
		mSettingsEditor.commit();
    }
    
    /**
     * Paired with getGCMTokenResult, which reads false until a result is stored.
     */
    public void putGCMTokenResult(boolean isSuccessfullyRegisteredGCM) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pref_get_gcm_token_result), isSuccessfullyRegisteredGCM);
		mSettingsEditor.commit();
	}
    
    public boolean getGCMTokenResult() {
    	return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_get_gcm_token_result), false);
    }

	/**
	 * Paired with getExternalConferenceId, which returns "" when nothing is stored.
	 */
	public void putExternalConferenceId(String externalConferenceId) {
		mSettingsEditor.putString(mContext.getString(R.string.pref_external_conference_id), externalConferenceId);
		mSettingsEditor.commit();
	}

	public String getExternalConferenceId() {
		return mCustomPreferences.getString(mContext.getString(R.string.pref_external_conference_id), "");
	}

	/**
	 * Paired with getPeerIdForCall, which returns "" when unset.
	 */
	public void putPeerIdForCall(String peerId) {
		mSettingsEditor.putString(mContext.getString(R.string.pref_peer_id_for_call_from_push), peerId);
		mSettingsEditor.commit();
	}

	public String getPeerIdForCall() {
		return mCustomPreferences.getString(mContext.getString(R.string.pref_peer_id_for_call_from_push), "");
	}

    /**
     * Writes the key that isNoBackup reads.
     */
    public void putBackupFlag(boolean flag) {
        mSettingsEditor.putBoolean(mContext.getString(R.string.pref_backup_flag), flag);
        mSettingsEditor.commit();
    }

    /**
     * Reads the same key that putBackupFlag writes and defaults to true when unset.
     */
    public boolean isNoBackup() {
        return mCustomPreferences.getBoolean(mContext.getString(R.string.pref_backup_flag), true);
    }

	public boolean isIgnoreNetworkFromSettings() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_ignore_network_state), false);
	}

	/**
	 * Reads an integer stored as a string. Both the key and the default string come from resource
	 * ids passed by the caller, and defaultValue is used only when the resulting string does not
	 * parse. Example: stored "15" gives 15, while stored "x" gives defaultValue.
	 */
	public int getEDPValue(int keyResId, int defaultValResId, int defaultValue) {

		int value;

		String stringValue = mCustomPreferences.getString(mContext.getString(keyResId),
				mContext.getString(defaultValResId));
		try {
			value = Integer.parseInt(stringValue);
		} catch (NumberFormatException ex) {
			value = defaultValue;
		}

		return value;
	}

	public boolean isVideoSettingsInTestMode() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_custom_video_settings), false);
	}

	public boolean isNearByUsed() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_cb_key_use_google_nearby), false);
	}

	/**
	 * Commits synchronously. isNearByUsed reads false when the key is unset.
	 */
	public void putIsNearByUsed(boolean isNearByUsed) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_cb_key_use_google_nearby), isNearByUsed);
		mSettingsEditor.commit();
	}

	/**
	 * Sets the key that isDefaultCodecValuesConfigured reads as false until this runs.
	 */
	public void markThatDefaultCodecValuesAdded() {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_encoders_default_value), true);
		mSettingsEditor.commit();
	}

	/**
	 * Stores false under the key that isFirstAppLaunch reads as true until this is called.
	 */
	public void firstLaunchOccurred() {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_first_app_launch), false);
		mSettingsEditor.commit();
	}

	public boolean isFirstAppLaunch() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_first_app_launch), true);
	}

	public boolean isDefaultCodecValuesConfigured() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_encoders_default_value), false);
	}

	/**
	 * Writes the key that hasProfileImageAlreadySet reads as false when unset.
	 */
	public void profileImageHasSet(boolean profileImageHasSet) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.profile_pic_has_already_set), profileImageHasSet);
		mSettingsEditor.commit();
	}

	public boolean hasProfileImageAlreadySet() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.profile_pic_has_already_set), false);
	}

	/**
	 * Stored under its own key. getSavedCallsCount reads 0 when unset.
	 */
	public void saveCallsCount(int savedCallsCount) {
		mSettingsEditor.putInt(mContext.getString(R.string.profile_pic_saved_calls_count), savedCallsCount);
		mSettingsEditor.commit();
	}

	public int getSavedCallsCount() {
		return mCustomPreferences.getInt(mContext.getString(R.string.profile_pic_saved_calls_count), 0);
	}

	/**
	 * Writes with apply. The getter reads 555 when unset.
	 */
	public void specifyExternalCameraTurnAngle(int externalCameraTurnAngle) {
		mSettingsEditor.putInt(mContext.getString(R.string.pr_external_camera_turn_angle_custom), externalCameraTurnAngle);
		mSettingsEditor.apply();
	}

	/**
	 * Reads 555 when no angle has been stored. The two built-in camera getters below use the same
	 * fallback.
	 */
	public int getSpecifiedExternalCameraTurnAngle() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pr_external_camera_turn_angle_custom), 555);
	}

	/**
	 * Same pattern as the external camera angle, but under its own key.
	 */
	public void specifyBuiltInCamera1TurnAngle(int builtInCameraTurnAngle) {
		mSettingsEditor.putInt(mContext.getString(R.string.pr_built_in_camera_1_turn_angle_custom), builtInCameraTurnAngle);
		mSettingsEditor.apply();
	}

	public int getSpecifiedBuiltInCamera1TurnAngle() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pr_built_in_camera_1_turn_angle_custom), 555);
	}

	/**
	 * Same pattern under a third key. The built-in camera 2 angle is stored independently of
	 * camera 1.
	 */
	public void specifyBuiltInCamera2TurnAngle(int builtInCameraTurnAngle) {
		mSettingsEditor.putInt(mContext.getString(R.string.pr_built_in_camera_2_turn_angle_custom), builtInCameraTurnAngle);
		mSettingsEditor.apply();
	}

	public int getSpecifiedBuiltInCamera2TurnAngle() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pr_built_in_camera_2_turn_angle_custom), 555);
	}

	/**
	 * Writes with apply. hasNoCameraNotificationAlreadyShown reads false until this stores a
	 * value.
	 */
	public void noCameraNotificationHasShown(boolean hasCameraNotificationAlreadyBeenShown) {
		mSettingsEditor.putBoolean(mContext.getString(R.string.pr_no_camera_activity_has_shown), hasCameraNotificationAlreadyBeenShown);
		mSettingsEditor.apply();
	}

	public boolean hasNoCameraNotificationAlreadyShown() {
		return mCustomPreferences.getBoolean(mContext.getString(R.string.pr_no_camera_activity_has_shown), false);
	}

	/**
	 * Written with apply. getCameraApiVersion reads 0 when no version has been stored.
	 */
	public void setCameraApiVersion(int apiVersion) {
		mSettingsEditor.putInt(mContext.getString(R.string.pref_camera_api_version), apiVersion);
		mSettingsEditor.apply();
	}

	public int getCameraApiVersion() {
		return mCustomPreferences.getInt(mContext.getString(R.string.pref_camera_api_version), 0);
	}

}
