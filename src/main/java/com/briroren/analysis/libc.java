/*
 * Runs pulse-wave analysis per context. init stores a Ctx under a fresh handle in a static
 * concurrent map, compute fills that Ctx, and the getters and readSingleWave only read it, so they
 * return defaults (zero, empty wave) until compute succeeds. compute unpacks and smooths the
 * samples and rejects a flat signal. It then finds beats with detectBeats, keeps the plausible
 * beat intervals, and hands the same intervals and acceptance flags to timeDomain, frequencyDomain
 * and singleWave, which each write their own fields. Handles come from a counter starting at 1 and
 * are never reused; after release, every call on that handle throws NullPointerException.
 */
package com.briroren.analysis;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 脉搏波分析 (pulse-wave analysis), in plain Java behind the static calls the app makes.
 * init gives a context handle, compute analyses one recording (one unsigned byte a sample, held
 * sign-extended in a char), the getters read the results and release drops the context.
 * Beats are found with a slope-sum function; the beat intervals give HR and the time- and
 * frequency-domain HRV figures; the beats averaged foot to foot give the single wave and from
 * it SI, RI and T. With inverted=true (as the device sends it, and as the app draws it: larger
 * values lower) a pulse makes the bytes fall, so the systolic peak is the lowest value.
 * readSingleWave gives the averaged beat that way up too, scaled so the foot is 255 and the
 * systolic peak 0.
 */
public class libc {
	/**
	 * errorCode stays 0 on a fresh context. compute sets ERR_FLAT when the smoothed signal spans
	 * under 3 units, and ERR_FEW_BEATS when fewer than MIN_NN intervals pass the NN filter.
	 */
	public static final int ERR_FLAT = 1, ERR_FEW_BEATS = 2;
	/**
	 * At least 8 accepted intervals keep the SDNN divisor count-1 positive and give
	 * frequencyDomain enough points to interpolate.
	 */
	private static final int MIN_NN = 8;
	/**
	 * The concurrent map lets init and release run on different threads; nothing locks a Ctx
	 * itself, so compute and the getters on one handle are not synchronised with each other.
	 */
	private static final Map<Long, Ctx> contexts = new ConcurrentHashMap<Long, Ctx>();
	private static final AtomicLong nextHandle = new AtomicLong(1);

	private static class Ctx {
		int height, errorCode, hr, ri, nLF, nHF;
		double fs, si, t, avnn, sdnn, rmssd, pnn50, vlf, lf, hf, tp, lfhf;
		boolean inverted;
		String errorStr = "";
		double[] singleWave = new double[0];
	}

	/** height in cm, fs in Hz; inverted: a pulse lowers the sample values. */
	public static long init(int height, double fs, boolean inverted) {
		Ctx c = new Ctx();
		c.height = height;
		c.fs = fs;
		c.inverted = inverted;
		long h = nextHandle.getAndIncrement();
		contexts.put(h, c);
		return h;
	}

	public static void release(long h) { contexts.remove(h); }
	public static int getErrorCode(long h) { return contexts.get(h).errorCode; }
	public static String getErrorStr(long h) { return contexts.get(h).errorStr; }
	public static int getHR(long h) { return contexts.get(h).hr; }
	/** reflection index, percent */
	public static int getRI(long h) { return contexts.get(h).ri; }
	/** stiffness index, m/s */
	public static double getSI(long h) { return contexts.get(h).si; }
	/** time from the systolic to the diastolic (reflected) peak, ms */
	public static double getT(long h) { return contexts.get(h).t; }
	public static double getAVNN(long h) { return contexts.get(h).avnn; }
	public static double getSDNN(long h) { return contexts.get(h).sdnn; }
	public static double getRMSSD(long h) { return contexts.get(h).rmssd; }
	/** percent of successive NN differences above 50 ms */
	public static double getpNN50(long h) { return contexts.get(h).pnn50; }
	/** VLF and total power in ms² */
	public static double getVLF(long h) { return contexts.get(h).vlf; }
	/** LF and HF as shares of LF+HF in percent, the unit ResultReference grades HF in */
	public static double getLF(long h) { return contexts.get(h).lf; }
	public static double getHF(long h) { return contexts.get(h).hf; }
	public static double getTP(long h) { return contexts.get(h).tp; }
	public static double getLFHF(long h) { return contexts.get(h).lfhf; }
	/** LF and HF in percent of LF+HF */
	public static int getnLF(long h) { return contexts.get(h).nLF; }
	public static int getnHF(long h) { return contexts.get(h).nHF; }
	public static int getSingleWaveLen(long h) { return contexts.get(h).singleWave.length; }

