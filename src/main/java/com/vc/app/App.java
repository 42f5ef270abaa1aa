/*
 * Builds the program's shared state in onCreate and hands it out through static getters. onCreate
 * first fills the instance, main-thread handler, config and state. Then it fills the device
 * preset, creates the managers and configures and starts each one. It then loads the native
 * library, starting the JNI manager only if that load succeeds, and last it registers the battery
 * and doze receivers. The getters just return the static fields, so they hold real values only
 * once onCreate has run.
 */
package com.vc.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;

import com.vc.data.enums.AppState;
import com.vc.gui.GuiHelper;
import com.vc.gui.activities.Call;
import com.vc.gui.activities.ScreenActivity;
import com.vc.hwlib.BatteryHelper;
import com.vc.hwlib.DeviceInfo;
import com.vc.hwlib.DevicePreset;
import com.vc.interfaces.IManager;
import com.vc.interfaces.IManagersStorage;
import com.vc.jnilib.JniMethods;
import com.vc.model.ActivitySwitcher;
import com.vc.model.CustomizableLogicHelper;
import com.vc.model.JsonDeviceDataParser;
import com.vc.security.DozeModeManager;
import com.vc.security.ManagersStorage;
import com.vc.utils.PackageHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The application: creates the program's parts and starts them.
 */
public class App extends Application {
	private static final String TAG = App.class.getSimpleName();

	private static final String NATIVE_INTERNAL_MODULE = "vcclient";
	private static final String NATIVE_EXTERNAL_MODULE = "VideoChatClient";

	private static App sInstance;
	private static Handler sHandler;
	private static AppConfig sConfig;
	private static DevicePreset sDevPreset;
	/**
	 * Shared through getAppState, so callers on any thread read and swap the same reference.
	 */
	private static final AtomicReference<AppState> sAppState = new AtomicReference<>(AppState.STARTED);

	private static IManagersStorage sManagers;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// Bound to the main looper, so work posted from any thread runs on the UI thread.
		sHandler = new Handler(Looper.getMainLooper());
		// isDebug is true only when the FLAG_DEBUGGABLE bit is set in the application's flags.
		sConfig = new AppConfig((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		sAppState.set(AppState.STARTED);

		sDevPreset = JsonDeviceDataParser.fillPresetData(this);

		// The JNI manager comes back separately because it can be configured and started only
		// after the native library below has loaded.
		JniMethods jniMethods = ManagersStorage.createManagers(this);
		sManagers = new ManagersStorage();

		// Each manager is configured before it is started, in the order getManagersToStart lists
		// them.
		for (IManager manager : ManagersStorage.getManagersToStart()) {
			manager.configureManager();
			manager.startManager();
		}

		// A null result means the library loaded; otherwise the error is logged, the JNI manager
		// is left unconfigured and unstarted, and the rest of onCreate still runs.
		String error = jniMethods.loadNativeLibrary(DeviceInfo.isNeonCPU());
		if (error == null) {
			jniMethods.configureManager();
			jniMethods.startManager();
		} else {
			Log.e(TAG, error);
		}

		// Runs whether or not the native library loaded.
		sManagers.getAppLogic().getCodecHelper().inquiryInstalledCodecList();

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		// battery state right away as well as later changes.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				BatteryHelper.getInstance().update(intent.getExtras());
			}
		}, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// On each doze change the receiver asks PowerManager which way it went and calls the
		// matching DozeModeManager step.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (pm.isDeviceIdleMode()) {
					DozeModeManager.getInstance().processIdleState();
				} else {
					DozeModeManager.getInstance().processReturnFromIdle();
				}
			}
		}, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
	}

	/**
	 * The activity that shows a kind of screen.
	 */
	public static Class<?> getActivity(ActivitySwitcher.ActivityType type) {
		// Any type not listed here opens the login screen; a null type throws in the switch.
		switch (type) {
			case CALL:
				return Call.class;
			case CHAT:
				return ScreenActivity.Chat.class;
			case CONTACT_TABS:
				return ScreenActivity.ContactTabs.class;
			case USER_PROFILE:
				return ScreenActivity.UserProfile.class;
			default:
				return ScreenActivity.Login.class;
		}
	}

	public static Context getAppContext() {
		return sInstance;
	}

	public static IManagersStorage getManagers() {
		return sManagers;
	}

	public static Handler getHandler() {
		return sHandler;
	}

	public static AppConfig getConfig() {
		return sConfig;
	}

	public static DevicePreset getDevPreset() {
		return sDevPreset;
	}

	public static GuiHelper getGuiHelper() {
		return GuiHelper.getInstance();
	}

	public static CustomizableLogicHelper getCustomizableLogicHelper() {
		return CustomizableLogicHelper.getInstance();
	}

	public static AtomicReference<AppState> getAppState() {
		return sAppState;
	}

	public static String getVersionName() {
		return PackageHelper.getVersionName(sInstance, false);
	}

	/**
	 * The native library's module names: the internal one names its folder, the external one the
	 * library itself.
	 */
	public static Pair<String, String> getNativeLibPath() {
		return new Pair<>(NATIVE_INTERNAL_MODULE, NATIVE_EXTERNAL_MODULE);
	}

	/**
	 * The library's plain and Neon builds in the module's folder under the app's files.
	 */
	public static Pair<File, File> getCustomNativeLibs(String internalModuleName, String externalModuleName) {
		// With getNativeLibPath's names this gives files/vcclient/libVideoChatClient.so and
		// files/vcclient/libVideoChatClient_neon.so under the app's files directory.
		File dir = new File(sInstance.getFilesDir(), internalModuleName);
		return new Pair<>(new File(dir, "lib" + externalModuleName + ".so"),
				new File(dir, "lib" + externalModuleName + "_neon.so"));
	}

}
