/*
 * Holds the latest battery snapshot for the app. Callers pass battery broadcast extras to update,
 * which builds an immutable BatteryState and swaps it into an AtomicReference. getState returns
 * the snapshot set last, or the shared default until the first non-null update. BatteryState falls
 * back to -1 for missing integer extras and derives charging, Celsius temperature and percentage
 * from the raw stored values. getInstance returns a lazily created shared instance.
 */
package com.vc.hwlib;

import android.os.BatteryManager;
import android.os.Bundle;

import com.vc.interfaces.IBatteryHelper;

import java.util.concurrent.atomic.AtomicReference;

public class BatteryHelper implements IBatteryHelper {

	private final static String TAG = BatteryHelper.class.getSimpleName();
	private final static boolean PRINT_LOG = false;

	/**
	 * Immutable snapshot: every field is final, so one instance can be handed to many readers
	 * without copying.
	 */
	public static final class BatteryState {

		/**
		 * Default battery state.
		 */
		public static final BatteryState DEFAULT_STATE = new BatteryState();

		/**
		 * Fallback for integer extras absent from the bundle, and the icon value of the default
		 * state.
		 */
		private static final int UNKNOWN = -1;

		private static final boolean DEFAULT_BATTERY_PRESENT = true;
		private static final int DEFAULT_SCALE = 100;
		private static final int DEFAULT_VOLTAGE = 5000;
		private static final int DEFAULT_LEVEL = 100;
		private static final String DEFAULT_TECHNOLOGY = "Li-ion";
		private static final int DEFAULT_TEMPERATURE = 300;

		private final int mHealth;
		private final int mIconSmall;
		private final int mLevel;
		private final int mPlugged;
		private final boolean mPresent;
		private final int mScale;
		private final int mStatus;
		private final String mTechnology;
		private final int mTemperature;
		private final int mVoltage;

		/**
		 * Creates battery state from Intent's extras.
		 *
		 * @param extras
		 *            not <code>null</code>
		 */
		public BatteryState(final Bundle extras) {
			mHealth = extras.getInt(BatteryManager.EXTRA_HEALTH, UNKNOWN);
			mIconSmall = extras.getInt(BatteryManager.EXTRA_ICON_SMALL, UNKNOWN);
			mLevel = extras.getInt(BatteryManager.EXTRA_LEVEL, UNKNOWN);
			mPlugged = extras.getInt(BatteryManager.EXTRA_PLUGGED, UNKNOWN);
			// getBoolean defaults to false, so a bundle without the present extra reports no
			// battery, unlike the default state.
			mPresent = extras.getBoolean(BatteryManager.EXTRA_PRESENT);
			mScale = extras.getInt(BatteryManager.EXTRA_SCALE, UNKNOWN);
			mStatus = extras.getInt(BatteryManager.EXTRA_STATUS, UNKNOWN);
			// Null when the technology extra is absent.
			mTechnology = extras.getString(BatteryManager.EXTRA_TECHNOLOGY);
			mTemperature = extras.getInt(BatteryManager.EXTRA_TEMPERATURE, UNKNOWN);
			mVoltage = extras.getInt(BatteryManager.EXTRA_VOLTAGE, UNKNOWN);
		}

		/**
		 * Creates default battery state.
		 */
		public BatteryState() {
			mHealth = BatteryManager.BATTERY_HEALTH_GOOD;
			mIconSmall = UNKNOWN;
			mLevel = DEFAULT_LEVEL;
			mPlugged = BatteryManager.BATTERY_PLUGGED_USB;
			mPresent = DEFAULT_BATTERY_PRESENT;
			mScale = DEFAULT_SCALE;
			mStatus = BatteryManager.BATTERY_STATUS_FULL;
			mTechnology = DEFAULT_TECHNOLOGY;
			mTemperature = DEFAULT_TEMPERATURE;
			mVoltage = DEFAULT_VOLTAGE;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("BatteryState [health=");
			builder.append(mHealth);
			builder.append(", iconSmall=");
			builder.append(mIconSmall);
			builder.append(", level=");
			builder.append(mLevel);
			builder.append(", plugged=");
			builder.append(mPlugged);
			builder.append(", present=");
			builder.append(mPresent);
			builder.append(", scale=");

			builder.append(mScale);
			builder.append(", status=");
			builder.append(mStatus);
			builder.append(", technology=");
			builder.append(mTechnology);
			builder.append(", temperature=");
			builder.append(mTemperature);
			builder.append(", voltage=");
			builder.append(mVoltage);
			builder.append("]");
			return builder.toString();
		}

		public boolean isCharging() {
			// Full, as the default state sets, counts as charging, so the default state reports
			// charging.
			return mStatus == BatteryManager.BATTERY_STATUS_CHARGING || mStatus == BatteryManager.BATTERY_STATUS_FULL;
		}

		/**
		 * Returns battery temperature.
		 *
		 * @return temperature of the battery in degrees Celsius.
		 */
		public int getTemperature() {
			// The raw value is in tenths of a degree, and integer division truncates: 300 gives 30
			// and 257 gives 25.
			return mTemperature / 10;
		}

		/**
		 * Returns { @value BatteryManager.EXTRA_LEVEL } * 100 /
		 * BatteryManager.EXTRA_SCALE .
		 *
		 * @return Battery capacity percentage.
		 */
		public int batteryPercentage() {
			// Float math keeps the fraction before the cast. Level 50 with scale 200 gives 25, and
			// the default 100/100 gives 100. If both extras are missing, -1/-1 also gives 100.
			return (int) (100.0f * mLevel / mScale);
		}
	}

	/**
	 * Batter state holder
	 */
	private final AtomicReference<BatteryState> mState;

	public BatteryHelper() {
		// Starts at the shared default, so getState never returns null, even before any update.
		mState = new AtomicReference<BatteryHelper.BatteryState>(BatteryState.DEFAULT_STATE);
	}

	public static BatteryHelper getInstance() {
		// The holder class loads on the first call here and creates the instance once. The
		// constructor stays public, so other instances keep their own separate state.
		return SingletonHolder.HOLDER_INSTANCE;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void configureManager() {
	}

	@Override
	public void startManager() {
	}

	@Override
	public void stopManager() {
	}

	@Override
	public void update(final Bundle extras) {
		// A null bundle leaves the previous snapshot in place.
		if (extras == null) {
			return;
		}
		// Replacing the whole object in one atomic set means a concurrent getState sees either the
		// old snapshot or the new one, never a mix of fields.
		mState.set(new BatteryState(extras));
	}

	@Override
	public BatteryState getState() {
		return mState.get();
	}

	private static class SingletonHolder {
		public static final BatteryHelper HOLDER_INSTANCE = new BatteryHelper();
	}
}
