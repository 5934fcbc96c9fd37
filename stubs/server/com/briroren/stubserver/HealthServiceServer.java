package com.briroren.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

/**
 * Stand-in for the health-service server and the apk-update server that PhoneServiceUtility,
 * iPTAupld, FragmentActivityBase and ServiceAsyncTask talk to (http://www.health-service.example/ and
 * http://www.apk-update.example/). Both host names reach 127.0.0.1 through stubs/hosts
 * (-Djdk.net.hosts.file); the server listens on port 80 and keeps all its state in memory.
 *
 * Run alone:
 *   mvn -q test-compile exec:java -Dexec.mainClass=com.briroren.stubserver.HealthServiceServer -Dexec.classpathScope=test
 *
 * Settings (system properties, read on each request):
 *   stub.apk.versionCode  the version code the apk info offers; unset: the apk info answers a failure
 *   stub.apk.file         the apk file that /upload/apkDownload.do serves; unset or missing: 404
 *
 * Requests: form posts (GET queries are read too), JSON answers. Every JSON object answer carries
 * "success" (boolean), "flag" (the same, except for the three checks below) and "msg" (Chinese text on
 * failure), and "obj" where there is something to return. The JSON keys of records are the names the
 * client posts ("user.id", "family.id", "device.id"...). A JSESSIONID cookie (Path=/) is set by login,
 * registration and by sendPhoneCode when the request has no session; the calls marked [S] need a
 * logged-in session, and without one answer {"success":false,"flag":false,"msg":"请先登录"} (for the two
 * array calls the client then fails to read an array, its failure path).
 *   /login/do_login.do          loginName (nick name, phone or e-mail), password -> obj = user record
 *   /login/do_register.do       user.phone or user.email, user.password, registType (phone|email),
 *                               phoneCode (phone: the code sent to that phone) -> obj = user record
 *   /login/do_checkAcnt.do      user.nickName; /login/do_checkEmail.do user.email;
 *   /login/do_checkPhone.do     user.phone: success true, flag = already taken, msg says which
 *   /login/do_sendPhoneCode.do  user.phone: issues a 6-digit code for that phone (printed on
 *                               System.out, and see phoneCode())
 *   /login/do_resetPwd.do       user.phone, user.password, phoneCode
 *   /user/do_fullUserInfo.do    [S] user.nickName, user.phone, user.email, user.sex, user.birthdayStr,
 *                               user.height, user.weight, user.desease, user.exercise (absent = kept)
 *   /user/do_addFamily.do       [S] family.phone, phoneCode, family.familyCall, family.password: links
 *                               the account of that phone (made if new; else its password must match)
 *   /user/do_getFamilys.do      [S] -> array of {family.id, family.phone, family.familyCall}
 *   /user/do_updFamilyCall.do   [S] family.id, family.familyCall;  /user/do_relieveOneFamily.do [S] family.id
 *   /equipment/do_activateEquipment.do [S] equipment.code -> obj {device.id, activateTime}; refused
 *                               with a msg when another account activated that serial
 *   /equipment/do_getActivatedEqu.do   [S] -> array of {device.id, activateTime}
 *   /quest/do_saveUserGllbAnswer.do, /quest/do_saveUserYylbAnswer.do [S] answers[i].topic.topicKey,
 *                               answers[i].answer (at least one, none empty): they replace the last ones
 *   /quest/do_saveGllbUserInfo.do [S] every posted field is kept as the assessment info
 *   /upload/detectFileUpload.do [S] multipart field "file": a FileSave.save3
 *                               .ipta file (tag "1002", CRC32 trailer checked, else refused); its date
 *                               is the file name's yyyyMMddHHmmss (else the upload time); a file of the
 *                               same name replaces the earlier one -> obj = detect record
 *   /detect/do_getDetectDatas.do [S] startTime, endTime (any date form; digits compared, end inclusive)
 *                               -> obj = array of detect records in that span
 *   /detect/do_getDetectDataStatistics.do [S] monthDate (yyyy-MM or yyyyMM; absent: this month) ->
 *                               top-level monthUseCount (records in the month), monthExtCount (abnormal
 *                               ones in the month), totalExtNum (abnormal ones up to the month's end),
 *                               continueExtNum (abnormal in a row, back from the newest up to the month's
 *                               end), continueDay (days in a row with a record, back from the newest day)
 *   /apk/do_getApkInfo_.do (www.apk-update.example) -> {"success":true,"obj":{"apkVersionCode":N,
 *                               "downloadUrl":"http://www.apk-update.example/upload/apkDownload.do"}}
 *   /upload/apkDownload.do      the bytes of stub.apk.file (application/vnd.android.package-archive)
 * User record: user.id, user.nickName, user.phone, user.email, user.sex (1 man, 2 woman),
 * user.birthdayStr, user.height, user.weight, user.desease ("1,3": GenericJSONPushTool's keys),
 * user.exercise (0..2), iptaMeal {level} (1 for a new account); fields never set are absent.
 * Detect record: id, fileName, detectTime (yyyy-MM-dd HH:mm:ss), height, hr, ri, si, avnn, sdnn, pnn50,
 * rmssd, tp, vlf, lf, hf, lfhf, fatigueLevel, bloodLevel, melancholyLevel, dbp, sbp (read back
 * unsigned), abnormal: true when the fatigue level (ResultReference.pilao_level) or the vessel level
 * (xueguan_level) is past green, i.e. 3 or more.
 *
 * Java API for tests: start() (idempotent, returns the server), stop(), reset() (drops all state),
 * createAccount(loginName, password) (a phone if all digits, an e-mail if it holds '@', the nick name
 * always), activateSerial(loginName, serial), and the views phoneCode(phone), user(loginName),
 * answers(loginName, "gllb"|"yylb"), assessmentInfo(loginName), serials(loginName), families(loginName),
 * uploads(loginName) (detect records, oldest first). Handlers run on pool threads; state is guarded by
 * the class lock. Each copy of the class (each Robolectric sandbox loads its own) has its own state;
 * start() in one copy takes the port over from another that holds it.
 */
