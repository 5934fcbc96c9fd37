/*
 * Keeps the D2xxManager given to the constructor in a static field, so every new instance replaces
 * the one that all instances share.
 */
package com.briroren.arteryPhone.ftdi;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

public class FTDIManager {

	private static D2xxManager ftD2xx = null;
	private FT_Device ftDev;

	public FTDIManager(D2xxManager ftd2xx) {
		ftD2xx = ftd2xx;
	}

}
