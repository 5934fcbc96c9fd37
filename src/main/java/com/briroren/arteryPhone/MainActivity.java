/*
 * Runs a timed pulse-wave test. It opens an FTDI USB serial port, or loads sample data from a file
 * when no device is usable, and PulseWave records into a SampleDataBuffer and draws on the
 * SurfaceView. A Timer ticks once per second and only posts messages; the main-thread Handler
 * counts seconds down. At zero it stops recording, copies the buffer into tempdata, saves the raw
 * bytes on readFileThread when a device is listed, and runs the native libc analysis.
 * initResultData builds a DetectData, stores key values in SharedPreferences and starts
 * FileSaveThread to save and upload; unless the results are dropped, ResultActivity opens next.
 */
package com.briroren.arteryPhone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.FT_Device;
import com.briroren.analysis.libc;
import com.briroren.arteryPhone.dataManage.PulseWave;
import com.briroren.arteryPhone.dataManage.ResultActivity;
import com.briroren.arteryPhone.generic.ArrayConvert;
import com.briroren.arteryPhone.signIn.UserVerifySession;
import com.briroren.arteryPhone.tech.upload.DetectData;
import com.briroren.arteryPhone.tech.upload.FileSave;
import com.briroren.arteryPhone.tech.upload.iPTAupld;
import com.briroren.arteryPhone.test.SampleDataBuffer;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;
import com.briroren.phone.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends DeviceActivityBase implements OnTouchListener, OnClickListener {
  
	//sample rate of pulse wave
	static final int SAMPLE_RATE = 250;
	// test period length in seconds
	static final int TEST_DURATION = 120;
	
	/**
	 * Static, so it is shared by every instance; it starts true and the shown code only ever sets
	 * it to true, so the upload branch runs on each FileSaveThread run.
	 */
	private static boolean IS_UPLOAD_RESULT = true;
	//directory for result and raw data files
	private File dataDir;
	/**
	 * Result and raw files go to <external storage root>/briroren/data, which initAppDir builds
	 * from these two names.
	 */
	private static final String APP_DATA_FOLDER = "briroren";
	private static final String RESULT_DATA_FOLDER = "data";
	//if need save result data to ipta
	private static final boolean IS_SAVE_RESULT2IPTA = true;
	//if need save raw data in pulse wave 
	private static final boolean IS_SAVE_RAW = true;
	
    /**
     * Saves and uploads one DetectData off the main thread. It also reads the activity's
     * sampleDataBuffer, tempdata and singleWave fields as they are when run() executes.
     */
    class FileSaveThread extends Thread {
        DetectData mResultData;
        FileSaveThread(DetectData result) {
            mResultData = result;
        }

        @Override
        public void run() {
        	
        	// dataDir is set only when external storage was mounted in initAppDir. Without it there
        	// is no folder to save to or upload from.
        	File appDataDir = dataDir;
        	if (appDataDir == null)
        		return;
            if (IS_SAVE_RESULT2IPTA) {
            	String testUserName = testUsername;
 	            // Saving needs an existing folder and a listed device (DevCount > 0); in a
 	            // sample-data run nothing is saved, but the upload below is still attempted.
 	            if ((appDataDir.exists()) && DevCount>0) {
	                FileSave mFileSave = new FileSave();
	                mFileSave.save3(appDataDir,
	                				testUserName,
	                				mResultData,
	                				sampleDataBuffer,
	                				tempdata,
	                				singleWave);

		            //check flag, true is send all file 
	                IS_UPLOAD_RESULT=true;
	            }

	            if (IS_UPLOAD_RESULT) {
	            	ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    		NetworkInfo info = connectivity.getActiveNetworkInfo();
	            	
	            	// The stored login session is loaded before the network check, so it is read
	            	// even when no upload follows.
	            	UserVerifySession mSess = UserVerifySession.create();
	            	mSess.sessionLoad(MainActivity.this);
	            	String userLoginName = mSess.getUserLoginName();
	            	String userLoginPwd = mSess.getUserLoginPwd();
	            	
	            	// getActiveNetworkInfo returns null when there is no active network; in that
	            	// case the upload is skipped quietly.
	            	if(info != null) {
	                    String [] DataTrans = new String[]
	                            {
	                                    userLoginName,
	                                    userLoginPwd,
	                                    appDataDir.getAbsolutePath()
	                            };
	                    // The uploader receives the login name, password and the whole data folder
	                    // path, not a single result file.
	                    iPTAupld.upld_main(DataTrans, MainActivity.this);
	            	}	            	
	             }
            }
        }    	
    }

	@Override  
    public void onCreate(Bundle savedInstanceState) { 
		//prevent from weak up and keep screen until onDestroy
		getWindow().setFlags(
				LayoutParams.FLAG_KEEP_SCREEN_ON, 
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        setContentView(R.layout.activity_main);
        
        sfv = (SurfaceView)findViewById(R.id.SurfaceView01);
    	// Drawing the surface on top with a translucent format lets the wave that PulseWave draws
    	// show above the rest of the layout.
    	sfv.setZOrderOnTop(true);
    	sfv.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    	
    	// The buffer must exist before the record thread starts here or onStart falls back to
    	// loaddata.
    	sampleDataBuffer = new SampleDataBuffer();
    	
    	//set uart to initial values, before the first setConfig below
		baudRate = 57600;
		dataBit = 8;
		parity = 0;
		stopBit = 1;		
		flowControl = 0;

    	//initialize pulse wave detection thread
    	if(pulseWave == null) {
    		pulseWave = new PulseWave();
    		// createDeviceList has not run yet, so DevCount is still -1; connectFunction therefore
    		// picks port 0.
    		connectFunction();
    		// The record thread starts only when the port really opened; otherwise onStart tries
    		// again or switches to sample data.
    		if(ftDev != null && ftDev.isOpen()){
    			setConfig(baudRate, dataBit, stopBit, parity, flowControl);
    		    pulseWave.startRecordThread(ftDev, sampleDataBuffer, this);
    		}
    	} else{
    		pulseWave.Stop();
    	}
    	
    	sampleSecondsText = (TextView)findViewById(R.id.heartbeatnumbertext);
    	// At this point seconds still holds its field value, TEST_DURATION; setUserInfo has not
    	// run yet.
    	sampleSecondsText.setText(""+seconds);

		initPaint();
		
		
		//home button		
		homeButton=(ImageView)findViewById(R.id.home_button);			
		homeButton.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				midToast("home", 1);
			}
		});

    	//username
		UserInfoStore userInfo = setUserInfo();
		title = (TextView)findViewById(R.id.win_title);
		// The account name is preferred; otherwise testUsername, which setUserInfo took from email
		// or phone and which stays null if both are empty.
		if(userInfo.getUserAcnt()!=null && !"".equals(userInfo.getUserAcnt())){
			title.setText(userInfo.getUserAcnt());	
		}
		else{
			title.setText(testUsername);
		}	

		// The D2XX device-list and open calls and the Toast in connectFunction use this context.
		global_context = this;
    	
        if(timer == null) {
    		timer = new Timer();
    	}
    	
    	if(task==null){
			// This runs on the Timer's background thread, so it does no view work and only sends a
			// message to the main-thread handler.
			task = new TimerTask(){
				@Override
				public void run() {
					if(!isStop){            
					    Message msg = new Message();
						// The first tick sends 1, which only sets isGOing; each later tick sends 2
						// and advances the countdown.
						if(isGOing==false){
							msg.what = 1;
						}else {
							msg.what = 2;	
						}				
						handler.sendMessage(msg);
					}
				}
			};	
			if((timer!=null) && (task!=null)){
				// The countdown restarts from TEST_DURATION here, replacing the test_seconds value
				// that setUserInfo read. The first tick comes after 10 ms, then one arrives every
				// 1000 ms.
				seconds = TEST_DURATION;
		        sampleSecondsText.setText(""+seconds);
				timer.schedule(task, 10, 1000);
			}
    	}
		
		initAppDir();
        super.onCreate(savedInstanceState);  
    }   
	
	/**
	 * dataDir is set only when external storage is mounted and otherwise stays null;
	 * FileSaveThread checks that.
	 */
	private void initAppDir() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {     

        	String brirorenAppDir = Environment.getExternalStorageDirectory()
        			+File.separator+APP_DATA_FOLDER;
        	File mBrirorenDir = new File(brirorenAppDir);
            if(!mBrirorenDir.exists())            
            {              
            	mBrirorenDir.mkdirs();   
            }
            
            // Get input and output files 
            dataDir = new File(brirorenAppDir
            		+File.separator+RESULT_DATA_FOLDER);
            if(!dataDir.exists())            
            {              
            	dataDir.mkdirs();        
            }
            Log.i("briroren", "datadir " + dataDir.getAbsolutePath());
        }       
    
	}
	
	/**
	 * singleWave can be null here, for instance when the heart rate was out of range. finish()
	 * removes this screen, so Back from the result does not restart the test.
	 */
	private void intentToResultActivity() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("singlewavedata", singleWave);
		bundle.putBoolean("Tag_analysis_failed", hasAnalysisFailed);
		intent.putExtras(bundle);
		intent.setClass(MainActivity.this, ResultActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Besides returning the profile, this sets userHeight, testUsername, testUsersex, seconds and
	 * both SharedPreferences fields.
	 */
	private UserInfoStore setUserInfo(){
		//record analysis result
		analysisResultSP = getSharedPreferences("AnalysisResult", Context.MODE_PRIVATE);
		//display user info in windows' title
		UserInfoStore currentUserInfo= UserInfoStore.getInstance();
		String currentName=currentUserInfo.getCurrentUserName(MainActivity.this);
		UserInfoStore userInfo=currentUserInfo.getUserInfo(MainActivity.this, "admin_info_pref", currentName).getUserInfo(MainActivity.this,"admin_info_pref", currentName);
		userParamSP = getSharedPreferences("UserParameter", Context.MODE_PRIVATE);
		// parseInt throws NumberFormatException if the stored value is not a whole number; "30" is
		// used only when the key is missing.
		seconds = Integer.parseInt(userParamSP.getString("test_seconds", "30"));
		
		userHeight = userInfo.getUserHeight();
		// Email wins over phone; if both are null or empty, testUsername keeps its previous value.
		if(userInfo.getUserEmail()!=null && !"".equals(userInfo.getUserEmail())){
			testUsername = userInfo.getUserEmail();
		}else if(userInfo.getUserPhonel()!=null && !"".equals(userInfo.getUserPhonel())){
			testUsername = userInfo.getUserPhonel();
		}
		String sex;
		// Any gender other than the localized men text, including an empty one, is stored as
		// "female"; a null gender throws.
		if(userInfo.getUserGender().equals(getString(R.string.gender_select_men_text))){
			sex = "male";
		}else{
			sex = "female";
		}
		testUsersex = sex;
		return userInfo;
	}
	
	/**
	 * This green 2 px anti-aliased stroke is handed to pulseWave.Start for drawing on sfv.
	 */
	private void initPaint(){
		//画笔初始化
    	mPaint = new Paint();   
        mPaint.setColor(Color.GREEN);   
        mPaint.setStyle(Style.STROKE); 
        mPaint.setStrokeWidth(2f);              
        mPaint.setAntiAlias(true);
	}
	
	  /**
	   * Returns false both when the path is missing and when checking it throws, so callers treat
	   * errors as "free to use".
	   */
	  public boolean  fileIsExists(String strFile)
	    {
	        try
	        {
	            File f=new File(strFile);
	            if(!f.exists())
	            {
	                return false;
	            }

	        }
	        catch (Exception e)
	        {
	            return false;
	        }

	        return true;
	    }	
	/**
	 * connects the device, or falls back to sample data when none is usable.
	 */
    @Override
    protected void onStart() {
    	super.onStart();  
    		// Unlike onCreate, the device list is refreshed first, so DevCount reflects the
    		// attached devices before connecting.
    		createDeviceList();
    		if(DevCount>0){
    			connectFunction();
    			if(ftDev.isOpen()){
    				setConfig(baudRate, dataBit, stopBit, parity, flowControl);
    				pulseWave.Start(ftDev,  sampleDataBuffer, false, sfv, mPaint, this);
    				// Returning here skips the sample-data fallback below.
    				return;
	    		}
    		}
    		//use file simulate data stream
	    	sampleDataBuffer.loaddata();
	    	// Without a device and without sample data there is nothing to measure, so the user is
	    	// sent back to StandbyActivity.
	    	if(sampleDataBuffer.datalen<=0){
	    		midToast("test data load fail", 1);
	    		Intent intent = new Intent();
	    		intent.setClass(MainActivity.this, StandbyActivity.class);
	    		startActivity(intent);
	    		finish();
	    	}
	    	sampleSecondsText.setText(""+seconds);
	}
   
    /**
	 * call back when user return.
	 */
    @Override
    protected void onResume() {
    	super.onResume();
    	//UART have not init yet
		if(ftDev==null || !ftDev.isOpen()){
			// Reconnects only when no open port is held, for example when the cable was attached
			// while the app was away.
			createDeviceList();
			if(DevCount>0){
				connectFunction();
				// setConfig stops on its own if the port is still not open.
				setConfig(baudRate, dataBit, stopBit, parity, flowControl);
			}
		}
	}
 	
    @Override
    public void onClick(View v)
	{
		// No view has a case here, so clicks routed to this listener do nothing.
		switch (v.getId()){			
			default:
				break;
		}
	}
 
	@Override
	public void onPause() {
    	super.onPause();
    	// Leaving the foreground cancels the countdown, stops recording and finishes the activity,
    	// so a test never resumes part-way.
    	if(timer!=null){
    		timer.cancel();
    	}
    	if(task!=null){
    		task.cancel();
    		task = null;
    	}
    	
    	if(pulseWave!=null){
    		pulseWave.Stop();
    		pulseWave = null;
    	}
		finish();
    }
	
@Override
public void onBackPressed(){
	// Cancelling the timer and task first stops further ticks from reaching the handler while the
	// activity closes.
	if(timer!=null){
		timer.cancel();
	}
	if(task!=null){
		task.cancel();
		task = null;
	}
	Intent intent = new Intent();
	intent.setClass(MainActivity.this, StandbyActivity.class);
	startActivity(intent);
	finish();
	
	
	// super also finishes the activity, which is already finishing from the call above.
	super.onBackPressed();
	}
	
	 @Override
	 public boolean onTouch(View v, MotionEvent event) {
			// Returns true for every action, so all touches on views using this listener are
			// consumed.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
				default:
					break;
			}
			return true;
		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			if(task!=null){
				task.cancel();
			}
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, StandbyActivity.class);
			startActivity(intent);
			finish();
			// consumed, so onBackPressed does not start StandbyActivity a second time
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The mask passed equals the flag, so this sets FLAG_ALLOW_LOCK_WHILE_SCREEN_ON without
		// clearing FLAG_KEEP_SCREEN_ON.
		getWindow().setFlags(
				LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
				LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		if(pulseWave!=null){
			pulseWave.Stop();
			pulseWave = null;
		}
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		if(task!=null){
			task.cancel();
			task = null;
		}
	}

	public void createDeviceList() {
		// A count of zero or less is recorded as -1 for both DevCount and currentPortIndex, the
		// "no device" value connectFunction and the save paths test against.
		int tempDevCount = getD2xxManager().createDeviceInfoList(global_context);
		if(tempDevCount > 0){
			if(DevCount != tempDevCount){
				DevCount = tempDevCount;
			}
		}else{
			DevCount = -1;
			currentPortIndex = -1;
		}
	}

	public void disconnectFunction() {
		// Clears the device state and the read-enable flag first; the device is closed only after
		// the 50 ms pause below.
		DevCount = -1;
		currentPortIndex = -1;
		bReadTheadEnable = false;
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(ftDev != null && ftDev.isOpen()){
			ftDev.close();
		}
	}

	public void connectFunction() {
		// Chooses the last listed port when devices are known, else port 0. With DevCount 2 and
		// portIndex -1: 0 > 2 is false, so portIndex becomes 1. With DevCount -1: 0 > -1, so
		// portIndex becomes 0.
		if(portIndex + 1 > DevCount){
			portIndex = 0;
		}else{
			portIndex = DevCount - 1;
		}

		// Reopening the port already in use is skipped so a live record thread keeps its device.
		if(currentPortIndex == portIndex && portIndex != -1
				&& ftDev != null && ftDev.isOpen()){
			Toast.makeText(global_context, "Port(" + portIndex + ") is already opened.", Toast.LENGTH_SHORT).show();
			return;
		}

		ftDev = getFtDevice();
		// When no device is shared, one is opened by index and recorded below like a shared one;
		// only a failed open returns here.
		if(ftDev == null){
			ftDev = getD2xxManager().openByIndex(global_context, portIndex);
			if(ftDev == null){
				midToast("Open port(" + portIndex + ") NG!", 1);
				return;
			}
		}

		// Any newly obtained device counts as unconfigured until setConfig completes, so
		// checkDevice reports DEV_NOT_CONFIG in between.
		uart_configured = false;
		if(ftDev.isOpen()){
			currentPortIndex = portIndex;
		}else{
			midToast("Open port(" + portIndex + ") NG!", 1);
		}
	}

	/**
	 * Checks in order: an open device first, then a completed setConfig; only both give
	 * DEV_CONFIG.
	 */
	DeviceStatus checkDevice() {
		if(ftDev == null || !ftDev.isOpen()){
			midToast("Need to connect to cable.", 0);
			return DeviceStatus.DEV_NOT_CONNECT;
		}
		if(!uart_configured){
			midToast("Need to configure UART.", 0);
			return DeviceStatus.DEV_NOT_CONFIG;
		}
		return DeviceStatus.DEV_CONFIG;
	}

	/**
	 * Builds the summary from the fields, not from setConfig's arguments; unknown parity or flow
	 * codes read as "None".
	 */
	void setUARTInfoString() {
		String parityString;
		switch (parity) {
			case 0: parityString = "None"; break;
			case 1: parityString = "Odd"; break;
			case 2: parityString = "Even"; break;
			case 3: parityString = "Mark"; break;
			case 4: parityString = "Space"; break;
			default: parityString = "None"; break;
		}

		String flowString;
		switch (flowControl) {
			case 0: flowString = "None"; break;
			case 1: flowString = "CTS/RTS"; break;
			case 2: flowString = "DTR/DSR"; break;
			case 3: flowString = "XOFF/XON"; break;
			default: flowString = "None"; break;
		}

		uartSettings = "Port " + portIndex + "; UART Setting  -  Baudrate:" + baudRate
				+ "  StopBit:" + stopBit + "  DataBit:" + dataBit
				+ "  Parity:" + parityString + "  FlowControl:" + flowString;
	}

	/**
	 * The parity and flowControl parameters hide the fields of the same name; setUARTInfoString
	 * reports the fields, which agree because every shown call passes the fields.
	 */
	void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
		// DEV_NOT_CONFIG does not stop here, since configuring is what this method does.
		if(checkDevice() == DeviceStatus.DEV_NOT_CONNECT){
			return;
		}

		// reset to UART mode
		ftDev.setBitMode((byte) 0, (byte) 0);
		ftDev.setBaudRate(baud);

		byte dataSetting;
		switch (dataBits) {
			case 7: dataSetting = 7; break;
			case 8: dataSetting = 8; break;
			default: dataSetting = 8; break;
		}

		byte stopSetting;
		switch (stopBits) {
			// Input 1 is sent as 0 and 2 as 2; any other value falls back to the one-stop-bit code
			// 0.
			case 1: stopSetting = 0; break;
			case 2: stopSetting = 2; break;
			default: stopSetting = 0; break;
		}

		byte paritySetting;
		switch (parity) {
			case 0: paritySetting = 0; break;
			case 1: paritySetting = 1; break;
			case 2: paritySetting = 2; break;
			case 3: paritySetting = 3; break;
			case 4: paritySetting = 4; break;
			default: paritySetting = 0; break;
		}

		ftDev.setDataCharacteristics(dataSetting, stopSetting, paritySetting);

		short flowCtrlSetting;
		switch (flowControl) {
			case 0: flowCtrlSetting = 0; break;
			// Input codes match setUARTInfoString's labels, so 1 (CTS/RTS) is sent as 256, 2
			// (DTR/DSR) as 512 and 3 (XOFF/XON) as 1024.
			case 1: flowCtrlSetting = 256; break;
			case 2: flowCtrlSetting = 512; break;
			case 3: flowCtrlSetting = 1024; break;
			default: flowCtrlSetting = 0; break;
		}

		ftDev.setFlowControl(flowCtrlSetting, XON, XOFF);

		setUARTInfoString();
		midToast(uartSettings, 0);

		// Set last, so a device that is not connected never gets marked as configured.
		uart_configured = true;
	}

	void sendData(int numBytes, byte[] buffer) {
		if(!ftDev.isOpen()){
			Toast.makeText(global_context, "Device not open!", Toast.LENGTH_SHORT).show();
			return;
		}
		// A count of zero or less writes nothing.
		if(numBytes > 0){
			ftDev.write(buffer, numBytes);
		}
	}

	void sendData(byte buffer) {
		byte[] tmpBuf = {buffer};
		ftDev.write(tmpBuf, 1);
	}

	byte firstData() {
		return 0;
	}

	/**
	 * Does no I/O and ignores buffer and offset; it only books numBytes against iTotalBytes. With
	 * 100 pending and 150 asked, actualNumBytes becomes 100, iTotalBytes 0, and it returns 0; the
	 * next call returns 1.
	 */
	byte readData(int numBytes, int offset, byte[] buffer) {
		byte intstatus = 0;
		if(numBytes < 1 || iTotalBytes == 0){
			actualNumBytes = 0;
			intstatus = 1;
			return intstatus;
		}
		if(numBytes > iTotalBytes){
			numBytes = iTotalBytes;
		}
		iTotalBytes -= numBytes;
		actualNumBytes = numBytes;
		return intstatus;
	}

	/**
	 * Same bookkeeping as the three-argument form, without an offset.
	 */
	byte readData(int numBytes, byte[] buffer) {
		byte intstatus = 0;
		if(numBytes < 1 || iTotalBytes == 0){
			actualNumBytes = 0;
			intstatus = 1;
			return intstatus;
		}
		if(numBytes > iTotalBytes){
			numBytes = iTotalBytes;
		}
		iTotalBytes -= numBytes;
		actualNumBytes = numBytes;
		return intstatus;
	}

	/**
	 * In hex content mode nothing is appended; the notice is issued at most three times.
	 */
	void appendData(String data) {
		if(bContentFormatHex){
			if(timesMessageHexFormatWriteData < 3){
				timesMessageHexFormatWriteData++;
				midToast("The writing data wont be showed on data area while content format is hexadecimal format.", 1);
			}
			return;
		}

		if(bSendHexData){
			SpannableString text = new SpannableString(data);
			text.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, data.length(), 0);
			readText.append(text);
			bSendHexData = false;
		}else{
			readText.append(data);
		}

		// drop the oldest lines once the view exceeds TEXT_MAX_LINE
		int overLine = readText.getLineCount() - TEXT_MAX_LINE;
		if(overLine > 0){
			// Each pass scans forward to the next '\n'. For "a\nb\nc" with one line too many, the
			// index stops at 1 and characters 0–1 are deleted, leaving "b\nc".
			int IndexEndOfLine = 0;
			CharSequence charSequence = readText.getText();
			for(int i = 0; i < overLine; i++){
				do{
					IndexEndOfLine++;
				}while(IndexEndOfLine < charSequence.length() && charSequence.charAt(IndexEndOfLine) != '\n');
			}
			// If fewer newlines exist than lines to drop, the whole text is cleared instead.
			if(IndexEndOfLine < charSequence.length()){
				readText.getEditableText().delete(0, IndexEndOfLine + 1);
			}else{
				readText.setText("");
			}
		}
		scrollView.smoothScrollTo(0, readText.getHeight() + 30);
	}

	void midToast(String str, int showTime) {
	}
		
		int userHeight =170;
		String testUsername ;
		//获取测试者性别
		String testUsersex ;
		String testUserheight;

	/**
	 * jni analysis method
	 */
		long p_context;
    boolean createMP3State = false;
    boolean hasAnalysisFailed = false;
    boolean isDataFail = false;
    byte[] tmpByte = null;

	ImageView homeButton;
	public Context global_context;
	TextView title;	
	
	/**
	 * convert byte[] to hex
	 */
	public static String bytesToHex(byte[] bytes) {
	    // Each byte becomes two upper-case hex digits plus two spaces, so {0x0A, -1} gives "0A  FF
	    // ".
	    StringBuffer hexStr = new StringBuffer();
	    for (int i = 0; i < bytes.length; i++) {
	        hexStr.append(String.format("%02X ",bytes[i]));
	        hexStr.append(" ");
	    }
	    
	    return hexStr.toString();
	}
 	
	  Handler handler = new Handler() {
	      @Override
	       public void handleMessage(Message msg) {
	              switch (msg.what) {
	           case 1: 
	        	   isGOing = true;
	                 break;
	           case 2: 
	        	   // The value is shown before it is decremented. From 120, the 120th type-2
	        	   // message shows 1 and brings seconds to 0, ending the test.
	        	   sampleSecondsText.setText(""+seconds);
	        	   seconds--;
	        	   
	        	   if(seconds <= 0) {
	        		   pulseWave.Stop();
	        		   
	        		   if(timer != null)
	        		   {
	        			   timer.cancel();
	        		   }
	        			   task.cancel();
	                 

	        		   // With no samples the timer is already cancelled and the break leaves the
	        		   // screen without analysis or a result.
	        		   if(sampleDataBuffer.datalen>0){
	        			   tempdata = new char[sampleDataBuffer.datalen];
	        			   tmpByte = new byte[sampleDataBuffer.datalen];
	        			   // Holding the buffer array's lock while copying keeps other code that
	        			   // locks the same array from changing it mid-copy.
	        			   synchronized(sampleDataBuffer.readBufferToChar){
		        			   for(int i=0;i<sampleDataBuffer.datalen;i++){
		        				   tempdata[i] = (char) sampleDataBuffer.readBufferToChar[i]; 
		        				   tmpByte[i] = sampleDataBuffer.readBufferToChar[i];
		        			   }
		        			   // Raw bytes are written only for a real device, not for sample
		        			   // data.
		        			   if(DevCount>0){
		        				   //check DevCount>0. saving is on.
		        				   if (!readFileThread.isAlive()) {
		        					   try {
		        						   // A Thread can start only once; a second start throws,
		        						   // and the return then skips the analysis.
		        						   readFileThread.start();
		        					   } catch (Exception e) {
		        						   return;
		        					   }
		        				   }
		        			   }
	        			   }
	        			   Log.i("Juno", bytesToHex(tmpByte)); 
				            //jni analysis
				            p_context = libc.init(userHeight, SAMPLE_RATE, true);
				            libc.compute(p_context, tempdata);
				            // On an analysis error the native context is released and the user
				            // stays on this screen without a result.
				            if (libc.getErrorCode(p_context) != 0) {
				                Log.d("analysis-jni", String.format("error_code: %d, error_str: %s",libc.getErrorCode(p_context),libc.getErrorStr(p_context)));
				                libc.release(p_context);
				                return;
				            }

				            //get result
				            initResultData();
				            libc.release(p_context);
		
				            //jam into result activity
		           			if(!isDataFail) {
		           				// isDataFail is reset at the start of initResultData, so this
		           				// follows the latest analysis only.
		           				intentToResultActivity();
		           			}
	        		   } else {
	        			   break;
	        		   }
	                 }
	            	sampleSecondsText.setText(""+seconds);
	         break;
	      }
	      super.handleMessage(msg);
	     }
	   };
	   
	   /**
		 * reads the analysis results from the native context and stores them
		 */
		private void initResultData(){
			// Cleared first so a drop from an earlier run cannot block this one.
			isDataFail = false;
			int hr = libc.getHR(p_context);
			int ri = libc.getRI(p_context);
			double si = libc.getSI(p_context);
			double sdnn = libc.getSDNN(p_context);
			double tp = libc.getTP(p_context);
			int nhf = libc.getnHF(p_context);
			int nlf = libc.getnLF(p_context);
			double hf = libc.getHF(p_context);
			double lf = libc.getLF(p_context);
			double lfhf = libc.getLFHF(p_context);
			singleWaveLen = libc.getSingleWaveLen(p_context);
			double tValue = libc.getT(p_context);
            double avnn  = libc.getAVNN(p_context);
            double pnn50  = libc.getpNN50(p_context);
            double rmssd  = libc.getRMSSD(p_context);
            double vlf  = libc.getVLF(p_context);
            Log.d("analysis-jni result: ", String.format("HR: %d, RI: %d, SI: %f, SDNN: %f, TP: %f,HF:%f, LF:%f, nHF: %d, nLF: %d, LFHF: %f,SingleWaveLen: %d,T:%f",hr,ri,si,sdnn,tp,hf, lf, nhf,nlf,lfhf,singleWaveLen, tValue));

            // Heart rates outside 40–150 flag failure and return before anything is saved.
            // isDataFail stays false, so the handler still opens ResultActivity with the failure
            // tag and a null or stale singleWave.
            if (hr < 40 || hr > 150) {
            	hasAnalysisFailed = true;
            	return;
            } else {
            	hasAnalysisFailed = false;
            	// With no single-wave length nothing is stored or saved, yet the result screen
            	// still opens.
            	if (singleWaveLen > 0) {
	                singleWave = new double[singleWaveLen];
	                for (int i = 0; i < singleWaveLen; i++) {
	                    // Prefilled with 255 so any slots the native read leaves untouched hold
	                    // that value.
	                    singleWave[i] = 255.;
	                }
            	
		          int readlen = libc.readSingleWave(p_context, singleWave);
	                
		          // Both ends are forced to 255 whatever the native read returned.
		          singleWave[singleWaveLen - 1] = 255.;
		          singleWave[0] = 255.;
		          // A short read is only logged; the partly filled wave is still used.
		          if (readlen != singleWaveLen) {
		          	Log.e("analysis-jni", "read single wave fail");
		          }
		          
		          DetectData resultData = new DetectData();
		          resultData.setSampleRate(SAMPLE_RATE);  
		          //test provide default value
		          resultData.setBirthday(Date.valueOf("1974-08-26"));
		          resultData.setSex(1);
		          resultData.setHeight(userHeight);
		          resultData.setAll(hr, ri, si, avnn, sdnn, pnn50, rmssd,
		        		  tp, vlf, lf, hf, lfhf);
		          resultData.setSingleDataLength(singleWaveLen);
		          resultData.setRawDataLength(sampleDataBuffer.datalen);
		          
		          // Values are staged here and committed only if the blood-pressure check below
		          // passes.
		          SharedPreferences.Editor editor = analysisResultSP.edit();
		          editor.putInt("analysis_hr", hr);
		          editor.putFloat("analysis_si", (float) si);
		          editor.putFloat("analysis_ri", ri);
		          //心率变异性指标
		          editor.putFloat("analysis_sdnn", (float) sdnn);
		          editor.putFloat("analysis_tp", (float) tp);
		          editor.putInt("analysis_nhf", nhf);
		          editor.putInt("analysis_nlf", nlf);
		          editor.putFloat("analysis_hf", (float) hf);
		          editor.putFloat("analysis_lf", (float) lf);
		          editor.putFloat("analysis_lfhf", (float) lfhf);
		          //各项指标
		          editor.putInt("blood_level", resultData.getBloodLevel());
		          editor.putInt("blood_level_color", resultData.xueguan_color());
		          editor.putInt("fatigue_level", resultData.getFatigueLevel());
		          editor.putInt("fatigue_level_color", resultData.pilao_color());
		          editor.putInt("hr_color", resultData.hr_color());
		          editor.putInt("hr_state", resultData.hr_state());
		          editor.putInt("melancholy_level", resultData.getMelancholyLevel());
		          editor.putInt("melancholy_level_color", resultData.getMelancholyColor());
		          editor.putInt("melancholy_level", resultData.getMelancholyLevel());
		          editor.putFloat("DBP", (float)resultData.getDBP());
		          editor.putFloat("SBP", (float)resultData.getSBP());
		          // A reading with DBP ≥ 100 and SBP ≥ 140 in someone under 50 is dropped: nothing
		          // is committed, no file is saved, and the handler skips ResultActivity.
		          if(resultData.getDBP() >= 100 && resultData.getSBP() >= 140 && resultData.getAge() < 50) {
		        	  Log.e("analysis-jni", "data drop because bp and sp not correct.");
		        	  
		        	  isDataFail = true;
		        	  return;
		          } else {
		              if (!editor.commit()) {
		            	  Log.e("analysis-jni", "commit fail");
		              }
		          }
	              
		          // Started only after the commit, so the saved files follow results that were
		          // kept.
		          FileSaveThread task = new FileSaveThread(resultData);
		          task.start();
	            }
            }
		}
		
		/**
		 * A single Thread object, so it can run at most once per activity; it writes tempdata and
		 * datalen as they are when it runs.
		 */
		Thread readFileThread = new Thread(new Runnable() {
			
			public void run() {
				try {
					if (Environment.getExternalStorageState().equals(
		     				Environment.MEDIA_MOUNTED))
			     	{   
						//file name distinction
						int index = 0;
						String rawdatafilename = dataDir.getAbsolutePath()
								+ File.separator
    							+ "rawdata"
    							+ index
    							+ ".bin";
						// Picks the first free index; with rawdata0.bin and rawdata1.bin present,
						// the file is rawdata2.bin.
						while(fileIsExists(rawdatafilename)) {
							index++;
							rawdatafilename = dataDir.getAbsolutePath()
    							+ File.separator
    							+ "rawdata"
    							+ index
    							+ ".bin";
						}
	                	
						 // Append mode, though the chosen name did not exist a moment before, so
						 // the file normally starts empty.
						 try (FileOutputStream out = new FileOutputStream(rawdatafilename,true);  
					     BufferedOutputStream bout = new BufferedOutputStream(out)) {
					     // length header followed by the raw sample bytes
					     byte[] bb = ArrayConvert.intToBytes2(sampleDataBuffer.datalen);
					     bout.write(bb);
					     for(int i=0;i<sampleDataBuffer.datalen;i++){
					    	 byte[] tt = {(byte) tempdata[i]};
					    	 bout.write(tt);
					     }
					     
	     				 bout.flush();
	     				 bout.close();   
	     				 out.flush();
	     				 out.close();
						 }
			     	}
		        }
			     catch (Exception e)
			     {
			    	 // Any failure, including a missing dataDir, is logged and the raw file is
			    	 // skipped; the analysis is not affected.
			    	 Log.e("briroren", "raw data save failed", e);
			     }				
			}
		});

	/**
	 * Returned by checkDevice in order of readiness: no open device, open but not configured,
	 * ready.
	 */
	enum DeviceStatus{
		DEV_NOT_CONNECT,
		DEV_NOT_CONFIG,
		DEV_CONFIG
	};
	   
	final int MAX_NUM_BYTES = 65536;
	final int MODE_GENERAL_UART = 0x00;
	final byte XON = 0x11;    /* Resume transmission */ 
	final byte XOFF = 0x13;    /* Pause transmission */ 
	final int UPDATE_TEXT_VIEW_CONTENT = 0;
	
	/**
	 * -1 means no device was listed; the save paths test DevCount > 0.
	 */
	int DevCount = -1;
	int currentPortIndex = -1;
	/**
	 * The port to open; connectFunction recomputes it on every call.
	 */
	int portIndex = -1;
	
	boolean bUartModeTaskSet = true;
	boolean bReadDataProcess = true;
	boolean bReadTheadEnable = false;
	/**
	 * Set only by setConfig and cleared by connectFunction.
	 */
	boolean uart_configured = false;
	
	boolean bContentFormatHex = false;
	boolean bSendHexData = false;
	int contentFontSize = 12;
	boolean bWriteEcho = true;
	final int TEXT_MAX_LINE = 1000;
	final int UI_READ_BUFFER_SIZE = 1024*10;
	int transferMode = MODE_GENERAL_UART;
	int tempTransferMode = transferMode;
	int totalReceiveDataBytes = 0;
	int totalUpdateDataBytes = 0;
	int timesMessageHexFormatWriteData = 0;
	
	FT_Device ftDev;
	int iReadIndex;
	/**
	 * Bytes still pending for readData; it is never increased in the shown code.
	 */
	int iTotalBytes;
	int actualNumBytes;
	String fileNameInfo;
	/**
	 * Shared by the handler, readFileThread and FileSaveThread; it is replaced at the end of each
	 * countdown.
	 */
	char[] tempdata ;
	
	int baudRate;		/* baud rate */
	byte stopBit; 		/* 1:1stop bits, 2:2 stop bits */
	byte dataBit; 		/* 7:7bit, 8:8bit */
	byte parity;	 	/* 0: none, 1: odd, 2: even, 3: mark, 4: space */
	byte flowControl; 	/* 0:none, 1: flow control(CTS,RTS) */
	TextView readText;
	TextView sampleSecondsText;
	ScrollView scrollView;
	String sFileName;
	
	String uartSettings = "";
	
	Timer timer = null;
	TimerTask task = null;
	boolean isStop = false;
	/**
	 * Stays false until the first timer message reaches the handler.
	 */
	boolean isGOing =false;
	//sample seconds
	int seconds = TEST_DURATION;
	
	
	SharedPreferences analysisResultSP;
	SharedPreferences userParamSP;
	/**
	 * Filled by initResultData and sent to ResultActivity; null until a successful analysis with a
	 * positive length.
	 */
	double[] singleWave;
	  int singleWaveLen;
	SurfaceView sfv;
	Paint mPaint; 
	PulseWave pulseWave = null;
	SampleDataBuffer sampleDataBuffer;
	}