public class HealthServiceServer {

	private static final Logger HTTP_LOG = Logger.getLogger("com.sun.net.httpserver");
	private static final String NO_SESSION = "请先登录";
	private static final String KEEPER = "stub-server-keeper";
	private static HealthServiceServer instance;
	private static Thread keeper;

	private static class Account {
		int id;
		String nickName, phone, email, password;
		final Map<String, String> info = new LinkedHashMap<>();
		final Map<String, String> gllb = new LinkedHashMap<>(), yylb = new LinkedHashMap<>();
		final Map<String, String> assessment = new LinkedHashMap<>();
		final Map<String, Map<String, Object>> uploads = new LinkedHashMap<>();
		final List<Map<String, Object>> families = new ArrayList<>();
	}

	private static final List<Account> accounts = new ArrayList<>();
	private static final Map<String, Account> sessions = new LinkedHashMap<>();
	private static final Map<String, String> phoneCodes = new LinkedHashMap<>();
	private static final Map<String, Object[]> serials = new LinkedHashMap<>(); // serial -> {account, time}
	private static int nextId = 1;
	private static final Random random = new Random();

	private final HttpServer server;
	private final ExecutorService pool;

	private HealthServiceServer() throws IOException {
		HTTP_LOG.setLevel(Level.OFF);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	public static synchronized HealthServiceServer start() {
		if (instance == null) {
			// another copy of this class (each Robolectric sandbox loads its own) may hold the port:
			// its keeper thread stops that copy when interrupted
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (KEEPER.equals(t.getName())) {
					t.interrupt();
					try {
						t.join(5000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			try {
				instance = new HealthServiceServer();
			} catch (IOException e) {
				throw new IllegalStateException("stub server cannot listen on port 80", e);
			}
			keeper = new Thread(() -> {
				try {
					new CountDownLatch(1).await();
				} catch (InterruptedException e) {
					stop();
				}
			}, KEEPER);
			keeper.setDaemon(true);
			keeper.start();
		}
		return instance;
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.server.stop(0);
			instance.pool.shutdownNow();
			instance = null;
			keeper.interrupt();
		}
	}

	public static synchronized void reset() {
		accounts.clear();
		sessions.clear();
		phoneCodes.clear();
		serials.clear();
		nextId = 1;
	}

	public static void main(String[] args) {
		start();
		System.out.println("stub server on port 80 (www.health-service.example, www.apk-update.example); Ctrl-C stops it");
	}

	// ---------------------------------------------------------------- API for tests

	public static synchronized int createAccount(String loginName, String password) {
		Account a = newAccount(password);
		a.nickName = loginName;
		if (loginName.matches("\\d+"))
			a.phone = loginName;
		else if (loginName.contains("@"))
			a.email = loginName;
		return a.id;
	}

	public static synchronized void activateSerial(String loginName, String serial) {
		serials.put(serial, new Object[] {find(loginName), now()});
	}

	public static synchronized String phoneCode(String phone) {
		return phoneCodes.get(phone);
	}

	public static synchronized Map<String, Object> user(String loginName) {
		Account a = find(loginName);
		return a == null ? null : userJson(a);
	}

	public static synchronized Map<String, String> answers(String loginName, String kind) {
		Account a = find(loginName);
		return a == null ? null : new LinkedHashMap<>("gllb".equals(kind) ? a.gllb : a.yylb);
	}

	public static synchronized Map<String, String> assessmentInfo(String loginName) {
		Account a = find(loginName);
		return a == null ? null : new LinkedHashMap<>(a.assessment);
	}

	public static synchronized List<String> serials(String loginName) {
		Account a = find(loginName);
		List<String> list = new ArrayList<>();
		for (Map.Entry<String, Object[]> e : serials.entrySet())
			if (e.getValue()[0] == a)
				list.add(e.getKey());
		return list;
	}

	public static synchronized List<Map<String, Object>> families(String loginName) {
		Account a = find(loginName);
		return a == null ? null : new ArrayList<>(a.families);
	}

	public static synchronized List<Map<String, Object>> uploads(String loginName) {
		Account a = find(loginName);
		return a == null ? null : sortedUploads(a);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.endsWith("/apkDownload.do")) {
				String name = System.getProperty("stub.apk.file");
				File f = name == null ? null : new File(name);
				if (f == null || !f.isFile()) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
				}
				return;
			}
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
			byte[] file = null;
			String fileName = null;
			if (contentType != null && contentType.startsWith("multipart/")) {
				Object[] part = filePart(body, contentType);
				if (part != null) {
					fileName = (String) part[0];
					file = (byte[]) part[1];
				}
			} else {
				p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
			}
			String cookie = null;
			String cookies = ex.getRequestHeaders().getFirst("Cookie");
			if (cookies != null)
				for (String c : cookies.split(";"))
					if (c.trim().startsWith("JSESSIONID="))
						cookie = c.trim().substring("JSESSIONID=".length());
			Object answer;
			synchronized (HealthServiceServer.class) {
				answer = answer(ex, path, p, cookie, fileName, file);
			}
			send(ex, 200, "application/json;charset=UTF-8", json(answer).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static Object answer(HttpExchange ex, String path, Map<String, String> p, String cookie,
			String fileName, byte[] file) {
		String call = path.substring(path.lastIndexOf('/') + 1);
		switch (call) {
		case "do_getApkInfo_.do": {
			String code = System.getProperty("stub.apk.versionCode");
			if (code == null)
				return fail("没有可用的更新");
			Map<String, Object> obj = new LinkedHashMap<>();
			obj.put("apkVersionCode", Integer.parseInt(code.trim()));
			obj.put("downloadUrl", "http://www.apk-update.example/upload/apkDownload.do");
			return ok(obj);
		}
		case "do_login.do": {
			Account a = find(p.get("loginName"));
			if (a == null || !a.password.equals(p.get("password")))
				return fail("用户名或密码错误");
			newSession(ex, a);
			return ok(userJson(a));
		}
		case "do_register.do": {
			boolean byEmail = "email".equals(p.get("registType"));
			String name = byEmail ? p.get("user.email") : p.get("user.phone");
			if (isEmpty(name) || isEmpty(p.get("user.password")))
				return fail(byEmail ? "请输入邮箱和密码" : "请输入手机号和密码");
			if (find(name) != null)
				return fail("该账号已注册");
			if (!byEmail && !takeCode(name, p.get("phoneCode")))
				return fail("验证码错误");
			Account a = newAccount(p.get("user.password"));
			a.nickName = name;
			if (byEmail)
				a.email = name;
			else
				a.phone = name;
			newSession(ex, a);
			return ok(userJson(a));
		}
		case "do_checkAcnt.do":
			return check(p.get("user.nickName"), "账号");
		case "do_checkEmail.do":
			return check(p.get("user.email"), "邮箱");
		case "do_checkPhone.do":
			return check(p.get("user.phone"), "手机号");
		case "do_sendPhoneCode.do": {
			String phone = p.get("user.phone");
			if (isEmpty(phone) || !phone.matches("\\d+"))
				return fail("手机号格式不正确");
			phoneCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
			System.out.println("stub server: phone code for " + phone + " is " + phoneCodes.get(phone));
			if (cookie == null || !sessions.containsKey(cookie))
				newSession(ex, null);
			return ok(null);
		}
		case "do_resetPwd.do": {
			Account a = find(p.get("user.phone"));
			if (a == null)
				return fail("该手机号未注册");
			if (isEmpty(p.get("user.password")))
				return fail("请输入新密码");
			if (!takeCode(a.phone, p.get("phoneCode")))
				return fail("验证码错误");
			a.password = p.get("user.password");
			return ok(null);
		}
		default:
		}
		Account me = cookie == null ? null : sessions.get(cookie);
		if (me == null)
			return fail(NO_SESSION);
		switch (call) {
		case "do_fullUserInfo.do": {
			String[][] unique = {{"user.nickName", "昵称"}, {"user.phone", "手机号"}, {"user.email", "邮箱"}};
			for (String[] u : unique) {
				Account other = find(p.get(u[0]));
				if (!isEmpty(p.get(u[0])) && other != null && other != me)
					return fail("该" + u[1] + "已被使用");
			}
			if (!isEmpty(p.get("user.nickName")))
				me.nickName = p.get("user.nickName");
			if (!isEmpty(p.get("user.phone")))
				me.phone = p.get("user.phone");
			if (!isEmpty(p.get("user.email")))
				me.email = p.get("user.email");
			for (String k : new String[] {"user.sex", "user.birthdayStr", "user.height", "user.weight",
					"user.desease", "user.exercise"})
				if (p.get(k) != null)
					me.info.put(k, p.get(k));
			return ok(userJson(me));
		}
		case "do_addFamily.do": {
			String phone = p.get("family.phone");
			if (isEmpty(phone) || isEmpty(p.get("family.password")))
				return fail("请输入家人的手机号和密码");
			Account member = find(phone);
			if (member != null && !member.password.equals(p.get("family.password")))
				return fail("家人账号的密码错误");
			if (member == me)
				return fail("不能添加自己");
			for (Map<String, Object> f : me.families)
				if (phone.equals(f.get("family.phone")))
					return fail("该家人已添加");
			if (!takeCode(phone, p.get("phoneCode")))
				return fail("验证码错误");
			if (member == null) {
				member = newAccount(p.get("family.password"));
				member.nickName = member.phone = phone;
			}
			Map<String, Object> f = new LinkedHashMap<>();
			f.put("family.id", nextId++);
			f.put("family.phone", phone);
			f.put("family.familyCall", p.get("family.familyCall"));
			me.families.add(f);
			return ok(f);
		}
		case "do_getFamilys.do":
			return new ArrayList<>(me.families);
		case "do_updFamilyCall.do":
		case "do_relieveOneFamily.do": {
			Map<String, Object> f = null;
			for (Map<String, Object> x : me.families)
				if (String.valueOf(x.get("family.id")).equals(p.get("family.id")))
					f = x;
			if (f == null)
				return fail("没有这个家人");
			if (call.startsWith("do_upd"))
				f.put("family.familyCall", p.get("family.familyCall"));
			else
				me.families.remove(f);
			return ok(null);
		}
		case "do_activateEquipment.do": {
			String code = p.get("equipment.code");
			if (isEmpty(code))
				return fail("设备序列号为空");
			Object[] owner = serials.get(code);
			if (owner != null && owner[0] != me)
				return fail("该设备已被其他账号激活");
			if (owner == null)
				serials.put(code, owner = new Object[] {me, now()});
			return ok(device(code, owner));
		}
		case "do_getActivatedEqu.do": {
			List<Object> list = new ArrayList<>();
			for (Map.Entry<String, Object[]> e : serials.entrySet())
				if (e.getValue()[0] == me)
					list.add(device(e.getKey(), e.getValue()));
			return list;
		}
		case "do_saveUserGllbAnswer.do":
		case "do_saveUserYylbAnswer.do": {
			Map<String, String> answers = new LinkedHashMap<>();
			for (int i = 0; p.containsKey("answers[" + i + "].topic.topicKey"); i++)
				answers.put(p.get("answers[" + i + "].topic.topicKey"), p.get("answers[" + i + "].answer"));
			if (answers.isEmpty() || answers.containsValue(null) || answers.containsValue(""))
				return fail("答案不完整");
			Map<String, String> store = call.contains("Gllb") ? me.gllb : me.yylb;
			store.clear();
			store.putAll(answers);
			return ok(null);
		}
		case "do_saveGllbUserInfo.do":
			if (p.isEmpty())
				return fail("评估信息为空");
			me.assessment.clear();
			me.assessment.putAll(p);
			return ok(null);
		case "detectFileUpload.do": {
			Map<String, Object> d = file == null ? null : readDetectFile(fileName, file);
			if (d == null)
				return fail("不是有效的检测文件");
			d.put("id", nextId++);
			me.uploads.put((String) d.get("fileName"), d);
			return ok(d);
		}
		case "do_getDetectDatas.do": {
			String from = digits(p.get("startTime"), '0'), to = digits(p.get("endTime"), '9');
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> d : sortedUploads(me)) {
				String t = digits((String) d.get("detectTime"), '0');
				if (t.compareTo(from) >= 0 && t.compareTo(to) <= 0)
					list.add(d);
			}
			return ok(list);
		}
		case "do_getDetectDataStatistics.do":
			return statistics(me, p.get("monthDate"));
		default:
			return fail("未知的请求: " + path);
		}
	}

	// ---------------------------------------------------------------- rules

	private static Account newAccount(String password) {
		Account a = new Account();
		a.id = nextId++;
		a.password = password;
		accounts.add(a);
		return a;
	}

	private static Account find(String name) {
		if (isEmpty(name))
			return null;
		for (Account a : accounts)
			if (name.equals(a.nickName) || name.equals(a.phone) || name.equals(a.email))
				return a;
		return null;
	}

	private static void newSession(HttpExchange ex, Account a) {
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(id, a);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
	}

	/** A code is good once: the last one sent to that phone. */
	private static boolean takeCode(String phone, String code) {
		if (code == null || !code.equals(phoneCodes.get(phone)))
			return false;
		phoneCodes.remove(phone);
		return true;
	}

	private static Map<String, Object> check(String name, String what) {
		if (isEmpty(name))
			return fail("请输入" + what);
		Map<String, Object> m = ok(null);
		boolean taken = find(name) != null;
		m.put("flag", taken);
		m.put("msg", taken ? "该" + what + "已被使用" : "该" + what + "可以使用");
		return m;
	}

	private static Map<String, Object> userJson(Account a) {
		Map<String, Object> u = new LinkedHashMap<>();
		u.put("user.id", a.id);
		u.put("user.nickName", a.nickName);
		u.put("user.phone", a.phone);
		u.put("user.email", a.email);
		u.putAll(a.info);
		u.values().removeIf(v -> v == null);
		Map<String, Object> meal = new LinkedHashMap<>();
		meal.put("level", 1);
		u.put("iptaMeal", meal);
		return u;
	}

	private static Map<String, Object> device(String code, Object[] owner) {
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("device.id", code);
		d.put("activateTime", owner[1]);
		return d;
	}

	/** Reads FileSave.save3's layout (little-endian); null when it is not one or its CRC32 is wrong. */
	private static Map<String, Object> readDetectFile(String fileName, byte[] f) {
		if (f.length < 99 || !new String(f, 0, 4, StandardCharsets.ISO_8859_1).equals("1002"))
			return null;
		ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
		CRC32 crc = new CRC32();
		crc.update(f, 0, f.length - 4);
		if ((int) crc.getValue() != b.getInt(f.length - 4))
			return null;
		int single = b.getInt(91);
		if (single < 0 || 95L + 4L * single + 4 > f.length)
			return null;
		int raw = b.getInt(95 + 4 * single);
		if (raw < 0 || 99L + 4L * single + 2L * raw + 4 != f.length)
			return null;
		String name = fileName == null ? "" : fileName.substring(Math.max(fileName.lastIndexOf('/'),
				fileName.lastIndexOf('\\')) + 1);
		Date when = null;
		if (name.matches("\\d{14}\\.ipta")) {
			try {
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
				fmt.setLenient(false);
				when = fmt.parse(name.substring(0, 14));
			} catch (java.text.ParseException e) {
				when = null;
			}
		}
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("fileName", name);
		d.put("detectTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when == null ? new Date() : when));
		d.put("height", (int) b.getShort(9));
		String[] keys = {"hr", "ri", "si", "avnn", "sdnn", "pnn50", "rmssd", "tp", "vlf", "lf", "hf", "lfhf"};
		for (int i = 0; i < keys.length; i++)
			d.put(keys[i], b.getFloat(38 + 4 * i));
		d.put("fatigueLevel", (int) f[86]);
		d.put("bloodLevel", (int) f[87]);
		d.put("melancholyLevel", (int) f[88]);
		d.put("dbp", f[89] & 0xFF);
		d.put("sbp", f[90] & 0xFF);
		d.put("abnormal", f[86] >= 3 || f[87] >= 3);
		return d;
	}

	private static List<Map<String, Object>> sortedUploads(Account a) {
		List<Map<String, Object>> list = new ArrayList<>(a.uploads.values());
		list.sort((x, y) -> ((String) x.get("detectTime")).compareTo((String) y.get("detectTime")));
		return list;
	}

	private static Map<String, Object> statistics(Account me, String monthDate) {
		String month = digits(monthDate, '0');
		if (isEmpty(monthDate) || month.startsWith("0000"))
			month = new SimpleDateFormat("yyyyMM").format(new Date());
		month = month.substring(0, 6);
		int monthUse = 0, monthExt = 0, totalExt = 0, continueExt = 0, continueDay = 0;
		List<String> days = new ArrayList<>();
		for (Map<String, Object> d : sortedUploads(me)) {
			String t = digits((String) d.get("detectTime"), '0');
			if (t.substring(0, 6).compareTo(month) > 0)
				break;
			boolean abnormal = (Boolean) d.get("abnormal");
			if (t.startsWith(month)) {
				monthUse++;
				monthExt += abnormal ? 1 : 0;
			}
			totalExt += abnormal ? 1 : 0;
			continueExt = abnormal ? continueExt + 1 : 0;
			if (!days.contains(t.substring(0, 8)))
				days.add(t.substring(0, 8));
		}
		Collections.reverse(days);
		Calendar day = Calendar.getInstance();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		for (String s : days) {
			if (continueDay > 0 && !s.equals(fmt.format(day.getTime())))
				break;
			try {
				day.setTime(fmt.parse(s));
			} catch (java.text.ParseException e) {
				break;
			}
			day.add(Calendar.DAY_OF_MONTH, -1);
			continueDay++;
		}
		Map<String, Object> m = ok(null);
		m.put("monthUseCount", monthUse);
		m.put("monthExtCount", monthExt);
		m.put("totalExtNum", totalExt);
		m.put("continueExtNum", continueExt);
		m.put("continueDay", continueDay);
		return m;
	}

	// ---------------------------------------------------------------- small tools

	private static Map<String, Object> ok(Object obj) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("success", true);
		m.put("flag", true);
		m.put("msg", "");
		if (obj != null)
			m.put("obj", obj);
		return m;
	}

	private static Map<String, Object> fail(String msg) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("success", false);
		m.put("flag", false);
		m.put("msg", msg);
		return m;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The digits of a date in any form, padded to yyyyMMddHHmmss with pad. */
	private static String digits(String s, char pad) {
		StringBuilder b = new StringBuilder(s == null ? "" : s.replaceAll("\\D", ""));
		while (b.length() < 14)
			b.append(pad);
		return b.substring(0, 14);
	}

	/** Form fields; a name with no '=' (the client's null value) is left out. */
	private static Map<String, String> parseForm(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** The multipart part named "file": {file name, bytes}, or null. */
	private static Object[] filePart(byte[] body, String contentType) {
		int at = contentType.indexOf("boundary=");
		if (at < 0)
			return null;
		String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int headStart = pos + delim.length + 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			if (headEnd < 0)
				return null;
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0)
				return null;
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			if (head.contains("name=\"file\"")) {
				int fn = head.indexOf("filename=\"");
				String name = fn < 0 ? null : head.substring(fn + 10, head.indexOf('"', fn + 10));
				byte[] data = new byte[end - headEnd - 4];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				return new Object[] {name, data};
			}
			pos = end + 2;
		}
		return null;
	}

	private static int indexOf(byte[] a, byte[] x, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= a.length - x.length; i++) {
			for (int j = 0; j < x.length; j++)
				if (a[i + j] != x[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			String sep = "";
			for (Object x : (List<?>) o) {
				b.append(sep);
				write(b, x);
				sep = ",";
			}
			b.append(']');
		} else if (o instanceof Float && !Float.isFinite((Float) o) || o == null) {
			b.append("null");
		} else if (o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		}
	}
}
