/*
 * Bridges the app to a native conferencing library: it loads the shared library, opens a file log,
 * prepares and opens the native client, and exposes native calls for login, contacts, conferences,
 * audio, video, rendering and device reporting. A typical lifetime is loadNativeLibrary, then
 * configureManager (file log, PrepareJni, log tuning, callback holder), then startManager
 * (OpenClient), and finally stopManager or Shutdown, which frees callbacks and closes the client.
 * Most string traffic crosses the boundary as UTF-8 byte arrays converted by FormatHelper in thin
 * public wrappers around private `_ba` natives. Shared native state variables are addressed by
 * StateVar indices through one getter and one setter.
 */
package com.vc.jnilib;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.vc.app.App;
import com.vc.data.contacts.PeerConference;
import com.vc.data.contacts.PeerDescription;
import com.vc.data.contacts.PhoneDescription;
import com.vc.data.enums.AudioEngineType;
import com.vc.data.enums.AutoLoginType;
import com.vc.data.enums.ConferenceType;
import com.vc.data.enums.LogType;
import com.vc.data.preference.PreferencesManager;
import com.vc.hwlib.DeviceInfo;
import com.vc.hwlib.display.DeviceScreenInfo;
import com.vc.interfaces.ProfileHelperInterface;
import com.vc.jnilib.callbacks.JniCallbackHolder;
import com.vc.jnilib.convention.IClassRegisterTag;
import com.vc.jnilib.convention.JniMethodConvention;
import com.vc.jnilib.data.ChatV2MessageJni;
import com.vc.jnilib.data.URLProtocolForVisicall;
import com.vc.jnilib.data.VCodecDescriptor;
import com.vc.listeners.CameraErrorsSender;
import com.vc.model.Participant;
import com.vc.model.ServerConnectionStateHandler;
import com.vc.utils.ConfigurationHelper;
import com.vc.utils.PackageHelper;
import com.vc.utils.file.AppFilesHelper;
import com.vc.utils.txt.FormatHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JniMethods implements JniMethodConvention {
	
	private static final String TAG = JniMethods.class.getSimpleName();
	
	/**
	 * Constant false flag kept beside TAG.
	 */
	private static final  boolean PRINT_LOG = false;

	
	/**
	 * Log tuning values handed unchanged to FileLogTune in configureManager. They multiply out to
	 * 204800, 5242880, 1209600 and 0 for file size, directory size, file timeout and recycler
	 * time.
	 */
	private static final int FILE_SIZE = 200 * 1024;
	private static final int DIR_SIZE = 5 * 1024 * 1024;
	private static final int FILE_TIMEOUT = 3600 * 24 * 14;
	private static final int RECYCLER_TIME = 0;

	/**
	 * Set true by startManager and false by Shutdown. stopManager reads it so that Shutdown runs
	 * only after a start.
	 */
	private boolean m_isRunning = false;
	/**
	 * Created in configureManager and set back to null in Shutdown, so each new configure/start
	 * cycle needs a fresh configureManager call before callbacks exist again.
	 */
	private JniCallbackHolder m_jniCallbacks = null;


	/**
	 * Returns null on success or an error text on failure, so callers test the result against null
	 * instead of catching exceptions. On Android M and later the external module is loaded by name
	 * from the APK. Earlier versions load an absolute file path from App.getCustomNativeLibs,
	 * preferring the neon build when isNeon is set and that file exists, and falling back to the
	 * plain build otherwise.
	 */
	public String loadNativeLibrary(boolean isNeon) {
		Log.e(TAG, "started native library loading");
		String error = "loadNativeLibrary() failed";
		try {
			Pair<String, String> nativeLibNames = App.getNativeLibPath();
			final String nativeInternalModuleName = nativeLibNames.first;
			final String nativeExternalModuleName = nativeLibNames.second;
			// System.loadLibrary maps a bare name such as "foo" to "libfoo.so". That is why the
			// check on the next line builds the file name with the "lib" prefix and ".so" suffix.
			final boolean isLoadedFromApk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
			if (isLoadedFromApk) {// load the library from the apk
				// Skipping the load when the file already appears in the process maps avoids
				// loading the same library twice.
				if (!isLibraryLoaded("lib" + nativeExternalModuleName + ".so")) {
					System.loadLibrary(nativeExternalModuleName);
				} else {
					Log.e(TAG, "Library already loaded");
				}

				// The audio helper library is optional on O and later: any Throwable from it is
				// swallowed and never changes the returned error.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isLibraryLoaded("libTCAAudio.so")) {
					try {
						System.loadLibrary("TCAAudio");
					} catch (Throwable e) {}
				}

				// Reached only when the main load did not throw, because an UnsatisfiedLinkError
				// from System.loadLibrary jumps to the outer catch with error still set.
				error = null;

			} else {// load the library from its custom path
				Pair<File, File> nativeCustomLibPaths = App.getCustomNativeLibs(nativeInternalModuleName, nativeExternalModuleName);
				File pathCustom = nativeCustomLibPaths.first;
				File pathCustomNeon = nativeCustomLibPaths.second;
				String libNameCustom = pathCustom.toString();
				String libNameCustomNeon = pathCustomNeon.toString();
				// With isNeon true but no neon file present, control falls through to the plain
				// custom path rather than failing.
				if (isNeon && pathCustomNeon.exists()) {
					if (!isLibraryLoaded(pathCustomNeon.getName())) {
						// System.load needs the full absolute path, while isLibraryLoaded compares
						// only the bare file name from getName.
						System.load(libNameCustomNeon);
					}
					error = null;
				} else if(pathCustom.exists()) {
					if (!isLibraryLoaded(pathCustom.getName())) {
						System.load(libNameCustom);
					}
					error = null;
				} else {
					Log.e(TAG, "FAILED: error loading native library" + "" +
							". It's not found. Neon " + isNeon);
					// Builds the text "loadNativeLibrary() failed. Library not found".
					error += ". Library not found";
				}
			}
		} catch (Throwable ex) {
			String errorMsg = ex.getMessage();
			Log.e(TAG, "FAILED: error loading native library " + errorMsg);
			error += ". " + errorMsg;
		}
		return error;
	}

	/**
	 * Reports whether a library file name is mapped into this process by reading /proc/<pid>/maps.
	 * Any failure to read returns false, which makes callers attempt the load anyway.
	 */
	private static boolean isLibraryLoaded(String libFileName) {
		try {
			Set<String> libs = new HashSet<String>();
			String mapsFile = "/proc/" + android.os.Process.myPid() + "/maps";
			BufferedReader reader = new BufferedReader(new FileReader(mapsFile));
			String line;
			while ((line = reader.readLine()) != null) {
				// Only mapping lines whose path ends in ".so" are considered; anonymous and other
				// file mappings are ignored.
				if (line.endsWith(".so")) {
					// The path is taken as the text after the last space. For example, a line
					// ending in " /data/app/x/lib/arm64/libfoo.so" yields "libfoo.so" after
					// getName, so matching ignores the directory.
					int n = line.lastIndexOf(" ");
					File libFile = new File(line.substring(n + 1));
					libs.add(libFile.getName());
				}
			}
			reader.close();
			return libs.contains(libFileName);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Native registration keyed by a string tag; RegisterClazz and UnregisterClazz call these two.
	 */
	private native void JniRegisterClass(Object callback, String tag);
		
	private native void JniUnregisterClass(String tag);
	
	/**
	 * These four form the device-property batch protocol used by SendDeviceLoginProperties and
	 * SendDeviceConfProperties: reset, add pairs, then send as either login or conference
	 * properties.
	 */
	private native boolean AddDeviceProperty(String key, String value);
	
	private native boolean SendDevicePropertiesLogin();
	
	private native boolean SendDevicePropertiesConf();
	
	private native boolean ResetDeviceProperties();

	private void setJniPrintLog() {
	}

	/**
	 * Must run after loadNativeLibrary has succeeded, since every call here is native. The file
	 * log is opened before PrepareJni and tuned right after it, and the callback holder is built
	 * last with this instance as its manager.
	 */
	@Override
	public void configureManager() {
		Context context = App.getAppContext();
		int sdkVer = Build.VERSION.SDK_INT;


		PreferencesManager prefs = new PreferencesManager(context);

						
		FileLogOpen(AppFilesHelper.getLogsDirPath());
		
		// Bit flags for PrepareJni built from JCF_* constants. For example, an Android TV emulator
		// gives 1 | 2 = 3, and a phone gives 0.
		int args = 0;

		if (ConfigurationHelper.isAndroidTvMode(App.getAppContext())) {
			args |= JCF_UI_MODE_ANDROID_TV;
		}
		if (DeviceInfo.isEmulator())
			args |= JCF_IS_EMULATOR;


		PrepareJni(AppFilesHelper.getAppFilesDirPath(),
				   AppFilesHelper.getJniExternalStorageDirPath(),
				   prefs.getUUID(),
				   PackageHelper.getVersionName(context, true),
				   context.getAssets(),
				   sdkVer,
				   args);
		FileLogTune(FILE_SIZE, DIR_SIZE, FILE_TIMEOUT, RECYCLER_TIME);
		
		m_jniCallbacks = new JniCallbackHolder(); //create callback manager
		// The holder receives this object so that the callback managers it creates can call back
		// into these native methods.
		m_jniCallbacks.initCallbackManagers(this); //create callbacks under this manager
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Packed OpenGL ES version in the reqGlEsVersion layout, with the major version in the upper
	 * 16 bits and the minor in the lower, so 0x00020000 is 2.0.
	 */
	private final static int GLES2_VERSION = 0x00020000;

	/**
	 * Android reports the device's OpenGL ES support as the system feature whose name is null.
	 * Only the first such entry is examined, and 2.0 is returned when it is undefined or when no
	 * such entry exists.
	 */
	private final int getGLESVersionFromPackageManager(Context context) {
		PackageManager packageManager = context.getPackageManager();
		FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
		if (featureInfos != null && featureInfos.length > 0) {
			for (FeatureInfo featureInfo : featureInfos) {
				if (featureInfo.name == null) {
					if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
						return featureInfo.reqGlEsVersion;
					} else {
						return GLES2_VERSION; // Lets go with OpenGL ES 2.0
					}
				}
			}
		}
		return GLES2_VERSION;
	}

	/**
	 * Expects configureManager to have run, because it logs through the native file log and
	 * OpenClient relies on the state prepared by PrepareJni.
	 */
	@Override
	public void startManager() {
		Context context = App.getAppContext();
		setJniPrintLog();
		FileLog(LogType.ANDROID_LOG_ERROR,"NEW_LOGS", "Start init lib");
		// The GL version is read from PackageManager rather than from a live GL context, so no EGL
		// setup is needed before opening the client.
		OpenClient(getGLESVersionFromPackageManager(context), true);
		m_isRunning = true;
	}

	@Override
	public void stopManager() {
		if (m_isRunning) {
			Shutdown();
		}
	}

	@Override
	public boolean isRunning() {
		return m_isRunning;
	}

	/**
	 * Runs unconditionally when called directly, while stopManager guards it with m_isRunning. The
	 * flag is cleared first, callback managers are freed before the native client is closed, and
	 * the holder is dropped so it cannot be reused afterward.
	 */
	@Override
	public void Shutdown() {
		FileLog(LogType.ANDROID_LOG_ERROR,"NEW_LOGS", "finish native");
		m_isRunning = false;
		if (m_jniCallbacks != null) {
			m_jniCallbacks.freeCallbackManagers();
		}
		CloseClient();
		m_jniCallbacks = null;
	}

	@Override
	public native void PrepareJni(String filesDirPath,String externalDirPath, String uuid, String versionName, Object assets, int sdkVer, int args);

	public native void SetNetworkType(int netType, int isIPv6, int netSpeed, int isIPv6only, boolean isBehindCarrierGradeNat);

	/**
	 * Forwards all five network parameters unchanged to the native SetNetworkType.
	 */
	@Override
	public void SetNetworkTypeStack(int netType, int isIPv6, int netSpeed, int isIPv6only, boolean isBehindCarrierGradeNat) {
		SetNetworkType(netType,  isIPv6,  netSpeed,  isIPv6only, isBehindCarrierGradeNat);
	}

	private native int OpenClient(int glesVersion, boolean allowShowDeviceInfo);

	private native void CloseClient();

	@Override
	public native boolean ConnectServer(String server, int port);

	@Override
	public native boolean ConnectLast();

	@Override
	public native boolean ConnectService();

	/**
	 * Converts the LogType to its int priority and the message to UTF-8 bytes, so non-ASCII text
	 * reaches the native log without JNI modified-UTF-8 conversion.
	 */
	@Override
	public void FileLog(LogType prio, String tag, String msg) {
		FileLog_ba(prio.toInt(), tag, FormatHelper.toUTF8(msg));
	}

	private native void FileLog_ba(int prio, String tag, byte[] msg);

	@Override
	public native boolean FileLogOpen(String logsDirPath);

	@Override
	public native void FileLogTune(int fileSize, int dirSize, int fileTimeout, int recyclerTime);

	@Override
	public native void FileLogFlush();

	@Override
	public native void FileLogSetLevels(int consoleLevel, int fileLevel);

	@Override
	public native void FileLogClose();

	@Override
	public native void DisconnectServer();

	/**
	 * Same pattern as the other `_ba` wrappers: the native side returns raw UTF-8 bytes and
	 * FormatHelper.fromUTF8 decodes them into a Java String.
	 */
	@Override
	public String GetLogin() {
		return FormatHelper.fromUTF8(GetLogin_ba());
	}

	private native byte[] GetLogin_ba();

	@Override
	public native boolean LoginUser(String login, String password, boolean encryptPassword, boolean savePassword);

	@Override
	public native boolean Logout(boolean clearData);

	@Override
	public native boolean InvitePeer(String peer);

	@Override
	public native boolean KickPeer(String peer);

	@Override
	public native boolean AcceptPeer(String peer);

	@Override
	public native boolean RejectPeer(String peer);

	private native boolean AddToContactList_ba(byte[] peer);

	@Override
	public boolean AddToContactList(String peer) {
		return AddToContactList_ba(FormatHelper.toUTF8(peer));
	}

	@Override
	public native boolean AddToContactList(String[] peers);

	@Override
	public native boolean AddToContactList(String peer, String callId);

	@Override
	public native boolean AddToContactList(String[] peers, String[] callIds);

	@Override
	public native boolean RemoveFromContactList(String peer);

	@Override
	public native boolean AddToBanList(String peer);

	@Override
	public native boolean RemoveFromBanList(String peer);

	@Override
 	public native boolean SendChatMessage(ChatV2MessageJni msg);

	/**
	 * A null registration is ignored. Otherwise the object itself is handed to native code as the
	 * callback target under its tag.
	 */
	@Override
	public void RegisterClazz(IClassRegisterTag reg) {
		if(reg != null)
			JniRegisterClass(reg, reg.getTag());
	}

	/**
	 * Unregistration passes only the tag, so it must return the same value that getTag returned at
	 * registration time.
	 */
	@Override
	public void UnregisterClazz(IClassRegisterTag reg) {
		if (reg != null)
			JniUnregisterClass(reg.getTag());
	}

	@Override
	public native int GetFSMState();

	@Override
	public String GetServerAddress() {
		return FormatHelper.fromUTF8(GetServerAddress_ba());
	}

	private native byte[] GetServerAddress_ba();

	@Override
	public String GetSID() {
		return FormatHelper.fromUTF8(GetSID_ba());
	}

	private native byte[] GetSID_ba();

	@Override
	public native int GetConferenceMaxParticipants();

	@Override
	public String GetConferenceSID() {
		return FormatHelper.fromUTF8(GetConferenceSID_ba());
	}

	private native byte[] GetConferenceSID_ba();

	@Override
	public String GetLoginSessionKey() {
		return FormatHelper.fromUTF8(GetLoginSessionKey_ba());
	}

	private native byte[] GetLoginSessionKey_ba();

	private native byte[] GetDisplayName_ba(byte[] callId);

	@Override
	public String GetDisplayName(String callId) {
		return FormatHelper.fromUTF8(GetDisplayName_ba(FormatHelper.toUTF8(callId)));
	}

	private native byte[] GetProfileDisplayName_ba();

	@Override
	public String GetProfileDisplayName() {
		return FormatHelper.fromUTF8(GetProfileDisplayName_ba());
	}

	@Override
	public native int GetRights();

	@Override
	public native int GetType();

	@Override
	public native int GetTarifRestr();

	@Override
	public native int GetServerDefaultPort();

	/**
	 * Both the property name and its value cross the boundary as UTF-8 byte arrays.
	 */
	@Override
	public String GetProperty(String prop) {
		return FormatHelper.fromUTF8(GetPropertyByteArray(FormatHelper.toUTF8(prop)));
	}

	private native byte[] GetPropertyByteArray(byte[] prop);

	@Override
	public native void SetIMEI(String imei);

	@Override
	public native boolean FindUser(String login, String firstName, String lastName);

	@Override
	public native String GetLibraryAbi();

	@Override
	public native String GetLibraryBuild();

	/**
	 * Bit 0 marks Android TV UI mode and bit 1 marks an emulator; configureManager ORs them into
	 * the PrepareJni args.
	 */
	private static final int JCF_UI_MODE_ANDROID_TV = 1 << 0,
										JCF_IS_EMULATOR = 1 << 1;


	/**
	 * Clears the native property batch, gathers version, kernel, CPU, ABI, manufacturer, model,
	 * platform, network, screen and audio details into name/value pairs, adds each usable pair,
	 * and sends the batch as login properties. With additionaldata true, hardware capability
	 * entries are added as well.
	 */
	@Override
	public void SendDeviceLoginProperties(boolean additionaldata){
		ResetDeviceProperties();

		ArrayList<Pair<String, String>> devprops = new ArrayList<>();

		devprops.add(new Pair<>("version", App.getVersionName()));

		devprops.add(new Pair<>("sys_conf", DeviceInfo.getUname()));
		devprops.add(new Pair<>("Processor", DeviceInfo.readCPUinfo()));
		devprops.add(new Pair<>("Architecture", DeviceInfo.getAbi()));
		devprops.add(new Pair<>("Manufacturer", DeviceInfo.getDeviceManufacturer()));
		devprops.add(new Pair<>("OEM name", DeviceInfo.DEVICE_MODEL));
		devprops.add(new Pair<>("Platform name", DeviceInfo.DEVICE_PLATFORM));
		// A newline is appended to the network name, so this value is never empty and always
		// passes the filter below.
		devprops.add(new Pair<>("Network Info", App.getManagers().getAppLogic().getCheckNetworkHelper().getAvailableNetworkName() + "\n"));

		DeviceScreenInfo.DisplayInfo screenInfo = DeviceScreenInfo.getFullInfo();
		devprops.add(new Pair<>("Screen Resolution", screenInfo.displaySize));
		devprops.add(new Pair<>("Screen Real Resolution", screenInfo.displayRealSize));
		// densityDpi is converted with String.valueOf, so it is always non-empty, for example
		// "480".
		devprops.add(new Pair<>("Screen DPI", String.valueOf(screenInfo.densityDpi)));
		devprops.add(new Pair<>("Screen Info", screenInfo.displayFullInfo));
		
		// audio
		String audioCapture = DeviceInfo.getAudioPropertiesAsString();
		devprops.add(new Pair<>("Audio Capture", audioCapture));

		if (additionaldata) {
			List<String> hwCapabilities = DeviceInfo.getHWCapabilities();
			devprops.add(new Pair<>("Hardware Config", DeviceInfo.getModeInfo(false, hwCapabilities)));
			// Reads index 2 of the capability list, so that list has to hold at least three
			// entries here. Index 3 is added only when a fourth entry exists.
			devprops.add(new Pair<>("System Rating", hwCapabilities.get(2)));
			if (hwCapabilities.size() > 3) {
				devprops.add(new Pair<>("System Rating Hardware", hwCapabilities.get(3)));
			}
		}

		// Pairs with a null or empty name or value are skipped rather than sent. For example, an
		// empty audio capture string means no "Audio Capture" property is added.
		for (Pair<String, String> p : devprops) {
			if (p.first != null && p.second != null && p.first.length()>0 && p.second.length()>0)
				AddDeviceProperty(p.first, p.second);
		}

		SendDevicePropertiesLogin();
	}

	/**
	 * Uses the same reset, add and send protocol as the login variant, but sends with
	 * SendDevicePropertiesConf and carries details about the last conference.
	 */
	@Override
	public void SendDeviceConfProperties(String runDuration, String cameraAutoRotation, String rating) {
		ResetDeviceProperties();
		ArrayList<Pair<String, String>> devprops = new ArrayList<>();

		// opengl features
		devprops.add(new Pair<>("OpenGL", DeviceInfo.getOpenGl()));
		
		// The "Duration " prefix makes this value always non-empty; a null runDuration is sent as
		// "Duration null" instead of being filtered out.
		devprops.add(new Pair<>("Last Conf", "Duration " + runDuration));
		devprops.add(new Pair<>("Camera auto rotation", cameraAutoRotation));

		devprops.add(new Pair<>("user_rating", rating));
		
		// Camera errors are pulled at this point and added only when there is text, so with no
		// recorded errors the property is absent.
		String camErrors = CameraErrorsSender.pullLastErrors();
		if (camErrors != null && camErrors.length()>0) {
			devprops.add(new Pair<>("CameraErrors", camErrors));
		}

		for (Pair<String, String> p : devprops) {
			if (p.first != null && p.second != null && p.first.length()>0 && p.second.length()>0)
				AddDeviceProperty(p.first, p.second);
		}

		SendDevicePropertiesConf();
	}

	@Override
	public native boolean IsNeonBuild();

	@Override
	public String GetDomain() {
		return FormatHelper.fromUTF8(GetDomain_ba());
	}

	private native byte[] GetDomain_ba();
	
	@Override
	public String[] GetPeerList() {
		return FormatHelper.fromUTF8Array(GetPeerList_ba());
	}

	private native byte[][] GetPeerList_ba();
	
	@Override
	public String[] GetBanList() {
		return FormatHelper.fromUTF8Array(GetBanList_ba());
	}

	private native byte[][] GetBanList_ba();

	@Override
	public String[] GetSearchResults() {
		return FormatHelper.fromUTF8Array(GetSearchResults_ba());
	}

	private native byte[][] GetSearchResults_ba();

	/**
	 * Shorthand for the two-argument native call with exactStatus false.
	 */
	@Override
	public int GetStatus(String subId) {
		return GetStatus(subId, false);
	}

	@Override
	public native int GetStatus(String callId, boolean exactStatus);

	private native byte[] GetFirstName_ba(byte[] callId);

	@Override
	public String GetFirstName(String callId) {
		return FormatHelper.fromUTF8(GetFirstName_ba(FormatHelper.toUTF8(callId)));
	}

	private native byte[] GetLastName_ba(byte[] callId);

	@Override
	public String GetLastName(String callId) {
		return FormatHelper.fromUTF8(GetLastName_ba(FormatHelper.toUTF8(callId)));
	}

	private native byte[] GetPhone_ba(byte[] callId);

	@Override
	public String GetPhone(String callId) {
		return FormatHelper.fromUTF8(GetPhone_ba(FormatHelper.toUTF8(callId)));
	}

	private native byte[] GetCompany_ba(byte[] callId);

	@Override
	public String GetCompany(String callId) {
		return FormatHelper.fromUTF8(GetCompany_ba(FormatHelper.toUTF8(callId)));
	}

	private native byte[] GetPeerId_ba(byte[] id);

	@Override
	public String GetPeerId(String id) {
		return FormatHelper.fromUTF8(GetPeerId_ba(FormatHelper.toUTF8(id)));
	}

	@Override
	public native boolean ChangePassword(String oldPass, String newPass, String repeatedNewPass, boolean onlyotherDevices);

	@Override
	public native boolean SaveProfile(String firstName, String lastName, String phone, String company, String description, String code);

	/**
	 * Converts the AudioEngineType to its int code for the private native overload; the other
	 * arguments pass through unchanged.
	 */
	@Override
	public boolean InitAudioEngine(boolean isPlayer, AudioEngineType type, int play_id, int play_stream, int play_buffer_size, int play_sample_rate, int rec_sample_rate, int flags) {
		return InitAudioEngine(isPlayer, type.toInt(), play_id, play_stream, play_buffer_size, play_sample_rate, rec_sample_rate, flags);
	}

	private native boolean InitAudioEngine(boolean isPlayer, int type, int play_id, int play_stream, int play_buffer_size, int play_sample_rate, int rec_sample_rate, int flags);


	/**
	 * Converts the enum to its int code in the same way as InitAudioEngine.
	 */
	@Override
	public void SwitchOffAudioEngine(boolean isPlayer, AudioEngineType type, int play_id, int play_stream) {
		SwitchOffAudioEngine(isPlayer, type.toInt(), play_id, play_stream);
	}

	private native void SwitchOffAudioEngine(boolean isPlayer, int type, int play_id, int play_stream);

	@Override
	public native boolean ApplyAudioAction(boolean isPlayer, int action, long value);

	@Override
	public native void AudioSessionDone();

	@Override
	public native Object GetAudioRoutingObject(boolean isPlayer);

	@Override
	public native boolean AcceptRecordRequest(String subId);

	@Override
	public native boolean RejectRecordRequest(String subId);

	@Override
	public native byte[] GetAudioData(int count);

	/**
	 * Depends on the numeric order of FSM states: any state code above FSM_LOGGED_IN is treated as
	 * a call. For example, a state equal to FSM_LOGGED_IN gives false.
	 */
	@Override
	public boolean isInCall() {
		return GetFSMState() > ServerConnectionStateHandler.FSM_LOGGED_IN;

	}

	@Override
	public native boolean SendMyExternalContacts(String[] myContacts);
	
	@Override
	public String GetHardwareCapabilities() {
		return FormatHelper.fromUTF8(GetHardwareCapabilities_ba());
	}

	private native byte[] GetHardwareCapabilities_ba();
	
	/**
	 * The native int code is mapped to the enum through AutoLoginType.getType.
	 */
	@Override
	public AutoLoginType GetAutoLoginType() {
		return AutoLoginType.getType(GetAutoLoginType_i());
	}

	private native int GetAutoLoginType_i();
	
	@Override
	public native void SDL_Cmd_LoadStringId(String runtimeId, int resId, int stringId);

	@Override
	public native void SDL_Cmd_LoadResource(String runtimeId, Bitmap bitmap, int type, int result);

	@Override
	public native void SDL_Cmd_PostMessage(int msg, int value);
	
	@Override
	public native void SDL_Native_Init(Class<?> main);

	@Override
	public native void SDL_Native_Pause();

	@Override
	public native void SDL_Native_Resume();

	@Override
	public native void SDL_Native_LowMemory();

	@Override
	public native void SDL_Native_Resize(int width, int height, int format);

	@Override
	public native void SDL_Native_KeyDown(int keycode);

	@Override
	public native void SDL_Native_KeyUp(int keycode);

	@Override
	public native void SDL_Native_Touch(int action, int id, int index, float x, float y, float psi);

	@Override
	public native void SDL_Native_Accel(float x, float y, float z);

	@Override
	public native void SDL_Native_SurfaceDestroyed();

	@Override
	public native void SDL_Native_CommitText(String text, int index);

	@Override
	public native void SDL_Native_SetComposingText(String text, int index);

	@Override
	public native void SDL_Native_KeyboardFocusLost();

	@Override
	public native void SDL_View_Pause();

	@Override
	public native void SDL_View_Resume();

	@Override
	public native void SDL_View_Update(int i1, int i2, int i3, int i4, float f1);

	@Override
	public native void LoadFont(String runtimeId, byte[] buffer);

	/**
	 * The participant array, room name and password are each converted to UTF-8 bytes before the
	 * native call; the conference type and video flag pass through as they are.
	 */
	@Override
	public boolean MakeConferenceRoom(int conferenceType, boolean isVideo, String[] participants, String name, String pswd) {
		return MakeConferenceRoom_ba(conferenceType, isVideo, FormatHelper.toUTF8Array(participants), FormatHelper.toUTF8(name), FormatHelper.toUTF8(pswd));
	}

	private native boolean MakeConferenceRoom_ba(int conferenceType, boolean isVideo, byte[][] participants, byte[] name, byte[] pswd);

	@Override
	public native boolean InviteAccept();
	
	@Override
	public native boolean InviteRequest(String password);

	@Override
	public native boolean InvitePeerIds(String[] peers);

	@Override
	public native boolean AcceptRole(String peerId, int role);

	@Override
	public native boolean AnswerRole(String peerId, int questionCode, int answer);

	@Override
	public native boolean RejectRole(String peerId, int role);

	/**
	 * Forwards force to the native Hangup and returns its result.
	 */
	@Override
	public boolean HangupStack(boolean force){
		Thread.currentThread().getStackTrace();
		return Hangup(force);
	}

	public native boolean Hangup(boolean force);

	@Override
	public native boolean OnAudioRecordReady(byte[] buffer, int length, int ready_left);

	@Override
	public native boolean OnVideoRecordReady(byte[] data, int width, int height, int format, int rotation, int cameraFacing);

	/**
	 * Takes the three planes of a YUV_420_888 frame separately, each with its own pixel stride and
	 * row stride, so the native side can read planes that are interleaved or padded.
	 */
	@Override
	public native boolean OnVideoRecordReady21_YUV_420_888(ByteBuffer ybuffer, int ypixelstride, int yrowstride, ByteBuffer ubuffer, int upixelstride, int urowstride, ByteBuffer vbuffer, int vpixelstride, int vrowstride, int width, int height, int format, int rotation, int cameraIndex);

	@Override
	public native boolean OnVideoScreenImageReady(ByteBuffer ybuffer, int width, int height, int rotation, int textureid, int frameduration);

	@Override
	public native ArrayList<PeerDescription> UpdateContactList(ArrayList<PeerDescription> input_v1);

	@Override
	public native ArrayList<PeerDescription> UpdateContactList(ArrayList<PeerDescription> input_v1, int time);

	@Override
	public native ArrayList<PhoneDescription> GetPhoneList(String peerId, ArrayList<PhoneDescription> input);

	/**
	 * Returns the native IsInBanList result unchanged.
	 */
	@Override
	public boolean IsInBanListWithLog(String peerId) {
		return IsInBanList(peerId);
	}

	public native boolean IsInBanList(String peerId);

	/**
	 * Builds a fixed list in Java without asking the native side: symmetric, asymmetric and role
	 * conference codes, in that order.
	 */
	@Override
	public int[] GetConferenceTypes() {
		return new int[]{ConferenceType.SYMMETRIC.toInt(), ConferenceType.ASYMMETRIC.toInt(), ConferenceType.ROLE.toInt()};
	}

	@Override
	public native int GetConferencePeerLimit(int type);

	@Override
	public native int GetConferenceRolePublic();

	@Override
	public native int JoinConference(String conferenceId);

	@Override
	public String GetConferenceName() {
		return FormatHelper.fromUTF8(GetConferenceName_ba());	
	}

	private native byte[] GetConferenceName_ba();

	@Override
	public String GetConferenceOwner() {
		return FormatHelper.fromUTF8(GetConferenceOwner_ba());
	}

	private native byte[] GetConferenceOwner_ba();

	@Override
	public native boolean SetUiCapabilites(boolean background, boolean chat, boolean video, boolean rotation);

	@Override
	public native boolean UpdateConferencePeerList(ArrayList<PeerConference> peers);

	@Override
	public native boolean IsDebug();

	@Override
	public native boolean InviteToPodium(String peerId);

	@Override
	public native boolean KickFromPodium(String peerId);

	@Override
	public native void SetHardwareCapabilites(int total_cores, int used_cores, boolean neon);

	@Override
	public native void SetVideoCapturerCapabilites(boolean cameraPaused, boolean frontCameraRun, boolean flashAvailable, int cameraCount);

	@Override
	public native void SetAudioCapabilites(int inDevType, int outDevType, int inDevCount, int outDevCount, boolean ecm_native, boolean echo_possible);

	@Override
	public native void SetAudioPlaybackVolume(int percent);

	@Override
	public native void MuteAudioStream(boolean player, boolean is_mute);

	@Override
	public native void AudioEchoTune(int echoOffset);

	@Override
	public native void SetEchoCancel(boolean on);

	@Override
	public native boolean SetRegId(String firebase_id, String device_id, boolean play_services);

	private native byte[] GetShortPeerId_ba(byte[] peerId);

	@Override
	public String GetShortPeerId(String peerId) {
		return FormatHelper.fromUTF8(GetShortPeerId_ba(FormatHelper.toUTF8(peerId)));
	}

	@Override
	public native int GetConferenceType();

	@Override
	public native int GetConferenceSubType();

	@Override
	public native boolean AddToExternalContactList(String id, String descr);

	@Override
	public native boolean AddToExternalContactList(String[] ids, String[] descrs);

	@Override
	public native boolean RemoveFromExternalContactList(String id);

	@Override
	public native boolean SetMyStatus(int status);

	private native boolean GetRoleInfo(byte[] room, byte[] id, Participant role);

	/**
	 * Converts room and id to UTF-8 bytes; the native side fills the supplied Participant and
	 * returns whether it succeeded.
	 */
	@Override
	public boolean GetRoleInfo(String room, String id, Participant role) {
		return GetRoleInfo(FormatHelper.toUTF8(room), FormatHelper.toUTF8(id), role);
	}

	@Override
	public native boolean GotoPodium();

	@Override
	public native boolean LeaveFromPodium();

	@Override
	public native boolean SayReplica(boolean code);

	@Override
	public native boolean SetPeerDisplayName(String groupSubId, String text);

	@Override
	public native int SetMediaCodecs(VCodecDescriptor[] codecs, int hwEncSteps, boolean useMaxWinGeom);

	@Override
	public native boolean SetDefaultAvatar(byte[] data);

	@Override
	public native boolean SetMyPicture(byte[] data);

	@Override
	public native byte[] GetMyPicture();

	/**
	 * Returns the native GetPicture result for the same id and exact flag.
	 */
	@Override
	public byte[] StackGetPicture(String id, boolean exact) {
		return GetPicture(id, exact);
	}

	public native byte[] GetPicture(String subId, boolean exact);

	@Override
	public native int GetRating();

	@Override
	public native int[] GetBandwidthPair();

	/**
	 * Reads the DisableDirectConnection state variable (index 4); any nonzero value is reported as
	 * true.
	 */
	@Override
	public boolean GetForceDisableDirectConnection() {
		return GetStateVarInt(StateVar.DisableDirectConnection.toInt()) != 0;
	}

	@Override
	public void SetForceDisableDirectConnection(boolean disable) {
		// Stores 1 for true and 0 for false, which matches the nonzero test in the getter.
		SetStateVar(StateVar.DisableDirectConnection.toInt(), disable ? 1 : 0);
	}

	private native byte[] GetTariffName_ba();

	@Override
	public String GetTariffName() {
		return FormatHelper.fromUTF8(GetTariffName_ba());
	}

	@Override
	public native void CardboardEnable(boolean enable);

	@Override
	public native void CardboardBeginFrame();

	@Override
	public native void CardboardDrawEye(int eye);

	@Override
	public native void CardboardEndFrame();

	@Override
	public native void CardboardDrawCam(int textureId);

	@Override
	public native void CardboardWaitCam();

	@Override
	public native void SetProximity(boolean enable);

	@Override
	public native void SetThumbnail(String youtubeId, int width, int height, byte[] data);

	@Override
	public native byte[] GetThumbnail(String youtubeId, int width, int height);

	@Override
	public native ProfileHelperInterface GetProfile(String id);

	@Override
	public native boolean MakeCallP2P(String id, boolean conferenceAudio);



	private native boolean ParseVisicallUri_native(String deepLink, URLProtocolForVisicall out);

	/**
	 * Allocates an empty result for the native parser to fill. A false return discards it and
	 * yields null, so callers must null-check the result.
	 */
	@Override
	public URLProtocolForVisicall ParseVisicallUri(String deepLink) {
		URLProtocolForVisicall res = new URLProtocolForVisicall();
		if (!ParseVisicallUri_native(deepLink, res))
			return null;
		return res;
	}

	@Override
	public native void SetHardwareVideoEncode(int codec, boolean highprofile);

	@Override
	public native void SetHardwareVideoDecode(int codec, boolean highprofile);

	@Override
	public native void SetVideoParams(boolean video, int width, int height, int enc_bitrate, int enc_fps, int enc_quant, int enc_buffer, int minbitrate, int maxbitrate, int qmin, int qmax, int vdec_thread_count, int vdec_scale);

	@Override
	public native boolean SlideShowPlay(String peerId, String filename, String title, int q, int scale, int interval, int fps, int format, String silence);

	@Override
	public native boolean SlideShowStop(String peerId);

	@Override
	public native boolean SendCommandExpertMode(String peerId, boolean mode);

	@Override
	public native boolean SendCommandRotate(String peerId, int angle);

	@Override
	public native boolean SendCommandCameraFlash(String peerId, boolean mode);

	@Override
	public native boolean SendCommandShowTarget(String peerId, int x, int y);

	@Override
	public native void BeginCameraEnumerate(boolean front);

	@Override
	public native void PushCameraResolution(int format, int width, int height, int maxFps);

	@Override
	public native void EndCameraEnumerate();

	/**
	 * Indices of native state variables shared with GetStateVarInt and SetStateVar. Each value is
	 * derived from an earlier constant: Dummy 0, TrackCount 1, ScreenSharing 2, Miracast 3,
	 * DisableDirectConnection 4.
	 */
	private enum StateVar {
		Dummy(0),
		TrackCount(Dummy.toInt() + 1),
		ScreenSharing(TrackCount.toInt() + 1),
		/**
		 * Miracast and DisableDirectConnection are offsets from TrackCount, not from
		 * ScreenSharing, which gives 1 + 2 = 3 and 1 + 3 = 4. The numbers stay consecutive as long
		 * as TrackCount and ScreenSharing are adjacent.
		 */
		Miracast(TrackCount.toInt() + 2),
		DisableDirectConnection(TrackCount.toInt() + 3);

		private int value = 0;
		StateVar(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}
	}

	/**
	 * Values written into the Miracast state variable: Disabled 0, Enabled 1, Casting 2 and
	 * Silence 3, each one more than the previous constant.
	 */
	private enum MiracastState {
		Disabled(0),
		Enabled(Disabled.toInt() + 1),
		Casting(Enabled.toInt() + 1),
		Silence(Casting.toInt() + 1);

		private int value = 0;
		MiracastState(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}
	}

	/**
	 * Writes 1 or 0 into state variable 2 (ScreenSharing).
	 */
	@Override
	public void SetScreenSharing(boolean is_sharing) {
		SetStateVar(StateVar.ScreenSharing.toInt(), is_sharing ? 1 : 0);
	}

	@Override
	public native int GetCameraPreviewSizeIndex();

	@Override
	public native void BeginDisplayEnumerate();

	@Override
	public native void PushDisplayMode(int width, int height, float refreshRate);

	@Override
	public native void EndDisplayEnumerate();

	@Override
	public native void StartEchoDebug(String filename);

	@Override
	public native void StopEchoDebug();

	/**
	 * Availability and running both write the same Miracast variable, so the later call overwrites
	 * the earlier one. This setter writes only Enabled (1) or Disabled (0).
	 */
	@Override
	public void SetMiracastAvailable(boolean available) {
		SetStateVar(StateVar.Miracast.toInt(), available ? MiracastState.Enabled.toInt() : MiracastState.Disabled.toInt());
	}

	/**
	 * Stopping writes Silence (3), not Disabled (0), so a stopped cast is reported differently
	 * from an unavailable one until SetMiracastAvailable(false) runs.
	 */
	@Override
	public void SetMiracastRunning(boolean started) {
		SetStateVar(StateVar.Miracast.toInt(), started ? MiracastState.Casting.toInt() : MiracastState.Silence.toInt());
	}

	/**
	 * Shared accessor pair for the StateVar-indexed native variables; callers pass
	 * StateVar.toInt() as the index.
	 */
	private native int GetStateVarInt(int state);

	private native void SetStateVar(int state, int value);

}
