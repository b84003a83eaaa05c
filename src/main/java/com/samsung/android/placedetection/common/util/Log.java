/*
 * Static logging facade. Each level method puts the caller's tag and method name into the message,
 * sends it to Android logcat under one fixed tag, and passes the same text to every registered
 * LogMessenger. A second flag routes messages to writeToFile. Both flags and the messenger map are
 * static and shared by every caller.
 */
package com.samsung.android.placedetection.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Log {
	public static final String VERSION = " v1.0.34 ";
	/**
	 * Every logcat line uses this one tag; the caller's own tag goes into the message text
	 * instead.
	 */
	private static final String TAG = "PlaceDetection" + VERSION;
	private static boolean mWritetoLogcat = true;
	private static boolean mWritetoFile = false;

	/**
	 * Keyed by id, so adding a messenger with an id already present replaces the earlier one.
	 */
	private static HashMap<String, LogMessenger> mLogMessengerStorage = new HashMap<String, LogMessenger>();

	public static final void setLog(boolean b) {
		Log.mWritetoLogcat = b;
	}

	public static final void setLogToFile(boolean b) {
		Log.mWritetoFile = b;
	}

	public static void addMessenger(String id, LogMessenger messenger) {
		mLogMessengerStorage.put(id, messenger);
	}

	public static void removeMessenger(String id) {
		mLogMessengerStorage.remove(id);
	}

	public static final void v(String tag, String msg) {
		if (mWritetoLogcat) {
			msg = getMessage(tag, msg);
			android.util.Log.v(TAG, msg);
		}

		// msg was reassigned above, so this branch gets the prefixed text when logcat is on and
		// the raw text when it is off; messengers are reached only through getMessage, so they see
		// nothing while logcat is off.
		if (mWritetoFile) {
			writeToFile("v", msg);
		}
	}

	public static final void e(String tag, String msg) {
		if (mWritetoLogcat) {
			msg = getMessage(tag, msg);
			android.util.Log.e(TAG, msg);
		}

		if (mWritetoFile) {
			writeToFile("e", msg);
		}
	}

	public static final void e(String tag, String msg, Exception e) {
		if (mWritetoLogcat) {
			msg = getMessage(tag, msg);
			// The exception reaches logcat only; the file branch gets just the message.
			android.util.Log.e(TAG, msg, e);
		}

		if (mWritetoFile) {
			writeToFile("e", msg);
		}
	}

	public static final void w(String tag, String msg) {
		if (mWritetoLogcat) {
			msg = getMessage(tag, msg);
			android.util.Log.w(TAG, msg);
		}

		if (mWritetoFile) {
			writeToFile("w", msg);
		}
	}

	public static final void d(String tag, String msg) {
		if (mWritetoLogcat) {
			msg = getMessage(tag, msg);
			android.util.Log.d(TAG, msg);
		}

		if (mWritetoFile) {
			writeToFile("d", msg);
		}
	}

	public static final void i(String tag, String msg) {
		if (mWritetoLogcat) {
			msg = getMessage(tag, msg);
			android.util.Log.i(TAG, msg);
		}

		if (mWritetoFile) {
			writeToFile("i", msg);
		}
	}

	public static final void f(String tag, String msg) {
		if (mWritetoFile) {
			writeToFile("f", msg);
		}
	}

	// Prefixes the message with the tag and the name of the calling log method's caller,
	// and forwards it to all registered messengers.
	private static String getMessage(String tag, String msg) {
		// Index 2 skips getMessage and the level method, so getMessage must be called directly
		// from a level method for the name to be right. Example: tag DatabaseFile, caller
		// exportAsPlainDB and msg Exporting give "[DatabaseFile::exportAsPlainDB] Exporting".
		String method = new Exception().fillInStackTrace().getStackTrace()[2]
				.getMethodName();
		msg = "[" + tag + "::" + method + "] " + msg;
		if (mLogMessengerStorage != null) {
			Set<Map.Entry<String, LogMessenger>> eventSet = mLogMessengerStorage
					.entrySet();
			for (Map.Entry<String, LogMessenger> event : eventSet) {
				event.getValue().log(msg);
			}
		}
		return msg;
	}

	private static void writeToFile(String type, String text) {
	}
}
