/*
 * Runs call audio for the app: it picks input and output devices, opens sessions for them, and
 * starts or stops the player and recorder. The work runs serially on one audio-priority
 * HandlerThread. Each public IAudioManager method on AudioHelper packs its request into an
 * AudioManagerCommand message, and AudioManagerHandler.handleMessage carries it out on that
 * thread. A few values that callers read directly are mirrored into atomics on the outer class:
 * engine type, mute flags, ringer mode, the built-in echo-cancel flag and the current sessions. A
 * session goes IDLE, then STARTING, then RUNNING: a player or recorder request marks work pending,
 * checkFirstSession chooses devices once Bluetooth profiles settle, and checkOutput/checkInput
 * build sessions and start streams. Bluetooth links come up and go down asynchronously, so timed
 * start/stop tasks in AudioTasksListInt plus BluetoothHelper callbacks finish those transitions.
 */
package com.vc.hwlib.audio;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;

import com.vc.app.App;
import com.vc.data.AudioDeviceConstants;
import com.vc.data.enums.AudioEngineType;
import com.vc.data.enums.AudioInDeviceType;
import com.vc.data.enums.AudioOutDevice;
import com.vc.data.enums.DevicePropertyType;
import com.vc.data.enums.HeadsetType;
import com.vc.data.struct.AudioTask;
import com.vc.hwlib.bluetooth.BluetoothDeviceInfo;
import com.vc.hwlib.bluetooth.BluetoothHelper;
import com.vc.hwlib.conference_presenters_abs.CallAbsPresenter;
import com.vc.intent.EventAudioOutChanged;
import com.vc.interfaces.IAudioManager;
import com.vc.interfaces.IPreferenceHolder;
import com.vc.jnilib.SendStatesToJniHelper;
import com.vc.utils.ConfigurationHelper;
import com.vc.videochat.R;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as a front end to the handler: most public methods only post a command and return, so the
 * change has not happened yet when the call returns. stopManager and the two ...ReleaseSync
 * methods are the exception; they block until the handler thread has processed their command.
 * mutePlayer and muteRecorder also update their flag before posting.
 */
public class AudioHelper implements IAudioManager
{
	private final static String TAG = AudioHelper.class.getSimpleName();

	// messageLoop
	private final HandlerThread 		mAudioManagerHandlerThread;
	/**
	 * Assigned in startManager and set to null in stopManager. Every command method dereferences
	 * it, so those methods need startManager to have run and stopManager not yet.
	 */
	private AudioManagerHandler     	mAudioManagerHandler;
	/**
	 * Atomic copy of the handler's own m_engineType. updateEngineList writes it on the handler
	 * thread, and getEngineType reads it from any thread.
	 */
	private AtomicReference<AudioEngineType> m_engineType =
			new AtomicReference<>(AudioSettings.getDefaultEngineType());

	// logic
	private final AtomicBoolean  		mBuiltInEchoCancelHolder	= new AtomicBoolean(false);
    /**
     * Written by AudioBroadcastListener.setRingerMode. Until the first ringer broadcast arrives it
     * stays RINGER_MODE_NORMAL, so defineIfSilentModeSetting reports false.
     */
    private final AtomicInteger			mRingerModeHolder           = new AtomicInteger(AudioManager.RINGER_MODE_NORMAL);

	/**
	 * Atomic copies of the handler's m_sInput and m_sOutput. The handler's set/clear session
	 * helpers keep them in step, and stopManager nulls them. getCurrentDevice and getOutputStream
	 * read them from the caller's thread.
	 */
	private AtomicReference<AudioSession> m_sInput  = new AtomicReference<>(null);
	private AtomicReference<AudioSession> m_sOutput = new AtomicReference<>(null);

	/**
	 * Static, so every AudioHelper instance shares one listener set, and stopManager on any
	 * instance empties it. Adding, removing and both notification loops synchronize on the set
	 * itself.
	 */
	private static HashSet<IDeviceListObserver> m_devlistListeners = new HashSet<IDeviceListObserver>();
	/**
	 * The mute state lives here rather than in the handler. mutePlayer and muteRecorder flip these
	 * flags at once, and the handler reads them when it creates a player or recorder and when it
	 * handles MUTE_STATE. stopAudioSession resets only the recorder flag, so a muted player stays
	 * muted into the next session.
	 */
	private final AtomicBoolean m_playerMuted   = new AtomicBoolean(false);
	private final AtomicBoolean m_recorderMuted = new AtomicBoolean(false);



	/**
	 * Only creates the thread. The thread starts and the handler is built later, in startManager,
	 * so constructing this object does no audio work.
	 */
	public AudioHelper()
	{
		mAudioManagerHandlerThread = new HandlerThread("AudioManager", Process.THREAD_PRIORITY_AUDIO);
	}

	@Override
	public void configureManager()
	{}

	@Override
	protected void finalize()throws Throwable
	{
		super.finalize();
	}

	/**
	 * getLooper waits until the started thread has prepared its looper. The AudioManagerHandler
	 * constructor then runs on the caller's thread: it queries the system AudioManager, builds the
	 * device list and starts Bluetooth monitoring before any command can be posted. Thread.start
	 * cannot be called twice, so this method works only once per instance.
	 */
	@Override
	public void startManager()
	{
		mAudioManagerHandlerThread.start();
		mAudioManagerHandler = new AudioManagerHandler(mAudioManagerHandlerThread.getLooper());
	}

	/**
	 * Posts STOP_AUDIO_MANAGER with sendCommandWait, so Bluetooth monitoring, the session and the
	 * broadcast receiver are torn down on the handler thread before this method goes on. Any
	 * command still queued behind it is then discarded without being processed, and the thread
	 * quits.
	 */
	@Override
	public void stopManager()
	{
		mAudioManagerHandler.sendCommandWait(AudioManagerCommand.STOP_AUDIO_MANAGER);
		// Drops messages queued behind the stop, such as listener notifications that teardown
		// queued through queueNotifyActiveDevChanged.
		mAudioManagerHandler.removeCallbacksAndMessages(null);
		mAudioManagerHandlerThread.quit();
		// From here on, any command method throws NullPointerException. The HandlerThread has quit
		// and cannot be started again, so this instance cannot be reused.
		mAudioManagerHandler = null;

		m_devlistListeners.clear();
		m_sInput.set(null);
		m_sOutput.set(null);
	}

	@Override
	public boolean isRunning()
	{
		// Reports true whether or not startManager or stopManager has run.
		return true;
	}

	/**
	 * Builds a new EchoCancelerManager each time it is called. setEchoMode calls it only while
	 * m_EcmPreference is still -1, that is, on the first mode it receives, and keeps the result in
	 * m_javaEchoCancellerAvailable.
	 */
	private static boolean isHaveBuiltInEchoCancellation()
	{
		final EchoCancelerManager echoCancelerManager = EchoCancelerManager.create();
		return echoCancelerManager.isUsable();
	}

	/**
	 * Returns the handler's device manager itself, so callers then use it from their own thread,
	 * outside the command queue. Needs startManager first.
	 */
	public AudioDevicesManager getAudioDevicesManager()
	{
		return mAudioManagerHandler.adm;
	}

