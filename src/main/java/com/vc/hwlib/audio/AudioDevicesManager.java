package com.vc.hwlib.audio;

import android.media.AudioManager;
import android.os.Handler;

import com.vc.data.enums.AudioInDeviceType;
import com.vc.data.enums.AudioOutDevice;
import com.vc.data.enums.HeadsetType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The list of audio devices a call can use, one entry per direction (see AudioDeviceDescriptor),
 * ranked: Bluetooth headset, wired, Bluetooth headphones, then the built-in speakers and
 * microphone. Of the two built-in speakers the speakerphone comes first, and the earpiece (the
 * quiet speaker) while a face is near.
 */
public class AudioDevicesManager {
	private static final String TAG = AudioDevicesManager.class.getSimpleName();

	public interface IDevicesListEventListener {
		/**
		 * Devices to add (or update) and to remove, applied on the handler's thread.
		 */
		void applyDevListDifference(List<AudioDeviceDescriptor> add, List<AudioDeviceDescriptor> remove);

		void notifyDevlistObservers(int old_dev_id, AudioDeviceDescriptor new_dev);
	}

	public enum DeviceFilterFlags {
		/**
		 * Only devices without a complementary.
		 */
		NONCOMPLEMENTARY,
		/**
		 * The two built-in speakers count as one, so one never follows the other.
		 */
		SAME_EMBD_SPEAKER
	}

	/**
	 * Picks devices of one direction (0 input, 1 output) after the device with next_after_dev_id,
	 * or from the top when that is -1.
	 */
	public static class DeviceFilter {
		public final int direction;
		public int next_after_dev_id;
		public final DeviceFilterFlags flags;

		public DeviceFilter(int direction) {
			this(direction, -1, null);
		}

		public DeviceFilter(int direction, int next_after_dev_id, DeviceFilterFlags flags) {
			this.direction = direction;
			this.next_after_dev_id = next_after_dev_id;
			this.flags = flags;
		}
	}

	/**
	 * Keeps a device of its direction that ranks above the session's, until it is taken or
	 * cleared.
	 */
	public class BetterDevice {
		private final int mDirection;
		private AudioDeviceDescriptor mBest = null;

		public BetterDevice(int direction) {
			mDirection = direction;
		}

		public void update(AudioSession sess, AudioDeviceDescriptor dev) {
			if (mAutoSwitch && isDirection(dev, mDirection)
					&& (sess == null || rank(dev) < rank(sess.device())))
				mBest = dev;
		}

		/**
		 * Null when the kept device left the list or is the session's own.
		 */
		public AudioDeviceDescriptor getBestDevice(AudioSession sess) {
			if (mBest == null || getDevice(mBest.getId()) != mBest || (sess != null && sess.device() == mBest))
				return null;
			return mBest;
		}

		public void clear() {
			mBest = null;
		}
	}

	public final AtomicBoolean mFaceProximity = new AtomicBoolean(false);
	public final AtomicReference<HeadsetType> mWiredHeadset = new AtomicReference<>(HeadsetType.NONEXISTENT);

	private final List<AudioDeviceDescriptor> mDevices = new ArrayList<>();
	private final Handler mHandler;
	private final IDevicesListEventListener mListener;
	private final boolean mAutoSwitch;
	private int mNextId = 0;

	private AudioDevicesManager(Handler handler, IDevicesListEventListener listener, boolean autoSwitch) {
		mHandler = handler;
		mListener = listener;
		mAutoSwitch = autoSwitch;
	}

	/**
	 * The list starts with the built-in devices, and a headset the system reports plugged in.
	 * autoSwitch lets BetterDevice keep devices.
	 */
	public static AudioDevicesManager create(AudioManager am, Handler handler,
			IDevicesListEventListener listener, boolean autoSwitch) {
		final AudioDevicesManager adm = new AudioDevicesManager(handler, listener, autoSwitch);
		for (AudioDeviceDescriptor dev : getBuiltInDevices())
			adm.addDevice(dev);
		if (am.isWiredHeadsetOn()) {
			adm.mWiredHeadset.set(HeadsetType.HEADSET);
			adm.addDevice(new AudioDeviceDescriptor(AudioInDeviceType.WIRED_HEADSET, AudioOutDevice.WIRED_HEADSET));
		}
		return adm;
	}

