/*
 * Holds raw pulse-wave bytes, either appended live into a wrapping buffer or loaded whole from a
 * file.
 */
package com.briroren.arteryPhone.test;

import android.os.Environment;

import com.briroren.arteryPhone.dataManage.PulseWave;
import com.briroren.arteryPhone.generic.ArrayConvert;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 脉搏波采样数据缓存：readBufferToChar 按 PulseWave.READ_BUFFER_SIZE 循环存放，datalen 为已存的采样数。
 * 没有设备时 loaddata() 从 MainActivity 写下的最新 rawdata 文件读入采样。
 */
public class SampleDataBuffer {
	/**
	 * Counts every sample appended and keeps growing past the buffer size; datalen modulo the
	 * buffer length is the next write position.
	 */
	public int datalen = 0;
	public byte[] readBufferToChar = new byte[PulseWave.READ_BUFFER_SIZE];

	public void cleanBuffer() {
		readBufferToChar = new byte[PulseWave.READ_BUFFER_SIZE];
		datalen = 0;
	}

	public void setLen(int len) {
		datalen = len;
	}

	// 追加 len 个采样
	public void loaddata(byte[] data, int len) {
		synchronized (readBufferToChar) {
			for (int i = 0; i < len; i++)
				readBufferToChar[(datalen + i) % readBufferToChar.length] = data[i];
			datalen += len;
		}
	}

	/**
	 * 读入 briroren/data 下编号最大的 rawdataN.bin：4 字节小端长度，之后每个采样一个字节。
	 * 没有文件或读取失败时 datalen 为 0。
	 */
	public void loaddata() {
		cleanBuffer();
		File dir = new File(Environment.getExternalStorageDirectory(), "briroren" + File.separator + "data");
		File file = null;
		// Stops at the first missing index. With rawdata0 to rawdata2 present, rawdata2 is read,
		// and files after a gap are never reached.
		for (int index = 0; new File(dir, "rawdata" + index + ".bin").exists(); index++)
			file = new File(dir, "rawdata" + index + ".bin");
		if (file == null)
			return;
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] head = new byte[4];
			in.readFully(head);
			int len = ArrayConvert.byteToInt2(head);
			// The buffer grows to hold a longer file, and it is never smaller than
			// READ_BUFFER_SIZE.
			if (len > readBufferToChar.length)
				readBufferToChar = new byte[len];
			in.readFully(readBufferToChar, 0, len);
			datalen = len;
		} catch (IOException e) {
			// A file shorter than its header says raises EOFException, which is an IOException, so
			// it also ends with datalen 0.
			datalen = 0;
		}
	}
}
