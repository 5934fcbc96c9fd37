/*
 * Streams pulse samples into a shared buffer and draws them as a scrolling waveform on a
 * SurfaceView, using two worker threads that share the running flags and the sample count.
 * RecordThread polls the FTDI device in chunks of up to 64 bytes, skips the first few hundred
 * bytes, appends the rest to sampleData and raises total. Without a device it copies sampleData's
 * existing length into total once and ends. DrawThread repeatedly paints a short segment, waits
 * until total runs ahead of its read position, then advances its screen and data positions
 * together.
 */
package com.briroren.arteryPhone.dataManage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;

import com.ftdi.j2xx.FT_Device;
import com.briroren.arteryPhone.test.SampleDataBuffer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PulseWave {
	public static final int SMOOTH_LENGTH = 5;
	/**
	 * Length of the sample ring buffer; WindowDraw wraps its read indices modulo this value, and
	 * both start methods set it to 102400 before starting a thread.
	 */
	public static  int READ_BUFFER_SIZE;

	private static boolean isUseDevice = false;
	private static float MULTI_Y = 0.4f;// 波形幅度参数
	private static int OFFSET_X = 40;// left padding
	/**
	 * Pixels and samples advanced per frame; it stays 0 unless initData sees an xhigh or xxhigh
	 * screen.
	 */
	private static int waveMoveSpeed = 0;

	private ArrayList<short[]> inBuf = new ArrayList<short[]>();

	private volatile boolean isRecording = false;

	private FT_Device ftDev;
	SampleDataBuffer sampleData;

	private Paint mPaint;
	private SurfaceView sfv;

	DrawThread draw = null;
	RecordThread record = null;

	/**
	 * Count of samples stored in sampleData, written by RecordThread and read by DrawThread to
	 * decide when enough new data exists.
	 */
	private volatile int total = 0;
	private int dirtyData = 0; // bytes read so far, used to skip the initial bad data

	volatile boolean isReading = false;

	public PulseWave() {
	}

	/**
	 * Starts only the drawing thread; samples arrive through startRecordThread. A second call
	 * while recording does nothing.
	 */
	public void Start(FT_Device fd, SampleDataBuffer dt, boolean pause, SurfaceView s, Paint p, Context c) {
		if (isRecording == false) {
			isRecording = true;
			READ_BUFFER_SIZE = 102400;
			if (fd != null) {
				ftDev = fd;
				isUseDevice = true;
			} else {
				isUseDevice = false;
			}
			sfv = s;
			mPaint = p;
			sampleData = dt;
			// A thread that has ended cannot start again, so a new one takes its place.
			if (draw == null || draw.getState() == Thread.State.TERMINATED)
				draw = new DrawThread(c);
			if (draw.isAlive() == false)
				draw.start();
		}
	}

	public void startRecordThread(FT_Device fd, SampleDataBuffer dt, Context c) {
		// The isReading flag keeps a second call from starting another reader until Stop clears
		// it.
		if (isReading == false) {
			isReading = true;
			READ_BUFFER_SIZE = 102400;
			if (fd != null) {
				ftDev = fd;
				isUseDevice = true;
			} else {
				isUseDevice = false;
			}
			if (record == null || record.getState() == Thread.State.TERMINATED)
				record = new RecordThread(c);
			if (record.isAlive() == false)
				record.start();
		}
	}

	public void startRecordThread(FT_Device fd, SampleDataBuffer dt, Context c, long delay) {
		Log.d("nagi", "start task: delay " + delay + " ms");
		Timer timer = new Timer();
		TimerTask threadTask = new TimerTask() {

			@Override
			public void run() {
				Log.d("nagi", "now start progress...");
				startRecordThread(fd, dt, c);
				timer.cancel();
			}
		};
		// After the delay, the timer's own thread calls the three-argument overload, then cancels
		// the timer so that its thread ends.
		timer.schedule(threadTask, delay);
	}

	public void Stop() {
		if (isRecording == true) {
			isRecording = false;
			isReading = false;
			inBuf.clear();
			// The buffer length becomes total, which counts only bytes kept after the initial
			// skip.
			sampleData.setLen(total);
			record.interrupt();
			draw.interrupt();
			Log.d("briroren", "total read:" + sampleData.datalen);
		}
	}

	public void initData(Context c) {
		int density = c.getResources().getDisplayMetrics().densityDpi;
		// Left padding is 40 dp in pixels, for example 120 px at density 3.0.
		OFFSET_X = Dp2Px(c, 40);
		switch (density) {
		case DisplayMetrics.DENSITY_XHIGH:
			waveMoveSpeed = 5;
			MULTI_Y = 1.2f;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			waveMoveSpeed = 8;
			MULTI_Y = 1.6f;
			break;
		default:
			break;
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public int Px2Dp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive values: 100 px at density 3.0 gives 33.83,
		// so 33.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public int Dp2Px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 绘图线程
	 */
	class DrawThread extends Thread {
		private Path wavePath;
		private int oldX = 0;// 上一个绘制X坐标
		private int oldY = 0;// 上一个绘制Y坐标
		private int dispStartPos = OFFSET_X;
		private int dispDataPos = 0;

		private Context mContext;

		public DrawThread(Context context) {
			mContext = context;
			wavePath = new Path();
			// initData changes OFFSET_X, so dispStartPos is assigned again because its field
			// initializer saw the old value.
			initData(context);
			dispStartPos = OFFSET_X;
			sampleData.cleanBuffer();
		}

		public void run() {
			while (isRecording) {
				WindowDraw(dispStartPos, dispDataPos, waveMoveSpeed * 2,
						wavePath, sampleData.readBufferToChar);

				// 等待足够的新数据
				while (isRecording && dispDataPos + waveMoveSpeed * 3 > total) {
					try {
						Thread.sleep(10);
					} catch (Exception e) {

					}
				}

				dispDataPos = dispDataPos + waveMoveSpeed;
				dispStartPos = dispStartPos + waveMoveSpeed;

				// Past the right padding, drawing restarts at the left padding while the data
				// position keeps growing.
				if (dispStartPos > (sfv.getWidth() - OFFSET_X)) {
					dispStartPos = OFFSET_X;
				}
				try {
					if (isUseDevice) {
						Thread.sleep(10);
					} else {
						Thread.sleep(30);
					}
				} catch (Exception e) {
				}
			}
			ClearDraw();
		}

		private void ClearDraw() {
			try {
				Canvas canvas = sfv.getHolder().lockCanvas(
						new Rect(0, 0, sfv.getWidth(), sfv.getHeight()));
				if (canvas != null) {
					canvas.drawColor(0, PorterDuff.Mode.CLEAR);
					sfv.getHolder().unlockCanvasAndPost(canvas);
				}
			} catch (Exception e) {

			}
		}

		// 用三点加权平均平滑波形
		private void smooth_wave(double[] dataBuf, int Length, int step) {
			int i, j;
			double v, v1, v2;
			v = dataBuf[0];
			for (j = step; j > 0; j--) {
				for (i = 1; i < Length - 1; i++) {
					v1 = dataBuf[i];
					v2 = 0.5 * v1 + 0.25 * v + 0.25 * dataBuf[i + 1];
					v = v1;
					dataBuf[i] = v2;
				} // for...i
			}// for...j
		}

		private void WindowDraw(int dispPos, int dataPos, int width, Path path,
				byte data[]) {
			// Each scaled sample is shifted down by an eighth of the view height; height 800,
			// sample 100 and MULTI_Y 1.2 give y = 100 + 120 = 220.
			float h = sfv.getHeight() / 8f;// 基线偏移
			int y = 0;

			// 如果面板空间不够绘制就只绘制剩余的
			int temp;
			int trueDrawWidth = width;
			
			// Near the right edge the segment shrinks to the remaining width, e.g. view width 1080
			// and dispPos 1075 leave 5 points.
			if (sfv.getWidth() - dispPos < width) {
				trueDrawWidth = sfv.getWidth() - dispPos;
			}
			path.reset();
			// 上一个点的坐标
			oldX = dispPos;
			int maxxn = trueDrawWidth;
			int xn = 0;
			// 防止起始点进来是负数
			if (dataPos > SMOOTH_LENGTH) {
				for (xn = 0; xn < SMOOTH_LENGTH; xn++) {
					int iter_mod = (dataPos - xn) % READ_BUFFER_SIZE;
					temp = data[iter_mod] & 0x00FF;
					y += temp;
				}
				y = y / SMOOTH_LENGTH;
			} else {
				y = data[dataPos] & 0x00FF;
			}
			oldY = y;
			path.moveTo(oldX, oldY * MULTI_Y + h);
			for (xn = 1; xn < maxxn; xn++) {
				y = 0;
				if (dataPos + xn > SMOOTH_LENGTH) {
					for (int nsum = 0; nsum < SMOOTH_LENGTH; nsum++) {
						int iter_mod = (dataPos + xn - nsum) % READ_BUFFER_SIZE;
						temp = data[iter_mod] & 0x00FF;
						y += temp;
					}
					y = y / SMOOTH_LENGTH;
				} else {
					y = data[dataPos + xn] & 0x00FF;
				}
				// A zero average is taken as no data yet, so the path ends there.
				if (y == 0)
					break;
				// 当前点与前四个点的平均值作为新的y值
				oldX = xn + dispPos;
				oldY = y;
				path.lineTo(oldX, oldY * MULTI_Y + h);
			}

			Canvas canvas = null;
			try {
				// The locked rectangle extends waveMoveSpeed pixels past the segment, so clearing
				// it also erases the old trace just ahead.
				canvas = sfv.getHolder().lockCanvas(
						new Rect(dispPos, 0, dispPos + trueDrawWidth
								+ waveMoveSpeed, sfv.getHeight()));
				if (canvas != null) {
					canvas.drawColor(0, PorterDuff.Mode.CLEAR);
					// 获取Handler的锁，防止其在绘制图形的时候进行操作
					synchronized (sfv.getHandler()) {
						canvas.drawPath(path, mPaint);
					}
				} else {
					throw new UnsupportedOperationException("destroy"); // Android 的 Thread.destroy() 同样抛出此异常
				}
			} catch (Exception err) {
				Log.e("briroren", err.toString());
			} finally {
				if (canvas != null) {
					sfv.getHolder().unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	class RecordThread extends Thread {
		public static final int FULL_SIZE = 64;
		byte[] readDataBuffer = new byte[FULL_SIZE];
		int readcount;

		public RecordThread(Context c) {
			mContext = c;
		}

		Context mContext;
		int i, j = 0;

		public void run() {
			// Any Throwable from the loop is logged and ends the thread.
			try{
			while (isRecording || isReading) {
				if (isUseDevice) {
					// getQueueStatus gives the bytes waiting in the device's receive queue; at
					// most FULL_SIZE are read per pass to fit readDataBuffer.
					readcount = ftDev.getQueueStatus();
					if (readcount > 0) {
						if (readcount > FULL_SIZE) {
							readcount = FULL_SIZE;
						}
						ftDev.read(readDataBuffer, readcount);
						// dirtyData counts every byte read, kept or not; with 64-byte reads the
						// tenth read brings it to 640 and is the first chunk stored, whole.
						dirtyData += readcount;
						
						// 屏蔽前面的坏数据
						if (dirtyData > 600) {
						sampleData.loaddata(readDataBuffer, readcount);
						total += readcount;
						}
					}

					// A read of more than 60 bytes suggests more is queued, so the next poll comes
					// after 5 ms instead of 100 ms.
					if (readcount > 60)
						{
							try {
								Thread.sleep(5);
							} catch (Exception e) {
							}
						}
					else
					{
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
					}
				} else {
					// Without a device the samples are already in sampleData, so total takes its
					// length once and the thread returns after one pause.
					total = sampleData.datalen;
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
					return;
				}

			}
		}catch(Throwable e){
			Log.e("briroren", "record thread stopped", e);
		}
		}
	}

}
