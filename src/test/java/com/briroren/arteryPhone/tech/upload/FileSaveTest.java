/*
 * Builds one pulse-wave sample set before each test, has FileSave write it as an .ipta file, and
 * reads that file back in one pass through a little-endian ByteBuffer. The helpers text, header,
 * raw and crc each consume fields from the buffer's current position, so tests must call them in
 * the layout's order. crc must come last because it checksums every byte already read. The upload
 * test runs against the in-process HealthServiceServer, whose checks decide which files are taken.
 */
package com.briroren.arteryPhone.tech.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.briroren.analysis.libc;
import com.briroren.arteryPhone.ArteyApp;
import com.briroren.arteryPhone.MeasurementTest;
import com.briroren.arteryPhone.familyMember.FamilyMemberInfo;
import com.briroren.arteryPhone.generic.ArFolder;
import com.briroren.arteryPhone.generic.JsonWriteUtility;
import com.briroren.arteryPhone.test.SampleDataBuffer;
import com.briroren.stubserver.HealthServiceServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * FileSave 的三种 .ipta 布局逐字段读回；iPTAupld 上传一个目录后只删除服务器收下的文件；
 * 家庭成员列表经 JsonWriteUtility 存入应用目录再读回，ArFolder 建立并清除目录
 */
@RunWith(RobolectricTestRunner.class)
public class FileSaveTest {
	/**
	 * header() reads exactly 20 bytes of device number and compares them with this, so the value
	 * must stay 20 characters long.
	 */
	private static final String SERIAL = "ZJ012015012624894724";
	private final SampleDataBuffer sn = new SampleDataBuffer();
	private char[] tempdata;
	/**
	 * These are stored as floats. 255, 0 and 102.5 are exact in float, which lets the checks use a
	 * delta of 0.
	 */
	private final double[] sg = { 255, 0, 102.5 };
	private File base;

