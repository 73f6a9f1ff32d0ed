/*
 * Logging hook whose log method discards every message.
 */
package com.drarolia.burn.fingerprintlib;

public class FPLog {

	public static void log(String msg) {
	}

}
