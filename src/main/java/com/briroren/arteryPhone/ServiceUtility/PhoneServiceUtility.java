/*
 * Talks to a remote health service over HTTP POST and reports every result through one shared
 * SocialServiceCallbackIfc. Each public request method checks its arguments and returns 100 (or
 * 102 for activation) when they are missing. Otherwise it starts a dedicated worker thread and
 * returns 101 at once. Every worker builds form parameters and calls getHttpServiceJSON, which
 * adds or captures the JSESSIONID cookie and parses the reply as JSON. The worker then calls the
 * matching success or failure callback from its own thread. A login, registration or register-mode
 * phone-code call stores the session in the ArteyApp, and later calls send it back. setCallback
 * must therefore be called before any request, and a Context-built instance is needed so the
 * session can be reached.
 */
package com.briroren.arteryPhone.ServiceUtility;

import android.content.Context;
import android.util.Log;

import com.briroren.arteryPhone.ArteyApp;
import com.briroren.arteryPhone.assessmentForm.Capabilities;
import com.briroren.arteryPhone.assessmentForm.UserAssessmentInfo;
import com.briroren.arteryPhone.familyMember.FamilyMemberInfo;
import com.briroren.arteryPhone.generic.GenericJSONPushTool;
import com.briroren.arteryPhone.generic.service.SocialServiceCallbackIfc;
import com.briroren.arteryPhone.generic.service.SocialServiceIfc;
import com.briroren.arteryPhone.signIn.UserVerifySession;
import com.briroren.arteryPhone.tech.upload.iPTAupld;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneServiceUtility implements SocialServiceIfc{
	
	/**
	 * Shared by every worker thread. Each run() dereferences it directly, so it must be set
	 * through setCallback before a request starts, or the worker fails with a
	 * NullPointerException.
	 */
	private SocialServiceCallbackIfc 	mCallback   = null;
	/**
	 * Only the login, check and register workers are kept in fields, so their stop methods can
	 * reach them. Starting a new request overwrites the field without stopping a thread that is
	 * still running.
	 */
	private LoginThread					mLogin		= null;
	
	private CheckAcntThread				mCheckAcntThread = null;
	private CheckEmailThread			mCheckEmailThread = null;
	private CheckPhonelThread			mCheckPhonelThread = null;
	
	private UserRegistThread			mUserRegistThread = null;
	/**
	 * Used to reach the ArteyApp that holds the service session and to pass to the logging and
	 * storage helpers. The no-argument constructor leaves it null.
	 */
	private Context						mContext = null;
	
	private static final String RES_SPACE = "";
	
	public PhoneServiceUtility () {
		
	}
	
	/**
	 * Requests need this constructor: getHttpServiceJSON, uploadFile and several workers call
	 * methods on mContext or its application context.
	 */
	public PhoneServiceUtility(Context context) {
		mContext = context;
	}

	@Override
	public void setCallback(SocialServiceCallbackIfc callback) {
		mCallback = callback;
	}
	

	/**
	 * Non-register form of the request: do_sendPhoneCode.do is treated like any other endpoint, so
	 * it sends the stored session and does not capture a new one.
	 */
	private Object getHttpServiceJSON(List<NameValuePair> params, String endStr, String localUrl) 
				throws ClientProtocolException, IOException, JSONException{
		
		return getHttpServiceJSON(params, endStr, localUrl, false);

	}
	
	/**
	 * Performs one blocking POST and returns either a JSONObject or a JSONArray, depending on
	 * endStr. Callers cast the result to the type that their endpoint yields here. Network
	 * failures surface as IOException or ClientProtocolException, and an unparsable body surfaces
	 * as JSONException. All three are handled by the calling worker.
	 */
	private Object getHttpServiceJSON(List<NameValuePair> params, String endStr, String localUrl, boolean isRegister) 
			throws ClientProtocolException, IOException, JSONException{
		
		// The endpoint is appended without a separator, so localUrl must end with a slash. For
		// example, a base ending in "login/" plus "do_login.do" gives ".../login/do_login.do".
		String url = new StringBuilder(localUrl).append(endStr).toString();
		iPTAupld.writeResult("getHttpServiceJSON" + url, mContext);
		HttpPost request = new HttpPost(url);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Login and register-mode phone-code requests go out without the stored session, so they
		// start a fresh server session. Every other call, including do_register.do, sends the
		// stored JSESSIONID when one exists and is non-empty.
		if (!"do_login.do".equals(endStr)
						&& !("do_sendPhoneCode.do".equals(endStr) && isRegister) ) {
				// add session to request header
					String session = ((ArteyApp) mContext.getApplicationContext()).getServiceSession();
					if (session != null && !"".equals(session)) {
						request.setHeader("Cookie","JSESSIONID=" + session);
						iPTAupld.writeResult("getHttpServiceJSON: session::login", mContext);
					}
		}
		// A null list is replaced by an empty one, so the form entity is always built and the POST
		// carries an empty body rather than none.
		if (params == null)
			params = new ArrayList<NameValuePair>();

		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse httpResponse = httpClient.execute(request);
		// Any status other than 200 is reported as a bare ClientProtocolException, after the body
		// is drained so that the connection is released.
		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			EntityUtils.consume(httpResponse.getEntity());
			throw new ClientProtocolException();
		}

		// Only these three calls capture a new session. A fresh DefaultHttpClient is made per
		// request, so its cookie store holds only the cookies set by this response.
		if ("do_login.do".equals(endStr) 
						|| "do_register.do".equals(endStr)
						|| ("do_sendPhoneCode.do".equals(endStr) && isRegister)) {
			CookieStore mCookieStore = httpClient.getCookieStore();
			List<Cookie> cookies = mCookieStore.getCookies();
			// The first JSESSIONID cookie found is written to the application session and the loop
			// stops. Each non-matching cookie seen before it is logged as a null session.
			for (int i = 0; i < cookies.size(); i++) { 
				if ("JSESSIONID".equals(cookies.get(i).getName())) {
					String session = cookies.get(i).getValue();
					iPTAupld.writeResult("JSESSIONID:::::", mContext);
					((ArteyApp) mContext.getApplicationContext()).setServiceSession(session);
					break;
				} else
					iPTAupld.writeResult("JSESSIONID::::session = null", mContext);
			    }
			
			// A response without cookies leaves the stored session unchanged and is only logged.
			if(cookies.size()<=0) {
				iPTAupld.writeResult("JSESSIONID::::session = null", mContext);
			}
		}
		// The whole body is read into a string and logged before parsing, so a non-JSON reply is
		// still recorded before the JSONException is thrown.
		String retSrc = EntityUtils.toString(httpResponse.getEntity());
		iPTAupld.writeResult(retSrc, mContext);
		Object body;
		
		//if retSrc is an array, create an JSONArray or create a JSONObject default
		if("do_getFamilys.do".equals(endStr)
				||"equipment/do_getActivatedEqu.do".equals(endStr)) {
			body = new JSONArray(retSrc);
		} else {
			body = new JSONObject(retSrc);
		}

		return body;
	}


	@Override
	public int login(String userName, String userPwd) {
		// Only null is rejected here. Empty strings are sent to the server as they are.
		if (userName == null || userPwd == null)
			return 100;
		mLogin = new LoginThread(userName, userPwd);
		mLogin.start();
		return 101;
	}
	
	/**
	 * Interrupts the login worker if it is still alive and clears the field, so a later login
	 * starts a new thread. The same pattern is used by the other stop methods.
	 */
	public void stopLogin() {
		if (null != mLogin) {
			if (mLogin.isAlive())
				mLogin.interrupt();
			mLogin = null;
		}
	}
	
	/**
	 * Returns false when the key is absent or its value cannot be read as a boolean, because the
	 * JSONException is swallowed. This is why a missing "success" is treated as failure by every
	 * worker.
	 */
	public boolean getJSONResultFlag(String key, JSONObject param) {
		boolean flag = false;
		try {
			flag = param.getBoolean(key);
		} catch (JSONException e) {}
		return flag;
	}
	

	/**
	 * Throws JSONException when the key is missing. Workers that call it in a failure branch then
	 * report that exception instead of the server message.
	 */
	public Object getResultObject(String jsonKey, JSONObject param) throws JSONException {
		return param.getString(jsonKey);
	}

	@Override
	public void logOut() {
	}

	@Override
	public void getUserInfo() {
		
	}
	

	@Override
	public int checkEmail(String userEmail) {
		// Rejects null or empty input with 100. checkAcnt and checkPhonel apply the same rule.
		if (userEmail == null || "".equals(userEmail))
			return 100;
		mCheckEmailThread = new CheckEmailThread(userEmail);
		mCheckEmailThread.start();
		return 101;
	}
	
	public void stopCheckEmail() {
		if (null != mCheckEmailThread) {
			if (mCheckEmailThread.isAlive()) 
				mCheckEmailThread.interrupt();
			mCheckEmailThread = null;
		}
	}
	

	@Override
	public int checkAcnt(String userAcnt) {
		if (userAcnt == null || "".equals(userAcnt))
			return 100;
		mCheckAcntThread = new CheckAcntThread(userAcnt);
		mCheckAcntThread.start();
		return 101;
	}
	
	public void stopCheckAcnt() {
		if (null != mCheckAcntThread) {
			if (mCheckAcntThread.isAlive()) 
				mCheckAcntThread.interrupt();
			mCheckAcntThread = null;
		}
	}
	

	@Override
	public int checkPhonel(String userPhonel) {
		if (userPhonel == null || "".equals(userPhonel))
			return 100;
		mCheckPhonelThread = new CheckPhonelThread(userPhonel);
		mCheckPhonelThread.start();
		return 101;
	}
	
	public void stopCheckPhonel() {
		if (null != mCheckPhonelThread) {
			if (mCheckPhonelThread.isAlive()) 
				mCheckPhonelThread.interrupt();
			mCheckPhonelThread = null;
		}
	}
	

	@Override
	public int userRegist(RegistInfo userInfo, boolean isUsedEmail, String phoneCode) {
		
		// Only the RegistInfo itself is checked. A null phoneCode is allowed and is simply not
		// sent.
		if (userInfo == null)
			return 100;
		mUserRegistThread = new UserRegistThread(isUsedEmail, userInfo, phoneCode);
		mUserRegistThread.start();
		return 101;
	}

	
	public void stopUserRegist() {
		if (null != mUserRegistThread) {
			if (mUserRegistThread.isAlive()) 
				mUserRegistThread.interrupt();
			mUserRegistThread = null;
		}
	}

	public class UpdateAnswerThread extends Thread {

		public UpdateAnswerThread(List<String> strList, int userId) {

		} 
	}

	public int updateAnswer(List<String> strList, int userId) {
		if(strList.size() == 0)
			return 100;
		UpdateAnswerThread thread = new UpdateAnswerThread(strList,userId);
		thread.start();
		return 101;
	}
	
	
	@Override
	public int fullUserInfo(int userId, String userName) {
		// Only the user name is checked. The worker ignores both arguments and rebuilds the
		// profile from the stored current user.
		if(userName == null)
			return 100;
		FullUserInfoThread thread = new FullUserInfoThread(userName, userId);
		thread.start();
		return 101;
	}

	@Override
	public int fileUpload(String filePath, String userName){
		
		// Both values must be non-null. The upload itself reads only the file path.
		if(filePath == null || userName == null)
			return 100;
		FileUploadThread thread = new FileUploadThread(filePath, userName);
		thread.start();
		return 101;
	}

	/**
	 * Posts the file as multipart form data with the stored session cookie and returns the parsed
	 * JSON reply. It runs on the calling thread and is used by FileUploadThread.
	 */
	public JSONObject uploadFile(String url, UserVerifySession session, String filePath)
			throws JSONException, IOException {
		// the url argument is ignored; uploads always go to the detect file endpoint
		String uploadUrl = "http://www.health-service.example/upload/detectFileUpload.do";
	    DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(uploadUrl);
		
		// add session to request header
		String urlSession = ((ArteyApp) mContext.getApplicationContext()).getServiceSession();
		// The session is attached whenever it is non-empty; unlike getHttpServiceJSON, no endpoint
		// is excluded.
		if (urlSession != null && !"".equals(urlSession)) {
			post.setHeader("Cookie","JSESSIONID=" + urlSession);
		}
		// The whole file is held in memory before sending, so its size is bounded by the heap and
		// by the int cast in loadFile.
		byte[] data = loadFile(filePath);  
		MultipartEntity entity = new MultipartEntity();  
		// The part is named "file", and the full local path is used as its file name.
		entity.addPart("file", new InputStreamBody(new ByteArrayInputStream(data), filePath));  
		post.setEntity(entity);  
		   
		HttpResponse mHttpRes = client.execute(post);  
		// A non-200 reply becomes a bare ClientProtocolException, which the worker passes to
		// onFileUploadFailed.
		if (mHttpRes.getStatusLine().getStatusCode() != 200)
			throw new ClientProtocolException();
		
		String retSrc = EntityUtils.toString(mHttpRes.getEntity());  
		
		return new JSONObject(retSrc);
	}
	  
	/**
	 * Sizes the buffer from File.length cast to int and fills it with a single read, then closes
	 * the stream. A missing file surfaces as FileNotFoundException.
	 */
	private byte[] loadFile(String filePath)throws IOException, FileNotFoundException{
	    File file = new File(filePath);  
	    FileInputStream fis = new FileInputStream(file);  
	    int size = (int)file.length();  
	    byte[] data = new byte[size];  
	    fis.read(data);  
	    fis.close();  
	    return data;  
	}

	@Override
	public void test() {
	}

	@Override
	public int saveUserYylbAnswer(List<String> answerList) {
		// Null or empty lists are rejected with 100. The worker sends one topic/answer pair per
		// element, in list order.
		if (answerList == null || answerList.isEmpty())
			return 100;
		SaveUserYylbAnswerThread thread = new SaveUserYylbAnswerThread(answerList, mContext);
		thread.start();
		return 101;
	}

	@Override
	public int saveUserGllbAnswer(List<String> answerList) {
		if (answerList == null || answerList.isEmpty())
			return 100;
		SaveUserGllbAnswerThread thread = new SaveUserGllbAnswerThread(answerList, mContext);
		thread.start();
		return 101;
	}

	/**
	 * The given context is used to build the assessment parameters and to look up the user. The
	 * HTTP call itself still depends on mContext.
	 */
	public int saveGllbUserInfo(List<Capabilities> caps, Context context) {
		if (caps == null)
			return 100;
		SaveGllbUserInfoThread thread = new SaveGllbUserInfoThread(caps, context);
		thread.start();
		return 101;
	}
	

	public int sendPhoneCode(String phoneNum) {
		// Defaults to non-register mode, which sends the stored session and leaves it unchanged.
		return sendPhoneCode(phoneNum, false);
	}
	
	/**
	 * A null isRegister fails with a NullPointerException when it is unboxed for the thread
	 * constructor. Only phoneNum is checked.
	 */
	public int sendPhoneCode(String phoneNum, Boolean isRegister) {
		if (phoneNum == null)
			return 100;
		SendPhoneCodeThread thread = new SendPhoneCodeThread(phoneNum, isRegister);
		thread.start();
		return 101;
	}
	

	public int addFamily(FamilyMemberInfo memberInfo, String phoneCode) {
		if (memberInfo == null || phoneCode == null)
			return 100;
		AddFamilyMemberThread thread = new AddFamilyMemberThread(memberInfo, phoneCode);
		thread.start();
		return 101;
	}
	
	/**
	 * Takes no input, so it always starts a worker and returns 101.
	 */
	public int getFamily() {
		GetUserFamilyThread thread = new GetUserFamilyThread();
		thread.start();
		return 101;
	}
	
	/**
	 * The member id is not validated; it is sent to the server as its decimal string.
	 */
	public int relieveOneFamily(int memberId) {
		RelieveOneFamilyThread thread = new RelieveOneFamilyThread(memberId);
		thread.start();
		return 101;
	}

	public int updFamilyCall(FamilyMemberInfo memberInfo) {
		if (memberInfo == null)
			return 100;
		UpdFamilyCallThread thread = new UpdFamilyCallThread(memberInfo);
		thread.start();
		return 101;
	}

	@Override
	public int activateEquipment(String serialNumber) {
		// An empty serial number returns 102 rather than the 100 used elsewhere.
		if (serialNumber == null || "".equals(serialNumber))
			return 102;
		
		ActivateEquipmentThread thread = new ActivateEquipmentThread(serialNumber);
		thread.start();
		return 101;
	}
	
    	@Override
    	public int getActivatedEquipment() {
    		
    		GetActivatedEquipmentThread thread = new GetActivatedEquipmentThread();
    		thread.start();
    		return 101;
    	}
    
    	@Override
    	public int resetPwd(RegistInfo info, String phoneCode) {
    		
    		// Both the account details and the phone code must be non-null.
    		if (info == null || phoneCode == null)
    			return 100;
    		ResetPasswordThread thread = new ResetPasswordThread(info, phoneCode);
    		thread.start();
    		return 101;
    		
    	}

    	public int getDetectDatas(String startTime, String endTime) {
    		// The time strings are passed to the server unchanged; no format or ordering check is
    		// made here.
    		if (startTime == null || endTime == null)
    			return 100;		
    		GetDetectDatasThread thread = new GetDetectDatasThread(startTime, endTime);
    		thread.start();
    		return 101;
    	}

		@Override
		public int getDetectDataStatistics(String time) {
			// Returns 0 unconditionally, unlike the 101 returned by the other starters. There is
			// no argument check, so a null time is sent as the parameter value.
			Log.d("PhoneServiceUtility","getDetectDataStatistics: "+time);
			GetDetectDataStatisticsThread thread = new GetDetectDataStatisticsThread(time);
	    	thread.start();
	    	return 0;
		}