	private static List<AudioDeviceDescriptor> getBuiltInDevices() {
		final List<AudioDeviceDescriptor> list = new ArrayList<>();
		list.add(new AudioDeviceDescriptor(AudioOutDevice.SPEAKERPHONE));
		list.add(new AudioDeviceDescriptor(AudioOutDevice.QUIET_SPEAKER));
		list.add(new AudioDeviceDescriptor(AudioInDeviceType.MICROPHONE));
		return list;
	}

	/**
	 * Built-in devices missing from the list or made invalid are handed, new, to the listener on
	 * the handler's thread.
	 */
	public void initDevicesList() {
		final List<AudioDeviceDescriptor> add = new ArrayList<>();
		for (AudioDeviceDescriptor dev : getBuiltInDevices()) {
			final int direction = dev.isOutput() ? 1 : 0;
			final AudioDeviceDescriptor exists = getSimilarDevice(direction, dev);
			if (exists == null || getParams(exists, direction).isInvalid())
				add.add(dev);
		}
		if (!add.isEmpty()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.applyDevListDifference(add, null);
				}
			});
		}
	}

	private static boolean isDirection(AudioDeviceDescriptor dev, int direction) {
		return direction == 1 ? dev.isOutput() : dev.isInput();
	}

	private static AudioDeviceParams getParams(AudioDeviceDescriptor dev, int direction) {
		return direction == 1 ? dev.getOutParams() : dev.getInParams();
	}

	private static boolean isBuiltInSpeaker(AudioDeviceDescriptor dev) {
		return dev.getTypeOut() == AudioOutDevice.SPEAKERPHONE || dev.getTypeOut() == AudioOutDevice.QUIET_SPEAKER;
	}

	/**
	 * Lower is better; the two built-in speakers rank the same.
	 */
	private static int rank(AudioDeviceDescriptor dev) {
		if (dev.getTypeOut() == AudioOutDevice.BLUETOOTH_HEADSET || dev.getTypeIn() == AudioInDeviceType.BLUETOOTH_HEADSET)
			return 0;
		if (dev.getTypeOut() == AudioOutDevice.WIRED_HEADSET || dev.getTypeOut() == AudioOutDevice.WIRED_HEADPHONES
				|| dev.getTypeIn() == AudioInDeviceType.WIRED_HEADSET)
			return 1;
		if (dev.getTypeOut() == AudioOutDevice.BLUETOOTH_HEADPHONES)
			return 2;
		return 3;
	}

	/**
	 * The entries of a direction, best first.
	 */
	public List<AudioDeviceDescriptor> getDevicesList(int direction) {
		final List<AudioDeviceDescriptor> list = new ArrayList<>();
		synchronized (mDevices) {
			for (AudioDeviceDescriptor dev : mDevices)
				if (isDirection(dev, direction))
					list.add(dev);
		}
		final boolean faceNear = mFaceProximity.get();
		Collections.sort(list, new Comparator<AudioDeviceDescriptor>() {
			@Override
			public int compare(AudioDeviceDescriptor d1, AudioDeviceDescriptor d2) {
				return order(d1, faceNear) - order(d2, faceNear);
			}
		});
		return list;
	}

	private static int order(AudioDeviceDescriptor dev, boolean faceNear) {
		final boolean second = isBuiltInSpeaker(dev)
				&& (dev.getTypeOut() == AudioOutDevice.QUIET_SPEAKER) != faceNear;
		return rank(dev) * 2 + (second ? 1 : 0);
	}

	/**
	 * The first device after next_after_dev_id, in rank order and round the end, that the filter
	 * lets through: the device itself when no other does, null when none does.
	 */
	public AudioDeviceDescriptor getNextDevice(DeviceFilter filter) {
		final List<AudioDeviceDescriptor> list = getDevicesList(filter.direction);
		final AudioDeviceDescriptor after = getDevice(filter.next_after_dev_id);
		final int start = list.indexOf(after) + 1;
		for (int i = 0; i < list.size(); i++) {
			final AudioDeviceDescriptor dev = list.get((start + i) % list.size());
			if (filter.flags == DeviceFilterFlags.NONCOMPLEMENTARY && dev.hasComplementary())
				continue;
			if (filter.flags == DeviceFilterFlags.SAME_EMBD_SPEAKER && after != null && dev != after
					&& isBuiltInSpeaker(dev) && isBuiltInSpeaker(after))
				continue;
			return dev;
		}
		return null;
	}

	public AudioDeviceDescriptor getDevice(int id) {
		synchronized (mDevices) {
			for (AudioDeviceDescriptor dev : mDevices)
				if (dev.getId() == id)
					return dev;
		}
		return null;
	}

	public AudioDeviceDescriptor getDevice(AudioOutDevice type) {
		synchronized (mDevices) {
			for (AudioDeviceDescriptor dev : mDevices)
				if (dev.getTypeOut() == type)
					return dev;
		}
		return null;
	}

	public AudioDeviceDescriptor getDevice(AudioInDeviceType type) {
		synchronized (mDevices) {
			for (AudioDeviceDescriptor dev : mDevices)
				if (dev.getTypeIn() == type)
					return dev;
		}
		return null;
	}

	public AudioDeviceDescriptor getDeviceByUuid(String uuid) {
		synchronized (mDevices) {
			for (AudioDeviceDescriptor dev : mDevices)
				if (dev.getUuid().equals(uuid))
					return dev;
		}
		return null;
	}

	/**
	 * The entry of the same type in that direction.
	 */
	public AudioDeviceDescriptor getSimilarDevice(int direction, AudioDeviceDescriptor dev) {
		return direction == 1 ? getDevice(dev.getTypeOut()) : getDevice(dev.getTypeIn());
	}

	/**
	 * The wired headset's or headphones' output entry.
	 */
	public AudioDeviceDescriptor getWiredDevice() {
		final AudioDeviceDescriptor dev = getDevice(AudioOutDevice.WIRED_HEADSET);
		return dev != null ? dev : getDevice(AudioOutDevice.WIRED_HEADPHONES);
	}

	public boolean isHeadsetPresent() {
		return getWiredDevice() != null || getDevice(AudioOutDevice.BLUETOOTH_HEADSET) != null;
	}

	/**
	 * Lists the device, as two complementary entries when it has both directions, and returns
	 * its output entry, or its input entry when it has no output.
	 */
	public AudioDeviceDescriptor addDevice(AudioDeviceDescriptor dev) {
		final AudioDeviceDescriptor out = dev.isOutput() ? newEntry(new AudioDeviceDescriptor(dev.getTypeOut()), dev) : null;
		final AudioDeviceDescriptor in = dev.isInput() ? newEntry(new AudioDeviceDescriptor(dev.getTypeIn()), dev) : null;
		if (out != null && in != null) {
			out.setComplementary(in);
			in.setComplementary(out);
		}
		return out != null ? out : in;
	}

	private AudioDeviceDescriptor newEntry(AudioDeviceDescriptor entry, AudioDeviceDescriptor dev) {
		entry.description = dev.description;
		entry.setBluetoothInfo(dev.getBluetoothInfo());
		entry.setReady(dev.isReady());
		synchronized (mDevices) {
			entry.setId(mNextId++);
			mDevices.add(entry);
		}
		mListener.notifyDevlistObservers(-1, entry);
		return entry;
	}

	public boolean removeDevice(int id) {
		final AudioDeviceDescriptor dev = getDevice(id);
		if (dev == null)
			return false;
		synchronized (mDevices) {
			mDevices.remove(dev);
		}
		mListener.notifyDevlistObservers(id, null);
		return true;
	}

	/**
	 * Entries of the direction that are not invalid.
	 */
	public int getValidDevicesCount(int direction) {
		int count = 0;
		for (AudioDeviceDescriptor dev : getDevicesList(direction))
			if (!getParams(dev, direction).isInvalid())
				count++;
		return count;
	}

	/**
	 * Every entry's parameters are checked again at their next use.
	 */
	public void resetCheckState() {
		synchronized (mDevices) {
			for (AudioDeviceDescriptor dev : mDevices)
				dev.resetCheckState();
		}
	}
}
