/*
 * Listing depends on the ftdi.samples property, not on attached USB devices as in the FTDI driver,
 * and getInstance never throws.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stands in for the FTDI D2xx driver's D2xxManager (d2xx.jar), which lists and opens the FTDI
 * USB devices. Here the system property "ftdi.samples" names a file of pulse samples (one
 * unsigned byte each): with it one device is listed, whose reads stream that file; without it
 * none. The system property "ftdi.serial" gives that device's EEPROM serial number.
 */
public class D2xxManager {

	public static class D2xxException extends IOException {
	}

	private static D2xxManager instance;

	public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
		if (instance == null)
			instance = new D2xxManager();
		return instance;
	}

	public int createDeviceInfoList(Context context) {
		String samples = System.getProperty("ftdi.samples");
		return samples != null && new File(samples).isFile() ? 1 : 0;
	}

	/** Like the driver, null when no device is listed at that index or it cannot be opened. */
	public FT_Device openByIndex(Context context, int index) {
		if (index < 0 || index >= createDeviceInfoList(context))
			return null;
		try {
			return new FT_Device(Files.readAllBytes(new File(System.getProperty("ftdi.samples")).toPath()),
					System.getProperty("ftdi.serial"));
		} catch (IOException e) {
			return null;
		}
	}
}
