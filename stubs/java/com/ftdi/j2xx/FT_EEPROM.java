/*
 * Holds only SerialNumber, unlike the driver's fuller FT_EEPROM.
 */
package com.ftdi.j2xx;

/**
 * Stands in for the FTDI D2xx driver's FT_EEPROM (d2xx.jar), the contents of a device's EEPROM,
 * of which the app reads the serial number.
 */
public class FT_EEPROM {
	public String SerialNumber;
}
