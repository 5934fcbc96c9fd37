/*
 * Drives PhoneServiceUtility against HealthServiceServer in the test process and checks each
 * server call by the callback it produces. setUp starts and resets the server, then installs a
 * dynamic proxy as the SocialServiceCallbackIfc that records every callback's name and first two
 * arguments in a queue. expect takes entries from that queue in order, so each test must consume
 * callbacks in exactly the sequence its calls produce them. Tests seed accounts, phone codes and
 * uploads on the server directly, and read its stored records back to check what the client sent.
 */
package com.briroren.arteryPhone.ServiceUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.briroren.arteryPhone.familyMember.FamilyListActivity;
import com.briroren.arteryPhone.familyMember.FamilyMemberInfo;
import com.briroren.arteryPhone.generic.service.SocialServiceCallbackIfc;
import com.briroren.arteryPhone.generic.service.SocialServiceIfc;
import com.briroren.arteryPhone.signIn.ArterySignInMainActivityTest;
import com.briroren.arteryPhone.tech.upload.DetectData;
import com.briroren.arteryPhone.tech.upload.FileSave;
import com.briroren.arteryPhone.test.SampleDataBuffer;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;
import com.briroren.phone.R;
import com.briroren.stubserver.HealthServiceServer;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each server call through PhoneServiceUtility and its callbacks, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServiceUtilityTest {

	private static final String PHONE = "13800000001";
	private static final String PWD = "secret";

	private Context app;
	private PhoneServiceUtility service;
	/**
	 * Callbacks may arrive on another thread, and a blocking queue lets the test thread wait for
	 * them. Each entry is {method name, first argument, second argument}, with null for any
	 * argument the callback lacks.
	 */
	private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

	@Before
	public void setUp() {
		HealthServiceServer.start();
		// start runs before every test, so reset clears accounts, codes and uploads left by
		// earlier tests.
		HealthServiceServer.reset();
		app = RuntimeEnvironment.getApplication();
		service = new PhoneServiceUtility(app);
		// Every callback method reaches the same handler, so a new callback is recorded without
		// changes here.
		service.setCallback((SocialServiceCallbackIfc) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SocialServiceCallbackIfc.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Index 1 holds the callback's first argument and index 2 its second.
						// Tests read index 1 as the result, for example the boolean of
						// onCheckPhonel or the JSONArray of onGetFamilys.
						calls.add(new Object[] { method.getName(), args == null ? null : args[0],
								args == null || args.length < 2 ? null : args[1] });
						return null;
					}
				}));
	}

	/** Waits for the next callback, checks its name and returns its arguments. */
	private Object[] expect(String callback) throws InterruptedException {
		// The wait is bounded at ten seconds. poll returns null on timeout, and the assertion
		// turns that into a failure naming the expected callback. Because entries are taken in
		// order, an unexpected extra callback makes the next expect fail on its name.
		Object[] call = calls.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback, expected " + callback, call);
		assertEquals(callback, call[0]);
		return call;
	}

	/**
	 * Creates the account and signs in, waiting for onLogin so that later calls run with a
	 * session.
	 */
	private void login() throws InterruptedException {
		HealthServiceServer.createAccount(PHONE, PWD);
		service.login(PHONE, PWD);
		expect("onLogin");
	}

	@Test
	public void registerChecksPhoneCodeAndResetPassword() throws Exception {
		HealthServiceServer.createAccount(PHONE, PWD);
		String phone = "13900000002";
		// PHONE exists, so the phone and account checks report true, while the unused email
		// reports false.
		service.checkPhonel(PHONE);
		assertEquals(true, expect("onCheckPhonel")[1]);
		service.checkAcnt(PHONE);
		assertEquals(true, expect("onCheckAcnt")[1]);
		service.checkEmail("new@example.com");
		assertEquals(false, expect("onCheckEmail")[1]);

		// The code sent is read back from the server by phone number rather than delivered
		// anywhere.
		service.sendPhoneCode(phone, true);
		expect("onSendPhoneCode");
		String code = HealthServiceServer.phoneCode(phone);
		SocialServiceIfc.RegistInfo info = new SocialServiceIfc.RegistInfo();
		info.mUserAcnt = phone;
		info.mUserPWD = "pw1";
		// Appending a digit makes the code wrong, so registration must fail before the right code
		// succeeds. The returned record carries the phone under user.phone.
		service.userRegist(info, false, code + "0");
		expect("onUserRegistFailed");
		service.userRegist(info, false, code);
		assertEquals(phone, ((JSONObject) expect("onUserRegist")[1]).getString("user.phone"));
		service.checkPhonel(phone);
		assertEquals(true, expect("onCheckPhonel")[1]);

		// A fresh code drives the reset. Afterwards the old password pw1 must be refused and pw2
		// accepted.
		service.sendPhoneCode(phone);
		expect("onSendPhoneCode");
		info.mUserPWD = "pw2";
		service.resetPwd(info, HealthServiceServer.phoneCode(phone));
		expect("onResetPassword");
		service.login(phone, "pw1");
		expect("onLoginFailed");
		service.login(phone, "pw2");
		expect("onLogin");
	}

	/** The labels of the record go up as the server's keys, and sign-in turns the keys back into labels. */
	@Test
	public void fullUserInfoSendsKeysThatSignInTurnsBackIntoLabels() throws Exception {
		// createAccount returns the server's user id, which fullUserInfo takes together with the
		// phone.
		int id = HealthServiceServer.createAccount(PHONE, PWD);
		ArterySignInMainActivityTest.signIn(PHONE, PWD);
		// Locally the record holds localized labels, while the server holds numeric keys. For
		// example, disease items a and c go up as "1,3", and the second sport item goes up as "2".
		String woman = app.getString(R.string.gender_select_wen_text);
		String sport = app.getString(R.string.edit_sport_item_2);
		String diseases = app.getString(R.string.edit_disease_history_item_a) + ","
				+ app.getString(R.string.edit_disease_history_item_c);
		UserInfoStore info = UserInfoStore.getInstance().getUserInfo(app, "admin_info_pref", PHONE);
		info.setUserGender(woman);
		info.setUserSportCustom(sport);
		info.setUserDiseaseHistory(diseases);
		info.setUserHeight(165);
		info.setUserBirthday("1985-01-15");
		info.infoStore(app, "admin_info_pref", PHONE);

		service.fullUserInfo(id, PHONE);
		expect("onFullUserInfo");
		Map<String, Object> user = HealthServiceServer.user(PHONE);
		assertEquals("2", String.valueOf(user.get("user.sex")));
		assertEquals("2", String.valueOf(user.get("user.exercise")));
		assertEquals("1,3", String.valueOf(user.get("user.desease")));
		assertEquals("165", String.valueOf(user.get("user.height")));

		// Clearing the preferences forces the second sign-in to rebuild the record from the
		// server's keys, so the labels asserted below come from that conversion and not from the
		// earlier local save.
		app.getSharedPreferences("admin_info_pref", Context.MODE_PRIVATE).edit().clear().commit();
		ArterySignInMainActivityTest.signIn(PHONE, PWD);
		info = UserInfoStore.getInstance().getUserInfo(app, "admin_info_pref", PHONE);
		assertEquals(woman, info.getUserGender());
		assertEquals(sport, info.getUserSportCustom());
		assertEquals(diseases, info.getUserDiseaseHistory());
		assertEquals(165, info.getUserHeight());
		assertEquals("1985-01-15", info.getUserBirthday());
	}

	/** An .ipta file from FileSave.save3 goes up, and the detect data of a span of dates hold it or not. */
	@Test
	public void fileUploadThenDetectDataByDates() throws Exception {
		login();
		File dir = Files.createTempDirectory("ipta").toFile();
		DetectData data = new DetectData();
		data.setHeight(170);
		data.setSex(1);
		data.setBirthday(java.sql.Date.valueOf("1985-01-15"));
		data.setAll(72, 80, 7.5, 830, 45, 12, 38, 1500, 400, 500, 450, 1.1);
		data.setSingleDataLength(2);
		SampleDataBuffer samples = new SampleDataBuffer();
		samples.setLen(3);
		new FileSave().save3(dir, "detect", data, samples, new char[] { 120, 130, 125 }, new double[] { 0.5, 0.8 });
		// The temporary directory starts empty and save3 writes a single file there, so
		// listFiles()[0] is that file.
		String path = dir.listFiles()[0].getAbsolutePath();

		service.fileUpload(path, PHONE);
		assertEquals(path, expect("onFileUpload")[1]);
		assertEquals(1, HealthServiceServer.uploads(PHONE).size());

		// The test expects the upload to fall on today's date, so a span from today to today finds
		// it, and a span in 2000 finds nothing. The first setAll value comes back as hr.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		service.getDetectDatas(today, today);
		JSONArray found = (JSONArray) expect("onGetDetectDatas")[1];
		assertEquals(1, found.length());
		assertEquals(72, found.getJSONObject(0).getInt("hr"));
		service.getDetectDatas("2000-01-01", "2000-12-31");
		assertEquals(0, ((JSONArray) expect("onGetDetectDatas")[1]).length());
	}

	/** Family add, list (also on FamilyListActivity), rename and remove. */
	@Test
	public void familyAddListRenameRemove() throws Exception {
		login();
		String phone = "13700000003";
		service.sendPhoneCode(phone);
		expect("onSendPhoneCode");
		FamilyMemberInfo member = new FamilyMemberInfo();
		member.mLoginAcnt = phone;
		member.mLoginPassword = "pw";
		member.mNickname = "妈妈";
		// The member is added with the code sent to the member's own phone.
		service.addFamily(member, HealthServiceServer.phoneCode(phone));
		expect("onAddFamilyMember");

		// The list fills asynchronously. The loop idles the main looper every 10 ms for up to 500
		// rounds, about 5 s, until the adapter is set.
		FamilyListActivity screen = Robolectric.buildActivity(FamilyListActivity.class,
				new Intent(app, FamilyListActivity.class)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.family_member_listview);
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getAdapter().getCount());
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.family_member_name);
		assertEquals("妈妈", name.getText().toString());

		service.getFamily();
		JSONArray families = (JSONArray) expect("onGetFamilys")[1];
		assertEquals(1, families.length());
		// The server's family.id keys both the rename and the removal, and relieveOneFamily takes
		// it as an int.
		member.memberId = families.getJSONObject(0).getString("family.id");
		member.mNickname = "母亲";
		service.updFamilyCall(member);
		expect("onUpdateFamilyCall");
		assertEquals("母亲", HealthServiceServer.families(PHONE).get(0).get("family.familyCall"));
		service.relieveOneFamily(Integer.parseInt(member.memberId));
		expect("onRelieveOneFamily");
		service.getFamily();
		assertEquals(0, ((JSONArray) expect("onGetFamilys")[1]).length());
	}

	/** The activated serials are the account's; without a session the call fails. */
	@Test
	public void activatedDevicesNeedASession() throws Exception {
		// Before login there is no session, so the call must report failure.
		service.getActivatedEquipment();
		expect("onGetActivatedEquipmentFailed");
		login();
		service.activateEquipment("FT5XQ2B7");
		expect("onActivateEquipment");
		service.getActivatedEquipment();
		JSONArray devices = (JSONArray) expect("onGetActivatedEquipment")[1];
		assertEquals(1, devices.length());
		assertEquals("FT5XQ2B7", devices.getJSONObject(0).getString("device.id"));
	}
}
