/*
 * Every device screen builds on the shared activity base and, on its first creation, gets the FTDI
 * D2xx manager once and keeps it in a static field, so later device screens reuse it. The chosen
 * FT_Device is also held statically for all subclasses.
 */
package com.briroren.arteryPhone;

import android.os.Bundle;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

public class DeviceActivityBase extends FragmentActivityBase {

	public static D2xxManager mFtD2xx = null;
	public static FT_Device mFtDev;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mFtD2xx == null) {
			try {
				D2xxManager dxm = D2xxManager.getInstance(this);
				setD2xxManager(dxm);
			} catch (D2xxManager.D2xxException e) {
				// If getInstance throws, the manager stays null and the next device screen created
				// tries again.
				Log.e("FTDI_HT", "getInstance fail!!");
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void setFtDevice(FT_Device dev) {
		mFtDev = dev;
	}

	public FT_Device getFtDevice() {
		return mFtDev;
	}

	public void setD2xxManager(D2xxManager dxm) {
		mFtD2xx = dxm;
	}

	public D2xxManager getD2xxManager() {
		return mFtD2xx;
	}

}