	@Before
	public void samples() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		base = new File(Environment.getExternalStorageDirectory(), "briroren");
		byte[] wave = MeasurementTest.pulseWave(20);
		tempdata = new char[wave.length];
		for (int i = 0; i < wave.length; i++)
			tempdata[i] = (char) wave[i]; // 与 MainActivity 的拷贝相同：符号扩展
		sn.setLen(wave.length);
	}

	/**
	 * setAll's twelve figures are the floats save3 writes, in the same order the values array
	 * checks them.
	 */
	private DetectData detect() {
		DetectData d = new DetectData();
		d.setSampleRate(250);
		d.setBirthday(Date.valueOf("1980-05-01"));
		d.setSex(1);
		d.setHeight(172);
		d.setAll(72, 60, 6.8, 833, 40, 12, 35, 1200, 300, 400, 500, 1.2);
		d.setSingleDataLength(sg.length);
		d.setRawDataLength(sn.datalen);
		return d;
	}

	/** dir 中唯一的 .ipta 文件内容，小端读取 */
	private static ByteBuffer only(File dir) throws Exception {
		File[] files = dir.listFiles((d, name) -> name.endsWith(".ipta"));
		// Exactly one file may be present, which is why each test writes into its own folder.
		assertEquals(1, files.length);
		// The name must be 14 digits: the yyyyMMddHHmmss form from which the upload stub takes the
		// detect time.
		assertTrue(files[0].getName().matches("\\d{14}\\.ipta"));
		return ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String text(ByteBuffer b, int len) {
		byte[] s = new byte[len];
		b.get(s);
		return new String(s, StandardCharsets.UTF_8);
	}

	/** 头部：身高之后固定的 75,0,0 与设备号 */
	private static void header(ByteBuffer b, int height) {
		// Consumes 31 bytes. In save3, after the 6-byte tag, the height sits at offset 9 and this
		// block ends at 37. One byte later the floats start at 38, which are the offsets the
		// upload stub reads.
		assertEquals(1974, b.getShort());
		assertEquals(109, b.get());
		assertEquals(height, b.getShort());
		assertEquals(75, b.getShort());
		assertEquals(0, b.getShort());
		assertEquals(0, b.getShort());
		assertEquals(SERIAL, text(b, 20));
	}

	private void raw(ByteBuffer b) {
		assertEquals(sn.datalen, b.getInt());
		// The (short) cast undoes the sign extension: byte -56 becomes char 0xFFC8 and then short
		// -56, so samples are expected as signed 16-bit values.
		for (int i = 0; i < sn.datalen; i++)
			assertEquals((short) tempdata[i], b.getShort());
	}

	/** 末尾4字节为之前所有字节的 CRC32 */
	private static void crc(ByteBuffer b) {
		CRC32 crc = new CRC32();
		// This covers exactly the bytes before the trailer only if every field has been read. The
		// (int) cast keeps the low 32 bits, so a checksum of 0xFFFFFFFF compares as -1.
		crc.update(b.array(), 0, b.position());
		assertEquals((int) crc.getValue(), b.getInt());
		assertFalse(b.hasRemaining());
	}

	@Test
	public void save3WritesResultLevelsWavesAndCrc() throws Exception {
		DetectData d = detect();
		File dir = new File(base, "s3");
		dir.mkdirs();
		new FileSave().save3(dir, "zhangsan", d, sn, tempdata, sg);
		ByteBuffer b = only(dir);
		// The upload stub accepts only files that start with "1002", which save2's "ZJ" tag lacks.
		assertEquals("1002ZJ", text(b, 6));
		header(b, 172);
		assertEquals(2, b.get());
		float[] values = { 72, 60, 6.8f, 833, 40, 12, 35, 1200, 300, 400, 500, 1.2f };
		for (float v : values)
			assertEquals(v, b.getFloat(), 0);
		// 疲劳、血管、抑郁等级，舒张压、收缩压各一字节
		assertEquals(3, b.get()); // si、sdnn 正常，hf 过高
		assertEquals(1, b.get()); // ri、si 都正常
		assertEquals(1, b.get()); // lf/hf 1.2 正常
		// (byte)(int) keeps only the low 8 bits, so 130 is stored as -126. The upload stub's &
		// 0xFF turns it back into 130.
		assertEquals((byte) (int) d.getDBP(), b.get());
		assertEquals((byte) (int) d.getSBP(), b.get());
		// save3 puts the single-wave values before the raw samples; save1 puts them after.
		assertEquals(sg.length, b.getInt());
		for (double v : sg)
			assertEquals(v, b.getFloat(), 0);
		raw(b);
		crc(b);
	}

	@Test
	public void save2WritesHeaderRawAndCrc() throws Exception {
		File dir = new File(base, "s2");
		dir.mkdirs();
		// Height 168, unlike detect()'s 172, shows that save2 writes its height argument. In this
		// layout no figures or levels follow the header.
		new FileSave().save2(0, dir, "zhangsan", 168, sg.length, 250, sn, tempdata, sg);
		ByteBuffer b = only(dir);
		assertEquals("ZJ", text(b, 2));
		header(b, 168);
		raw(b);
		crc(b);
	}

	@Test
	public void save1WritesNameTimeLibcFiguresRawAndWave() throws Exception {
		long h = libc.init(170, 250, true);
		// save1 reads its figures from this handle, so compute must succeed first. The file holds
		// them as floats, hence the (float) casts on the expected values.
		libc.compute(h, tempdata);
		assertEquals(0, libc.getErrorCode(h));
		File dir = new File(base, "s1");
		dir.mkdirs();
		// The time is taken before saving and only to the hour, then matched against the start of
		// the written time.
		String now = new SimpleDateFormat("yyyy/MM/dd HH").format(new java.util.Date());
		new FileSave().save1(h, dir, "张三zhangsan", 170, sg.length, 250, sn, tempdata, sg);
		ByteBuffer b = only(dir);
		// The name field is a fixed 100 bytes; trim() removes its padding, which this check
		// assumes is zero bytes or spaces.
		assertEquals("张三zhangsan", text(b, 100).trim());
		String time = text(b, 50).trim();
		assertTrue(time, time.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d") && time.startsWith(now));
		assertEquals(170, b.getInt());
		assertEquals((float) libc.getT(h), b.getFloat(), 0);
		assertEquals(250f, b.getFloat(), 0);
		assertEquals(libc.getHR(h), b.getInt());
		assertEquals(libc.getRI(h), b.getInt());
		double[] figures = { libc.getSI(h), libc.getAVNN(h), libc.getSDNN(h), libc.getpNN50(h), libc.getRMSSD(h),
				libc.getTP(h), libc.getVLF(h), libc.getLF(h), libc.getHF(h) };
		for (double v : figures)
			assertEquals((float) v, b.getFloat(), 0);
		assertEquals(libc.getnLF(h), b.getInt());
		assertEquals(libc.getnHF(h), b.getInt());
		assertEquals((float) libc.getLFHF(h), b.getFloat(), 0);
		raw(b);
		assertEquals(sg.length, b.getInt());
		for (double v : sg)
			assertEquals(v, b.getFloat(), 0);
		// save1 has no CRC trailer, so nothing may follow the single-wave values.
		assertFalse(b.hasRemaining());
		libc.release(h);
	}

	@Test
	public void uploadDeletesTakenFilesAndKeepsRefusedOnes() throws Exception {
		ArteyApp app = (ArteyApp) RuntimeEnvironment.getApplication();
		// The upload is recorded under MeasurementTest.LOGIN, and detectFileUpload.do fails
		// without a signed-in session.
		MeasurementTest.signIn(app);
		File dir = new File(base, "data");
		dir.mkdirs();
		new FileSave().save3(dir, "zhangsan", detect(), sn, tempdata, sg);
		// Only the file just saved exists at this point, so index 0 is that file.
		File taken = dir.listFiles()[0];
		File refused = new File(dir, "19990101000000.ipta"); // 不是 save3 的布局，服务器拒收
		Files.write(refused.toPath(), "not a detect file".getBytes());
		File other = new File(dir, "notes.txt");
		Files.write(other.toPath(), new byte[] { 1 });

		iPTAupld.upld_main(new String[] { MeasurementTest.LOGIN, MeasurementTest.PWD, dir.getPath() }, app);
		assertFalse(taken.exists());
		assertTrue(refused.exists() && other.exists());
		// Only accepted files are recorded, so the refused file keeps the count at 1.
		assertEquals(1, HealthServiceServer.uploads(MeasurementTest.LOGIN).size());
		assertEquals(taken.getName(), HealthServiceServer.uploads(MeasurementTest.LOGIN).get(0).get("fileName"));
		String log = new String(Files.readAllBytes(new File(base, "upld.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains(taken.getName() + " 上传成功"));
		assertTrue(log.contains("上传失败。 " + refused.getPath()));

		// 参数不是三个：只记一行日志
		iPTAupld.upld_main(new String[] { dir.getPath() }, app);
		assertTrue(refused.exists());
		log = new String(Files.readAllBytes(new File(base, "upld.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("参数数量不对 =1"));
	}

	@Test
	public void familyListSavedInAppFolderReadsBackAndFoldersClear() throws Exception {
		ArFolder.mExternalBrirorenFolder.getParentFile().mkdirs(); // 路径在类加载时已定
		// Creates the data and apk folders inside the briroren folder; the JSON below is saved
		// into the data folder.
		ArFolder.upDateFolder();
		assertTrue(ArFolder.getmExternalDataSaveFolder().isDirectory() && ArFolder.getmExternalApkFilesFolder().isDirectory());
		List<FamilyMemberInfo> family = Arrays.asList(new FamilyMemberInfo(), new FamilyMemberInfo());
		for (int i = 0; i < 2; i++) {
			family.get(i).memberId = "" + (7 + i);
			family.get(i).mLoginAcnt = "1380000000" + i;
			family.get(i).mLoginPassword = "pw" + i;
			family.get(i).mNickname = i == 0 ? "妈妈" : "爸爸";
			family.get(i).mIsDefaultMember = i == 0;
		}
		String path = new File(ArFolder.getmExternalDataSaveFolder(), "family.json").getPath();
		JsonWriteUtility.saveJSONData(path, family);
		StringBuilder back = new StringBuilder();
		for (FamilyMemberInfo m : JsonWriteUtility.getJsonData(JsonWriteUtility.readFileSdcardFile(path)))
			back.append(m.memberId + "|" + m.mLoginAcnt + "|" + m.mLoginPassword + "|" + m.mNickname + "|" + m.mIsDefaultMember + ";");
		// The round trip must keep the list order and all five fields, including the Chinese
		// nicknames and the boolean.
		assertEquals("7|13800000000|pw0|妈妈|true;8|13800000001|pw1|爸爸|false;", back.toString());

		ArFolder.clearAllFolder();
		// The briroren folder itself is removed, not only its contents.
		assertFalse(ArFolder.mExternalBrirorenFolder.exists());
	}
}