//<<-----------------------------------------------------------------------------
//									 Thread
//----------------------------------------------------------------------------->>
	private class GetActivatedEquipmentThread extends Thread {
				
				public GetActivatedEquipmentThread () {

				}

				/**
				 * Sends an empty form with the stored session. This endpoint is one of the two
				 * that getHttpServiceJSON parses as a JSONArray, so the array reaches
				 * onGetActivatedEquipment as it is.
				 */
				@Override
				public void run() {
					
					try {
						
						List<NameValuePair> params = new ArrayList<NameValuePair>();

						// The cast matches only because getHttpServiceJSON picks JSONArray for
						// this exact endpoint string. If the string here is renamed, that check
						// must be renamed too.
						JSONArray result = (JSONArray) getHttpServiceJSON(params,
								"equipment/do_getActivatedEqu.do",
								"http://www.health-service.example/");

						boolean flag = result != null;
						if (flag) {
							mCallback.onGetActivatedEquipment(result);
						} else {
							mCallback.onGetActivatedEquipmentFailed(new Exception());
						}
					} catch (ClientProtocolException e) {
						mCallback.onGetActivatedEquipmentFailed(e);
					} catch (IOException e) {
						mCallback.onGetActivatedEquipmentFailed(e);
					} catch (JSONException e) {
						mCallback.onGetActivatedEquipmentFailed(e);
					}
			}
		}
	
	private class ResetPasswordThread extends Thread {

		private SocialServiceIfc.RegistInfo mUserInfo;
		private String mPhoneCode = new String();

		public ResetPasswordThread(SocialServiceIfc.RegistInfo info, String phoneCode) {
			mUserInfo = info;
			mPhoneCode = phoneCode;
		}

		@Override
		public void run() {

			try {

				// The account is sent as the phone field, so this reset path is keyed by phone
				// number.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user.phone", mUserInfo.mUserAcnt));
				params.add(new BasicNameValuePair("user.password", mUserInfo.mUserPWD));
				params.add(new BasicNameValuePair("phoneCode", mPhoneCode));

				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"do_resetPwd.do",
						"http://www.health-service.example/login/");

				// Success here is read from "flag" rather than the "success" key used by the other
				// endpoints.
				boolean flag = getJSONResultFlag("flag", result);

				if (flag) {
					mCallback.onResetPassword(result);
				} else {
					String msg = (String) getResultObject("msg", result);
					mCallback.onResetPasswordFailed(new Exception(msg));
				}
			} catch (ClientProtocolException e) {
				mCallback.onResetPasswordFailed(e);
			} catch (IOException e) {
				mCallback.onResetPasswordFailed(e);
			} catch (JSONException e) {
				mCallback.onResetPasswordFailed(e);
			}
		}
	}

	private class ActivateEquipmentThread extends Thread {
			private String serialNumber = new String();
			
			public ActivateEquipmentThread (String serialId) {
				serialNumber = serialId;
			}

			@Override
			public void run() {
				
				try {
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("equipment.code", serialNumber));
					
					JSONObject result = (JSONObject) getHttpServiceJSON(params,
							"equipment/do_activateEquipment.do",
							"http://www.health-service.example/");

					// On failure the server's "msg" becomes the exception message; a missing "msg"
					// reports the JSONException instead.
					boolean flag = getJSONResultFlag("success", result);
					if (flag) {
						mCallback.onActivateEquipment(result);
					} else {
						String msg = (String) getResultObject("msg", result);
						mCallback.onActivateEquipmentFailed(new Exception(msg));
					}
				} catch (ClientProtocolException e) {
					mCallback.onActivateEquipmentFailed(e);
				} catch (IOException e) {
					mCallback.onActivateEquipmentFailed(e);
				} catch (JSONException e) {
					mCallback.onActivateEquipmentFailed(e);
				}
		}
	}
	
	public class AddFamilyMemberThread extends Thread {

		private FamilyMemberInfo memberInfo;
		private String mPhoneCode = new String();


		public AddFamilyMemberThread (FamilyMemberInfo info, String phoneCode) {
			memberInfo = info;
			mPhoneCode = phoneCode;
		}

		@Override
		public void run() {
				
			try {

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The member's login account is sent as the phone, and the nickname as the family
				// call name. The phone code is checked non-null in addFamily before this thread
				// starts.
				params.add(new BasicNameValuePair("family.phone", memberInfo.mLoginAcnt));
				params.add(new BasicNameValuePair("phoneCode", mPhoneCode));
				params.add(new BasicNameValuePair("family.familyCall", memberInfo.mNickname));
				params.add(new BasicNameValuePair("family.password", memberInfo.mLoginPassword));

				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"do_addFamily.do",
						"http://www.health-service.example/user/");

				boolean flag = getJSONResultFlag("success", result);
				if (flag) {
					mCallback.onAddFamilyMember(result);
				} else {
					String msg = (String) getResultObject("msg", result);
					mCallback.onAddFamilyMemberFailed(new Exception(msg));
				}
			} catch (ClientProtocolException e) {
				mCallback.onAddFamilyMemberFailed(e);
			} catch (IOException e) {
				mCallback.onAddFamilyMemberFailed(e);
			} catch (JSONException e) {
				mCallback.onAddFamilyMemberFailed(e);
			}
		}
	}
	
	public class GetUserFamilyThread extends Thread {
		public GetUserFamilyThread () {

		}

		@Override
		public void run() {
			
			try {
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// The cast relies on do_getFamilys.do being listed in getHttpServiceJSON as an
				// array endpoint.
				JSONArray result = (JSONArray) getHttpServiceJSON(params,
						"do_getFamilys.do",
						"http://www.health-service.example/user/");

				boolean flag = result != null;
				if (flag) {
					mCallback.onGetFamilys(result);
				} else {
					mCallback.onGetFamilysFailed(new Exception());
				}
			} catch (ClientProtocolException e) {
				mCallback.onGetFamilysFailed(e);
			} catch (IOException e) {
				mCallback.onGetFamilysFailed(e);
			} catch (JSONException e) {
				mCallback.onGetFamilysFailed(e);
			}
		}
	}

		public class RelieveOneFamilyThread extends Thread {
			
			public int mMemberId = 0;

			public RelieveOneFamilyThread (int memberId) {
				mMemberId = memberId;
			}

			@Override
			public void run() {
				
				try {
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// The int id is converted to its decimal string for the form body; for
					// example, 42 becomes "42".
					params.add(new BasicNameValuePair("family.id", Integer.toString(mMemberId)));
					
					JSONObject result = (JSONObject) getHttpServiceJSON(params,
							"do_relieveOneFamily.do",
							"http://www.health-service.example/user/");

					boolean flag = getJSONResultFlag("success", result);
					if (flag) {
						mCallback.onRelieveOneFamily();
					} else {
						String msg = (String) getResultObject("msg", result);
						mCallback.onRelieveOneFamilyFailed(new Exception(msg));
					}
				} catch (ClientProtocolException e) {
					mCallback.onRelieveOneFamilyFailed(e);
				} catch (IOException e) {
					mCallback.onRelieveOneFamilyFailed(e);
				} catch (JSONException e) {
					mCallback.onRelieveOneFamilyFailed(e);
				}
		}
	}


	public class UpdFamilyCallThread extends Thread {
		public FamilyMemberInfo mMemberInfo;

		public UpdFamilyCallThread(FamilyMemberInfo memberInfo) {
			mMemberInfo = memberInfo;
		}

		@Override
		public void run() {
		
			try {

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// memberId is sent as it is stored on the member info, with no conversion.
				params.add(new BasicNameValuePair("family.id", mMemberInfo.memberId));
				params.add(new BasicNameValuePair("family.familyCall", mMemberInfo.mNickname));
				
				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"do_updFamilyCall.do",
						"http://www.health-service.example/user/");

				boolean flag = getJSONResultFlag("success", result);
				if (flag) {
					mCallback.onUpdateFamilyCall();
				} else {
					String msg = (String) getResultObject("msg", result);
					mCallback.onUpdateFamilyCallFailed(new Exception(msg));
				}
			} catch (ClientProtocolException e) {
				mCallback.onUpdateFamilyCallFailed(e);
			} catch (IOException e) {
				mCallback.onUpdateFamilyCallFailed(e);
			} catch (JSONException e) {
				mCallback.onUpdateFamilyCallFailed(e);
			}
	}
}


	public class SaveUserGllbAnswerThread extends Thread {
		
		public List<String> mAnswerList = new ArrayList<String>();
		public Context mContext = null;
		
		public SaveUserGllbAnswerThread(List<String> answerList, Context context) {
			mAnswerList = answerList;
			mContext = context;
		}

		@Override
		public void run() {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int position = 0;
			try {
				// The field names use a zero-based index and the topic value a one-based one,
				// because position is incremented between them. For example, answers "a" and "b"
				// give answers[0].topic.topicKey=GLLB_1, answers[0].answer=a,
				// answers[1].topic.topicKey=GLLB_2 and answers[1].answer=b.
				for(String answer : mAnswerList) {
					final String TOPICKEY = "answers[" + Integer.toString(position) + "].topic.topicKey";
					final String ANSWERKEY = "answers[" + Integer.toString(position) + "].answer";
					position++;
					final String TOPICVALUE = "GLLB_" + Integer.toString(position);
					
					params.add(new BasicNameValuePair(TOPICKEY, TOPICVALUE));
					params.add(new BasicNameValuePair(ANSWERKEY, answer));
				}
				
				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"quest/do_saveUserGllbAnswer.do",
						"http://www.health-service.example/");

				boolean flag = getJSONResultFlag("success", result);
				if (flag) {
					mCallback.onSaveUserGllbAnswer();
				} else {
					String msg = (String) getResultObject("msg", result);
					mCallback.onSaveUserGllbAnswerFailed(new Exception(msg));
				}

			} catch (ClientProtocolException e) {
				mCallback.onSaveUserGllbAnswerFailed(e);
			} catch (IOException e) {
				mCallback.onSaveUserGllbAnswerFailed(e);
			} catch (JSONException e) {
				mCallback.onSaveUserGllbAnswerFailed(e);
			}			
		}
	}

	public class SaveUserYylbAnswerThread extends Thread {
		
		public List<String> mAnswerList = new ArrayList<String>();
		public Context mContext = null;
		
		public SaveUserYylbAnswerThread(List<String> answerList, Context context) {
			mAnswerList = answerList;
			mContext = context;
		}

		@Override
		public void run() {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int position = 0;
			try {
				// Same layout as the GLLB loop but with the YYLB_ prefix. For example, a single
				// answer "x" gives answers[0].topic.topicKey=YYLB_1 and answers[0].answer=x.
				for(String answer : mAnswerList) {
					final String TOPICKEY = "answers[" + Integer.toString(position) + "].topic.topicKey";
					final String ANSWERKEY = "answers[" + Integer.toString(position) + "].answer";
					position++;
					final String TOPICVALUE = "YYLB_" + Integer.toString(position);
					
					params.add(new BasicNameValuePair(TOPICKEY, TOPICVALUE));
					params.add(new BasicNameValuePair(ANSWERKEY, answer));
				}
				
				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"quest/do_saveUserYylbAnswer.do",
						"http://www.health-service.example/");

				boolean flag = getJSONResultFlag("success", result);
				if (flag) {
					mCallback.onSaveUserGllbAnswer();
				} else {
					String msg = (String) getResultObject("msg", result);
					mCallback.onSaveUserGllbAnswerFailed(new Exception(msg));
				}

			} catch (ClientProtocolException e) {
				mCallback.onSaveUserGllbAnswerFailed(e);
			} catch (IOException e) {
				mCallback.onSaveUserGllbAnswerFailed(e);
			} catch (JSONException e) {
				mCallback.onSaveUserGllbAnswerFailed(e);
			}			
		}
	}

	public class SaveGllbUserInfoThread extends Thread {

		List<Capabilities> mCaps = new ArrayList<Capabilities>();
		Context mContext;
		
		public SaveGllbUserInfoThread (List<Capabilities> caps, Context context) {
			mCaps = caps;
			mContext = context;
		}
		
		@Override
		public void run() {
			// The assessment fields come from UserAssessmentInfo.getHttpResultFromCaps, and the
			// user id is appended after them.
			List<NameValuePair> params  = new ArrayList<NameValuePair>();
			params.addAll(UserAssessmentInfo.getHttpResultFromCaps(mContext, mCaps));
			
			// The record is looked up under the current user name in the "admin_info_pref" store.
			// This step runs before the try, so an unchecked exception here does not reach the
			// failure callback.
			UserInfoStore infoStore = UserInfoStore.getInstance();
			String currentName = infoStore.getCurrentUserName(mContext);		
			infoStore = infoStore.getUserInfo(mContext, 
					"admin_info_pref", currentName);
			infoStore.getUserInfo(mContext, 
						"admin_info_pref", currentName);
			
			// The id is sent as its decimal string under gllbUserInfo.id.
			params.add(new BasicNameValuePair("gllbUserInfo.id", Integer.toString(infoStore.getUserId())));
			
			try {
				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"quest/do_saveGllbUserInfo.do",
						"http://www.health-service.example/");

				boolean flag = getJSONResultFlag("success", result);
				if (flag) {
					mCallback.onSaveGllbUserInfo();
				} else {
					String msg = (String) getResultObject("msg", result);
					mCallback.onSaveGllbUserInfoFailed(new Exception(msg));
				}
			} catch (ClientProtocolException e) {
				mCallback.onSaveGllbUserInfoFailed(e);
			} catch (IOException e) {
				mCallback.onSaveGllbUserInfoFailed(e);
			} catch (JSONException e) {
				mCallback.onSaveGllbUserInfoFailed(e);
			}
		}
	}
	
	public class SendPhoneCodeThread extends Thread {
	
		String phone = new String();
		boolean mIsRegister = false;
		
		public SendPhoneCodeThread(String phoneNum, boolean isRegister) {
			phone = phoneNum;
			mIsRegister = isRegister;
		}

		@Override
		public void run() {
			
			List<NameValuePair> params  = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user.phone", phone));
			
			try {
				// The register flag is passed through, so a register-mode request is sent without
				// the stored session and saves the JSESSIONID returned by the server.
				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"do_sendPhoneCode.do",
						"http://www.health-service.example/login/", mIsRegister);

				boolean flag = getJSONResultFlag("success", result);
				if (flag) {
					mCallback.onSendPhoneCode();
				} else {
					String msg = (String) getResultObject("msg", result);
					mCallback.onSendPhoneCodeFailed(new Exception(msg));
				}
			} catch (ClientProtocolException e) {
				mCallback.onSendPhoneCodeFailed(e);
			} catch (IOException e) {
				mCallback.onSendPhoneCodeFailed(e);
			} catch (JSONException e) {
				mCallback.onSendPhoneCodeFailed(e);
			}
		}
	}
	
	public class LoginThread extends Thread {
		private String mUserName = new String();
		private String mUserPwd = new String();
		
		public LoginThread(String userName, String userPwd) {
			mUserName = userName;
			mUserPwd = userPwd;
		}

		@Override
		public void run() {
				
			try {
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("loginName", mUserName));
				params.add(new BasicNameValuePair("password", mUserPwd));
				
				// do_login.do never sends a stored session and always captures the returned
				// JSESSIONID, which later requests then send.
				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"do_login.do",
						"http://www.health-service.example/login/");

				boolean flag = getJSONResultFlag("success", result);
				if (!flag) {
					mCallback.onLoginFailed(new Exception((String) getResultObject("msg", result)));
				} else {
					if (getJSONResultFlag("success", result)) {
						// The "obj" value is forwarded as it stands, object or otherwise. If it is
						// missing, the JSONException is reported through onLoginFailed.
						Object object = result.get("obj");
						mCallback.onLogin(object);
					} else {
						String msg = (String) getResultObject("msg", result);
						mCallback.onLoginFailed(new Exception(msg));
					}
				}
				
			} catch (JSONException e) {
				mCallback.onLoginFailed(e);
			} catch (ClientProtocolException e) {
				mCallback.onLoginFailed(e);
			} catch (IOException e) {
				mCallback.onLoginFailed(e);
			}
		}
	}
	
	public class CheckAcntThread extends Thread {
		private String mUserAcnt = new String();
		
		public CheckAcntThread(String userAcnt) {
			mUserAcnt = userAcnt;
		}

		@Override
		public void run() {
				
			try {
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				// The account is checked under the nickName field.
				params.add(new BasicNameValuePair("user.nickName", mUserAcnt));

				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"do_checkAcnt.do",
						"http://www.health-service.example/login/");

				// "success" reports whether the check ran at all, and "flag" and "msg" carry its
				// outcome. When "success" is false, only a message-less exception is reported.
				boolean flag = getJSONResultFlag("success", result);
				if (flag) {
					flag = result.getBoolean("flag");
					String msg = result.getString("msg");
					mCallback.onCheckAcnt(flag, msg);
				} else {
					mCallback.onCheckAcntFailed(new Exception());
				}
				
			} catch (JSONException e) {
				mCallback.onCheckAcntFailed(e);
			} catch (ClientProtocolException e) {
				mCallback.onCheckAcntFailed(e);
			} catch (IOException e) {
				mCallback.onCheckAcntFailed(e);
			}
		}
	}
	
	public class CheckEmailThread extends Thread {
		private String mUserEmail = new String();
		
		public CheckEmailThread(String userEmail) {
			mUserEmail = userEmail;
		}

		@Override
		public void run() {
				
			try {
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user.email", mUserEmail));

				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"do_checkEmail.do",
						"http://www.health-service.example/login/");

				boolean flag = getJSONResultFlag("success", result);
				if (flag) {
					flag = result.getBoolean("flag");
					String msg = result.getString("msg");
					mCallback.onCheckEmail(flag, msg);
				} else {
					// Unlike the account and phone checks, this failure path forwards the server's
					// "msg".
					String msg = (String) getResultObject("msg", result);
					mCallback.onCheckEmailFailed(new Exception(msg));
				}
			} catch (JSONException e) {
				mCallback.onCheckEmailFailed(e);
			} catch (ClientProtocolException e) {
				mCallback.onCheckEmailFailed(e);
			} catch (IOException e) {
				mCallback.onCheckEmailFailed(e);
			}
		}
	}
	
	public class CheckPhonelThread extends Thread {
		private String mUserPhonel = new String();
		
		public CheckPhonelThread(String userPhonel) {
			mUserPhonel = userPhonel;
		}

		@Override
		public void run() {
				
			try {
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user.phone", mUserPhonel));
				
				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"do_checkPhone.do",
						"http://www.health-service.example/login/");

				boolean flag = getJSONResultFlag("success", result);
				if (flag) {
					flag = result.getBoolean("flag");
					String msg = result.getString("msg");
					mCallback.onCheckPhonel(flag, msg);
				} else {
					mCallback.onCheckPhonelFailed(new Exception());
				}
			} catch (JSONException e) {
				mCallback.onCheckPhonelFailed(e);
			} catch (ClientProtocolException e) {
				mCallback.onCheckPhonelFailed(e);
			} catch (IOException e) {
				mCallback.onCheckPhonelFailed(e);
			}
		}
	}
	
	public class UserRegistThread extends Thread {
		private String mUserAcnt = new String();
		private String mUserPWD = new String();
		private String mPhoneCode = new String();
		private boolean mIsUsedEmail = false;
		
		/**
		 * Only the account and password are copied from RegistInfo. A null userInfo is rejected in
		 * userRegist before this constructor can run.
		 */
		public UserRegistThread(boolean isUsedEmail, RegistInfo userInfo, String phoneCode) {
			mUserAcnt = userInfo.mUserAcnt;
			mUserPWD = userInfo.mUserPWD;
			mIsUsedEmail = isUsedEmail;
			mPhoneCode = phoneCode;
		}

		@Override
		public void run() {
				
			try {
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The same account string is sent as either the email or the phone field, matching
				// the registType added below.
				if (mIsUsedEmail)
					params.add(new BasicNameValuePair("user.email", mUserAcnt));
				else
					params.add(new BasicNameValuePair("user.phone", mUserAcnt));
				params.add(new BasicNameValuePair("user.password", mUserPWD));
				params.add(new BasicNameValuePair("user.registerSource", "android"));
				if (mIsUsedEmail)
					params.add(new BasicNameValuePair("registType", "email"));
				else {
					params.add(new BasicNameValuePair("registType", "phone"));
					// The phone code is added only for phone registration and only when it is
					// non-empty. Email registration never sends one.
					if(mPhoneCode != null && !"".equals(mPhoneCode))
						params.add(new BasicNameValuePair("phoneCode", mPhoneCode));
				}
				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"do_register.do",
						"http://www.health-service.example/login/");

				// On success the "obj" payload goes to onUserRegist. Because do_register.do
				// captures the session, later calls then run under the new account.
				if (getJSONResultFlag("success", result)) {
					Object object = result.get("obj");
					mCallback.onUserRegist(object);
				} else {
					String msg = (String) getResultObject("msg", result);
					mCallback.onUserRegistFailed(new Exception(msg));
				}
			} catch (JSONException e) {
				mCallback.onUserRegistFailed(e);
			} catch (ClientProtocolException e) {
				mCallback.onUserRegistFailed(e);
			} catch (IOException e) {
				mCallback.onUserRegistFailed(e);
			}
		}
	}
	
	public class FullUserInfoThread extends Thread {
		public String mUserAcnt = new String();
		public int	  mUserId   = 0;
		public FullUserInfoThread(String userName, int userId) {
			mUserAcnt = userName;
			mUserId = userId;
		}

		@Override
		public void run() {
			// Builds the full profile from the stored current user, not from the constructor's
			// name and id.
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			UserInfoStore infoStore = UserInfoStore.getInstance();
			String currentName = infoStore.getCurrentUserName(mContext);
			
			infoStore = infoStore.getUserInfo(mContext, 
					"admin_info_pref", currentName);
			UserInfoStore mUserInfo = infoStore.getUserInfo(mContext, 
					"admin_info_pref", currentName);
		
			
			// The loaded session object is not used in the request; the HTTP session still comes
			// from the ArteyApp.
			UserVerifySession userSession = UserVerifySession.create();
			userSession.sessionLoad(mContext);
			try {
				// The GenericJSONPushTool tables are initialised before the getUser*Key
				// conversions below, which turn the stored disease, gender and exercise values
				// into the keys the service receives.
				GenericJSONPushTool.initUserDisease(mContext);
				GenericJSONPushTool.initUserGender(mContext);
				GenericJSONPushTool.initUserExercise(mContext);
				
				params.add(new BasicNameValuePair("user.id",
						String.valueOf(mUserInfo.getUserId())));
				// An empty nickname, phone or email is sent as a null value rather than an empty
				// string.
				params.add(new BasicNameValuePair("user.nickName",
						("".equals(mUserInfo.getUserAcnt())) ? null : mUserInfo.getUserAcnt()));
				params.add(new BasicNameValuePair("user.height",
						String.valueOf(mUserInfo.getUserHeight())));
				params.add(new BasicNameValuePair("user.phone",
						("".equals(mUserInfo.getUserPhonel())) ? null : mUserInfo.getUserPhonel()));
				params.add(new BasicNameValuePair("user.email",
						(!"".equals(mUserInfo.getUserEmail())) ? mUserInfo.getUserEmail() : null ));
				params.add(new BasicNameValuePair("user.desease",
						GenericJSONPushTool.getUserDiseasesKey(mUserInfo.getUserDiseaseHistory())));
				params.add(new BasicNameValuePair("user.weight", 
						String.valueOf(mUserInfo.getUserWeight())));
				params.add(new BasicNameValuePair("user.sex",
						Integer.toString(GenericJSONPushTool.getUserGenderKey(mUserInfo.getUserGender()))));
				params.add(new BasicNameValuePair("user.exercise",
						GenericJSONPushTool.getUserExerciseKey(mUserInfo.getUserSportCustom())));
				params.add(new BasicNameValuePair("user.birthdayStr", 
						mUserInfo.getUserBirthday()));

				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"do_fullUserInfo.do",
						"http://www.health-service.example/user/");

				boolean flag = getJSONResultFlag("success", result);
				if (flag) {
					mCallback.onFullUserInfo();
				} else {
					mCallback.onFullUserInfoFailed(new Exception());
				}

			} catch (JSONException e) {
				// Every failure is reported as a new Exception with no message, so the cause is
				// not passed to the callback.
				mCallback.onFullUserInfoFailed(new Exception());
			} catch (ClientProtocolException e) {
				mCallback.onFullUserInfoFailed(new Exception());
			} catch (IOException e) {
				mCallback.onFullUserInfoFailed(new Exception());
			}
		}
	}
	
	public class FileUploadThread extends Thread {
		public String mFilePath = new String();
		public String mUserName = new String();
		public FileUploadThread(String filePath, String userName) {
			mFilePath = filePath;
			mUserName = userName;
		}

		@Override
		public void run() {
				
			String uploadUrl = "http://www.health-service.example/login/upload.do";
			try {
				UserVerifySession userSession = UserVerifySession.create();
				userSession.sessionLoad(mContext);
				JSONObject json = uploadFile(uploadUrl, userSession, mFilePath);
				// Reads "success" from the reply that uploadFile returns; on failure the server's
				// "msg" becomes the exception message.
				boolean flag = getJSONResultFlag("success", json);
				if (flag) {
					mCallback.onFileUpload(mFilePath);
				} else {
					String msg = (String) getResultObject("msg", json);
					mCallback.onFileUploadFailed(new Exception(msg));
				}
			} catch (ClientProtocolException e) {
				mCallback.onFileUploadFailed(e);
			} catch (IOException e) {
				mCallback.onFileUploadFailed(e);
			} catch (JSONException e) {
				mCallback.onFileUploadFailed(e);
			}
		}
	}

	public class GetDetectDatasThread extends Thread {
		String mStartTime = new String();
		String mEndTime = new String();
		
		public GetDetectDatasThread(String startTime, String endTime) {
			mStartTime = startTime;
			mEndTime = endTime;
		}

		@Override
		public void run() {
			
				try {
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("startTime", mStartTime));
				params.add(new BasicNameValuePair("endTime", mEndTime));
				
				JSONObject result = (JSONObject) getHttpServiceJSON(params,
						"detect/do_getDetectDatas.do",
						"http://www.health-service.example/");

				boolean flag = getJSONResultFlag("success", result);
				if (flag) {
					// The data rows are taken from the "obj" array. A missing or non-array "obj"
					// is reported through onGetDetectDatasFailed as a JSONException.
					JSONArray res = result.getJSONArray("obj");
					mCallback.onGetDetectDatas(res);
				} else {
					mCallback.onGetDetectDatasFailed(new Exception());
				}
			} catch (ClientProtocolException e) {
				mCallback.onGetDetectDatasFailed(e);
			} catch (IOException e) {
				mCallback.onGetDetectDatasFailed(e);
			} catch (JSONException e) {
				mCallback.onGetDetectDatasFailed(e);
			}
		}
	}

	 public class GetDetectDataStatisticsThread extends Thread {
		  String mCurrentTime = new String();
		  public GetDetectDataStatisticsThread(String times) {
			  mCurrentTime = times;			  
		}
		 @Override
		public void run() {
			try {
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("monthDate", mCurrentTime));
	            
	            JSONObject result = (JSONObject) getHttpServiceJSON(params,
	            		"detect/do_getDetectDataStatistics.do",
						"http://www.health-service.example/");
	            	// The whole reply is forwarded without checking "success", so the callback
	            	// must inspect the result itself. Only transport and parse errors reach
	            	// onGetDetectStatisticsFailed.
	            	mCallback.onGetDetectStatistics(result);
			}catch (ClientProtocolException e) {
				mCallback.onGetDetectStatisticsFailed(e);
			} catch (IOException e) {
				mCallback.onGetDetectStatisticsFailed(e);
			} catch (JSONException e) {
				mCallback.onGetDetectStatisticsFailed(e);
			}
		 }
	 }
}