	@Override
	public void startAudioSession()
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.START_AUDIO_SESSION);
	}

	@Override
	public void stopAudioSession()
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.STOP_AUDIO_SESSION);
	}

	@Override
	public void reqReinitNativeAudio()
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.REQ_REINIT);
	}

	@Override
	public void requestPlayer(int sampleFrequency)
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.REQ_PLAYER, sampleFrequency);
	}

	@Override
	public void requestRecorder(int sampleFrequency)
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.REQ_RECORDER, sampleFrequency);
	}

	@Override
	public void setEchoCancellerMode(int mode)
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.SET_ECHO_MODE, mode);
	}

	@Override
	public void setEchoOffset(int offset)
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.SET_ECHO_OFFSET, offset);
	}

	/**
	 * The native side announcing a render source ends in requestStartPlayer. That call sets
	 * HAS_AUDIO_SOURCE and, during a session, asks for the player to start.
	 */
	@Override
	public void hardwareAudioRenderAcquire()
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.NATIVE_AUDIO_SOURCE_CREATED);
	}

	/**
	 * Blocks until the handler has processed the release. The player is torn down only if the
	 * current input is not paired with the output. An interrupt ends the wait early, without
	 * reporting an error.
	 */
	@Override
	public void hardwareAudioRenderReleaseSync()
	{
		mAudioManagerHandler.sendCommandWait(AudioManagerCommand.NATIVE_AUDIO_SOURCE_RELEASED);
	}

	@Override
	public void hardwareAudioCaptureAcquire()
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.NATIVE_AUDIO_DESTINATION_CREATED);
	}

	/**
	 * Blocks until the handler has run stopAudioChannels. Releasing capture stops both directions
	 * and clears both required-direction flags, not just the recorder.
	 */
	@Override
	public void hardwareAudioCaptureReleaseSync()
	{
		mAudioManagerHandler.sendCommandWait(AudioManagerCommand.NATIVE_AUDIO_DESTINATION_RELEASED);
	}

	@Override
	public boolean getMuteState(boolean player)
	{
		return player ? m_playerMuted.get() : m_recorderMuted.get();
	}

	/**
	 * compareAndSet(!mute, mute) succeeds only when the flag really changes, so repeated calls
	 * with the same value post nothing. The message carries only which side changed (1 for player,
	 * 0 for recorder); the handler reads the new value from the flag.
	 */
	@Override
	public void mutePlayer(boolean mute)
	{
		final int PLAYER = 1;
		if (m_playerMuted.compareAndSet(!mute, mute))
			mAudioManagerHandler.sendCommand(AudioManagerCommand.MUTE_STATE, PLAYER);
	}

	@Override
	public void muteRecorder(boolean mute)
	{
		final int RECORDER = 0;
		if (m_recorderMuted.compareAndSet(!mute, mute))
			mAudioManagerHandler.sendCommand(AudioManagerCommand.MUTE_STATE, RECORDER);
	}

	/**
	 * The API check throws on the calling thread before anything is posted, so callers below API
	 * 23 get the exception right away rather than on the handler thread.
	 */
	@Override
	public void switchAudioIn(int dev_id)
	{
		if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT)
			throw new IllegalStateException("Can't switch input audio dev before api 23");
		mAudioManagerHandler.sendCommand(AudioManagerCommand.SWITCH_AUDIO_IN_DEVICE, dev_id);
	}

	@Override
	public void switchAudioOut(int dev_id)
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.SWITCH_AUDIO_OUT_DEVICE, dev_id);
	}

	@Override
	public void releaseAudioTask()
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.RELEASE_AUDIO_TASK);
	}

	@Override
	public void runAudioTask(AudioTask audioTask)
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.RUN_AUDIO_TASK, audioTask);
	}

	/**
	 * The boolean travels as arg1 1 or 0, and handleMessage decodes it with arg1 != 0.
	 */
	@Override
	public void setFaceProximity(boolean enough)
	{
		mAudioManagerHandler.sendCommand(AudioManagerCommand.UPDATE_FACE_PROXIMITY_STRATEGY,
				enough ? 1 : 0);
	}

	@Override
	public boolean isBuiltInEchoCancellation()
	{
		return mBuiltInEchoCancelHolder.get();
	}

	@Override
	public int getRingerMode()
	{
		return mRingerModeHolder.get();
	}

    /**
     * Reads the device manager on the calling thread, outside the command queue.
     */
    @Override
    public boolean isAudioHeadSetPresents()
    {
        return mAudioManagerHandler.adm.isHeadsetPresent();
    }

	/**
	 * Direction 0 is input and 1 is output, as everywhere in this class; any other value throws.
	 * Returns null when there is no session or the session reports itself unusable.
	 */
	@Override
	public AudioDeviceDescriptor getCurrentDevice(int direction)
	{
		AudioSession sess = null;
		switch (direction)
		{
		case 0:
			sess  = m_sInput.get();
			break;

		case 1:
			sess  = m_sOutput.get();
			break;

		default:
			throw new IllegalStateException("Direction " + direction);
		}
		return (sess != null && sess.isUsable()) ? sess.device() : null;
	}

	/**
	 * Calls adm.initDevicesList on the calling thread before each lookup, outside the handler
	 * queue. getAudioDevicesList does the same.
	 */
	@Override
	public AudioDeviceDescriptor getDeviceByUuid(String uuid)
	{
		mAudioManagerHandler.adm.initDevicesList();
		return mAudioManagerHandler.adm.getDeviceByUuid(uuid);
	}

	@Override
	public List<AudioDeviceDescriptor> getAudioDevicesList(int direction)
	{
		mAudioManagerHandler.adm.initDevicesList();
		return mAudioManagerHandler.adm.getDevicesList(direction);
	}

	@Override
	public AudioEngineType getEngineType()
	{
		return m_engineType.get();
	}

	/**
	 * Duplicate registrations are ignored. Because add and remove lock the set, they wait while a
	 * notification loop on the handler thread holds it.
	 */
	@Override
	public void addDevListListener(IDeviceListObserver listener)
	{
		synchronized (m_devlistListeners)
		{
			if (!m_devlistListeners.contains(listener))
				m_devlistListeners.add(listener);
		}
	}

	@Override
	public void removeDevListListener(IDeviceListObserver listener)
	{
		synchronized (m_devlistListeners)
		{
			m_devlistListeners.remove(listener);
		}
	}

	/**
	 * Integer.MIN_VALUE means there is no output session. It is also the handler's starting
	 * m_currOutputStream, so the first real stream produces an EventAudioOutChanged whose old
	 * value is MIN_VALUE.
	 */
	@Override
	public int getOutputStream()
	{
		final AudioSession sess = m_sOutput.get();
		return (sess != null) ? sess.getStream() : Integer.MIN_VALUE;
	}

	@Override
	public boolean defineIfSilentModeSetting()
	{
		return getRingerMode() == AudioManager.RINGER_MODE_SILENT;
	}

	/**
	 * Turns the monotonic nanosecond clock into milliseconds, rounding to nearest with halves away
	 * from zero. For example, 1,499,999 ns gives (1,999,999)/1,000,000 = 1; 1,500,000 ns gives 2;
	 * -1,500,000 ns gives (-2,000,000)/1,000,000 = -2, because Java integer division truncates
	 * toward zero.
	 */
	public static long getTimeMs()
	{
		long nanosec = System.nanoTime();
		if (nanosec < 0)
			return (nanosec - 500000) / 1000000;
		else
			return (nanosec + 500000) / 1000000;
	}

	// private classes

	private enum AudioManagerCommand
	{
		/**
		 * Commands travel as Message.what = ordinal() and are decoded with values()[msg.what].
		 * Senders and handler must agree on the order, and a what value outside the range throws
		 * ArrayIndexOutOfBoundsException in handleMessage.
		 */
		NATIVE_AUDIO_SOURCE_CREATED,
		NATIVE_AUDIO_SOURCE_RELEASED,
		NATIVE_AUDIO_DESTINATION_CREATED,
		NATIVE_AUDIO_DESTINATION_RELEASED,

		UPDATE_FACE_PROXIMITY_STRATEGY,

		SWITCH_AUDIO_IN_DEVICE,
		SWITCH_AUDIO_OUT_DEVICE,
		ADD_AUDIO_DEVICE,
		REMOVE_AUDIO_DEVICE,

		RELEASE_AUDIO_TASK,
		RUN_AUDIO_TASK,

		START_AUDIO_SESSION,
		STOP_AUDIO_SESSION,
		REQ_REINIT,
		REQ_PLAYER,
		REQ_RECORDER,

		/**
		 * The handler posts these to itself, so listener callbacks run after the current command
		 * has finished rather than partway through it.
		 */
		NOTIFY_DEVLIST_CHANGED,
		NOTIFY_ACTIVE_DEV_CHANGED,

		AUDIOFOCUS_CHANGE,

		SET_ECHO_MODE,
		SET_ECHO_OFFSET,

		MUTE_STATE,

		STOP_AUDIO_MANAGER
	}

	/**
	 * A session is IDLE until startAudioSession, STARTING until checkFirstSession finds Bluetooth
	 * profiles settled, and then RUNNING. checkInput, checkOutput, checkSwitchDevices and
	 * processAudioFocusChange do nothing unless the state is RUNNING.
	 */
	private enum SessState
	{
		IDLE,
		STARTING,
		RUNNING
	}

	/**
	 * Holds the session state machine. Its m_sInput, m_sOutput and m_engineType share names with
	 * AudioHelper's atomic fields, so here the plain names mean the handler's own fields, and
	 * AudioHelper.this.x reaches the atomic copies.
	 */
	private final class AudioManagerHandler extends Handler
	{
		private final RingtonePlayer mRingtonePlayer = new RingtonePlayer();
		private final AudioDevicesManager  adm;
		private final AudioFocus.IFocusChangeListener mAfChangeListener = new OnCallAudioFocusChangeListener();
		private final AudioBroadcastListener m_audioIntentListener = new AudioBroadcastListener();
		private final AudioDevicesManager.IDevicesListEventListener m_devListEventListener = new DevicesListEventListener();
		private final BluetoothHelper.IBluetoothEventListener m_bluetoothEventListener = new BluetoothEventListener();

		private AudioManager mAudioManager;
		/**
		 * Bits in m_requiredDirections record which native directions have been announced.
		 * HAS_AUDIO_DESTINATION is set by requestStartRecorder and HAS_AUDIO_SOURCE by
		 * requestStartPlayer. stopAudioChannels and stopAudioSession reset the mask to 0, and a
		 * source release clears the source bit.
		 */
		private static final int HAS_AUDIO_DESTINATION = 1;
		private static final int HAS_AUDIO_SOURCE      = 2;
		private int m_requiredDirections = 0;
		private AudioFocus m_focusControl = null;
		private AudioBroadcastReceiver m_audioBcastReceiver = null;
		private final BluetoothHelper m_bluetoothControl;
		/**
		 * -1 means no mode has been received yet. updateEchoCancellationMode treats 2 as turned
		 * off, 1 as forced on, and any other value as letting the session parameters decide.
		 * FORCE_AEC in the device preset rewrites the stored value to 1.
		 */
		private int m_EcmPreference = -1;
		private int m_echoOffset = 0;
		private boolean m_faceProximity = false;
		/**
		 * Set when a switch ends on a running QUIET_SPEAKER, through switchAudioOut or a start
		 * task. While it is set, moving away from the face does not switch back to the
		 * speakerphone.
		 */
		private boolean m_quietSpeakerEnabledManually = false;
		/**
		 * Probed once, on the first setEchoMode. When it is false and both sessions exist on
		 * non-native engines, echo cancellation is forced off.
		 */
		private boolean m_javaEchoCancellerAvailable = false;
		private AudioSettings.EcmState m_ecmState = AudioSettings.EcmState.ECM_OFF;
		/**
		 * Engine type used to create every AudioSession. updateEngineList changes it together with
		 * AudioHelper's atomic copy.
		 */
		private AudioEngineType m_engineType = AudioSettings.getDefaultEngineType();
		/**
		 * True from construction, so the first startAudioSession runs initNativeAudio.
		 */
		private boolean m_reinitNativeAudio = true;
		private SessState m_sessionState = SessState.IDLE;
		/**
		 * Fixed for the handler's lifetime and false in Android TV mode. When false,
		 * checkSwitchDevices only re-runs checkFirstSession. New devices that are not usable in
		 * phone mode are not held back. getNextDevice no longer skips A2DP in favour of a ready
		 * SCO headset.
		 */
		private final boolean  m_autoSwitchBestDevice =
				!ConfigurationHelper.isAndroidTvMode(App.getAppContext());
		/**
		 * These exist only between startAudioSession and stopAudioSession. m_player and m_recorder
		 * are null while IDLE, which is why most methods check m_sessionState before using them.
		 */
		private AudioSession   m_sInput  = null;
		private AudioSession   m_sOutput = null;
		private AudioPlayer    m_player = null;
		private AudioRecorder  m_recorder = null;
		private final AudioTasksListInt m_taskList;
		/**
		 * Last stream reported through EventAudioOutChanged. Stopping the session does not reset
		 * it, so the next session reports a change only if its stream differs.
		 */
		private int     m_currOutputStream= Integer.MIN_VALUE;
		/**
		 * Dirty flag. Changes to devices, sessions or echo state set it, and sendHardwareStates
		 * clears it, so checkSendHardwareStates sends capabilities to native code once per batch
		 * of changes.
		 */
		private boolean m_sendStates = false;

		/**
		 * addOutputDevice feeds m_bestOutDev with the best output after each list change.
		 * checkSwitchDevices asks both trackers for a better device and then clears them.
		 */
		private AudioDevicesManager.BetterDevice m_bestInDev;
		private AudioDevicesManager.BetterDevice m_bestOutDev;

		/**
		 * Runs on the thread that called startManager, not on looper's thread. Bluetooth
		 * monitoring starts last, after adm, m_taskList and the best-device trackers are assigned,
		 * because its listener goes through addOutputDevice and the task list.
		 */
		public AudioManagerHandler(Looper looper)
		{
			super(looper);

			mAudioManager = (AudioManager)App.getAppContext()
					.getSystemService(Context.AUDIO_SERVICE);

			adm = AudioDevicesManager.create(mAudioManager, this, m_devListEventListener,
					m_autoSwitchBestDevice);

			adm.initDevicesList();
			m_taskList = new AudioTasksListInt();

			m_bluetoothControl = new BluetoothHelper(mAudioManager);
			m_bestInDev  = adm.new BetterDevice(0);
			m_bestOutDev = adm.new BetterDevice(1);
			m_bluetoothControl.start(looper, m_bluetoothEventListener);
		}

		/**
		 * Every overload puts the command ordinal in what, int values in arg1/arg2 and objects in
		 * obj. handleMessage reads each command's payload from the same slots.
		 */
		protected boolean sendCommand(AudioManagerCommand command)
		{
			Message msg = obtainMessage(command.ordinal());
			return sendMessage(msg);
		}

		protected boolean sendCommand(AudioManagerCommand command, int param1)
		{
			Message msg = obtainMessage(command.ordinal(), param1, 0);
			return sendMessage(msg);
		}

		protected boolean sendCommand(AudioManagerCommand command, Object obj)
		{
			Message msg = obtainMessage(command.ordinal(), obj);
			return sendMessage(msg);
		}

		protected boolean sendCommand(AudioManagerCommand command, int param1, int param2, Object obj)
		{
			final Message msg = obtainMessage(command.ordinal(), param1, param2, obj);
			return sendMessage(msg);
		}

		protected boolean sendCommandDelay(AudioManagerCommand command, long delayMillis)
		{
			return sendCommandDelay(command.ordinal(), delayMillis);
		}

		/**
		 * A delay of zero or less posts at once instead of scheduling.
		 */
		private boolean sendCommandDelay(int command, long delayMillis)
		{
			Message msg = obtainMessage(command);
			return (delayMillis > 0) ? sendMessageDelayed(msg, delayMillis) : sendMessage(msg);
		}

		/**
		 * Blocks the caller until handleMessage sets the lock, and the command must be one that
		 * handleMessage treats as sync_function, or the caller waits with nothing to wake it. The
		 * lock.get() check under the monitor covers the handler finishing first. Returns false if
		 * the message was not queued or the wait was interrupted. Calling it on the handler thread
		 * would block the very thread that has to answer.
		 */
		protected boolean sendCommandWait(AudioManagerCommand command)
		{
			AtomicBoolean lock = new AtomicBoolean(false);
			Message msg = obtainMessage(command.ordinal(), lock);
			if (sendMessage(msg))
			{
				synchronized (lock)
				{
					try
					{
						if (!lock.get()) lock.wait();
						return true;
					}
					catch (InterruptedException e)
					{
						return false;
					}
				}
			}
			return false;
		}

		private void removeCommands(AudioManagerCommand command)
		{
			removeMessages(command.ordinal());
		}

		private final boolean hasAudioSource()
		{
			return (m_requiredDirections & HAS_AUDIO_SOURCE) != 0;
		}

		/**
		 * Runs one command. For the three commands sent with sendCommandWait (both native releases
		 * and STOP_AUDIO_MANAGER) it then signals the AtomicBoolean in obj, so obj must be that
		 * lock for those codes.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			AudioManagerCommand command = AudioManagerCommand.values()[msg.what];
			boolean sync_function = false;
			switch (command)
			{
			case NATIVE_AUDIO_DESTINATION_CREATED:
				requestStartRecorder();
				break;

			case NATIVE_AUDIO_SOURCE_CREATED:
				requestStartPlayer();
				break;

			// Releasing the native destination stops both directions through stopAudioChannels,
			// not just the recorder.
			case NATIVE_AUDIO_DESTINATION_RELEASED:
				if (m_sessionState != SessState.IDLE)
					stopAudioChannels();

				sync_function = true;
				break;

			// The player is torn down only if the source was announced and the input is not paired
			// with the output. With a paired input, the player and the HAS_AUDIO_SOURCE bit are
			// left as they are.
			case NATIVE_AUDIO_SOURCE_RELEASED:
				if (m_sessionState != SessState.IDLE
						&& hasAudioSource()
						&& !inputComplementary())
				{
					m_requiredDirections &= ~HAS_AUDIO_SOURCE;
					if (m_player.isExists())
					{
						destroyPlayer();
						stopOutputDevice();
					}
					m_player.clearRequests();
				}
				sync_function = true;
				break;

			case UPDATE_FACE_PROXIMITY_STRATEGY:
				updateFaceProximityStrategy(msg.arg1 != 0);
				break;

			case SWITCH_AUDIO_IN_DEVICE:
				switchAudioIn(msg.arg1);
				break;

			case SWITCH_AUDIO_OUT_DEVICE:
				switchAudioOut(msg.arg1);
				break;

			// arg1 == 1 means output and any other value means input. Each add returns whether the
			// list changed, and only then is device switching re-evaluated.
			case ADD_AUDIO_DEVICE:
				boolean inp = false;
				boolean out = false;
				if (msg.arg1 == 1)
					out = addOutputDevice((AudioDeviceDescriptor)msg.obj);
				else
					inp = addInputDevice((AudioDeviceDescriptor)msg.obj);
				if (inp || out)
					checkSwitchDevices();
				break;

			// Here obj is a device type enum, not a descriptor;
			// AudioBroadcastListener.notifyDeviceListChanges sends it that way with arg1 1.
			case REMOVE_AUDIO_DEVICE:
				inp = false;
				out = false;
				if (msg.arg1 == 1)
					out = removeOutputDevice((AudioOutDevice)msg.obj);
				else
					inp = removeInputDevice((AudioInDeviceType)msg.obj);
				if (inp || out)
					checkSwitchDevices();
				break;

			case RELEASE_AUDIO_TASK:
				mRingtonePlayer.release();
				break;

			// Task audio such as a ringtone plays only while no session is active; a request
			// during a session is dropped.
			case RUN_AUDIO_TASK:
				if (m_sessionState == SessState.IDLE)
					mRingtonePlayer.play((AudioTask) msg.obj);
				break;

			case START_AUDIO_SESSION:
				startAudioSession();
				break;

			case STOP_AUDIO_SESSION:
				stopAudioSession();
				break;

			case REQ_REINIT:
				// The engine type is taken now; the rest of initNativeAudio waits for the next
				// startAudioSession, the one place m_reinitNativeAudio is read.
				updateEngineList(getPreferenceHolder().getAudioEngineTypeEnumValue());
				m_reinitNativeAudio = true;
				break;

			// A player or recorder request starts the session first. startAudioSession returns at
			// once if a session is already active, so this is safe to repeat.
			case REQ_PLAYER:
				startAudioSession();
				requestPlayer(msg.arg1);
				break;

			case REQ_RECORDER:
				startAudioSession();
				requestRecorder(msg.arg1);
				break;

			case NOTIFY_DEVLIST_CHANGED:
				notifyDevlistChanged(msg.arg1, (AudioDeviceDescriptor) msg.obj);
				break;

			// arg2 carries the result that queueNotifyActiveDevChanged encoded as 1 or 0. arg1 is
			// the direction.
			case NOTIFY_ACTIVE_DEV_CHANGED:
				notifyActiveDevChanged(msg.arg1, (AudioDeviceDescriptor)msg.obj, msg.arg2 > 0);
				break;

			case AUDIOFOCUS_CHANGE:
				processAudioFocusChange(msg.arg1);
				break;

			case SET_ECHO_MODE:
				setEchoMode(msg.arg1);
				break;

			case SET_ECHO_OFFSET:
				setEchoOffsetInt(msg.arg1);
				break;

			case MUTE_STATE:
				updateMuteState(msg.arg1 > 0);
				break;

			case STOP_AUDIO_MANAGER:
				stopAudioManager();
				sync_function = true;
				break;

			default:
				break;
			}
			// Completes the sendCommandWait handshake. The flag is set before notify, so a caller
			// that has not started waiting yet sees it and skips the wait.
			if (sync_function)
			{
				AtomicBoolean lock = (AtomicBoolean) msg.obj;
				synchronized (lock)
				{
					lock.set(true);
					lock.notify();
				}
			}
		}

		private boolean isUsableIn(AudioDeviceDescriptor dev)
		{
			return (dev != null) && !(dev.getInParams().isInvalid());
		}

		private boolean isUsableOut(AudioDeviceDescriptor dev)
		{
			return (dev != null) && !(dev.getOutParams().isInvalid());
		}

		/**
		 * A held session counts as existing only while its parameters are not invalid. A non-null
		 * m_sInput or m_sOutput can still make these return false.
		 */
		private boolean inDevExists()
		{
			return m_sInput != null && !m_sInput.getParams().isInvalid();
		}

		private boolean outDevExists()
		{
			return m_sOutput != null && !m_sOutput.getParams().isInvalid();
		}

		/**
		 * Chooses and checks the capture sample rate for a new input session, and returns false if
		 * the device is not an input type or no rate can be set. A Bluetooth SCO mic is held at
		 * 8000. Other mics go through a low-latency attempt first and otherwise fall back to
		 * checkAndSetParams with -1.
		 */
		private boolean checkInputDevice(AudioSession sess)
		{
			if (!AudioDeviceConstants.isInput(sess.device().getTypeIn().toInt()))
				return false;

			final AudioConfig ac = AudioConfig.getInstance();
			final boolean low_latency = ac.getSystemLowLatency();
			final int oldSampleRate = sess.isUsable() ? sess.getParams().sampleRate : -1;

			final boolean is_bluetooth_sco = sess.device().getTypeIn() == AudioInDeviceType.BLUETOOTH_HEADSET;
			if (is_bluetooth_sco)
			{
				return (oldSampleRate == 8000)
						|| AudioRecorderJava.checkAndSetParams(sess, 8000);
			}

			// With low latency it tries the output device's checked rate, then the system output
			// rate if that differs. For example, an unusable session (old rate -1) with the output
			// checked at 48000 returns true if checkAndSetParams leaves the rate at 48000. A
			// success that leaves the old rate unchanged falls through to the -1 attempt.
			if (low_latency)
			{
				int outputSampleRate = -1;
				if (m_sOutput != null && m_sOutput.device().getOutParams().isChecked())
					outputSampleRate = m_sOutput.device().getOutParams().sampleRate;

				boolean success = false;
				if (outputSampleRate > 0)
				{
					success = (oldSampleRate == outputSampleRate)
							|| AudioRecorderJava.checkAndSetParams(sess, outputSampleRate);
				}
				if (!success)
				{
					int playerSampleRate = ac.getSystemOutputSampleRate();
					if (playerSampleRate > 0 && playerSampleRate != outputSampleRate)
					{
						success = (oldSampleRate == playerSampleRate)
								|| AudioRecorderJava.checkAndSetParams(sess, playerSampleRate);
					}
				}
				if (success && (oldSampleRate != sess.getParams().sampleRate))
					return true;
			}

			return AudioRecorderJava.checkAndSetParams(sess, -1);
		}

		/**
		 * Chooses and checks the playback rate for a new output session. SCO is held at 8000, and
		 * A2DP uses the player's requested rate with limits. From API 24 without low latency,
		 * devices other than speaker, wired and quiet speaker first try default parameters. If
		 * that fails, the system output rate and the requested rate are tried in turn.
		 */
		private boolean checkOutputDevice(AudioSession sess)
		{
			final AudioConfig ac = AudioConfig.getInstance();
			boolean success = false;
			final int oldSampleRate = sess.isUsable() ? sess.getParams().sampleRate : -1;
			final boolean low_latency = ac.getSystemLowLatency();

			switch (sess.device().getTypeOut())
			{
			case BLUETOOTH_HEADSET:
				success = (oldSampleRate == 8000)
						|| AudioPlayerJava.setParams(sess, 8000, -1);
				return success;

			// A2DP takes the player's initial rate. The rate becomes 16000 if none was requested,
			// or if it is above 16000 without low latency; for example, 48000 requested without
			// low latency becomes 16000, while 48000 with low latency stays 48000.
			case BLUETOOTH_HEADPHONES:
				int playerSampleRate = m_player.getInitialSamplerate();
				if (playerSampleRate <= 0 ||
						!low_latency && playerSampleRate > 16000)
					playerSampleRate = 16000;

				success = (oldSampleRate == playerSampleRate);
				if (!success)
					success = AudioPlayerJava.setParams(sess, playerSampleRate, -1);

					return success;
			}

			if (!low_latency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				switch (sess.device().getTypeOut())
				{
				case SPEAKERPHONE:
				case WIRED_HEADPHONES:
				case WIRED_HEADSET:
				case QUIET_SPEAKER:
					break;
				default:
					success = AudioPlayerJava.checkAndSetParams(sess, -1, -1);
				}
			}

			// With low latency the system output rate wins, with its frames-per-buffer; without it
			// the player's requested rate wins, and a system-derived fallback brings
			// frames-per-buffer along. Frames-per-buffer is passed as -1 whenever the rate did not
			// come from the system value.
			if (!success)
			{
				int playerSampleRate = -1;
				int framesPerOutBuffer = ac.getSystemOutputSampleRate();
				framesPerOutBuffer = ac.getSystemOutputFramesPerBuffer();
				if (low_latency)
				{
					playerSampleRate = ac.getSystemOutputSampleRate();
					framesPerOutBuffer = -1;
					if (playerSampleRate > 0)
						framesPerOutBuffer = ac.getSystemOutputFramesPerBuffer();
					else
						playerSampleRate = m_player.getInitialSamplerate();
				}
				else
				{
					playerSampleRate = m_player.getInitialSamplerate();
					framesPerOutBuffer = -1;
					if (playerSampleRate <= 0)
					{
						playerSampleRate = ac.getSystemOutputSampleRate();
						if (playerSampleRate > 0)
							framesPerOutBuffer = ac.getSystemOutputFramesPerBuffer();
					}
				}

				// If neither the system output rate nor the player's requested rate is positive,
				// there is no rate to try, so this throws.
				if (playerSampleRate <= 0)
					throw new IllegalStateException("Samplerate is undefined");

				success = ((oldSampleRate == playerSampleRate)
						|| AudioPlayerJava.setParams(sess, playerSampleRate, framesPerOutBuffer));
			}
			return success;
		}

		/**
		 * Recomputes m_ecmState from the preference and the current sessions. A missing side
		 * counts as requiring cancellation, so with no sessions and a preference of 0 the state
		 * becomes ECM_ON. The result is off only when the preference is 2, when neither forcing
		 * nor both sides ask for it, or when two non-native sessions exist without a Java
		 * canceller.
		 */
		private void updateEchoCancellationMode()
		{
			final boolean in_exists = inDevExists();
			final boolean out_exists = outDevExists();
			final AudioSettings.EcmState current = m_ecmState;

			if (m_EcmPreference == 2)
			{
				m_ecmState = AudioSettings.EcmState.ECM_OFF;   // setting turned off by user
			}
			else
			{
				boolean ecm_requested =
						(m_EcmPreference == 1)
								|| ((!in_exists || m_sInput.getParams().echoCancelRequired)
								&& (!out_exists || m_sOutput.getParams().echoCancelRequired)
								);
				if (!ecm_requested)
				{
					m_ecmState = AudioSettings.EcmState.ECM_OFF;
				}
				else if (out_exists && !m_sOutput.getEngineType().isNative() &&
						 in_exists  && !m_sInput.getEngineType().isNative() &&
						 !m_javaEchoCancellerAvailable)
				{
					m_ecmState = AudioSettings.EcmState.ECM_OFF;    // hw not supports ecm mode
				}
				else
				{
					m_ecmState = AudioSettings.EcmState.ECM_ON;
				}
			}
			if (current != m_ecmState)
				m_sendStates = true;
		}

		/**
		 * Ignored when mode equals the stored preference. With FORCE_AEC the stored preference
		 * becomes 1, but the built-in flag still follows the requested mode, so a requested 2
		 * reports no built-in cancellation even while forced.
		 */
		private void setEchoMode(int mode)
		{
			if (m_EcmPreference != mode)
			{
				if (m_EcmPreference < 0)
					m_javaEchoCancellerAvailable = isHaveBuiltInEchoCancellation();

				m_EcmPreference = mode;
				// Because the forced value 1 is stored, a later call with the mode that was
				// requested before still differs from it and runs this block again.
				if (App.getDevPreset().getBoolean(DevicePropertyType.FORCE_AEC))
					m_EcmPreference = 1;

				if (mode == 2)
					mBuiltInEchoCancelHolder.set(false);
				else
					mBuiltInEchoCancelHolder.set(m_javaEchoCancellerAvailable);

				final AudioSettings.EcmState prev = m_ecmState;
				updateEchoCancellationMode();
				if (m_sessionState != SessState.IDLE && prev != m_ecmState)
					notifyEcmState();
			}
		}

		/**
		 * Stored every time, but sent to native code only during a session. startAudioSession
		 * sends it on each start, so an offset set while IDLE takes effect then.
		 */
		private void setEchoOffsetInt(int offset)
		{
			if (m_echoOffset != offset)
			{
				m_echoOffset = offset;
				if (m_sessionState != SessState.IDLE)
				{
					App.getManagers().getAppLogic().getJniManager().
							AudioEchoTune(m_echoOffset);
				}
			}
		}

		/**
		 * Looks up the UUID saved in default shared preferences: the speakers key for direction 1,
		 * the microphone key for 0. Any other direction, a missing key or an empty string gives
		 * null.
		 */
		private final String getSavedDeviceUUID(int direction)
		{
			final int resId;
			if (direction == 1)
				resId = R.string.pr_list_available_speakers_list;
			else if (direction == 0)
				resId = R.string.pr_list_available_microphone_list;
			else
				return null;

			String uuid = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).
					getString(App.getAppContext().getResources().getString(resId), null);

			if ((uuid == null) || uuid.isEmpty())
				return null;
			else
				return uuid;
		}

		/**
		 * Same keys as getSavedDeviceUUID. The UUID is also resolved through adm, and the result
		 * is null when the device is gone or is not of the requested direction.
		 */
		private AudioDeviceDescriptor  getSavedDevice(int direction)
		{
			final int resId;
			final boolean input;
			if (direction == 1)
			{
				resId = R.string.pr_list_available_speakers_list;
				input = false;
			}
			else if (direction == 0)
			{
				resId = R.string.pr_list_available_microphone_list;
				input = true;
			}
			else
				return null;

			String uuid = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).
					getString(App.getAppContext().getResources().getString(resId), "");

			if ((uuid == null) || uuid.isEmpty())
				return null;
			else
			{
				final AudioDeviceDescriptor dev = adm.getDeviceByUuid(uuid);

				if ((dev == null) ||
					(input && !dev.isInput()) ||
					(!input && !dev.isOutput()))
				{
					return null;
				}
				else
					return dev;
			}
		}

		/**
		 * Keeps the handler field and AudioHelper's atomic copy in step. Nothing else changes, so
		 * callers set m_sendStates themselves when they need to.
		 */
		private final void clearInputSession()
		{
			if (m_sInput != null)
			{
				m_sInput = null;
				AudioHelper.this.m_sInput.set(null);
			}
		}

		private final void clearOutputSession()
		{
			if (m_sOutput != null)
			{
				m_sOutput = null;
				AudioHelper.this.m_sOutput.set(null);
			}
		}

		/**
		 * A different session replaces the current one, marks states for sending and recomputes
		 * echo mode. Passing the same object again does nothing, and null throws.
		 */
		private void setInputSession(AudioSession sess)
		{
			if (sess != null)
			{
				if (m_sInput != sess)
				{
					m_sInput = sess;
					AudioHelper.this.m_sInput.set(sess);
					m_sendStates = true;
					updateEchoCancellationMode();
				}
			}
			else
				throw new IllegalStateException("Null input session");
		}

		/**
		 * Unlike the input variant, it reports the stream even when the session is unchanged.
		 * updateOutputStream posts EventAudioOutChanged only when the stream differs from the last
		 * one reported.
		 */
		private final void setOutputSession(AudioSession sess)
		{
			if (sess != null)
			{
				if (m_sOutput != sess)
				{
					m_sOutput = sess;
					AudioHelper.this.m_sOutput.set(sess);
					m_sendStates = true;
					updateEchoCancellationMode();
				}

				updateOutputStream(m_sOutput.getStream());
			}
			else
				throw new IllegalStateException("Null output session");
		}

		/**
		 * Bluetooth output types only; any other type throws. For a device with a complementary
		 * mic, SCO must already be connected or connecting, or startSco must succeed. If startSco
		 * fails, the output and its mic are invalidated, and an input session on that mic is
		 * destroyed first. A device without a mic needs A2DP to exist. True means the device is
		 * ready now or will be later.
		 */
		private boolean startBluetoothDev(AudioDeviceDescriptor dev)
		{
			final int iDevType = dev.getTypeOut().toInt();
			if (AudioDeviceConstants.isBlueTooth(iDevType))
			{
				if (dev.hasComplementary())
				{
					if (!m_bluetoothControl.isScoConnected() &&
						!m_bluetoothControl.isScoConnecting() &&
						!m_bluetoothControl.startSco())
					{
						// start failed
						final AudioDeviceDescriptor cdev = dev.getComplementary();

						dev.getOutParams().invalidate(true);
						if (cdev != null)
						{
							if (inDevExists() && m_sInput.device().equals(cdev))
								destroyInputSession();

							cdev.getInParams().invalidate(true);
						}
						return false;
					}
				}
				else if (!m_bluetoothControl.isA2dpExists())
					return false;

				// Device ready or will be ready later
				return true;
			}
			throw new IllegalStateException("Device not ready " + dev.toString());
		}

		/**
		 * Reads the engine and echo settings from preferences. A broken native stack forces the
		 * java engine, and aaudio below API 26 falls back to opensl. The echo offset comes from
		 * preferences, defaulting to the device preset's ECHO_OFFSET.
		 */
		private void initNativeAudio()
		{
			final AudioConfig ac = AudioConfig.getInstance();
			final IPreferenceHolder ph = App.getManagers().getData().getPreferenceHolder();
			AudioEngineType engine_type = ph.getAudioEngineTypeEnumValue();
			if (ac.isNativeAudioBroken())
			{
				engine_type = AudioEngineType.java;
			}
			else if (engine_type == AudioEngineType.aaudio && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				// aaudio is not supported in api < 26
				engine_type = AudioEngineType.opensl;
			}
			final int echo_cancellation_mode = ph.getEchoCancellerMode();

			updateEngineList(engine_type);
			setEchoMode(echo_cancellation_mode);

			m_echoOffset = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).
					getInt(App.getAppContext().getString(R.string.pr_audio_echo_tune_setting),
							App.getDevPreset().getInteger(DevicePropertyType.ECHO_OFFSET));

			// The receiver is registered once and kept across sessions until stopAudioManager
			// unregisters it.
			if (m_audioBcastReceiver == null)
			{
				m_audioBcastReceiver = new AudioBroadcastReceiver();
				m_audioBcastReceiver.register(m_audioIntentListener);
			}
		}

		/**
		 * Bluetooth monitoring stops before the session is torn down. The receiver is unregistered
		 * and set to null, so a later initNativeAudio registers a new one.
		 */
		private void stopAudioManager()
		{
			m_bluetoothControl.stop();
			stopAudioSession();

			if (m_audioBcastReceiver != null)
			{
				m_audioBcastReceiver.unregister();
				m_audioBcastReceiver = null;
			}
		}

		/**
		 * Does nothing unless IDLE. Each session gets new focus control, player and recorder
		 * objects, and the echo offset is sent again. Devices are not chosen here: the state is
		 * left STARTING, and checkFirstSession picks devices once a player or recorder is
		 * requested.
		 */
		private void startAudioSession()
		{
			if (m_sessionState != SessState.IDLE)
				return;

			if (m_reinitNativeAudio)
			{
				m_reinitNativeAudio = false;
				initNativeAudio();
			}

			mRingtonePlayer.release();  // just in case

			m_focusControl = AudioFocus.create(mAudioManager, mAfChangeListener);

			m_player = new AudioPlayer();
			m_recorder = new AudioRecorder();

			App.getManagers().getAppLogic().getJniManager().
					AudioEchoTune(m_echoOffset);
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			// An A2DP link that is already connected gets an output session, with checked
			// parameters, in stopping state with a queued stop task. checkFirstSession drops that
			// task and reuses the link if the player starts while the stop is still pending.
			if (m_bluetoothControl.isA2dpConnected())
			{
				final AudioDeviceDescriptor dev = adm.getDevice(AudioOutDevice.BLUETOOTH_HEADPHONES);
				final AudioSession sess = dev == null ? null : AudioSession.createOutput(dev, m_engineType);
				if (sess != null && (sess.isUsable() || checkOutputDevice(sess)))
				{
					setOutputSession(sess);
					m_sOutput.stateStopping();
					scheduleStopOutput(dev);
				}
			}

			m_sessionState = SessState.STARTING;
		}

		/**
		 * Does nothing while IDLE. Input is destroyed before output, and clearOutputSession then
		 * drops an output that was left stopping. Pending tasks, the player and recorder objects
		 * and the direction mask are cleared. Native code is told the session is done, and the
		 * recorder mute flag resets while the player flag stays.
		 */
		private void stopAudioSession()
		{
			if (m_sessionState != SessState.IDLE)
			{
				destroyInputSession();
				destroyOutputSession(false);
				clearOutputSession();

				m_focusControl.releaseAudioFocus();
				m_focusControl = null;

				m_taskList.clearTaskList();

				m_recorder = null;
				m_player = null;
				m_requiredDirections = 0;

				mAudioManager.setMode(AudioManager.MODE_NORMAL);

				App.getManagers().getAppLogic().getJniManager().AudioSessionDone();
				AudioHelper.this.m_recorderMuted.set(false);
				m_sessionState = SessState.IDLE;
			}
		}

		/**
		 * Bluetooth outputs get 12400 ms to start and 2000 ms to stop. Other types return -1,
		 * which is passed to AudioTasksList unchanged.
		 */
		private final long getStartTaskTimeout(AudioDeviceDescriptor dev)
		{
			switch (dev.getTypeOut())
			{
			case BLUETOOTH_HEADSET:
			case BLUETOOTH_HEADPHONES:
				return 12400L;

			default:
				return -1L;
			}

		}

		private final long getStopTaskTimeout(AudioDeviceDescriptor dev)
		{
			switch (dev.getTypeOut())
			{
			case BLUETOOTH_HEADSET:
			case BLUETOOTH_HEADPHONES:
				return 2000L;

			default:
				return -1L;
			}
		}

		/**
		 * The overload taking a device passes -1 as the second addTask argument. The overload
		 * using the current output, and scheduleStopOutput, pass 0.
		 */
		private final void scheduleStartOutput(AudioDeviceDescriptor dev)
		{
			m_taskList.addTask(new AudioDevTask(AudioDevTask.Action.STARTDEV, 1, dev.getId()),
					-1, getStartTaskTimeout(dev));
		}

		private final void scheduleStartOutput()
		{
			final AudioDeviceDescriptor dev = m_sOutput.device();
			m_taskList.addTask(new AudioDevTask(AudioDevTask.Action.STARTDEV, 1, dev.getId()),
					0, getStartTaskTimeout(dev));
		}

		private final void scheduleStopOutput(AudioDeviceDescriptor dev)
		{
			m_taskList.addTask(new AudioDevTask(AudioDevTask.Action.STOPDEV, 1, dev.getId()),
					0, getStopTaskTimeout(dev));
		}


		/**
		 * Acts only once neither the player nor the recorder exists. For a native engine it sends
		 * ApplyAudioAction with code 5, and then it returns the system to MODE_NORMAL.
		 */
		private final void destroyBothDirections(boolean is_native)
		{
			if (!m_player.isExists() && !m_recorder.isExists())
			{
				if (is_native)
				{
					App.getManagers().getAppLogic().getJniManager().
							ApplyAudioAction(false, 5, 0L);
				}
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
			}
		}

		/**
		 * The recorder is destroyed and then requested again: start if it was running or
		 * start-pending, create otherwise. The next checkInput rebuilds it on whichever input is
		 * then chosen. The session is cleared only if it reports idle.
		 */
		private final void destroyInputSession()
		{
			if (m_sessionState != SessState.IDLE)
			{
				if (m_recorder.isExists())
				{
					final boolean recorder_running =
							m_recorder.isRunning() || m_recorder.isStartPending();
					m_recorder.destroy();
					if (recorder_running)
						m_recorder.requestStart();
					else
						m_recorder.requestCreate();

					destroyBothDirections(m_sInput.getEngineType().isNative());
				}
			}
			if (m_sInput != null && m_sInput.isIdle())
			{
				clearInputSession();
				m_sendStates = true;
			}
		}

		/**
		 * The player gets the same re-request pattern through destroyPlayer. After that, any
		 * remaining output must be idle or stopping; any other run state throws.
		 */
		private final void destroyOutputSession(boolean wait_stop)
		{
			if (m_sessionState != SessState.IDLE)
			{
				if (m_player.isExists())
				{
					destroyPlayer();
					stopOutputDevice();
					destroyBothDirections(m_sOutput.getEngineType().isNative());

					// With wait_stop, a Bluetooth output still going down is kept and gets a stop
					// task. Without it, the output is forced idle and cleared below.
					if (m_sOutput.isStopping())
					{
						if (wait_stop)
							scheduleStopOutput(m_sOutput.device());
						else
							m_sOutput.stateIdle();
					}
				}
				if (m_sOutput != null &&
					!m_sOutput.isIdle() && !m_sOutput.isStopping())
				{
					throw new IllegalStateException("State " + m_sOutput.getRunState());
				}
			}

			if (m_sOutput != null && m_sOutput.isIdle())
			{
				clearOutputSession();
				m_sendStates = true;
			}
		}

		/**
		 * Posts only when the stream really changes, with the old and new stream values.
		 */
		private void updateOutputStream(int stream)
		{
			if (m_currOutputStream != stream)
			{
				sendAudioOutChangedEvent(m_currOutputStream, stream);
				m_currOutputStream = stream;
			}
		}

		/**
		 * With a null device it uses the output's paired mic, or else the first usable
		 * non-complementary input, and returns false if there is none. An unusable device or a
		 * non-idle current input throws.
		 */
		private final boolean createInputSession(AudioDeviceDescriptor dev)
		{
			if (dev == null)
			{
				if (outDevExists() && m_sOutput.device().hasComplementary())
					dev = m_sOutput.device().getComplementary();
				else
				{
					dev = getNextDevice(new AudioDevicesManager.DeviceFilter(
							0, -1, AudioDevicesManager.DeviceFilterFlags.NONCOMPLEMENTARY));
					if (dev == null)
						return false;
				}
			}

			if (!isUsableIn(dev))
				throw new IllegalStateException("Dev unusable " + dev.description);
			if (inDevExists() && !m_sInput.isIdle())
			{
				throw new IllegalStateException("Not idle dev: " + m_sInput.device() +
												" expected dev: " + dev);
			}

			// A paired mic needs its own output. The output is created if missing (the player is
			// requested and checkOutput runs), and a different output already in use throws.
			if (dev.hasComplementary())
			{
				final AudioDeviceDescriptor compl_dev = dev.getComplementary();
				if (!outDevExists())
				{
					if (!createOutputSession(compl_dev))
						return false;

					m_player.requestCreate();
					checkOutput();
				}
				else if (compl_dev.getId() != m_sOutput.device().getId())
				{
					throw new IllegalStateException(
							"Non-complementary output device in use: " + m_sOutput.device() +
									" input: " + dev);
				}
			}

			// Parameters are checked only when the new session is not already usable. A failed
			// check invalidates the device, so later selections skip it.
			final AudioSession sess = AudioSession.createInput(dev, m_engineType);
			if (!sess.isUsable())
			{
				if (!checkInputDevice(sess))
				{
					dev.invalidate();
					return false;
				}
			}

			setInputSession(sess);
			return true;
		}

		/**
		 * With a null device it takes the first output from getNextDevice. An unusable device or a
		 * non-idle current output throws. A failed parameter check invalidates the device and
		 * returns false.
		 */
		private final boolean createOutputSession(AudioDeviceDescriptor dev)
		{
			if (dev == null)
			{
				dev = getNextDevice(new AudioDevicesManager.DeviceFilter(1));
				if (dev == null)
					return false;
			}

			if (!isUsableOut(dev))
				throw new IllegalStateException("Dev unusable " + dev.description);
			if (outDevExists() && !m_sOutput.isIdle())
			{
				throw new IllegalStateException("Not idle dev: " + m_sOutput.device() +
												" expected dev: " + dev);
			}

			final AudioSession sess = AudioSession.createOutput(dev, m_engineType);
			if (!sess.isUsable())
			{
				if (!checkOutputDevice(sess))
				{
					dev.invalidate();
					return false;
				}
			}

			setOutputSession(sess);
			return true;
		}

		/**
		 * Echo cancel is sent only when both streams run. Each stream start calls this through
		 * notifyStreamStarted, so whichever of the two starts second delivers it.
		 */
		private final void notifyEcmState()
		{
			if (m_player.isRunning() && m_recorder.isRunning())
			{
				App.getManagers().getAppLogic().getJniManager().
						SetEchoCancel(m_ecmState == AudioSettings.EcmState.ECM_ON);
			}
		}

		/**
		 * Tells native code a stream started (ApplyAudioAction code 3), then retries the
		 * echo-cancel state.
		 */
		private final void notifyStreamStarted(boolean is_player)
		{
			App.getManagers().getAppLogic().getJniManager().
					ApplyAudioAction(is_player, 3, 0L);

			notifyEcmState();
		}

		private final void stopNativeAudioConnector(boolean is_player)
		{
			App.getManagers().getAppLogic().getJniManager().
					ApplyAudioAction(is_player, 4, 0L);
		}

		/**
		 * The player is started if pending, but it is reported only once the output session is
		 * running. The recorder starts only when with_recorder is set and it is pending and
		 * created.
		 */
		private final void startStreams(boolean with_recorder)
		{
			if (m_player.isExists())
			{
				final boolean running = m_player.isRunning() ||
						(m_player.isStartPending() && m_player.start());

				if (running && m_sOutput.isRunning())
					notifyStreamStarted(true);
			}

			if (with_recorder &&
				m_recorder.isStartPending() && m_recorder.isExists() && m_recorder.start())
			{
				notifyStreamStarted(false);
			}
		}

		/**
		 * Once an output runs, clears setup-failed marks on the A2DP and SCO entries, which
		 * getNextDevice would otherwise skip. Only while Bluetooth monitoring runs.
		 */
		private final void unmarkBluetoothDevices()
		{
			if (m_bluetoothControl.isRunning())
			{
				AudioDeviceDescriptor dev = adm.getDevice(AudioOutDevice.BLUETOOTH_HEADPHONES);

				if (dev != null && dev.getOutParams().isSetupFailed())
					dev.resetFailedState();

				dev = adm.getDevice(AudioOutDevice.BLUETOOTH_HEADSET);
				if (dev != null && dev.getOutParams().isSetupFailed())
					dev.resetFailedState();

				dev = adm.getDevice(AudioInDeviceType.BLUETOOTH_HEADSET);
				if (dev != null && dev.getInParams().isSetupFailed())
					dev.resetFailedState();
			}
		}

		/**
		 * A pending create needs an input session. One is made only if a start is also pending;
		 * otherwise checkInput waits. A pending start goes ahead at once for an independent mic,
		 * but a paired mic waits until its output is running.
		 */
		private final void checkInput()
		{
			if (m_sessionState != SessState.RUNNING)
				return;
			if (m_recorder.isCreatePending())
			{
				if (!inDevExists())
				{
					if (!m_recorder.isStartPending() || // start could be pended by output
						!createInputSession(null)
							)
					{
						return;
					}
				}
				if (!createRecorder())
					return;
			}

			if (m_recorder.isStartPending())
			{
				if ((!m_sInput.device().hasComplementary() ||
					(outDevExists() && m_sOutput.isRunning())) && m_recorder.start())
				{
					notifyStreamStarted(false);  // recorder started
				}
			}
		}

		private final void checkOutput()
		{
			checkOutput(true);
		}

		/**
		 * Loops while the player still needs creating. A failed setupOutputDevice marks the device
		 * failed and clears the output, and destroyPlayer leaves a create pending, so the next
		 * pass tries the next device. The loop ends early when no device is left, focus is refused
		 * or the player cannot be created.
		 */
		private final void checkOutput(boolean create_task)
		{
			if (m_sessionState != SessState.RUNNING)
				return;
			while (m_player.isCreatePending())
			{
				if (!outDevExists())
				{
					if (!createOutputSession(null))
						return;
				}
				// Input must be rebuilt when pairing differs: one side is complementary and the
				// other is not, or the output's paired mic is not the current input.
				final boolean restart_input = inDevExists() &&
											  (m_sInput.device().hasComplementary() != m_sOutput.device().hasComplementary() ||
											   m_sOutput.device().hasComplementary() &&
											   m_sOutput.device().getComplementary().getId() != m_sInput.device().getId());

				if (restart_input)
				{
					// we have launched output but still need to reconfigure input
					destroyInputSession();
				}

				mAudioManager.setMode(AudioManager.MODE_NORMAL);

				if (!m_focusControl.hasFocus(m_sOutput.getStream()))
				{
					final boolean acquire_focus =
							m_focusControl.requestAudioFocus(m_sOutput.getStream()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
					if (!acquire_focus)
						return;
				}

				// A complementary output opens its paired mic through checkInput before the player
				// is created.
				if (!inDevExists() && m_sOutput.device().hasComplementary())
					checkInput();

				if (!createPlayer())
					return;

				// On failure the device is marked failed, so getNextDevice skips it until
				// unmarkBluetoothDevices or a reset clears the mark.
				if (!setupOutputDevice())
				{
					// fail
					stopOutputDevice();
					m_sOutput.device().getOutParams().markFailed();
					destroyPlayer();
					clearOutputSession();
				}
				else
				{
					// Complementary outputs always request a start here. create_task false lets
					// the start-task callback run this without queueing another task for the same
					// device.
					if (m_sOutput.device().hasComplementary())
						m_player.requestStart();

					if (m_sOutput.isStarting() && create_task)
						scheduleStartOutput();
				}
			}

			// The player starts once the output runs, or at once when it is not paired with the
			// input. The recorder starts with it when the pair is complementary or a recorder
			// start is already pending.
			final boolean complementary = inDevExists() && outDevExists() &&
										  devComplementary(m_sInput.device(), m_sOutput.device());
			if (outDevExists())
			{
				if (m_player.isStartPending() && (m_sOutput.isRunning() || !complementary))
				{
					startStreams(complementary || (m_recorder.isExists() && m_recorder.isStartPending()));
				}

				if (m_sOutput.isRunning())
					unmarkBluetoothDevices();
			}
		}

		/**
		 * Handles SCO dropping while still starting. The current start task is dropped, a paired
		 * input is destroyed, and the output is taken down with a stop task. A new start for the
		 * same device is queued if that stop has not begun and the output is still stopping with
		 * no input.
		 */
		private final void restartBluetoothHeadset()
		{
			final AudioDeviceDescriptor dev = m_sOutput.device();
			m_taskList.popTask(AudioDevTask.Action.STARTDEV);	// current
			final boolean is_compl = inputComplementary();
			if (is_compl)
				destroyInputSession();
			destroyOutputSession(true);	// this will schedule stop

			if (!m_taskList.checkHeadTask() &&	// task not started yet
				!inDevExists() && outDevExists() &&
				m_sOutput.isStopping())
			{
				scheduleStartOutput(dev);
			}
		}

		/**
		 * A positive rate becomes the player's initial rate, which checkOutputDevice uses. A
		 * create is requested and devices resolved only when no player exists yet.
		 */
		private void requestPlayer(int sampleFrequency)
		{
			if (sampleFrequency > 0)
				m_player.setInitialSamplerate(sampleFrequency);

			if (!m_player.isExists())
			{
				m_player.requestCreate();
				checkFirstSession();
			}
		}

		/**
		 * Acts on the first announcement only. The bit is set even while IDLE, but the connector
		 * is stopped and a start requested only during a session with a player that is not
		 * running.
		 */
		private void requestStartPlayer()
		{
			if (!hasAudioSource())
			{
				m_requiredDirections |= HAS_AUDIO_SOURCE;
				if (m_sessionState != SessState.IDLE && !m_player.isRunning())
				{
					stopNativeAudioConnector(true);
					m_player.requestStart();
					checkFirstSession();
				}
			}
		}

		/**
		 * Applies the system mode and speakerphone setting for the device type, then sets the run
		 * state. SCO counts as running only if already connected, and a failed SCO start returns
		 * false; A2DP only if connected; other types at once. A STARTING output waits for a
		 * Bluetooth callback or its start task's timeout.
		 */
		private boolean setupOutputDevice()
		{
			final AudioDeviceDescriptor dev = m_sOutput.device();
			final AudioOutDevice dev_type = dev.getTypeOut();
			final boolean loud_speaker = AudioSettings.getSpeakerState(dev_type);
			final int required_mode = AudioSettings.getAudioMode(dev_type);

			mAudioManager.setMode(required_mode);
			mAudioManager.setSpeakerphoneOn(loud_speaker);

			boolean dev_ready = true;

			switch (dev_type)
			{
			case BLUETOOTH_HEADSET:
				// trying to call SCO profile
				if (!startBluetoothDev(dev))
					return false;
				dev_ready = m_bluetoothControl.isScoConnected();
				break;

			case BLUETOOTH_HEADPHONES:
				// a2dp could be pre-started already
				dev_ready = m_bluetoothControl.isA2dpConnected();
				break;

			default:
				break;
			}

			if (dev_ready)
				m_sOutput.stateRunning();
			else
				m_sOutput.stateStarting();

			return true;
		}

		/**
		 * SCO is stopped, a speakerphone output turns the speaker off, and the mode is set to
		 * MODE_CURRENT.
		 */
		private final void stopOutputDevice()
		{
			final AudioDeviceDescriptor dev = m_sOutput.device();
			boolean stopped = true;

			switch (dev.getTypeOut())
			{
			case BLUETOOTH_HEADSET:
				m_bluetoothControl.stopSco();
				break;

			default:
				break;
			}

			switch (dev.getTypeOut())
			{
			case SPEAKERPHONE:
				mAudioManager.setSpeakerphoneOn(false);
				break;
			}

			mAudioManager.setMode(AudioManager.MODE_CURRENT);

			// A valid, non-idle Bluetooth output counts as stopped only when its link is already
			// down: for SCO, not connected and not disconnecting. Otherwise it becomes STOPPING
			// and is finished by a callback or a stop task. Reaching a stopped result while
			// already STOPPING throws.
			switch (dev.getTypeOut())
			{
			case BLUETOOTH_HEADSET:
				if (!dev.getOutParams().isInvalid() && !m_sOutput.isIdle())
					stopped = !m_bluetoothControl.isScoConnected() && !m_bluetoothControl.isScoDisconnecting();
				break;
			case BLUETOOTH_HEADPHONES:
				if (!dev.getOutParams().isInvalid() && !m_sOutput.isIdle())
					stopped = !m_bluetoothControl.isA2dpConnected();
				break;
			}

			if (stopped)
			{
				if (m_sOutput.isStopping())
					throw new IllegalStateException("Nested stopOutputDevice()");
				m_sOutput.stateIdle();
			}
			else
				m_sOutput.stateStopping();
		}

		/**
		 * Returns false without an output. A player created while the mute flag is set is muted
		 * straight away.
		 */
		private boolean createPlayer()
		{
			if (!outDevExists())
				return false;

			if (!m_sOutput.device().isOutput())
				throw new IllegalStateException("Not output device");

			final boolean ret = m_player.create(m_sOutput, getPreferenceHolder().isSaveReceivedAudio());

			if (ret && AudioHelper.this.m_playerMuted.get())
				m_player.updateMuteState(true);

			return ret;
		}

		/**
		 * Releases focus, destroys the player and requests it again in the same start or create
		 * form, so a later checkOutput rebuilds it. A paired input is destroyed along with it.
		 */
		private final void destroyPlayer()
		{
			if (m_sessionState != SessState.IDLE && m_player.isExists())
			{
				m_focusControl.releaseAudioFocus();
				final boolean player_running = m_player.isRunning() || m_player.isStartPending();
				m_player.destroy();
				if (player_running)
					m_player.requestStart();
				else
					m_player.requestCreate();

				if (inputComplementary())
					destroyInputSession();
			}
		}

		/**
		 * Called after a player or recorder request; returns unless something is pending. While
		 * STARTING it waits for Bluetooth profiles to settle, and if a start is pending with no
		 * task, it queues one 1000 ms start task for the next output. Once profiles settle it
		 * moves to RUNNING and drops that task.
		 */
		private final void checkFirstSession()
		{
			final boolean force_check =
					m_player.isCreatePending() || m_player.isStartPending() ||
							m_recorder.isCreatePending() || m_recorder.isStartPending();

			if (!force_check)
				return;

			if (m_sessionState == SessState.STARTING)
			{
				if (!m_bluetoothControl.profilesSettled())
				{
					if ((m_player.isStartPending() || m_recorder.isStartPending()) &&
						!m_taskList.hasTask())
					{
						final AudioDeviceDescriptor dev = getNextDevice(new AudioDevicesManager.DeviceFilter(1));
						if (dev != null)
						{
							m_taskList.addTask(new AudioDevTask(AudioDevTask.Action.STARTDEV,
											   1, dev.getId()),
											   0, 1000L);
						}
					}
					return;
				}
				else
				{
					m_sessionState = SessState.RUNNING;
					m_taskList.popTask(AudioDevTask.Action.STARTDEV);
				}
			}

			// Saved choices come first: the saved speaker with its paired mic, then the saved mic.
			// A saved complementary mic is used only while no output exists; otherwise dev becomes
			// null and createInputSession picks a mic that suits the output.
			final AudioDeviceDescriptor prev_in = inDevExists() ? m_sInput.device() : null;
			final AudioDeviceDescriptor prev_out = outDevExists() ? m_sOutput.device() : null;

			AudioDeviceDescriptor dev;
			if (!outDevExists())
			{
				String uuid = getSavedDeviceUUID(1);
				if (uuid != null)
				{
					dev = adm.getDeviceByUuid(uuid);
					if (dev != null && dev.isOutput() && dev.isReady())
					{
						createOutputSession(dev);

						if (dev.hasComplementary())
						{
							final AudioDeviceDescriptor compl_dev = dev.getComplementary();
							createInputSession(compl_dev);
						}
					}
				}
			}
			if (!inDevExists())
			{
				final String uuid = getSavedDeviceUUID(0);
				if (uuid != null)
				{
					dev = adm.getDeviceByUuid(uuid);
					if (dev != null && dev.isInput() && dev.isReady())
					{
						if (dev.hasComplementary())
						{
							if (!outDevExists())
								createOutputSession(dev.getComplementary());
							else
								dev = null;
						}

						createInputSession(dev);
					}
				}
			}

			// Skipped during the first 1000 ms of a running output task; see
			// hasRecentOutputOperation.
			if (!hasRecentOutputOperation())
			{
				if (m_recorder.isStartPending() && !m_recorder.isExists())
				{
					final AudioDeviceDescriptor in_dev;
					if (inDevExists())
						in_dev = m_sInput.device();
					else
					{
						in_dev = outDevExists() ?
								m_sOutput.device().getComplementary() : // it doesn't has parameters
								getNextDevice(new AudioDevicesManager.DeviceFilter(0));
					}

					if (in_dev != null &&
						in_dev.hasComplementary() &&
						!m_player.isExists())
					{
						// create and start player
						m_player.requestStart();
					}
				}

				if (m_player.isStartPending())
				{
					// in case of complementary device we could have outDevExists() but currently
					// turned off (complementary mic is in use)
					boolean skip_start = false;
					// An output that is going down normally blocks the start until its stop
					// finishes. A2DP is the exception when the head task is its own stop.
					if (outDevExists() && m_sOutput.isStopping())
					{
						skip_start = true;
						if (m_sOutput.device().getTypeOut() == AudioOutDevice.BLUETOOTH_HEADPHONES)
						{
							final AudioDevTask task = m_taskList.getTask();
							if (task != null && task.isActionStop() &&
								task.getDeviceId() == m_sOutput.device().getId())
							{
								// already running
								m_taskList.removeTasks(AudioDevTask.Action.STOPDEV, 1);
								m_sOutput.stateIdle(); // will immediately stop
								skip_start = false;
							}
						}
					}
					if (!skip_start)
						checkOutput();
				}

				if (m_recorder.isStartPending())
					checkInput();

				checkSendHardwareStates();
			}

			// Notifications are queued only when the device differs from the one before the call.
			if (inDevExists())
				queueNotifyActiveDevChanged(0, prev_in, m_sInput.device(), true);

			if (outDevExists())
				queueNotifyActiveDevChanged(1, prev_out, m_sOutput.device(), true);
		}

		private void requestRecorder(int sampleFrequency)
		{
			if (sampleFrequency > 0)
				m_recorder.setInitialSamplerate(sampleFrequency);
			if (!m_recorder.isExists())
			{
				m_recorder.requestCreate();
				checkFirstSession();
			}
		}

		/**
		 * Unlike requestStartPlayer, the bit is set only during a session, so an announcement
		 * while IDLE is not remembered.
		 */
		private void requestStartRecorder()
		{
			if (m_sessionState != SessState.IDLE &&
				(m_requiredDirections & HAS_AUDIO_DESTINATION) == 0)
			{
				m_requiredDirections |= HAS_AUDIO_DESTINATION;
				if (!m_recorder.isRunning())
				{
					stopNativeAudioConnector(false);
					m_recorder.requestStart();
					checkFirstSession();
				}
			}
		}

		private boolean createRecorder()
		{
			if (!inDevExists())
				return false;
			if (!m_sInput.device().isInput())
				throw new IllegalStateException("Not input device");

			final boolean ret = m_recorder.create(m_sInput, getPreferenceHolder().isSaveMicrophoneAudio());

			if (ret && AudioHelper.this.m_recorderMuted.get())
				m_recorder.updateMuteState(true);

			return ret;
		}

		/**
		 * Pending start tasks for both directions are removed first, so none of them brings a
		 * device back after teardown.
		 */
		private final void stopAudioChannels()
		{
			m_taskList.removeTasks(AudioDevTask.Action.STARTDEV, 0);
			m_taskList.removeTasks(AudioDevTask.Action.STARTDEV, 1);
			destroyInputSession();
			destroyOutputSession(false);
			m_requiredDirections = 0;
		}

		/**
		 * When the face comes near, a speakerphone output is quick-switched to QUIET_SPEAKER and
		 * the manual flag is cleared. When it moves away, QUIET_SPEAKER goes back to the
		 * speakerphone unless the user chose it. Devices switch only while RUNNING with an output,
		 * but the flag is always stored and copied to adm.
		 */
		private void updateFaceProximityStrategy(boolean proximity)
		{
			if (proximity != m_faceProximity)
			{
				m_faceProximity = proximity;
				adm.mFaceProximity.set(proximity);
				if (m_sessionState == SessState.RUNNING && outDevExists())
				{
					if (proximity)
					{
						if (m_sOutput.device().getTypeOut() == AudioOutDevice.SPEAKERPHONE)
						{
							AudioDeviceDescriptor new_dev = adm.getDevice(AudioOutDevice.QUIET_SPEAKER);
							if (new_dev != null && quickSwitchAudioOutDev(new_dev))
								m_quietSpeakerEnabledManually = false;
						}
					}
					else
					{
						if (m_sOutput.device().getTypeOut() == AudioOutDevice.QUIET_SPEAKER &&
							!m_quietSpeakerEnabledManually)
						{
							AudioDeviceDescriptor new_dev = adm.getDevice(AudioOutDevice.SPEAKERPHONE);
							if (new_dev != null)
								quickSwitchAudioOutDev(new_dev);
						}
					}
				}
			}
		}

		/**
		 * Walks adm's device order from after filter.next_after_dev_id and returns the first
		 * device that is ready, not failed and passes the direction rules. It returns null after a
		 * full circle, or when only the start device qualifies. The filter's next_after_dev_id is
		 * overwritten during the walk.
		 */
		private final AudioDeviceDescriptor getNextDevice(AudioDevicesManager.DeviceFilter filter)
		{
			final int direction = filter.direction;
			final int next_after_dev_id = filter.next_after_dev_id;

			AudioDeviceDescriptor dev = null;
			int curr_dev_id = next_after_dev_id;
			int first_id = -1;
			boolean high_prio_requested = false;
			boolean high_prio_music_dev = false;
			final boolean has_odev = outDevExists();

			// For input with a complementary output, the answer is that output's mic, or null if
			// the mic is the start device; the walk is skipped.
			if (direction == 0 && has_odev)
			{
				final AudioDeviceDescriptor odev = m_sOutput.device();
				AudioDeviceDescriptor compl_in = null;
				if (odev.hasComplementary())
				{
					compl_in = odev.getComplementary();
					if (compl_in != null && compl_in.getId() == next_after_dev_id)
						compl_in = null;
					return compl_in;
				}
			}

			// first_id stops the circle. For example, if adm cycles ids 3, 5, 7 and the walk
			// starts after 5, it visits 7, 3 and 5 and returns null on meeting 7 again. If only 5
			// qualifies, the loop returns 5 and the check below turns it into null.
			while (true)
			{
				filter.next_after_dev_id = curr_dev_id;

				dev = adm.getNextDevice(filter);

				if (dev == null)
					break;

				curr_dev_id = dev.getId();
				if (first_id >= 0)
				{
					if (curr_dev_id == first_id)
					{
						dev = null;
						break;  // got full circle
					}
				}
				else
					first_id = curr_dev_id;

				if (!dev.isReady())
					continue;

				if (direction == 1)
				{
					final AudioOutDevice otype = dev.getTypeOut();
					if (dev.getOutParams().isSetupFailed())
						continue;
					// A2DP is skipped until its profile exists and profiles settle. It is also
					// skipped when a wired device is present (looked up once per call), and in
					// auto-switch mode when a ready SCO headset exists.
					if (otype == AudioOutDevice.BLUETOOTH_HEADPHONES)
					{
						if (!m_bluetoothControl.isA2dpExists() ||
							!m_bluetoothControl.profilesSettled())
							// skip not ready a2dp profile
							continue;

						if (!high_prio_requested)
						{
							final AudioDeviceDescriptor wired_dev = adm.getWiredDevice();
							high_prio_music_dev = wired_dev != null;
							high_prio_requested = true;
						}
						if (high_prio_music_dev)
							continue;   // skip a2dp if we have wired device

						// and if we have ready sco device we probably want to use this one
						if (m_autoSwitchBestDevice)
						{
							final AudioDeviceDescriptor sco_dev =
									adm.getDevice(AudioOutDevice.BLUETOOTH_HEADSET);
							if (sco_dev != null && sco_dev.isReady())
								continue;
						}
					}
					else if (otype == AudioOutDevice.BLUETOOTH_HEADSET)
					{
						// A SCO output needs the SCO profile and a paired mic; without both it is
						// skipped.
						if (!m_bluetoothControl.isScoExists() ||
							!dev.hasComplementary())
						{
							continue;
						}
					}

				}
				else
				{
					// Inputs are skipped when failed, when they are SCO without the profile or a
					// partner, or when they are paired but not with the current output.
					final AudioInDeviceType itype = dev.getTypeIn();
					if (dev.getInParams().isSetupFailed() ||
						(itype == AudioInDeviceType.BLUETOOTH_HEADSET &&
						(!m_bluetoothControl.isScoExists() || !dev.hasComplementary())) ||
						(dev.hasComplementary() && has_odev &&
						 !devComplementary(dev, m_sOutput.device())))
					{
						continue;
					}
				}
				break;
			}

			// A paired result must have its partner in adm's list, equal to the listed entry;
			// otherwise this throws.
			if (dev != null)
			{
				if (dev.getId() == next_after_dev_id)
				{
					// no next dev, got self
					dev = null;
				}
				else if (dev.hasComplementary()) // device in AudioDevicesList only!
				{
					final AudioDeviceDescriptor compl_dev = dev.getComplementary();
					final AudioDeviceDescriptor compl_inlist = adm.getDevice(compl_dev.getId());
					if (compl_inlist == null)
					{
						throw new IllegalStateException("Dev's " + dev +
								" complementary " + compl_dev + " not in list ");
					}
					else if (!compl_dev.equals(compl_inlist))
					{
						throw new IllegalStateException("Dev's " + dev +
								" complementary " + compl_dev + " in list " + compl_inlist);
					}
				}
			}

			return dev;
		}

		/**
		 * True during the first 1000 ms of the task driving a STARTING or STOPPING output; a
		 * runtime of 0 does not count. It also checks consistency and throws if an output is
		 * starting or stopping without a task, has a task other than an idle start while steady,
		 * or if any task exists with no output.
		 */
		private final boolean hasRecentOutputOperation()
		{
			final AudioDevTask task = m_taskList.getTask();

			if (outDevExists())
			{
				long runtime = 0;
				if (m_sOutput.isStarting())
				{
					if (task == null)
						throw new IllegalStateException("Starting without task");
					runtime = task.getRunTime();
				}
				else if (m_sOutput.isStopping())
				{
					if (task == null)
						throw new IllegalStateException("Stopping without task");
					runtime = task.getRunTime();
				}
				else if (task != null && (!task.isActionStart() || !task.isIdle()))
				{
					throw new IllegalStateException("Output not in progress. Task " + task);
				}

				final long PROTECTED_TIME = 1000;
				if (runtime > 0 && runtime <= PROTECTED_TIME)
					return true;
			}
			else if (task != null)
				throw new IllegalStateException("No output. Task " + task);

			return false;
		}

		/**
		 * Picks the output a new input needs: its partner, or else the first non-complementary
		 * output. It then creates the session and runs checkOutput. Returns false when none is
		 * usable or creation fails.
		 */
		private final boolean startOutputForInput(AudioDeviceDescriptor in_dev, boolean create_task)
		{
			AudioDeviceDescriptor out_dev = null;
			if (in_dev.hasComplementary())
				out_dev = in_dev.getComplementary();
			else
				out_dev = getNextDevice(new AudioDevicesManager.DeviceFilter(
						1, -1, AudioDevicesManager.DeviceFilterFlags.NONCOMPLEMENTARY));

			if (out_dev != null && isUsableOut(out_dev))
			{
				if (!createOutputSession(out_dev))
					return false;

				checkOutput(create_task);
				return true;
			}
			return false;
		}

		/**
		 * True means the output is gone or idle and a new one can be created now. A STARTING
		 * output is forced to RUNNING so it can be torn down. An output left stopping returns
		 * false, and the caller defers with a task.
		 */
		private final boolean stopOutput()
		{
			if (m_sOutput.isStarting())
				m_sOutput.stateRunning();

			if (m_sOutput.isRunning())
			{
				destroyOutputSession(true);
				return !outDevExists();
			}
			else
			{
				if (m_sOutput.isStopping())
					return false;  // will be stopped by task
				return true;
			}
		}

		/**
		 * Takes dev_id only when no output operation is recent, it is not the current input, and
		 * the target is a ready, valid input; anything else fails the switch. A current-device
		 * match returns without any notification.
		 */
		private final void switchAudioIn(int dev_id)
		{
			AudioDeviceDescriptor new_dev = null;
			AudioDeviceDescriptor curr_dev = inDevExists() ?  m_sInput.device() : null;

			if (!hasRecentOutputOperation() && dev_id >= 0)
			{
				if (curr_dev != null && curr_dev.getId() == dev_id)
					return;

				final AudioDeviceDescriptor l_dev = adm.getDevice(dev_id);
				if (l_dev != null &&
					l_dev.isInput() &&
					l_dev.isReady() &&
					!l_dev.getInParams().isInvalid())
				{
					new_dev = l_dev;
				}
			}

			boolean switch_fail = false;
			boolean deferred_start = false;
			if (isUsableIn(new_dev))
			{
				boolean new_output = false;
				boolean output_stopped = true;
				destroyInputSession();

				// A new output is needed when the pairing changes: the current output's mic is not
				// the target, or a plain output meets a paired target.
				if (outDevExists())
				{
					final AudioDeviceDescriptor cout_dev = m_sOutput.device();
					if (cout_dev.hasComplementary())
						new_output = !cout_dev.getComplementary().equals(new_dev);
					else
						new_output = new_dev.hasComplementary();

					if (new_output)
						output_stopped = stopOutput();
				}
				else
					new_output = new_dev.hasComplementary();

				boolean create_sess = false;
				// If the old output cannot stop yet, an input start task is queued instead and
				// reported later by onTaskStart.
				if (new_output)
				{
					m_taskList.removeTasks(AudioDevTask.Action.STARTDEV, 1);
					m_taskList.removeTasks(AudioDevTask.Action.STARTDEV, 0);
					if (output_stopped)
					{
						if (!startOutputForInput(new_dev, true))
							switch_fail = true;
						create_sess = true;
					}
					else    // delayed because we need to stop others opened device
					{
						m_taskList.addTask(new AudioDevTask(AudioDevTask.Action.STARTDEV, 0, new_dev.getId()),
								-1, getStartTaskTimeout(new_dev));
						deferred_start = true;
					}
				}
				else
					create_sess = true;

				if (create_sess)
				{
					if ((!inDevExists() || m_sInput.device().getId() != new_dev.getId()) &&
						!createInputSession(new_dev))
						switch_fail = true;
					checkInput();
				}
			}
			else
			{
				switch_fail = true;
				m_sendStates = true;    // we have changes in a device
			}

			checkSendHardwareStates();

			// On failure, listeners get the old device with false. Deferred starts are reported
			// when their task runs.
			if (switch_fail)
				queueNotifyActiveDevChanged(0, null, curr_dev, false);
			else if (!deferred_start)
				queueNotifyActiveDevChanged(0, curr_dev, new_dev, true);
		}

		/**
		 * A negative dev_id means the next output after the current one, using SAME_EMBD_SPEAKER
		 * filtering. An explicit A2DP target is refused while a wired device exists. Returns false
		 * when no usable output results.
		 */
		private final boolean switchAudioOut(int dev_id)
		{
			boolean switch_fail = false;
			boolean deferred_start = false;
			AudioDeviceDescriptor new_dev = null;
			AudioDeviceDescriptor curr_dev = outDevExists()?  m_sOutput.device() : null;

			if (!hasRecentOutputOperation())
			{
				if (dev_id >= 0)
				{
					if (curr_dev != null && curr_dev.getId() == dev_id)
						return true;

					final AudioDeviceDescriptor l_dev = adm.getDevice(dev_id);
					if (l_dev != null &&
						l_dev.isOutput() &&
						!l_dev.getOutParams().isInvalid() &&
						l_dev.isReady())
					{
						// Hide BT audio of enabled wired
						final AudioDeviceDescriptor wired_dev = (l_dev.getTypeOut() == AudioOutDevice.BLUETOOTH_HEADPHONES) ?
								adm.getWiredDevice() : null;
						if (wired_dev == null)
							new_dev = l_dev;
					}
				}
				else
				{
					new_dev = getNextDevice(new AudioDevicesManager.DeviceFilter(
							1, curr_dev != null ? curr_dev.getId() : -1,
							AudioDevicesManager.DeviceFilterFlags.SAME_EMBD_SPEAKER));
				}
			}

			if (isUsableOut(new_dev))
			{
				// need_restart_in starts true when leaving a complementary output. For a
				// complementary target it is recomputed: true if its mic is not the current input,
				// or, with no input, if a recorder create is pending. It is also forced when A2DP
				// is involved and a recorder exists.
				boolean need_stop_out   = false;
				boolean need_restart_in = false;
				boolean restart_by_a2dp = false;

				if (curr_dev != null)
				{
					need_stop_out = true;
					if (curr_dev.hasComplementary())
						need_restart_in = true;
					else
						restart_by_a2dp = curr_dev.getTypeOut() == AudioOutDevice.BLUETOOTH_HEADPHONES;
				}

				if (new_dev.hasComplementary())
				{
					if (inDevExists())
						need_restart_in = !new_dev.getComplementary().equals(m_sInput.device());
					else        // we have started recorder and waiting for proper output
						need_restart_in = m_recorder.isCreatePending();
				}
				else
					restart_by_a2dp = new_dev.getTypeOut() == AudioOutDevice.BLUETOOTH_HEADPHONES;

				if (!need_restart_in && restart_by_a2dp)
				{
					need_restart_in = m_recorder.isExists();
				}

				if (need_restart_in)
				{
					// destroy the recorder if output could be locked it
					destroyInputSession();
				}

				// When the old output cannot stop at once, a start task is queued for the new
				// output, or for its mic when the input has to follow. Listeners are told when
				// that task runs.
				final boolean output_stopped = need_stop_out ? stopOutput() : true;

				// stop output
				m_taskList.removeTasks(AudioDevTask.Action.STARTDEV, 1);
				m_taskList.removeTasks(AudioDevTask.Action.STARTDEV, 0);
				if (output_stopped)
				{
					if (!createOutputSession(new_dev))
						switch_fail = true;
					else
					{
						checkOutput();
						if (need_restart_in)
							checkInput();

						if (outDevExists())
						{
							if (m_sOutput.isRunning() &&
								m_sOutput.device().getTypeOut() == AudioOutDevice.QUIET_SPEAKER)
							{
								m_quietSpeakerEnabledManually = true;
							}
						}
						else
							switch_fail = true;
					}
				}
				else
				{
					// we need to delay unlock
					if (need_restart_in && new_dev.hasComplementary())
					{
						m_taskList.addTask(
								new AudioDevTask(AudioDevTask.Action.STARTDEV, 0,
										new_dev.getComplementary().getId()),
								-1, getStartTaskTimeout(new_dev));
					}
					else
					{
						m_taskList.addTask(new AudioDevTask(
								AudioDevTask.Action.STARTDEV, 1, new_dev.getId()),
								-1, getStartTaskTimeout(new_dev));
					}
					deferred_start = true;
				}
			}
			else
			{
				switch_fail = true;
				m_sendStates = true;
			}

			checkSendHardwareStates();

			if (switch_fail)
				queueNotifyActiveDevChanged(1, null, curr_dev, false);
			else if (!deferred_start)
				queueNotifyActiveDevChanged(1, curr_dev, new_dev, true);

			return !switch_fail;
		}

		/**
		 * The new session is checked before the current one is touched. The swap then happens
		 * without tasks, so it suits outputs that stop synchronously; an old output left stopping
		 * throws.
		 */
		private final boolean quickSwitchAudioOutDev(AudioDeviceDescriptor new_dev)
		{
			boolean switch_fail = false;

			if (isUsableOut(new_dev))
			{
				AudioSession sess = AudioSession.createOutput(new_dev, m_engineType);
				if (sess.isUsable() || checkOutputDevice(sess))
				{
					destroyOutputSession(true);

					if (outDevExists() && m_sOutput.isStopping())
						throw new IllegalStateException("Isn't quick");

					setOutputSession(sess);
					checkOutput();
					checkSendHardwareStates();
					return true;
				}
			}
			return false;
		}

		/**
		 * Re-evaluates devices after any device, focus or task change, and only while RUNNING.
		 * While a task runs it only reports states, and an output starting or stopping without one
		 * throws. Outside auto-switch mode it just re-runs checkFirstSession.
		 */
		private void checkSwitchDevices()
		{
			if (m_sessionState != SessState.RUNNING)
				return;

			if (m_taskList.checkHeadTask())  // already in progress
			{
				checkSendHardwareStates();
				return;
			}

			final boolean in_exists  = inDevExists();
			final boolean out_exists = outDevExists();
			AudioDeviceDescriptor  nextInDev = null;
			AudioDeviceDescriptor  nextOutDev = null;

			if (out_exists && (m_sOutput.isStopping() || m_sOutput.isStarting()))
				throw new IllegalStateException("No tasks when starting " + 
				  m_sOutput.isStarting() + ", stopping " + m_sOutput.isStopping() + " dev " + m_sOutput.device());

			if (!m_autoSwitchBestDevice)
			{
				checkFirstSession();
				return;
			}

			// Better devices are asked for only once Bluetooth profiles settle. Both trackers are
			// cleared either way, so a stale candidate is not reused.
			if (m_bluetoothControl.profilesSettled())
			{
				if (out_exists)
					nextOutDev = m_bestOutDev.getBestDevice(m_sOutput);

				if (in_exists)
					nextInDev = m_bestInDev.getBestDevice(m_sInput);
			}
			m_bestOutDev.clear();
			m_bestInDev.clear();

			if (nextOutDev != null)
			{
				if (nextInDev != null)
				{
					// set next input through output
					if (!nextInDev.hasComplementary() &&
						!nextOutDev.hasComplementary())
					{
						// both not use complementary
						// by priority output has higher prior!
					}
					else
					{
						nextInDev = null;   // set after
					}
				}
				else if (inDevExists() && (m_sInput.device().hasComplementary() ||
						 nextOutDev.hasComplementary()))
				{
					// early stop input
					destroyInputSession();
				}
			}

			if (nextOutDev != null)
				switchAudioOut(nextOutDev.getId());

			if (nextInDev != null)
				switchAudioIn(nextInDev.getId());

			// Then fills any missing or pending side unless an output task is recent. Output goes
			// first when a source is required, an output exists, or the next output has a paired
			// mic.
			if ((!outDevExists() || m_player.isStartPending() ||
				 !inDevExists() || m_recorder.isStartPending()) &&
				!hasRecentOutputOperation())
			{
				final AudioDeviceDescriptor prev_in = inDevExists() ? m_sInput.device() : null;
				final AudioDeviceDescriptor prev_out = outDevExists() ? m_sOutput.device() : null;

				boolean check_output = hasAudioSource() || outDevExists();
				if (!check_output)
				{
					final AudioDeviceDescriptor dev = getNextDevice(new AudioDevicesManager.DeviceFilter(1));
					check_output = dev != null && dev.hasComplementary();
				}

				if (check_output)
				{
					checkOutput();	// output could open complementary input
				}

				checkInput();
				if (inDevExists())
					queueNotifyActiveDevChanged(0, prev_in, m_sInput.device(), true);

				if (outDevExists())
					queueNotifyActiveDevChanged(1, prev_out, m_sOutput.device(), true);
			}

			checkSendHardwareStates();
		}

		/**
		 * A similar device with valid input parameters is updated in place. An invalid one is
		 * replaced, unless it or its partner is in use, which throws. Returns whether the list
		 * changed.
		 */
		private boolean addInputDevice(AudioDeviceDescriptor add_dev)
		{
			final AudioDeviceDescriptor exists_device = adm.getSimilarDevice(0, add_dev);
			boolean list_updated = false;
			if (exists_device != null && !exists_device.getInParams().isInvalid())
				list_updated = exists_device.updateFrom(add_dev);
			else
			{
				if (exists_device != null)
				{
					if (inDevExists() && m_sInput.device().equals(exists_device))
						throw new IllegalStateException("Invalid input device is in use" + exists_device);
					AudioDeviceDescriptor compl_dev = exists_device.getComplementary();
					if (outDevExists() && m_sOutput.device().equals(compl_dev))
						throw new IllegalStateException("Invalid input device but complementary output is in use" + exists_device);

					adm.removeDevice(exists_device.getId());
				}

				final AudioDeviceDescriptor new_dev = adm.addDevice(add_dev);
				list_updated = true;

				// In auto-switch mode, a new ready device not usable in phone mode is held
				// not-ready.
				if (m_autoSwitchBestDevice &&
					new_dev.isReady() &&      // mark disabled, will get later to main list
					!AudioDeviceConstants.usableInPhone(new_dev.getTypeIn().toInt()))
				{
					new_dev.setReady(false);
				}
			}

			if (list_updated)
			{
				m_sendStates = true;
			}

			return list_updated;
		}

		/**
		 * Same update-or-replace rule as addInputDevice, for outputs. After a change in
		 * auto-switch mode, the best output is handed to m_bestOutDev for checkSwitchDevices.
		 */
		private boolean addOutputDevice(AudioDeviceDescriptor add_dev)
		{
			final AudioDeviceDescriptor exists_device = adm.getSimilarDevice(1, add_dev);
			boolean  list_updated = false;

			if (exists_device != null && !exists_device.getOutParams().isInvalid())
				list_updated = exists_device.updateFrom(add_dev);
			else
			{
				if (exists_device != null)
				{
					if (outDevExists() && m_sOutput.device().equals(exists_device))
						throw new IllegalStateException("Invalid output device is in use" + exists_device);

					AudioDeviceDescriptor compl_dev = exists_device.getComplementary();
					if (inDevExists() && m_sInput.device().equals(compl_dev))
						throw new IllegalStateException("Invalid output device but complementary input is in use" + exists_device);

					adm.removeDevice(exists_device.getId());
				}

				final AudioDeviceDescriptor new_dev = adm.addDevice(add_dev);
				list_updated = true;

				if (m_autoSwitchBestDevice &&
					new_dev.isReady() &&    // mark disabled, will get later to main list
					!AudioDeviceConstants.usableInPhone(new_dev.getTypeOut().toInt()))
				{
					new_dev.setReady(false);
				}
			}

			if (list_updated)
			{
				m_sendStates = true;
				if (m_autoSwitchBestDevice)
				{
					final AudioDeviceDescriptor best_dev = getNextDevice(new AudioDevicesManager.DeviceFilter(1));
					if (best_dev != null)
						m_bestOutDev.update(m_sOutput, best_dev);
				}
			}
			return list_updated;
		}

		/**
		 * Removes a device and its partner together, and tears down any session using either of
		 * them. Returns true when anything was removed or destroyed.
		 */
		private boolean removeDevice(AudioDeviceDescriptor exists_device)
		{
			final AudioDeviceDescriptor compl_device = exists_device.getComplementary();
			boolean in_destroyed  = false;
			boolean out_destroyed = false;
			final int dev_id = exists_device.getId();
			final int compl_dev_id = (compl_device != null) ? compl_device.getId() : -1;

			if (m_sInput != null && (m_sInput.device().equals(exists_device) ||
										m_sInput.device().equals(compl_device)))
			{
				destroyInputSession();
				in_destroyed = true;
			}

			if (m_sOutput != null && (m_sOutput.device().equals(exists_device) ||
										m_sOutput.device().equals(compl_device)))
			{
				// A stopping output is simply dropped along with its stop task. A starting one
				// loses its start task before teardown.
				if (m_sOutput.isStopping())
				{
					clearOutputSession();
					m_taskList.popTask(AudioDevTask.Action.STOPDEV);
				}
				else
				{
					if (m_sOutput.isStarting())
						m_taskList.popTask(AudioDevTask.Action.STARTDEV);
					destroyOutputSession(false);
				}
				out_destroyed = true;
			}

			final boolean compl_removed = (compl_dev_id >= 0) ? adm.removeDevice(compl_dev_id) : false;
			final boolean dev_removed = adm.removeDevice(dev_id);

			if (dev_removed || compl_removed || in_destroyed || out_destroyed)
			{
				m_sendStates = true;
				return true;
			}
			return false;
		}

		private boolean removeInputDevice(AudioInDeviceType dev_type)
		{
			final AudioDeviceDescriptor exists_device = adm.getDevice(dev_type);
			if (exists_device != null)
				return removeDevice(exists_device);

			return false;
		}

		private boolean removeOutputDevice(AudioOutDevice dev_type)
		{
			final AudioDeviceDescriptor exists_device = adm.getDevice(dev_type);

			if (exists_device != null)
				return removeDevice(exists_device);

			return false;
		}

		/**
		 * Removals run before additions, and switching is re-evaluated once at the end. Called
		 * directly from DevicesListEventListener, not through the queue.
		 */
		@SuppressWarnings("unchecked")
		private void applyDevicesListDifference(Object difference)
		{
			final Pair<List<AudioDeviceDescriptor>, List<AudioDeviceDescriptor>> pair =
					(Pair<List<AudioDeviceDescriptor>, List<AudioDeviceDescriptor>>) difference;
			final List<AudioDeviceDescriptor> add    = pair.first;
			final List<AudioDeviceDescriptor> remove = pair.second;

			boolean chg_input  = false;
			boolean chg_output = false;

			if (remove != null)
			{
				for (AudioDeviceDescriptor dev : remove)
				{
					if (removeDevice(dev))
					{
						chg_input  = chg_input  || dev.isInput();
						chg_output = chg_output || dev.isOutput();
					}
				}
			}

			if (add != null)
			{
				for (AudioDeviceDescriptor dev : add)
				{
					boolean chg = false;
					// A descriptor that is an output goes through addOutputDevice even when it is
					// also an input, so a paired device is added once.
					if (dev.isOutput())
						chg = addOutputDevice(dev);
					else
						chg = addInputDevice(dev);

					if (chg)
					{
						chg_input  = chg_input  || dev.isInput();
						chg_output = chg_output || dev.isOutput();
					}
				}
			}

			if (chg_input || chg_output)
				checkSwitchDevices();
		}

		/**
		 * Returns true only on a change. The atomic copy is updated and adm.resetCheckState runs;
		 * sessions already created keep the engine they were created with.
		 */
		private boolean updateEngineList(AudioEngineType type)
		{
			if (m_engineType != type)
			{
				m_engineType = type;
				AudioHelper.this.m_engineType.set(type);
				adm.resetCheckState();
				return true;
			}
			return false;
		}

		/**
		 * Applies the current flag to the player or recorder object during a session. While IDLE
		 * the flag is kept, and createPlayer/createRecorder apply it later.
		 */
		private void updateMuteState(boolean is_player)
		{
			if (m_sessionState != SessState.IDLE)
			{
				if (is_player)
					m_player.updateMuteState(AudioHelper.this.m_playerMuted.get());
				else
					m_recorder.updateMuteState(AudioHelper.this.m_recorderMuted.get());
			}
		}

		/**
		 * True when the input is the output's paired mic, or when the input has any partner at
		 * all, even if the output is another device.
		 */
		private final boolean inputComplementary()
		{
			return inDevExists() &&
					((outDevExists() && devComplementary(m_sInput.device(), m_sOutput.device())) ||
					(m_sInput.device().hasComplementary()));
		}

		private final boolean devComplementary(AudioDeviceDescriptor in_dev, AudioDeviceDescriptor out_dev)
		{
			return out_dev.hasComplementary() && in_dev.getId() == out_dev.getComplementary().getId();
		}

		/**
		 * Ignored unless RUNNING. On any loss, a start or stop task in progress is abandoned:
		 * paired inputs go first, then the output is dropped (stop) or rebuilt (start), and the
		 * task is popped. A running pair is rebuilt too.
		 */
		private void processAudioFocusChange(int focusChange)
		{
			if (m_sessionState != SessState.RUNNING)
				return;     // ignore all

			boolean have_focus = false;
			switch (focusChange)
			{
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					if (outDevExists())
					{
						// A pending task means an output is still being brought up or down, and it
						// cannot be rebuilt in the usual way.
						final AudioDevTask curr_task = m_taskList.getTask();
						if (curr_task != null)
						{
						    // Be aver of BT output. It could be already requested,
							// but still not out of starting state

							if (curr_task.isActionStop())
							{
								if (inputComplementary())
									destroyInputSession();
								destroyOutputSession(false);
								m_taskList.popTask();
							}
							else if (curr_task.isActionStart())
							{
								if (inputComplementary())
									destroyInputSession();
								final AudioDeviceDescriptor out_dev = m_sOutput.device();
								destroyOutputSession(false);
								createOutputSession(out_dev); // re-create to get proper params
								m_taskList.popTask();
							}
						}
						else if (inputComplementary())
						{
							// have running input/output devices
							destroyInputSession();
							final AudioDeviceDescriptor out_dev = m_sOutput.device();
							destroyOutputSession(false);
							createOutputSession(out_dev); // re-create to get proper params
						}
					}

					// Streams whose stream type lost focus are stopped and requested again, so
					// they resume through the normal start path.
					if (m_recorder.isRunning() && !m_focusControl.hasFocus(m_sInput.getStream()))
					{
						m_recorder.stop();
						m_recorder.requestStart();
					}

					if (m_player.isRunning() && !m_focusControl.hasFocus(m_sOutput.getStream()))
					{
						m_player.stop();
						m_player.requestStart();
					}

					break;

					case AudioManager.AUDIOFOCUS_GAIN:
						have_focus = true;
						break;

					default:
						break;
			}

			// On gain the mode and speakerphone are reapplied for the current output, and
			// switching is re-evaluated.
			if (have_focus)
			{
				AudioDeviceDescriptor dev = m_sOutput.device();
				AudioOutDevice dev_type = dev.getTypeOut();
				final boolean loud_speaker = AudioSettings.getSpeakerState(dev_type);
				final int required_mode = AudioSettings.getAudioMode(dev_type);

				mAudioManager.setMode(required_mode);
				mAudioManager.setSpeakerphoneOn(loud_speaker);
				checkSwitchDevices();
			}
		}

		private IPreferenceHolder getPreferenceHolder()
		{
			return App.getManagers().getData().getPreferenceHolder();
		}

		/**
		 * Runs with the set locked, so add and remove wait. In Android TV mode listeners are
		 * called in tiers: call presenters first, then activities, then preference change
		 * listeners.
		 */
		private void notifyDevlistChanged(int old_dev_id, AudioDeviceDescriptor new_dev)
		{
			synchronized (m_devlistListeners)
			{
				if (ConfigurationHelper.isAndroidTvMode(App.getAppContext()))
				{
					// take listener by priority
					TIERS:
					for (int i = 0; i < m_devlistListeners.size(); i++)
					{
						switch (i)
						{
						case 0:
							for (IDeviceListObserver listener : m_devlistListeners)
							{
								if (listener instanceof CallAbsPresenter)
								{
									listener.deviceListChanged(old_dev_id, new_dev);
								}
							}
							break;
						case 1:
							for (IDeviceListObserver listener : m_devlistListeners)
							{
								if (listener instanceof FragmentActivity)
								{
									listener.deviceListChanged(old_dev_id, new_dev);
								}
							}
							break;
						case 2:
							for (IDeviceListObserver listener : m_devlistListeners)
							{
								if (listener instanceof Preference.OnPreferenceChangeListener)
								{
									listener.deviceListChanged(old_dev_id, new_dev);
								}
							}
							break;
						default:
								break TIERS;
						}
					}
				}
				else
				{
					for (IDeviceListObserver listener : m_devlistListeners)
					{
						listener.deviceListChanged(old_dev_id, new_dev);
					}
				}
			}
		}

		/**
		 * Null-safe equality: two nulls are equal, and null against a device is not.
		 */
		private boolean devicesEqual(AudioDeviceDescriptor dev1, AudioDeviceDescriptor dev2)
		{
			final boolean have1 = dev1 != null;
			final boolean have2 = dev2 != null;
			return  have1 == have2 &&
					(!have1 || dev1.equals(dev2));
		}

		/**
		 * Failures are always queued; successes only when the device changed. old_dev is not sent,
		 * so listeners get only the current device and the result.
		 */
		private void queueNotifyActiveDevChanged(int direction, AudioDeviceDescriptor old_dev,
				AudioDeviceDescriptor curr_dev, boolean result)
		{
			if (!result || !devicesEqual(old_dev, curr_dev))
				sendCommand(AudioManagerCommand.NOTIFY_ACTIVE_DEV_CHANGED, direction,
						   result ? 1 : 0 , curr_dev);
		}

		private void notifyActiveDevChanged(int direction,
				AudioDeviceDescriptor curr_dev, boolean result)
		{
			synchronized (m_devlistListeners)
			{
				for (IDeviceListObserver listener : m_devlistListeners)
				{
					if (direction == 0)
						listener.inputDeviceChanged(curr_dev, result);
					else
						listener.outputDeviceChanged(curr_dev, result);
				}
			}
		}

		private final void checkSendHardwareStates()
		{
			if (m_sendStates)
				sendHardwareStates();
		}

		/**
		 * Reports the current device types, valid device counts and echo flags to native code,
		 * then clears the dirty flag.
		 */
		private final void sendHardwareStates()
		{
			final boolean hasInDev  = inDevExists();
			final boolean hasOutDev = outDevExists();
			final int outDevCount = adm.getValidDevicesCount(1);
			final int inDevCount  = adm.getValidDevicesCount(0);
			final AudioInDeviceType inDevType = hasInDev ?
					m_sInput.device().getTypeIn() : AudioInDeviceType.NONEXISTENT;
			final AudioOutDevice outDevType = hasOutDev ?
					m_sOutput.device().getTypeOut() : AudioOutDevice.NONEXISTENT;
			// echo_possible marks the case where both sides need cancellation but it is off;
			// ecm_native reports that it is on.
			final boolean ecm_required = hasInDev && hasOutDev &&
					m_sInput.getParams().echoCancelRequired &&
					m_sOutput.getParams().echoCancelRequired;
			final boolean echo_possible = ecm_required && (m_ecmState == AudioSettings.EcmState.ECM_OFF);
			final boolean ecm_native = (m_ecmState == AudioSettings.EcmState.ECM_ON);

			SendStatesToJniHelper.sendAudioCapabilities(inDevType, outDevType, inDevCount, outDevCount,
					ecm_native, echo_possible);

			m_sendStates = false;
		}

		/**
		 * Posted on greenrobot's default EventBus with the old and new stream values.
		 */
		private void sendAudioOutChangedEvent(final int old_stream, final int new_stream)
		{
			EventBus.getDefault().post(new EventAudioOutChanged(old_stream, new_stream));
		}

		// private classes

		private class AudioTasksListInt extends AudioTasksList
		{
			/**
			 * Built on this handler's looper.
			 */
			AudioTasksListInt()
			{
				super(AudioManagerHandler.this.getLooper());
			}

			/**
			 * Handles STARTDEV only; any other action throws. If an output already exists, the
			 * task is popped as failed. Otherwise the output is built for the task's device, and
			 * switching is re-evaluated afterwards either way.
			 */
			@Override
			protected void onTaskStart(AudioDevTask task)
			{
				final int dev_id = task.getDeviceId();
				boolean sess_fail = false;

				switch (task.getAction())
				{
				case STARTDEV:
					if (outDevExists())
					{
						m_taskList.popTask();   // assume failed
						sess_fail = true;
					}
					else
					{
						// An input task opens the output its mic needs without creating another
						// task, then the input. The task stays on the list while the output is
						// still starting, and is popped once it runs.
						if (task.isInput())
						{
							final AudioDeviceDescriptor dev = adm.getDevice(dev_id);
							if (dev == null)
							{
								m_taskList.popTask();
								sess_fail = true;
							}
							else if (startOutputForInput(dev, false))
							{
								if (m_sOutput.isRunning())
									m_taskList.popTask();   // skip STARTDEV output, already started

								boolean device_ok = false;
								if (inDevExists() && m_sInput.device().getId() == dev.getId())
								{
									device_ok = true;
								}
								else
									device_ok = createInputSession(dev);

								if (device_ok)
									checkInput();
								else
									sess_fail = true;
							}
							else
							{
								m_taskList.popTask();
								sess_fail = true;
							}

							if (sess_fail)
							{
								queueNotifyActiveDevChanged(
										0, null, dev, false);
							}
							else
							{
								queueNotifyActiveDevChanged(
										0, null, dev, true);
							}
						}
						else if (task.isOutput())
						{
							// An output task creates the session and runs checkOutput(false). It
							// is popped once running, or on failure, and a starting output keeps
							// it until a Bluetooth callback or timeout. A running QUIET_SPEAKER
							// counts as chosen manually.
							final AudioDeviceDescriptor dev = adm.getDevice(dev_id);
							if (dev == null)
							{
								m_taskList.popTask();
								sess_fail = true;
							}
							else if (!createOutputSession(dev))
							{
								m_taskList.popTask();
								sess_fail = true;
							}
							else
							{
								checkOutput(false); // do not create task
								if (outDevExists())
								{
									if (m_sOutput.isRunning())
									{
										m_taskList.popTask();
										if (m_sOutput.device().getTypeOut() == AudioOutDevice.QUIET_SPEAKER)
											m_quietSpeakerEnabledManually = true;
									}
								}
								else
								{
									m_taskList.popTask();
									sess_fail = true;
								}
							}

							if (sess_fail)
							{
								if (dev_id >= 0)
								{
									queueNotifyActiveDevChanged(
											1, null, dev, false);
								}
							}
							else
							{
								queueNotifyActiveDevChanged(
										1, null, dev, true);
							}
						}
					}

					checkSwitchDevices();
					break;

				default:
					throw new IllegalStateException("Action: " + task.getAction());
				}
			}

			/**
			 * Handles a task that expired before its device finished.
			 */
			@Override
			protected void onTaskTimeout(AudioDevTask task)
			{
				final int dev_id = task.getDeviceId();
				final AudioDeviceDescriptor dev = adm.getDevice(dev_id);
				boolean destroyed_in  = false;
				boolean destroyed_out = false;

				switch (task.getAction())
				{
				// A start that timed out while still starting the same device marks the output
				// failed and destroys it, paired mic first, so getNextDevice skips it.
				case STARTDEV:
					// check one more time in order to be sure enough that
					// output still not started
					if (outDevExists() && m_sOutput.isStarting())
					{
						final int indev_id;
						final int outdev_id;
						final int compl_id = (dev != null && dev.hasComplementary()) ?
								dev.getComplementary().getId() : -1;

						if (task.isInput())
						{
							indev_id  = dev_id;
							outdev_id = compl_id;
						}
						else
						{
							outdev_id = dev_id;
							indev_id  = compl_id;
						}
						if ((task.isInput()  && (m_sOutput.device().getId() == compl_id || compl_id < 0)) ||
							(task.isOutput() &&  m_sOutput.device().getId() == dev_id))
						{
							if (inDevExists())
							{
								if (m_sOutput.device().hasComplementary() &&
									m_sOutput.device().getComplementary().getId() == m_sInput.device().getId())
								{
									destroyInputSession();
									destroyed_in = true;
								}
							}

							m_sOutput.device().getOutParams().markFailed();
							destroyOutputSession(false);
							destroyed_out = true;
						}
					}
					break;

				// A stop that timed out while still stopping the same device just drops the
				// session.
				case STOPDEV:
					if (outDevExists() && m_sOutput.isStopping() &&
						m_sOutput.device().getId() == dev_id)
					{
						if (inDevExists())
						{
							if (m_sOutput.device().hasComplementary() &&
								m_sOutput.device().getComplementary().getId() == m_sInput.device().getId())
							{
								destroyInputSession();
								destroyed_in = true;
							}
						}

						clearOutputSession();
						destroyed_out = true;
					}
					break;

				default:
					throw new IllegalStateException("Action: " + task.getAction());
				}

				// Do not stick on one device error if we are trying other one
				if (!m_taskList.hasTask())
					checkSwitchDevices();

				checkSendHardwareStates();
			}
		}

		/**
		 * applyDevListDifference runs the update straight away on the calling thread, while
		 * observer notifications are posted to the queue.
		 */
		private class DevicesListEventListener implements AudioDevicesManager.IDevicesListEventListener
		{
			@Override
			public void applyDevListDifference(List<AudioDeviceDescriptor> add, List<AudioDeviceDescriptor> remove)
			{
				final Pair<List<AudioDeviceDescriptor>, List<AudioDeviceDescriptor>> pair =
						new Pair<>(add, remove);

				AudioManagerHandler.this.applyDevicesListDifference(pair);
			}

			@Override
			public void notifyDevlistObservers(int old_dev_id, AudioDeviceDescriptor new_dev)
			{
				AudioManagerHandler.this.sendCommand(AudioManagerCommand.NOTIFY_DEVLIST_CHANGED, old_dev_id, 0, new_dev);
			}
		}

		/**
		 * Focus changes are posted as AUDIOFOCUS_CHANGE, so they are handled in order with other
		 * commands.
		 */
		private class OnCallAudioFocusChangeListener implements AudioFocus.IFocusChangeListener
		{
			@Override
			public final void onAudioFocusChange(int focusChange)
			{
				AudioManagerHandler.this.sendCommand(AudioManagerCommand.AUDIOFOCUS_CHANGE, focusChange);
			}
		}

		private class  AudioBroadcastListener implements AudioBroadcastReceiver.IAudioBroadcastListener
		{
			/**
			 * Any ringer mode other than vibrate stops vibration at once.
			 */
			@Override
			public final void setRingerMode(int ringerMode)
			{
				mRingerModeHolder.set(ringerMode);

				if (ringerMode != AudioManager.RINGER_MODE_VIBRATE)
					App.getManagers().getHardware().getVibrationManager().stopVibrate();
			}

			/**
			 * On a change, adds the new wired device (a headset is an input/output pair,
			 * headphones are output only) and removes the previous type. Both go through the
			 * queue, so the add is processed before the remove.
			 */
			@Override
			public final void setWiredHeadset(HeadsetType headset_type)
			{
				final HeadsetType prev = adm.mWiredHeadset.getAndSet(headset_type);
				if (prev != headset_type)
				{
					AudioDeviceDescriptor dev = null;
					switch (headset_type)
					{
					case HEADSET:
						dev = new AudioDeviceDescriptor(
								AudioInDeviceType.WIRED_HEADSET, AudioOutDevice.WIRED_HEADSET);
						break;
					case HEADPHONES:
						dev = new AudioDeviceDescriptor(AudioOutDevice.WIRED_HEADPHONES);
						break;
					default:
						break;
					}

					// The add uses arg1 1, so ADD_AUDIO_DEVICE takes the output path even for the
					// paired headset.
					if (dev != null)
					{
						AudioManagerHandler.this.sendCommand(AudioManagerCommand.ADD_AUDIO_DEVICE, 1, 0, dev);
					}
					notifyDeviceListChanges(AudioManagerCommand.REMOVE_AUDIO_DEVICE, wiredHeadset(prev));
				}
			}

			private AudioOutDevice wiredHeadset(HeadsetType htype)
			{
				switch (htype)
				{
				case HEADSET:
					return AudioOutDevice.WIRED_HEADSET;
				case HEADPHONES:
					return AudioOutDevice.WIRED_HEADPHONES;
				default:
					return AudioOutDevice.NONEXISTENT;
				}
			}

			private void notifyDeviceListChanges(AudioManagerCommand cmd,  AudioOutDevice dev_type)
			{
				if (dev_type != AudioOutDevice.NONEXISTENT)
				{
					AudioManagerHandler.this.sendCommand(cmd, 1, 0, dev_type);
				}
			}
		}  // AudioBroadcastListener

		private class BluetoothEventListener implements BluetoothHelper.IBluetoothEventListener
		{
			/**
			 * When available, the A2DP output is added or updated and marked ready. A switch check
			 * follows only for a list change during a session; removal works the same way.
			 */
			@Override
			public void onA2dpStateChanged(boolean available, BluetoothDeviceInfo info, BluetoothDevice btdevice)
			{
				boolean run_check = false;
				final boolean in_session = (AudioManagerHandler.this.m_sessionState != SessState.IDLE);

				if (available)
				{
					final AudioDeviceDescriptor dev = new AudioDeviceDescriptor(AudioOutDevice.BLUETOOTH_HEADPHONES);
					gatherBtInfo(dev, info, btdevice);

					final boolean chg = AudioManagerHandler.this.addOutputDevice(dev) && in_session;
					final AudioDeviceDescriptor devl = AudioManagerHandler.this.adm.
							getDevice(AudioOutDevice.BLUETOOTH_HEADPHONES);

					if (devl != null)
					{
						devl.setReady(true);
						AudioManagerHandler.this.m_sendStates = true;
					}

					if (chg)
					{
						run_check = true;

						// a2dp could be used as pre-enabled audio device during session
						if (AudioManagerHandler.this.m_bluetoothControl.isA2dpConnected())
						{
							// If A2DP is already connected while a paired output such as SCO is in
							// use, that output is replaced by an A2DP session and stopped at once.
							// The stop then completes now, or through a stop task.
							final boolean out_exists = AudioManagerHandler.this.outDevExists();
							final boolean a2dp_is_output = out_exists &&
							(AudioManagerHandler.this.m_sOutput.device().getTypeOut() == AudioOutDevice.BLUETOOTH_HEADPHONES);

							if (out_exists && !a2dp_is_output && devl != null &&
								AudioManagerHandler.this.m_sOutput.device().hasComplementary())
							{
								run_check = false;
								final boolean is_compl = inputComplementary();
								AudioManagerHandler.this.destroyOutputSession(false);
								if (is_compl)
									AudioManagerHandler.this.destroyInputSession();

								AudioManagerHandler.this.setOutputSession(
										AudioSession.createOutput(devl, AudioManagerHandler.this.m_engineType));

								AudioManagerHandler.this.m_sOutput.stateRunning();
								AudioManagerHandler.this.stopOutputDevice();   // execute stop BT

								if (AudioManagerHandler.this.m_sOutput.isIdle())
									AudioManagerHandler.this.checkSwitchDevices();
								else if (AudioManagerHandler.this.m_sOutput.isStopping())
									AudioManagerHandler.this.scheduleStopOutput(AudioManagerHandler.this.m_sOutput.device());
							}
						}
					}
				}
				else
					run_check = AudioManagerHandler.this.removeOutputDevice(AudioOutDevice.BLUETOOTH_HEADPHONES) && in_session;

				if (run_check)
					AudioManagerHandler.this.checkSwitchDevices();
			}

			/**
			 * Acts only during a session with an A2DP entry. Connecting completes a starting A2DP
			 * output. Disconnecting drops a running one or finishes a stop in progress.
			 */
			@Override
			public void onA2dpAudioChanged(boolean connected)
			{
				if (AudioManagerHandler.this.m_sessionState != SessState.IDLE)
				{
					final AudioDeviceDescriptor dev = AudioManagerHandler.this.adm.
							getDevice(AudioOutDevice.BLUETOOTH_HEADPHONES);

					if (dev == null)
						return;

					if (AudioManagerHandler.this.outDevExists())
					{
						if (AudioManagerHandler.this.m_sOutput.device().equals(dev))
						{
							if (connected)
							{
								processAudioStarted(null, dev);
							}
							else
							{
								if (AudioManagerHandler.this.m_sOutput.isRunning())
								{
									AudioManagerHandler.this.destroyOutputSession(false);
									AudioManagerHandler.this.checkSwitchDevices();
								}
								else if (AudioManagerHandler.this.m_sOutput.isStopping())
									onOutputStopped();
							}
						}
					}
					else if (!connected)
						onOutputStopped();

					AudioManagerHandler.this.checkSendHardwareStates();
				}
			}

			/**
			 * The SCO headset is added as one input/output pair through addOutputDevice, and both
			 * halves are marked ready; a switch check follows only during a session. Loss removes
			 * both halves.
			 */
			@Override
			public void onScoStateChanged(boolean available, BluetoothDeviceInfo info, BluetoothDevice btdevice)
			{
				boolean check_devices = false;
				if (available)
				{
					final AudioDeviceDescriptor dev = new AudioDeviceDescriptor(
							AudioInDeviceType.BLUETOOTH_HEADSET, AudioOutDevice.BLUETOOTH_HEADSET);

					gatherBtInfo(dev, info, btdevice);
					// addOutputDevice reports only list changes, so a half that becomes ready also
					// forces a check.
					check_devices = AudioManagerHandler.this.addOutputDevice(dev);

					final AudioDeviceDescriptor devl_in = AudioManagerHandler.this.adm.
							getDevice(AudioInDeviceType.BLUETOOTH_HEADSET);
					final AudioDeviceDescriptor devl_out = AudioManagerHandler.this.adm.
							getDevice(AudioOutDevice.BLUETOOTH_HEADSET);

					if (devl_in != null && !devl_in.isReady())
					{
						check_devices = true;
						AudioManagerHandler.this.m_sendStates = true;
						devl_in.setReady(true);
					}

					if (devl_out != null && devl_out != devl_in && !devl_out.isReady())
					{
						check_devices = true;
						AudioManagerHandler.this.m_sendStates = true;
						devl_out.setReady(true);
					}
				}
				else
				{
					if (AudioManagerHandler.this.removeInputDevice(AudioInDeviceType.BLUETOOTH_HEADSET))
						check_devices = true;
					if (AudioManagerHandler.this.removeOutputDevice(AudioOutDevice.BLUETOOTH_HEADSET))
						check_devices = true;
				}
				if (check_devices && AudioManagerHandler.this.m_sessionState != SessState.IDLE)
					AudioManagerHandler.this.checkSwitchDevices();
			}

			@Override
			public void onScoAudioChanged(boolean connected)
			{
				if (AudioManagerHandler.this.m_sessionState != SessState.IDLE)
					handleConnected(connected);
			}

			@Override
			public void onScoConnectTimeout()
			{
				if (AudioManagerHandler.this.m_sessionState != SessState.IDLE)
					handleConnected(false);
			}

			private final void gatherBtInfo(AudioDeviceDescriptor dest, BluetoothDeviceInfo info, BluetoothDevice btdevice)
			{
				if (info != null)
				{
					dest.description = info.getName();
					dest.setBluetoothInfo(info);
				}
			}

			/**
			 * Both SCO halves must be present together; one without the other throws. On connect,
			 * SCO routing is turned on and a starting output moves to running.
			 */
			private final void handleConnected(boolean connected)
			{
				final AudioDeviceDescriptor out_dev = AudioManagerHandler.this.adm.
						getDevice(AudioOutDevice.BLUETOOTH_HEADSET);
				final AudioDeviceDescriptor in_dev = AudioManagerHandler.this.adm.
						getDevice(AudioInDeviceType.BLUETOOTH_HEADSET);
				final boolean has_out = out_dev != null;
				final boolean has_in  = in_dev != null;

				if (has_out && has_in)
				{
					final boolean current_in = AudioManagerHandler.this.inDevExists() &&
											   AudioManagerHandler.this.m_sInput.device().equals(in_dev);
					final boolean current_out = AudioManagerHandler.this.outDevExists() &&
												AudioManagerHandler.this.m_sOutput.device().equals(out_dev);

					// On disconnect during a start while SCO is disconnecting, the headset is
					// restarted. Otherwise sessions on the headset are torn down: a start in
					// progress marks both halves failed, and a stop in progress is completed.
					if (connected)
					{
						AudioManagerHandler.this.mAudioManager.setBluetoothScoOn(true);
						processAudioStarted(in_dev, out_dev);
					}
					else
					{
						boolean run_check = true;

						if (current_out && AudioManagerHandler.this.m_sOutput.isStarting() &&
							AudioManagerHandler.this.m_bluetoothControl.isScoDisconnecting())
						{

							// on BT errors come see connected=false before connected=true
							// if we are disconnecting and still starting device,
							// we need to reconnect Output
							AudioManagerHandler.this.restartBluetoothHeadset();
						}
						else
						{
							if (current_in)
								AudioManagerHandler.this.destroyInputSession();

							if (current_out)
							{
								if (AudioManagerHandler.this.m_sOutput.isStopping())
								{
									onOutputStopped();
									run_check = false;
								}
								else
								{
									if (AudioManagerHandler.this.m_sOutput.isStarting())
									{
										out_dev.getOutParams().markFailed();
										if (out_dev.hasComplementary())
											out_dev.getComplementary().getInParams().markFailed();

										AudioManagerHandler.this.m_taskList.popTask(AudioDevTask.Action.STARTDEV);
									}
									AudioManagerHandler.this.destroyOutputSession(false);
								}
							}
						}
						if (run_check)
							AudioManagerHandler.this.checkSwitchDevices();
					}
				}
				else if (has_out != has_in)
				{
					throw new IllegalStateException(
					"Out BT " + has_out + ", inp. BT " + has_in);
				}
			}

			/**
			 * Finishes a stop: clears the output, pops its stop task and re-evaluates switching.
			 */
			private final void onOutputStopped()
			{
				AudioManagerHandler.this.clearOutputSession();
				AudioManagerHandler.this.m_taskList.popTask(AudioDevTask.Action.STOPDEV);
				AudioManagerHandler.this.checkSwitchDevices();
			}

			/**
			 * Acts only on a STARTING output. The recorder starts too only when in_dev is given
			 * (SCO). The head task is popped only if it is the start of the device that came up.
			 */
			private final void processAudioStarted(AudioDeviceDescriptor in_dev, AudioDeviceDescriptor out_dev)
			{
				if (AudioManagerHandler.this.m_sOutput.isStarting())
				{
					AudioManagerHandler.this.m_sOutput.stateRunning();

					AudioManagerHandler.this.startStreams(in_dev != null);

					final AudioDevTask task = AudioManagerHandler.this.m_taskList.getTask();
					if (task != null &&
						task.getAction() == AudioDevTask.Action.STARTDEV &&
						(task.isOutput() && out_dev.getId() == task.getDeviceId() ||
						 task.isInput() && in_dev != null && in_dev.getId() == task.getDeviceId()))
					{
						// current device started initiate next one
						AudioManagerHandler.this.m_taskList.popTask();
					}
					AudioManagerHandler.this.checkSwitchDevices();
				}
			}
		} // BluetoothEventListener
	}  // AudioManagerHandler
}
