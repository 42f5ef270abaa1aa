package com.vc.hwlib.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.vc.app.App;

/**
 * Follows the Bluetooth headset (calls, through SCO audio) and A2DP (media) devices from the
 * system's broadcasts, and starts and stops SCO audio. Every event reaches the listener on the
 * looper given to start, and the state is read there.
 */
public class BluetoothHelper {
	private static final String TAG = BluetoothHelper.class.getSimpleName();

	/**
	 * How long SCO audio may take to connect before onScoConnectTimeout.
	 */
	private static final long SCO_CONNECT_TIMEOUT = 10000L;

	public interface IBluetoothEventListener {
		void onA2dpStateChanged(boolean available, BluetoothDeviceInfo info, BluetoothDevice btdevice);

		void onA2dpAudioChanged(boolean connected);

		void onScoStateChanged(boolean available, BluetoothDeviceInfo info, BluetoothDevice btdevice);

		void onScoAudioChanged(boolean connected);

		void onScoConnectTimeout();
	}

	private final AudioManager mAudioManager;
	private BluetoothAdapter mAdapter;
	private Handler mHandler;
	private IBluetoothEventListener mListener;

	private int mHeadsetState = BluetoothProfile.STATE_DISCONNECTED;
	private int mA2dpState = BluetoothProfile.STATE_DISCONNECTED;
	private boolean mA2dpPlaying = false;
	private boolean mScoConnected = false;
	private boolean mScoConnecting = false;
	private boolean mScoDisconnecting = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action))
				onHeadsetState(state, device);
			else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action))
				onA2dpState(state, device);
			else if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(action))
				onA2dpPlaying(state == BluetoothA2dp.STATE_PLAYING);
			else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action))
				onScoAudioState(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
						AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
		}
	};

	private final Runnable mScoTimeout = new Runnable() {
		@Override
		public void run() {
			mScoConnecting = false;
			mAudioManager.stopBluetoothSco();
			mListener.onScoConnectTimeout();
		}
	};

	public BluetoothHelper(AudioManager audioManager) {
		mAudioManager = audioManager;
	}

	/**
	 * Without a Bluetooth adapter nothing is followed. Devices connected before the start send no
	 * broadcast, so their profiles' states are read once.
	 */
	public void start(Looper looper, IBluetoothEventListener listener) {
		mListener = listener;
		mHandler = new Handler(looper);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter == null)
			return;

		final IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		App.getAppContext().registerReceiver(mReceiver, filter, null, mHandler);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onHeadsetState(mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET), null);
				onA2dpState(mAdapter.getProfileConnectionState(BluetoothProfile.A2DP), null);
			}
		});
	}

	public void stop() {
		if (isRunning())
			App.getAppContext().unregisterReceiver(mReceiver);
		mHandler.removeCallbacksAndMessages(null);
		mAdapter = null;
	}

	public boolean isRunning() {
		return mAdapter != null;
	}

	/**
	 * False while a profile is connecting or disconnecting.
	 */
	public boolean profilesSettled() {
		return !isChanging(mHeadsetState) && !isChanging(mA2dpState);
	}

	public boolean isScoExists() {
		return mHeadsetState == BluetoothProfile.STATE_CONNECTED;
	}

	public boolean isA2dpExists() {
		return mA2dpState == BluetoothProfile.STATE_CONNECTED;
	}

	/**
	 * Whether A2DP is streaming.
	 */
	public boolean isA2dpConnected() {
		return mA2dpPlaying;
	}

	public boolean isScoConnected() {
		return mScoConnected;
	}

	public boolean isScoConnecting() {
		return mScoConnecting;
	}

	public boolean isScoDisconnecting() {
		return mScoDisconnecting;
	}

	/**
	 * False when the system can't route SCO audio outside a phone call. The connection is reported
	 * by onScoAudioChanged, or by onScoConnectTimeout.
	 */
	public boolean startSco() {
		if (!mAudioManager.isBluetoothScoAvailableOffCall())
			return false;
		mScoConnecting = true;
		mAudioManager.startBluetoothSco();
		mHandler.postDelayed(mScoTimeout, SCO_CONNECT_TIMEOUT);
		return true;
	}

	/**
	 * A link that is up or connecting stays disconnecting until the system reports it down.
	 */
	public void stopSco() {
		mHandler.removeCallbacks(mScoTimeout);
		mScoDisconnecting = mScoDisconnecting || mScoConnected || mScoConnecting;
		mScoConnected = false;
		mScoConnecting = false;
		mAudioManager.setBluetoothScoOn(false);
		mAudioManager.stopBluetoothSco();
	}

	private static boolean isChanging(int state) {
		return state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_DISCONNECTING;
	}

	private static BluetoothDeviceInfo getInfo(BluetoothDevice device) {
		return device != null ? new BluetoothDeviceInfo(device) : null;
	}

	private void onHeadsetState(int state, BluetoothDevice device) {
		final boolean was = isScoExists();
		mHeadsetState = state;
		if (was != isScoExists())
			mListener.onScoStateChanged(isScoExists(), getInfo(device), device);
	}

	private void onA2dpState(int state, BluetoothDevice device) {
		final boolean was = isA2dpExists();
		mA2dpState = state;
		if (was != isA2dpExists())
			mListener.onA2dpStateChanged(isA2dpExists(), getInfo(device), device);
	}

	private void onA2dpPlaying(boolean playing) {
		if (mA2dpPlaying != playing) {
			mA2dpPlaying = playing;
			mListener.onA2dpAudioChanged(playing);
		}
	}

	/**
	 * A link going down is reported while isScoDisconnecting still tells whether it was being
	 * stopped. A down state with no link up, starting or stopping is not ours and is ignored.
	 */
	private void onScoAudioState(int state) {
		switch (state) {
		case AudioManager.SCO_AUDIO_STATE_CONNECTED:
			mHandler.removeCallbacks(mScoTimeout);
			mScoConnected = true;
			mScoConnecting = false;
			mListener.onScoAudioChanged(true);
			break;

		case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
			if (mScoConnected || mScoConnecting || mScoDisconnecting) {
				mHandler.removeCallbacks(mScoTimeout);
				mScoConnected = false;
				mScoConnecting = false;
				mListener.onScoAudioChanged(false);
				mScoDisconnecting = false;
			}
			break;

		default:
			break;
		}
	}
}
