/*
 * Runs the libc pulse analysis on synthetic device samples and checks heart rate, variability,
 * single-beat shape and error codes. Each test builds a sample array with wave and passes it to
 * analyse, which calls init and compute and returns the handle. The test then reads results
 * through that handle and finally releases it.
 */
package com.briroren.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.briroren.arteryPhone.dataManage.ResultReference;

import org.junit.Test;

public class LibcTest {
	static final double FS = 250;

	/**
	 * A pulse wave as the device sends it: one unsigned byte a sample, falling with each pulse
	 * (foot about 200, systolic peak about 50), a systolic peak 0.15 s and a reflected peak 0.40 s
	 * after the foot (RI 60%, T 250 ms), held sign-extended in chars like MainActivity's copy.
	 * The beat period is 60/bpm s plus resp·sin(2π·0.25 Hz·t), a breathing-like modulation, plus
	 * mayer·sin(2π·0.1 Hz·t), a slower one in the LF band.
	 */
	static char[] wave(double seconds, double bpm, double resp, double mayer) {
		char[] out = new char[(int) (seconds * FS)];
		double onset = 0.1, next = onset + 60 / bpm;
		for (int i = 0; i < out.length; i++) {
			double t = i / FS;
			if (t >= next) {
				onset = next;
				// The next onset is fixed at the start of each beat, from the modulations' values
				// at that onset. With resp 0.06, the beat interval swings between 60/bpm − 0.06 s
				// and 60/bpm + 0.06 s.
				next = onset + 60 / bpm + resp * Math.sin(2 * Math.PI * 0.25 * onset) + mayer * Math.sin(2 * Math.PI * 0.1 * onset);
			}
			double tau = t - onset;
			double v = Math.exp(-Math.pow((tau - 0.15) / 0.05, 2)) + 0.6 * Math.exp(-Math.pow((tau - 0.40) / 0.07, 2));
			// Casting through byte and then char keeps the sign extension. 200 becomes byte -56
			// and then char 0xFFC8, while the peak value 50 stays 50.
			out[i] = (char) (byte) Math.round(200 - 150 * v);
		}
		return out;
	}

	static long analyse(char[] samples) {
		long h = libc.init(170, FS, true);
		libc.compute(h, samples);
		return h;
	}

	@Test
	public void steadyPulseGivesRateAndSingleWave() {
		long h = analyse(wave(60, 72, 0, 0));
		assertEquals(0, libc.getErrorCode(h));
		assertEquals(72, libc.getHR(h), 2);
		// 833 ms is 60/72 s; the single-wave length checked below is that interval in samples,
		// 250·60/72 ≈ 208.
		assertEquals(833, libc.getAVNN(h), 10);
		assertTrue(libc.getSDNN(h) < 5);
		int len = libc.getSingleWaveLen(h);
		assertEquals(FS * 60 / 72, len, 5);
		double[] sw = new double[len];
		assertEquals(len, libc.readSingleWave(h, sw));
		// The checks fit the raw range 50..200 rescaled onto 0..255, with the foot at the top. The
		// reflected point, at raw 200 − 0.6·150 = 110, maps to (110 − 50)/150·255 = 102.
		assertTrue(sw[0] > 240 && sw[(int) (0.15 * FS)] < 10 && Math.abs(sw[(int) (0.4 * FS)] - 102) < 15);
		assertEquals(250, libc.getT(h), 12);
		// 6.8 equals 170/100 divided by a T of 0.25 s.
		assertEquals(6.8, libc.getSI(h), 0.4);
		assertEquals(60, libc.getRI(h), 5);
		libc.release(h);
	}

	@Test
	public void breathingPutsPowerInHf() {
		// The 0.25 Hz modulation lies in the standard HF band of 0.15 to 0.4 Hz, so normalised HF
		// should dominate.
		long h = analyse(wave(120, 75, 0.06, 0));
		assertEquals(0, libc.getErrorCode(h));
		assertEquals(75, libc.getHR(h), 2);
		assertTrue(libc.getnHF(h) > 70 && libc.getnLF(h) + libc.getnHF(h) == 100);
		assertTrue(libc.getTP(h) > libc.getVLF(h));
		assertTrue(libc.getRMSSD(h) > 20 && libc.getpNN50(h) > 0 && libc.getLFHF(h) < 0.34);
		libc.release(h);
	}

	/** HF is graded as a share of LF+HF in percent: normal variation grades HF, and so fatigue, normal. */
	@Test
	public void normalVariationGradesHfNormal() {
		// Equal 0.05 s modulations at 0.25 Hz and 0.1 Hz put power into both HF and LF.
		long h = analyse(wave(120, 70, 0.05, 0.05));
		assertEquals(100, libc.getLF(h) + libc.getHF(h), 1e-6);
		assertEquals(libc.getnHF(h), libc.getHF(h), 0.5);
		ResultReference ref = new ResultReference();
		ref.update(45, true, libc.getHR(h), libc.getSI(h), libc.getRI(h), libc.getSDNN(h), libc.getHF(h), libc.getLFHF(h));
		assertEquals(1, ref.pilao_level());
		// HF between the former band limits grades slightly off, not as the last measurement did
		ref.update(45, true, libc.getHR(h), libc.getSI(h), libc.getRI(h), libc.getSDNN(h), 39.5, libc.getLFHF(h));
		assertEquals(2, ref.pilao_level());
		libc.release(h);
	}

	@Test
	public void flatOrShortSamplesGiveError() {
		char[] flat = new char[5000];
		// 5000 samples, that is 20 s, all at 180 contain no pulse at all.
		java.util.Arrays.fill(flat, (char) (byte) 180);
		long h = analyse(flat);
		assertEquals(libc.ERR_FLAT, libc.getErrorCode(h));
		assertNotEquals("", libc.getErrorStr(h));
		// Four seconds hold only about five beats at 72 per minute.
		long s = analyse(wave(4, 72, 0, 0));
		assertEquals(libc.ERR_FEW_BEATS, libc.getErrorCode(s));
		assertEquals(0, libc.getHR(s));
		libc.release(h);
		libc.release(s);
	}
}
