/*
 * Holds the program's shared managers in static fields and exposes them as three groups: hardware,
 * app logic and data. createManagers has to run first, because until then the engine bridge,
 * preferences, network helper, codec, audio and conference fields are null. Each app-logic getter
 * chooses, on every call, between the real manager and an inert fake, depending on whether the
 * bridge exists and reports itself running. Because of that, a reference a caller keeps does not
 * follow later changes of the running state. getManagersToStart fixes the start order, and
 * wrongStateNotify logs calls that reach the inert bridge.
 */
package com.vc.security;

import android.content.Context;
import android.util.Log;

import com.vc.data.NotificationsStorage;
import com.vc.data.db.ChatHistoryDatabaseManager;
import com.vc.data.preference.PreferencesManager;
import com.vc.hwlib.BatteryHelper;
import com.vc.hwlib.VibrationManager;
import com.vc.hwlib.audio.AudioHelper;
import com.vc.hwlib.video.VideoManager;
import com.vc.interfaces.IAudioManager;
import com.vc.interfaces.IChatHistoryDatabaseManager;
import com.vc.interfaces.ICodecHelper;
import com.vc.interfaces.IConferenceManager;
import com.vc.interfaces.IConnectionChangesHandler;
import com.vc.interfaces.IManager;
import com.vc.interfaces.IManagersStorage;
import com.vc.interfaces.IPreferenceHolder;
import com.vc.interfaces.IVibrationManager;
import com.vc.interfaces.IVideoManager;
import com.vc.jnilib.JniDummy;
import com.vc.jnilib.JniMethods;
import com.vc.jnilib.convention.JniMethodConvention;
import com.vc.model.CheckNetworkHelper;
import com.vc.model.ConferenceManager;
import com.vc.model.LoginFormsStateHelper;
import com.vc.model.ServerConnectionStateHandler;

/**
 * Hands out the program's shared managers. While the engine runs the engine-bound ones are the
 * real ones; otherwise (the library did not load, or doze mode shut it down) their inert twins.
 */
public class ManagersStorage implements IManagersStorage {
	private static final String TAG = ManagersStorage.class.getSimpleName();

	/**
	 * This is built at class load, so the inert bridge is there even if createManagers never runs.
	 */
	private static final JniDummy sJniDummy = new JniDummy();
	/**
	 * It stays null until createManagers runs, and isEngineRunning treats null as not running.
	 */
	private static JniMethods sJniMethods;
	private static PreferencesManager sPreferences;
	private static CheckNetworkHelper sCheckNetworkHelper;
	private static CodecManager sCodecManager;
	private static ConferenceManager sConferenceManager;
	private static final ChatHistoryDatabaseManager sChatDbManager = new ChatHistoryDatabaseManager();
	private static AudioHelper sAudio;

	/**
	 * The audio getter and the acquire and release calls go straight to sAudio, so before
	 * createManagers the calls throw a NullPointerException and getAudio returns null. Video and
	 * vibration come from their own singletons.
	 */
	private static final HardwareManagers sHardware = new HardwareManagers() {
		@Override
		public IAudioManager getAudio() {
			return sAudio;
		}

		@Override
		public IVideoManager getVideo() {
			return VideoManager.getInstance();
		}

		@Override
		public IVibrationManager getVibrationManager() {
			return VibrationManager.getInstance();
		}

		@Override
		public void hardwareAcquireSender() {
			sAudio.hardwareAudioCaptureAcquire();
		}

		@Override
		public void hardwareAcquireReceiver() {
			sAudio.hardwareAudioRenderAcquire();
		}

		@Override
		public void hardwareReleaseSender() {
			sAudio.hardwareAudioCaptureReleaseSync();
		}

		@Override
		public void hardwareReleaseReceiver() {
			sAudio.hardwareAudioRenderReleaseSync();
		}
	};

	/**
	 * isEngineRunning is checked per call, so the same getter can give the real manager now and
	 * the fake one after the engine stops.
	 */
	private static final AppLogicManagers sAppLogic = new AppLogicManagers() {
		@Override
		public JniMethodConvention getJniManager() {
			return isEngineRunning() ? sJniMethods : sJniDummy;
		}

		@Override
		public IConferenceManager getConferenceManager() {
			return isEngineRunning() ? sConferenceManager : ConferenceManagerFake.getInstance();
		}

		@Override
		public IConnectionChangesHandler getConnectionChangesHandler() {
			return isEngineRunning() ? ServerConnectionStateHandler.getInstance() : ConnectionChangesHandlerFake.getInstance();
		}

		@Override
		public CheckNetworkHelper getCheckNetworkHelper() {
			// The network helper is not switched, so the same instance is returned whether or not
			// the engine runs.
			return sCheckNetworkHelper;
		}

		@Override
		public ICodecHelper getCodecHelper() {
			return isEngineRunning() ? sCodecManager : CodecManagerFake.getInstance();
		}
	};

	private static final DataManagers sData = new DataManagers() {
		@Override
		public IPreferenceHolder getPreferenceHolder() {
			return sPreferences;
		}

		@Override
		public IChatHistoryDatabaseManager getChatDbManager() {
			return sChatDbManager;
		}
	};

	/**
	 * Creates the shared instances for the application that starts; returns the engine bridge,
	 * which the application loads and starts.
	 */
	public static JniMethods createManagers(Context context) {
		// Every engine-bound field is reassigned. Calling this again replaces the instances, while
		// managers fetched earlier stay the old ones.
		sJniMethods = new JniMethods();
		sPreferences = new PreferencesManager(context);
		sCheckNetworkHelper = new CheckNetworkHelper();
		sCodecManager = new CodecManager();
		sAudio = new AudioHelper();
		sConferenceManager = new ConferenceManager();
		return sJniMethods;
	}

	/**
	 * The managers the application configures and starts, in this order.
	 */
	public static IManager[] getManagersToStart() {
		// A new array is built on each call. sAudio is null in it before createManagers runs.
		return new IManager[]{
				BatteryHelper.getInstance(),
				VibrationManager.getInstance(),
				VideoManager.getInstance(),
				LoginFormsStateHelper.getInstance(),
				ServerConnectionStateHandler.getInstance(),
				sChatDbManager,
				sAudio,
				NotificationsStorage.getInstance()
		};
	}

	private static boolean isEngineRunning() {
		return sJniMethods != null && sJniMethods.isRunning();
	}

	/**
	 * Logs the call that reached the inert engine twin: the outermost of its frames on the stack.
	 */
	public static void wrongStateNotify(JniMethodConvention source) {
		// Frames are walked from the top of the stack down to the callers. Each frame of the
		// source's class overwrites call, so for [..., X.inner, X.outer, Caller.run] it ends as
		// "outer". The first other frame after a match stops the loop, and with no match call
		// stays empty.
		String call = "";
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			if (element.getClassName().equals(source.getClass().getName())) {
				call = element.getMethodName();
			} else if (!call.isEmpty()) {
				break;
			}
		}
		Log.e(TAG, "Engine is not running, call ignored: " + call);
	}

	@Override
	public HardwareManagers getHardware() {
		return sHardware;
	}

	@Override
	public AppLogicManagers getAppLogic() {
		return sAppLogic;
	}

	@Override
	public DataManagers getData() {
		return sData;
	}
}