	/** copies the averaged beat into out; returns the number of points copied */
	public static int readSingleWave(long h, double[] out) {
		double[] sw = contexts.get(h).singleWave;
		// A shorter out gets only its first out.length points, and a longer one keeps its tail
		// untouched; getSingleWaveLen gives the size to allocate.
		int n = Math.min(out.length, sw.length);
		System.arraycopy(sw, 0, out, 0, n);
		return n;
	}

	public static void compute(long h, char[] data) {
		Ctx c = contexts.get(h);
		double fs = c.fs;
		int n = data.length;
		double[] x = new double[n];
		for (int i = 0; i < n; i++) {
			// Sign-extended bytes come back to 0..255 here: byte 0xC8 arrives as char 0xFFC8 and
			// masks to 200. With inverted it becomes 55, so a falling pulse turns into a rise.
			int v = data[i] & 0xFF;
			x[i] = c.inverted ? 255 - v : v;
		}
		// The smoothing window is about 40 ms: at 100 Hz it is 4 samples, and below 25 Hz it falls
		// to 1, which leaves the signal unchanged.
		double[] s = movingAverage(x, Math.max(1, (int) (0.04 * fs)));
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (double v : s) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		if (max - min < 3) {
			fail(c, ERR_FLAT, "signal flat or missing");
			return;
		}
		int[][] found = detectBeats(s, fs);
		int[] beats = found[0], feet = found[1];
		// NN intervals: beat to beat, 300..2000 ms and within 30% of the median
		int nb = Math.max(0, beats.length - 1);
		double[] rr = new double[nb];
		for (int k = 0; k < nb; k++)
			rr[k] = (beats[k + 1] - beats[k]) * 1000. / fs;
		// With no beat or one beat, rr is empty, median gives 0 and no interval can pass, so the
		// call ends in ERR_FEW_BEATS.
		double med = median(rr);
		boolean[] ok = new boolean[nb];
		int count = 0;
		for (int k = 0; k < nb; k++) {
			// With a median of 800 ms an interval is kept only within 560..1040 ms. rr[k] stays at
			// its index, so ok[k] also marks beats k and k+1 and feet k and k+1 for the later
			// steps.
			ok[k] = rr[k] >= 300 && rr[k] <= 2000 && Math.abs(rr[k] - med) <= 0.3 * med;
			if (ok[k])
				count++;
		}
		if (count < MIN_NN) {
			fail(c, ERR_FEW_BEATS, "too few beats: " + count);
			return;
		}
		timeDomain(c, rr, ok, count);
		frequencyDomain(c, beats, rr, ok, fs);
		// The beat length is the median interval in samples plus one for the closing foot: 800 ms
		// at 100 Hz gives 81 points.
		singleWave(c, s, feet, ok, (int) Math.round(med * fs / 1000.) + 1, fs);
	}

	private static void fail(Ctx c, int code, String text) {
		c.errorCode = code;
		c.errorStr = text;
	}

