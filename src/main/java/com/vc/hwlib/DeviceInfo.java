/*
 * Gathers device and hardware facts and formats them into diagnostic strings. Values come from
 * Build fields, system properties, /proc and /sys files, PackageManager features, and the app's
 * managers reached through App. getModeInfo and getFullInfo combine many of these helpers into
 * single reports, and getModeInfo expects the list that getHWCapabilities produces. The emulator
 * check and the NEON check cache their first answer in static fields, and DeviceFeatures is built
 * once on first use, so later changes in the underlying sources are not seen.
 */
package com.vc.hwlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.vc.app.App;
import com.vc.data.enums.AppState;
import com.vc.data.enums.DevicePefomanceMode;
import com.vc.hwlib.audio.AudioConfig;
import com.vc.interfaces.IConnectionChangesHandler;
import com.vc.utils.file.AppFilesHelper;
import com.vc.utils.file.ListFilesUtils;
import com.vc.utils.txt.AppName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class DeviceInfo {

	/**
	 * These three are read once, when the class initializes.
	 */
	public static final String DEVICE_PLATFORM = Build.BOARD;
	public static final String DEVICE_MODEL = Build.MODEL;
	public static final String DEVICE = Build.DEVICE;

	private static final String TAG = DeviceInfo.class.getSimpleName();
	private final static String GO_TO_NEXT_LINE = "\n";
	private static final boolean PRINT_LOG = false;

	/**
	 * Null until isNeonCPU first runs; after that it holds the cached answer.
	 */
	private static Boolean hasNeonCpuFeature;
	/**
	 * -1 means not yet computed; isEmulator then stores 0 or 1.
	 */
	private static int m_isEmulator = -1;

	public static final DevicePefomanceMode PERFOMANCE_MODE = DevicePefomanceMode.getDefault();

    public static String getAndroidBuildNumber(){
        String version = "";
        try {
            // Runs getprop as a child process and keeps only its first output line. readLine gives
            // null if the process prints nothing, and an IOException leaves the empty string.
            Process p = Runtime.getRuntime().exec(new String[]{"getprop", "ro.build.display.id"});
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            version = br.readLine();
            p.destroy();
        } catch (IOException e) {
        }
        return version;
    }

    /**
     * Returns the device model
     * @return String
     */
    public static String getDeviceModel() {
        return DEVICE_MODEL;
    }

    /**
     * Returns Device Manufacturer
     * @return String
     */
    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }
	
	/**
	 * Returns - Device has App/Default Camera Without Errors
	 * @return boolean
	 */
	public static boolean getDeviceAppCameraWithoutErrors() {		
		
		boolean goodCameraApp = false;
		
		if(Build.MANUFACTURER != null) {
			// A manufacturer containing Samsung or samsung gives false, and any other gives true.
			// A null manufacturer also gives false.
			goodCameraApp = ! (Build.MANUFACTURER.contains("Samsung") || Build.MANUFACTURER.contains("samsung"));
		}				
		
		return goodCameraApp;
	}

    public static String readCPUinfo() {
        return readInfo("/proc/cpuinfo");
    }
    
	public static String readCPUFrequencyCurrent() {
		return readInfo("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
	}

	public static String readCPUFrequencyMin() {
		return readInfo("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
	}

	public static String readCPUFrequencyMax() {
		return readInfo("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
	}

	public static int getNumCores() {
		try {
			final File dir = new File("/sys/devices/system/cpu/");
			// Pattern.matches must match the whole name, so entries cpu0 through cpu9 count while
			// cpufreq or cpuidle do not.
			final File[] files = dir.listFiles(new CpuFilter());
			return files.length;
		} catch (Exception e) {
			// listFiles returns null for an unreadable directory; the exception that follows lands
			// here and one core is assumed.
			return 1;
		}
	}

	private static class CpuFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			if (Pattern.matches("cpu[0-9]", pathname.getName())) {
				return true;
			}
			return false;
		}
	}

	private static String readInfo(final String path) {
		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();
		// A missing file yields an empty string instead of an exception.
		if (!new File(path).exists()) {
			return sb.toString();
		}
		try {
			String line;
			br = new BufferedReader(new FileReader(new File(path)));
			while ((line = br.readLine()) != null) {
				// Every line, including the last, gets a trailing newline. A file with lines a and
				// b gives a, newline, b, newline.
				sb.append(line).append(GO_TO_NEXT_LINE);
			}
			if (null!=br) br.close();
		} catch (IOException e) {
		}
		// On an IOException, whatever was read before the failure is returned.
		return sb.toString();
	}
	
	public static boolean isEmulator() {

		// Computed once; later calls reuse the score from the first call.
		if (m_isEmulator < 0) {

			int rating = 0;

			try {
				Class systemPropertyClazz = Class.forName("android.os.SystemProperties");
				// Reflection reaches SystemProperties.get, and a non-empty ro.kernel.qemu counts
				// double. Any failure, such as the class being unavailable, just skips this check.
				String qemu = (String)systemPropertyClazz.getMethod("get", String.class).invoke(systemPropertyClazz, "ro.kernel.qemu");

				if (qemu.length() > 0) {
					rating += 2;
				}
			} catch (Exception e) {
				// Ignore
			}

			final String product = Build.PRODUCT;

			// Each remaining group adds one point when any of its values match, so the total is at
			// most 9.
			if (((product.contains("sdk") && (product.equals("sdk")
					|| product.contains("_sdk") || product.contains("sdk_"))))
					|| Build.PRODUCT.equals("vbox86p")) {
				rating++;
			}
			if (Build.MANUFACTURER.equals("unknown")
					|| Build.MANUFACTURER.equals("Genymotion")) {
				rating++;
			}
			if (Build.BRAND.equals("generic")
					|| Build.BRAND.contains("generic_x86")) {
				rating++;
			}
			if (Build.DEVICE.equals("generic")
					|| Build.DEVICE.equals("generic_x86")
					|| Build.DEVICE.equals("vbox86p")) {
				rating++;
			}
			if (Build.MODEL.equals("sdk")
					|| Build.MODEL.equals("google_sdk")
					|| Build.MODEL.equals("Android SDK built for x86")) {
				rating++;
			}
			if (Build.HARDWARE.equals("goldfish")
					|| Build.HARDWARE.equals("vbox86")
					|| Build.HARDWARE.equals("ranchu")) {
				rating++;
			}
			if (Build.FINGERPRINT.contains("generic/sdk/generic")
					|| Build.FINGERPRINT.contains("generic_x86/sdk_x86/generic_x86")
					|| Build.FINGERPRINT.contains("generic/google_sdk/generic")
					|| Build.FINGERPRINT.contains("generic/vbox86p/vbox86p")) {
				rating++;
			}

			// A rating above 4 means it's an emulator.
			if (rating > 4) {
				// For example, the qemu property (2), hardware goldfish (1) and model sdk (1)
				// reach only 4 and store 0. A generic brand adds a fifth point and stores 1.
				m_isEmulator = 1;
			} else {
				m_isEmulator = 0;
			}

		}
		return (m_isEmulator > 0);
	}

	public static String isNeonCPUStr() {
		return isNeonCPU() ? "neon" : "no neon";
	}

	public static boolean isNeonCPU() {

		if (hasNeonCpuFeature == null) {

			BufferedReader br = null;
			String aLine;

			// Set to false before reading, so a missing file or a read error caches false and the
			// file is not read again.
			hasNeonCpuFeature = false;

			if (!new File("/proc/cpuinfo").exists()) {
				return hasNeonCpuFeature;
			}

			try {
				br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));

				while((aLine = br.readLine()) != null) {
					// A line counts only if it contains Features and neon with a space on each
					// side; the first such line ends the search.
					if (aLine != null && aLine.contains("Features") && aLine.contains(" neon ")) {
						hasNeonCpuFeature = true;
						break;
					}
				}

				if (null!=br) br.close();
			} catch (IOException e) {
				// Ignore
			}
		}

		return hasNeonCpuFeature;
	}

	private enum DeviceType {
		PHONE, TABLET
	}
	
	/**
	 * Feature snapshot taken from PackageManager once, on the first getDeviceFeatures call, so
	 * App's context must be available by then.
	 */
	public static class DeviceFeatures {

		public final DeviceType deviceType;
		public final boolean hasNeonCpu;
		public final boolean isEmulator;
		public final boolean hasTelephony;
		public final boolean hasTelephonyGSM;
		public final boolean hasTelephonyCDMA;
		public final boolean hasMicrophone;
		public final boolean hasBluetooth;

		private DeviceFeatures() {
			final PackageManager pm = App.getAppContext().getPackageManager();
			hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			hasTelephonyGSM = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
			hasTelephonyCDMA = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA);

			final boolean mobilePhone = hasTelephony || hasTelephonyGSM || hasTelephonyCDMA;
			// Any of the three telephony features makes the device a PHONE. Every other device,
			// including one with no telephony, is a TABLET.
			if(mobilePhone) deviceType = DeviceType.PHONE;
			else deviceType = DeviceType.TABLET;

			hasNeonCpu = isNeonCPU();
			// Fixed at false; isEmulator() is not consulted here.
			isEmulator = false;

			hasMicrophone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
			hasBluetooth = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
		}

		private static class SingletonHolder {
			public static final DeviceFeatures HOLDER_INSTANCE = new DeviceFeatures();
		}

		private static DeviceFeatures getInstance() {
			return SingletonHolder.HOLDER_INSTANCE;
		}
	}

	public static boolean isTabletDevice() {
		return getDeviceFeatures().deviceType == DeviceType.TABLET;
	}

	public static String getAudioPropertiesAsString() {
		final AudioConfig ac = AudioConfig.getInstance();
		App.getManagers().getHardware().getAudio();

		final int ec_mode = App.getManagers().getData().getPreferenceHolder().getEchoCancellerMode();
		// echo cancellation mode 2 prohibits AEC
		final boolean prohibit_aec = (ec_mode == 2);

		// For example, mode 2 with low latency on and professional audio off gives aec0 lowl:1
		// pro:0. Any mode other than 2 prints aec1.
		return "aec" + (prohibit_aec ? "0" : "1") + " lowl:"
				+ (ac.getSystemLowLatency() ? "1" : "0") + " pro:"
				+ (ac.getSystemProfessionalAudio() ? "1" : "0");
	}

	@SuppressWarnings("unused")
	public static String getLinkRate() {
		final WifiManager wm = (WifiManager) App.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wi = wm.getConnectionInfo();

		// Link speed from WifiInfo, formatted with the default locale, for example 72 Mbps.
		return String.format(Locale.getDefault(), "%d Mbps", wi.getLinkSpeed());
	}

	@SuppressWarnings("unused")
	public static String getPhone() {
		final TelephonyManager tm = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

		try {
			String phoneNumber = tm.getLine1Number();
			final int phoneType = tm.getPhoneType();

			// Only GSM or CDMA phones report their line number. Other phone types, a null number
			// and a SecurityException all produce the empty string.
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM
					|| phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
				// Phone type = PHONE_TYPE_GSM | PHONE_TYPE_CDMA
				/* Device primary phone number or "" otherwize */
			} else {
				phoneNumber = "";
			}

			return phoneNumber == null ? "" : phoneNumber;
		} catch (SecurityException e) {
			return "";
		}

	}

	/**
	 * hwCapabilities must hold at least three entries: the first is printed alone, the second in
	 * parentheses after video, and the third after that. A fourth is appended if present, and any
	 * beyond it are ignored. The JNI manager and the other app managers must already be set up.
	 */
	public static String getModeInfo(boolean addAudioCaptureProperties, List<String> hwCapabilities) {
		final StringBuilder builder = new StringBuilder();

		final String buildTime = App.getManagers().getAppLogic().getJniManager().GetLibraryBuild();
		final String libraryAbi = App.getManagers().getAppLogic().getJniManager().GetLibraryAbi();

		final String deviceAbi;

		// SUPPORTED_ABIS lists the preferred ABI first and exists only from Lollipop on. Older
		// releases fall back to CPU_ABI.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			deviceAbi = android.os.Build.SUPPORTED_ABIS[0];
		} else {
			deviceAbi = android.os.Build.CPU_ABI;
		}

		builder.append(AppName.formatVersion()).append(" ").append(libraryAbi).append(" (sys:");
		builder.append(deviceAbi).append("), ");

		// Newlines in the library build string become spaces so the report stays on one line.
		builder.append(buildTime.replace("\n", " "));

		builder.append(", server: ");
		builder.append(App.getManagers().getAppLogic().getJniManager().GetSID());
		builder.append(" (" +	App.getManagers().getAppLogic().getJniManager().GetServerAddress()+":"+	App.getManagers().getAppLogic().getJniManager().GetServerDefaultPort()+" " + getKeepAliveStatus() +")");
		
		builder.append(", ").append(hwCapabilities.get(0)).append(", video: (")
				.append(hwCapabilities.get(1)).append(") ").append(hwCapabilities.get(2));

		if (hwCapabilities.size() > 3) {
			builder.append(", ").append(hwCapabilities.get(3));
		}
		// In the crash report state, the audio, device type and connection parts are left out. The
		// version, server and capability parts remain.
		if (App.getAppState().get() != AppState.CRASH_REPORT) {
			builder.append(", audio: ").append(App.getManagers().getHardware().getAudio().getEngineType().toString());

			if (addAudioCaptureProperties) {
				builder.append(" ").append(getAudioPropertiesAsString());
			}
		
			builder.append(", device type: ");
		    builder.append(getDeviceFeatures().deviceType);

			builder.append(", connection type: ");
			builder.append(App.getManagers().getAppLogic().getCheckNetworkHelper().getAvailableNetworkName());
		}
		
		return builder.toString();
	}

	@SuppressWarnings({ "unused", "deprecation" })
	private static String getCamerasInfo() {
		return App.getManagers().getHardware().getVideo().getCameraManager().getStringCamerasInfo();
	}
	
	private static String getKeepAliveStatus() {
		IConnectionChangesHandler connectionChangesHandler = App.getManagers().getAppLogic().getConnectionChangesHandler();
		// Marker placed after the server address and port: ka+ when keep-alive is on, ka-
		// otherwise.
		if (connectionChangesHandler.isKeepAlive()) {
			return "ka+";
		}
		else return "ka-";
	}

	public static List<String> getHWCapabilities() {
		final String hwCapabilities = App.getManagers().getAppLogic().getJniManager().GetHardwareCapabilities();
		// The bar is quoted because split takes a regex, where | means alternation. Arrays.asList
		// is fixed-size, so the result is copied into an ArrayList to allow the removal below.
		final List<String> arrHwCaps = new ArrayList<String>(Arrays.asList(hwCapabilities.split(Pattern.quote("|"))));
		final int len = arrHwCaps.size();
		
		// split already drops trailing empty strings, but an empty input still yields one empty
		// element. Removing it makes an empty input give an empty list, while a|b|c gives [a, b,
		// c].
		if(len > 0 && arrHwCaps.get(len-1).isEmpty())
			arrHwCaps.remove(len-1);

		return arrHwCaps;
	}

	public static String getAndroidId() {
		return Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getWiFiMac() {
		final WifiManager wifiManager = (WifiManager) App.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	public static String getTelephonyDeviceId() {
		final TelephonyManager tm = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public static String getUname() {
		final StringBuffer sb = new StringBuffer();
		// Produces os.name, os.version, os.arch, the word Android and the release, separated by
		// single spaces.
		sb.append(System.getProperty("os.name")).append(" ");
		sb.append(System.getProperty("os.version")).append(" ");
		sb.append(System.getProperty("os.arch")).append(" ");
		sb.append("Android") .append(" ");
		sb.append(android.os.Build.VERSION.RELEASE);
		return sb.toString();
	}

	public static String getAbi() {
		final StringBuffer sb = new StringBuffer();
		// The result reads abi: with the primary ABI, then abi-2: with the secondary one, both
		// taken from the legacy Build fields.
		sb.append("abi:") .append(Build.CPU_ABI).append(" ");
		sb.append("abi-2:").append(Build.CPU_ABI2);
		return sb.toString();
	}

	public static String getOpenGl() {
		final StringBuffer sb = new StringBuffer();
		return "" + sb.toString();
	}
	
	public static String getFullInfo() {
	    final StringBuilder fullInfo = new StringBuilder();	
		// Each section is a label line followed by its value. cpuinfo already ends in a newline,
		// so a blank line follows it, and the report ends with a listing of the app directory.
		fullInfo.append("sys_conf:").append(GO_TO_NEXT_LINE);
		fullInfo.append(getUname()).append(GO_TO_NEXT_LINE);
		fullInfo.append("/proc/cpuinfo:").append(GO_TO_NEXT_LINE);										
		fullInfo.append(readCPUinfo()).append(GO_TO_NEXT_LINE);					
		fullInfo.append("Architecture:").append(GO_TO_NEXT_LINE);
		fullInfo.append(getAbi()).append(GO_TO_NEXT_LINE);
	    fullInfo.append("Manufacturer:").append(GO_TO_NEXT_LINE);
	    fullInfo.append(getDeviceManufacturer()).append(GO_TO_NEXT_LINE);
	    fullInfo.append("OEM name:").append(GO_TO_NEXT_LINE);
	    fullInfo.append(DEVICE_MODEL).append(GO_TO_NEXT_LINE);
	    fullInfo.append("Platform name:").append(GO_TO_NEXT_LINE);
		fullInfo.append(DEVICE_PLATFORM).append(GO_TO_NEXT_LINE).append("Device name:").append(GO_TO_NEXT_LINE);
		fullInfo.append(DEVICE).append(GO_TO_NEXT_LINE);
	    fullInfo.append(GO_TO_NEXT_LINE);
	    fullInfo.append("Files listing:").append(GO_TO_NEXT_LINE);									
		fullInfo.append(ListFilesUtils.listFiles(AppFilesHelper.getAppDir()));
		return fullInfo.toString();
	}
	
	public static DeviceFeatures getDeviceFeatures() {
		// The first call triggers the one-time feature scan.
		return DeviceFeatures.getInstance();
	}

    public static void printFeaturesAndSharedLibraries() {
        final PackageManager pm = App.getAppContext().getPackageManager();
        pm.getSystemSharedLibraryNames();
        pm.getSystemAvailableFeatures();
    }
}
