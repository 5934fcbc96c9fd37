/*
 * The UART setters ignore their arguments and only report whether the device is open, whereas the
 * FTDI driver programs the chip with them.
 */
package com.ftdi.j2xx;

import android.os.SystemClock;

/**
 * Stands in for the FTDI D2xx driver's FT_Device (d2xx.jar), an opened FTDI USB device. This
 * device streams the sample file it was opened with at 250 samples a second, timed by
 * SystemClock.uptimeMillis() from the moment it was opened; the UART settings are accepted
 * while it is open.
 */
public class FT_Device {
	private static final int SAMPLE_RATE = 250;

	private final byte[] samples;
	private final String serialNumber;
	private final long openedAt = SystemClock.uptimeMillis();
	private int readPos = 0;
	private boolean open = true;

	FT_Device(byte[] samples, String serialNumber) {
		this.samples = samples;
		this.serialNumber = serialNumber;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized void close() {
		open = false;
	}

	public boolean setBitMode(byte mask, byte mode) {
		return isOpen();
	}

	public boolean setBaudRate(int baudRate) {
		return isOpen();
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
		return isOpen();
	}

	public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
		return isOpen();
	}

	/** Bytes sent to the sensor are taken whole while the device is open. */
	public int write(byte[] data, int length) {
		return isOpen() ? length : -1;
	}

	/** Samples due since the device was opened and not yet read. */
	public synchronized int getQueueStatus() {
		if (!open)
			return 0;
		long due = (SystemClock.uptimeMillis() - openedAt) * SAMPLE_RATE / 1000;
		return (int) Math.min(due, samples.length) - readPos;
	}

	/** Copies up to length queued samples into data and returns how many it copied. */
	public synchronized int read(byte[] data, int length) {
		int n = Math.min(length, getQueueStatus());
		System.arraycopy(samples, readPos, data, 0, n);
		readPos += n;
		return n;
	}

	public FT_EEPROM eepromRead() {
		FT_EEPROM eeprom = new FT_EEPROM();
		eeprom.SerialNumber = serialNumber;
		return eeprom;
	}
}
