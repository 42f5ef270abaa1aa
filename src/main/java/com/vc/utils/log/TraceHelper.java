package com.vc.utils.log;

import android.util.Log;

/**
 * Debug traces naming the class and method that asked for them.
 */
public class TraceHelper {
	private static final String TAG = TraceHelper.class.getSimpleName();

	public static void print() {
		print("");
	}

	public static void print(String msg) {
		Log.d(TAG, getCaller() + " " + msg);
	}

	public static void printTraceMethodName() {
		print("");
	}

	public static void printTraceMethodName(boolean print) {
		if (print) {
			print("");
		}
	}

	public static void printTraceMethodName(String msg) {
		print(msg);
	}

	public static void printTraceMethodNameIfNeed() {
		print("");
	}

	/**
	 * The first frame on the stack outside this class and Thread, as "Class.method".
	 */
	private static String getCaller() {
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			String className = element.getClassName();
			if (!className.equals(TraceHelper.class.getName()) && !className.equals(Thread.class.getName())) {
				return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName();
			}
		}
		return "";
	}
}