	/**
	 * Each output is the mean of the last w inputs, and the first w-1 outputs average only the
	 * samples seen so far, so the start is not pulled toward zero: with w 4, y[1] is
	 * (x[0]+x[1])/2.
	 */
	private static double[] movingAverage(double[] x, int w) {
		double[] y = new double[x.length];
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			sum += x[i];
			if (i >= w)
				sum -= x[i - w];
			y[i] = sum / Math.min(i + 1, w);
		}
		return y;
	}

	/**
	 * Takes the upper middle for even lengths (4 values give the third smallest) and returns 0
	 * when empty; sorting a clone keeps rr in beat order.
	 */
	private static double median(double[] v) {
		if (v.length == 0)
			return 0;
		double[] a = v.clone();
		Arrays.sort(a);
		return a[a.length / 2];
	}

	/**
	 * Slope-sum function, threshold crossing with a 300 ms refractory period. Gives the beat
	 * times (steepest point of each upstroke, in [0]) and the feet (walking back from there to
	 * where the upstroke starts, in [1]).
	 */
	private static int[][] detectBeats(double[] s, double fs) {
		// ssf[i] totals the positive steps over the last w steps (128 ms, 12 samples at 100 Hz),
		// so it peaks on upstrokes and ignores falls.
		int n = s.length, w = (int) (0.128 * fs);
		double[] ssf = new double[n];
		for (int i = 1; i < n; i++) {
			ssf[i] = ssf[i - 1] + Math.max(0, s[i] - s[i - 1]);
			if (i - w >= 1)
				ssf[i] -= Math.max(0, s[i - w] - s[i - w - 1]);
		}
		// threshold from the typical maximum of 2 s windows
		int win = (int) (2 * fs), nw = Math.max(1, n / win);
		// Leftover samples join the last window: 1050 samples at 100 Hz give 5 windows, the last
		// holding indices 800..1049.
		double[] maxima = new double[nw];
		for (int i = 0; i < n; i++)
			maxima[Math.min(i / win, nw - 1)] = Math.max(maxima[Math.min(i / win, nw - 1)], ssf[i]);
		// Half the median window maximum, so a few windows with spikes or missing beats barely
		// move the threshold.
		double thr = 0.5 * median(maxima);
		int[] beats = new int[n], feet = new int[n];
		int nf = 0, last = -n, refractory = (int) (0.3 * fs), ahead = (int) (0.15 * fs), back = (int) (0.25 * fs);
		for (int i = 1; i < n; i++) {
			// A beat needs an upward threshold crossing at least 300 ms after the last one; last
			// is updated even if the beat is dropped below, so that crossing still starts a
			// refractory period.
			if (ssf[i - 1] < thr && ssf[i] >= thr && i - last >= refractory) {
				last = i;
				int up = i;
				// The beat time moves to the steepest rise within the next 150 ms.
				for (int j = i + 1; j < Math.min(n, i + ahead); j++)
					if (s[j] - s[j - 1] > s[up] - s[up - 1])
						up = j;
				int foot = up;
				// The foot is reached by walking back while the earlier sample is lower, at most
				// 250 ms before the beat time.
				while (foot > 0 && up - foot < back && s[foot - 1] < s[foot])
					foot--;
				// A foot at index 0 may lie on an upstroke begun before the recording, so that
				// beat is left out.
				if (foot > 0) {
					beats[nf] = up;
					feet[nf++] = foot;
				}
			}
		}
		return new int[][] { Arrays.copyOf(beats, nf), Arrays.copyOf(feet, nf) };
	}

	private static void timeDomain(Ctx c, double[] rr, boolean[] ok, int count) {
		double sum = 0, sq = 0;
		for (int k = 0; k < rr.length; k++)
			if (ok[k])
				sum += rr[k];
		c.avnn = sum / count;
		for (int k = 0; k < rr.length; k++)
			if (ok[k])
				sq += (rr[k] - c.avnn) * (rr[k] - c.avnn);
		// Sample standard deviation, divisor count-1; HR is 60000 over AVNN, so 800 ms gives 75
		// bpm.
		c.sdnn = Math.sqrt(sq / (count - 1));
		c.hr = (int) Math.round(60000. / c.avnn);
		int pairs = 0, over50 = 0;
		double dsq = 0;
		// Differences count only where both neighbouring intervals were accepted, so a rejected
		// interval breaks the chain; exactly 50 ms does not count toward pNN50.
		for (int k = 1; k < rr.length; k++) {
			if (ok[k] && ok[k - 1]) {
				double d = rr[k] - rr[k - 1];
				dsq += d * d;
				pairs++;
				if (Math.abs(d) > 50)
					over50++;
			}
		}
		c.rmssd = pairs > 0 ? Math.sqrt(dsq / pairs) : 0;
		c.pnn50 = pairs > 0 ? 100. * over50 / pairs : 0;
	}

	/** NN series resampled at 4 Hz, linear trend removed, periodogram summed over the bands */
	private static void frequencyDomain(Ctx c, int[] beats, double[] rr, boolean[] ok, double fs) {
		int m = 0;
		double[] t = new double[rr.length], v = new double[rr.length];
		for (int k = 0; k < rr.length; k++) {
			if (ok[k]) {
				// Each accepted interval sits at its closing beat's time in seconds; gaps left by
				// rejected ones are bridged by the interpolation below.
				t[m] = beats[k + 1] / fs;
				v[m++] = rr[k];
			}
		}
		double rate = 4;
		// One sample per 0.25 s of the series span: 60 s from first to last gives 241.
		int n = (int) ((t[m - 1] - t[0]) * rate) + 1;
		double[] y = new double[n];
		int j = 0;
		for (int i = 0; i < n; i++) {
			double ti = t[0] + i / rate;
			// j stops at m-2 so j+1 stays in the series, and ti never passes the last time, so
			// this only interpolates.
			while (j < m - 2 && t[j + 1] < ti)
				j++;
			y[i] = v[j] + (v[j + 1] - v[j]) * (ti - t[j]) / (t[j + 1] - t[j]);
		}
		// least-squares line through (i, y[i])
		double mi = (n - 1) / 2., my = 0, sxy = 0, sxx = 0;
		for (double a : y)
			my += a / n;
		for (int i = 0; i < n; i++) {
			sxy += (i - mi) * (y[i] - my);
			sxx += (i - mi) * (i - mi);
		}
		double slope = sxx > 0 ? sxy / sxx : 0;
		for (int i = 0; i < n; i++)
			y[i] -= my + slope * (i - mi);
		double vlf = 0, lf = 0, hf = 0;
		// Bins step by 4/n Hz: with n 241, bin 1 at 0.017 Hz is VLF, bin 3 at 0.050 Hz is LF, bin
		// 10 at 0.166 Hz is HF, and bin 25 at 0.415 Hz ends the loop.
		for (int k = 1; k <= n / 2; k++) {
			double f = k * rate / n;
			if (f > 0.4)
				break;
			double re = 0, im = 0;
			for (int i = 0; i < n; i++) {
				re += y[i] * Math.cos(2 * Math.PI * k * i / n);
				im -= y[i] * Math.sin(2 * Math.PI * k * i / n);
			}
			double p = 2 * (re * re + im * im) / ((double) n * n); // ms² in this bin
			if (f >= 0.15)
				hf += p;
			else if (f >= 0.04)
				lf += p;
			else if (f >= 0.003)
				vlf += p;
		}
		c.vlf = vlf;
		// LF and HF become percents of LF+HF, summing to 100 unless both are 0; LF/HF is the same
		// ratio either way.
		c.lf = lf + hf > 0 ? 100 * lf / (lf + hf) : 0;
		c.hf = lf + hf > 0 ? 100 * hf / (lf + hf) : 0;
		// TP and VLF stay in ms² because they use the raw band sums.
		c.tp = vlf + lf + hf;
		c.lfhf = hf > 0 ? lf / hf : 0;
		c.nLF = (int) Math.round(c.lf);
		c.nHF = (int) Math.round(c.hf);
	}

	/** beats cut foot to foot, resampled to len points, baseline line removed, averaged */
	private static void singleWave(Ctx c, double[] s, int[] feet, boolean[] ok, int len, double fs) {
		double[] avg = new double[len];
		int beats = 0;
		for (int k = 0; k < ok.length; k++) {
			if (!ok[k])
				continue;
			// Beat k runs from foot k to foot k+1; ok is one shorter than feet, so feet[k+1]
			// exists.
			int a = feet[k], b = feet[k + 1];
			for (int j = 0; j < len; j++) {
				double pos = a + (double) j * (b - a) / (len - 1);
				// The clamp keeps s[i+1] inside the beat, and the last point lands exactly on
				// s[b].
				int i = Math.min((int) pos, b - 1);
				double v = s[i] + (s[i + 1] - s[i]) * (pos - i);
				// Subtracting the foot-to-foot line makes every beat start and end at 0 before
				// averaging.
				avg[j] += v - (s[a] + (s[b] - s[a]) * j / (len - 1));
			}
			beats++;
		}
		int p = 0;
		double min = 0;
		for (int j = 0; j < len; j++) {
			avg[j] /= beats;
			// p ends on the first highest point of the average, the systolic peak.
			if (avg[j] > avg[p])
				p = j;
			min = Math.min(min, avg[j]);
		}
		// diastolic (reflected) peak: highest local maximum after the systolic one,
		// else the inflection where the falling slope is least steep
		int d = -1;
		// Starts two points past the peak so its shoulder is not taken for the reflected wave, and
		// stops two points early so j+1 stays in range.
		for (int j = p + 2; j < len - 2; j++)
			if (avg[j] > avg[j - 1] && avg[j] >= avg[j + 1] && (d < 0 || avg[j] > avg[d]))
				d = j;
		if (d < 0) {
			double best = -Double.MAX_VALUE;
			// Searched only up to 90 % of the beat; the point kept is where the central difference
			// shows a fall flatter than on either side.
			for (int j = p + 2; j < len * 9 / 10; j++) {
				double d0 = avg[j] - avg[j - 2], d1 = avg[j + 1] - avg[j - 1], d2 = avg[j + 2] - avg[j];
				if (d1 < 0 && d1 > d0 && d1 >= d2 && d1 > best) {
					best = d1;
					d = j;
				}
			}
		}
		// Height 170 with d-p of 25 samples at 100 Hz gives T 250 ms and SI 1.7/0.25 = 6.8 m/s;
		// avg[d]/avg[p] of 0.6 gives RI 60. Without a d, T, SI and RI keep their earlier values.
		if (d > 0 && avg[p] > 0) {
			c.t = (d - p) * 1000. / fs;
			c.si = c.height / 100. / (c.t / 1000.);
			c.ri = (int) Math.round(100 * avg[d] / avg[p]);
		}
		// The systolic peak maps to 0, and the lowest point of the average, or the zero baseline
		// if nothing dips below it, maps to 255.
		c.singleWave = new double[len];
		for (int j = 0; j < len; j++)
			c.singleWave[j] = 255 * (avg[p] - avg[j]) / (avg[p] - min);
	}
}
