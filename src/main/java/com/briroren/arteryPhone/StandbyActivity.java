/*
 * Runs the signed-in user's standby screen: it loads the stored profile, builds the side menu,
 * news fragment and page images, and lets the user open the measurement screen (MainActivity) only
 * with a connected FTDI USB device whose EEPROM serial is in a locally stored list of activated
 * serials. Device state lives in mFtD2xx, infoList, ftDevice, mDeviceServiceNumber and
 * deviceIdList; onCreate, the USB receiver and the start buttons read it, and attach and detach
 * events reset it. An unlisted serial leads to a confirm dialog and then
 * mSocialService.activateEquipment, whose success callback appends and persists the serial.
 * onResume requests usage statistics behind a blocking progress dialog that the statistics
 * callbacks dismiss.
 */
package com.briroren.arteryPhone;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.ftdi.j2xx.FT_EEPROM;
import com.igexin.sdk.PushManager;
import com.briroren.arteryPhone.ResideMenu.ResideMenu;
import com.briroren.arteryPhone.ResideMenu.ResideMenuInfo;
import com.briroren.arteryPhone.ResideMenu.ResideMenuItem;
import com.briroren.arteryPhone.ServiceUtility.PhoneServiceUtility;
import com.briroren.arteryPhone.alarmClock.DeskClockMainActivity;
import com.briroren.arteryPhone.alarmClock.NewsFragment;
import com.briroren.arteryPhone.assessmentForm.DejectedFromActivity;
import com.briroren.arteryPhone.assessmentForm.OverworkFromActivity;
import com.briroren.arteryPhone.familyMember.FamilyListActivity;
import com.briroren.arteryPhone.generic.GenericJSONPushTool;
import com.briroren.arteryPhone.generic.service.SocialServiceCallbackIfc;
import com.briroren.arteryPhone.generic.ui.ArteryAlertDialogBuilder;
import com.briroren.arteryPhone.generic.ui.ArteryProgressbarDialog;
import com.briroren.arteryPhone.signIn.UserVerifySession;
import com.briroren.arteryPhone.tech.upload.iPTAupld;
import com.briroren.arteryPhone.userInfoManage.UserInfoEditActivity;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;
import com.briroren.phone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the side-menu entries and as the SocialServiceCallbackIfc of
 * mSocialService; the statistics and equipment callbacks do work, and the others have empty
 * bodies.
 */
public class StandbyActivity extends DeviceActivityBase implements  View.OnClickListener,SocialServiceCallbackIfc {
	private static final String TAG ="StandbyActivity"; 
	/**
	 * Extra key under which the profile branch of onClick passes the string StandbyActivity to
	 * UserInfoEditActivity.
	 */
	private String INTENT_KEY = "intent_from_key";
	private ResideMenu resideMenu;
	private ResideMenuItem itemHuiyuan;
	private ResideMenuItem itemHelp;
	private ResideMenuItem itemHuiyuanProfile;
	private ResideMenuItem itemSetup; // 设置
	private ResideMenuItem itemAlarmSetting; // 设置闹钟
	private ResideMenuItem itemCommunity; // 社群

	private ImageView homeBtn=null;
	/**
	 * True while the side menu is closed; menuListener keeps it in step, and onKeyDown uses it to
	 * choose between closing the menu and the double-press exit.
	 */
	private boolean is_closed = true;
	private ImageView startImage = null;
	private TextView  userNameView=null;
	private ImageView  historyButton=null;
    /**
     * Created with the activity on the main thread, so the runnables that the service callbacks
     * post to it touch views on that thread.
     */
    private Handler mHandler = new Handler();
	private PhoneServiceUtility mSocialService;
	/**
	 * Shared by onResume and the activation dialog; each assigns a new dialog, and the service
	 * callbacks dismiss whichever one is current.
	 */
	private ArteryProgressbarDialog mProgressDialog;
	private UserInfoStore mUserInfo;
    // 图片资源id数组
    private int[] imageIdArray;
    /**
     * Device count from the last FTDI enumeration; hasUsbDevice reuses it for as long as mFtD2xx
     * stays non-null.
     */
    private int infoList = 0;
    /**
     * Opened lazily by getSerialNumber on the first device index and kept until a detach sets it
     * to null.
     */
    private FT_Device ftDevice = null;
    private D2xxManager mFtD2xx;
    /**
     * In-memory copy of the activated serials kept in SharedPreferences; a detach clears it,
     * onCreate and an attach reload it, and a successful activation appends to it.
     */
    private List<String> deviceIdList;
    private ResideMenuInfo info;
    
    private ImageView mImageViews[];
    private ImageView tips[];
    /**
     * Keys of the statistics JSON that onGetDetectStatistics reads.
     */
    public static final String JSON_KEY_TOTALEXTNUM = "totalExtNum";
    public static final String JSON_KEY_MONTHUSECOUNT = "monthUseCount";
    public static final String JSON_KEY_CONTINUEEXTNUM = "continueExtNum";
    public static final String JSON_KEY_CONTINUEDAY = "continueDay";
    public static final String JSON_KEY_MONTHEXTCOUNT = "monthExtCount";
    public static final String FMTAG_ACTIVATED_CODE = "code";
    /**
     * Preference layout for activated serials: file tag.device.key holds the count under
     * device.size and each serial under device.id plus its index, so a count of 2 means the keys
     * device.id0 and device.id1.
     */
    public static final String FMTAG_ACTIVATED_DEVICE = "device.size";
    public static final String FMTAG_DEVICE_KEY = "tag.device.key";
    public static final String FMTAG_DEVICE_ID_KEY = "device.id";
    /**
     * Stored serials equal to this empty marker are skipped when the list is loaded.
     */
    private static final String RES_SPACE = "";
    /**
     * Serial read from the connected device; a detach resets it to an empty string, and it is null
     * when getSerialNumber finds no manager, no device or no EEPROM data.
     */
    private String mDeviceServiceNumber = new String();
    private boolean isNeedActivated = false;

    /**
     * Hides the home button while the menu is open and restores it on close, recording the state
     * in is_closed.
     */
    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
		@Override
		public void openMenu() {
			is_closed = false;
			homeBtn.setVisibility(View.GONE);
		}

		@Override
		public void closeMenu() {
			is_closed = true;
			homeBtn.setVisibility(View.VISIBLE);
		}
	};
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		ArteyApp app = (ArteyApp)getApplication();
		app.getActivityManager().popAllActivityExceptOne(this.getClass());

		super.onCreate(savedInstanceState);
		 
		// The singleton is used here only for the login check and the current name; below it is
		// replaced by the per-user record from admin_info_pref, which every later read of
		// mUserInfo uses.
		mUserInfo = UserInfoStore.getInstance();
		if (!mUserInfo.getUserLoginSucceed(this)){
			this.finish();
		}
			
		setContentView(R.layout.standby_main_activity);
		String currentName = mUserInfo.getCurrentUserName(this);
		mUserInfo = mUserInfo.getUserInfo(this,"admin_info_pref",currentName);
		mSocialService = new PhoneServiceUtility(this);
		mSocialService.setCallback(this);
		
		// Order matters: addView looks up the head icon and name views that setUserName fills, and
		// setUpMenu creates resideMenu, itemHelp, itemAlarmSetting and info, which changeFragment
		// and setListener then use and onResume later updates.
		addView();
		addPagerImage();
		setStarButtonOnClick();
		setBtnListener();
		setUserName();
		setUpMenu();
		changeFragment(new NewsFragment());
		setListener();
		PushManager.getInstance().initialize(this.getApplicationContext());

		// Loaded before the device check below, which compares the device serial against this
		// list.
		deviceIdList =getDeviceSerialNumber();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered before any early return below, so the unregister in onDestroy always has a
        // matching registration.
        filter.setPriority(500);
        this.registerReceiver(mUsbReceiver, filter);
        
        // isNeedActivated is private and set only at its declaration. While it stays false, a
        // connected FTDI device is required here.
        if(hasUsbDevice()||isNeedActivated){  
            try{
            	// hasUsbDevice has just set mFtD2xx unless getting the FTDI manager failed; with
            	// no manager or no device the result is null rather than an exception.
            	mDeviceServiceNumber = getSerialNumber();
            }catch(Exception e){
            	String errorTitle = getString(R.string.user_device_is_alive_error_title);
                String errorMsg = getString(R.string.user_device_is_alive_error_msg);
                showErrorDialog(errorTitle,errorMsg,this);
            	return;
            }

			// This parses as (serial != null && known) || isNeedActivated. When isNeedActivated is
			// true, the activation prompt is skipped whatever the serial.
			if(mDeviceServiceNumber!=null&&deviceIdList.contains(mDeviceServiceNumber)||isNeedActivated){
				  Toast.makeText(this, getString(R.string.user_device_activted_msg), Toast.LENGTH_SHORT).show();
			}else {
				activateDeviceAlertDialog(mDeviceServiceNumber);
				iPTAupld.writeResult(mDeviceServiceNumber,this);
			}

		}
        
    	if(!app.getIsShowUploadDialog()){
    		getApkInfo();
    	}
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Request and dialog go together: onGetDetectStatistics or onGetDetectStatisticsFailed
    	// dismisses the dialog. Touch and Back cannot cancel it, so the screen stays blocked until
    	// one of them runs. Both callbacks post to mHandler, so the dismissal runs after onResume
    	// returns, when the new dialog is already showing.
    	mSocialService.getDetectDataStatistics(null);
    	mProgressDialog = new ArteryProgressbarDialog(this);
		mProgressDialog.setMessage(getString(R.string.generic_msg_processing_now));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// Refreshes the UserParameter preferences from the current profile before the name and
		// menu header are redrawn.
		storeUserInfo();
		UserInfoStore userInfo = UserInfoStore.getInstance();
        String currentName = userInfo.getCurrentUserName(this);
		userInfo = userInfo.getUserInfo(this,"admin_info_pref",currentName);
		mUserInfo = userInfo;
		setUserName();
		// info exists from setUpMenu in onCreate; the menu header is given the current account
		// name.
		info.setDengJi(mUserInfo.getUserAcnt());
		
    }

    @Override
    protected void onDestroy() {
    	this.unregisterReceiver(mUsbReceiver);
    	super.onDestroy();
    }
    /**
     * Asks whether to activate serviceNumber. OK sends the activation request and shows a blocking
     * progress dialog that onActivateEquipment or onActivateEquipmentFailed dismisses; the success
     * callback stores mDeviceServiceNumber as it stands then, not this argument. Cancel only
     * closes the dialog, so the prompt comes back on the next start-button press or attach.
     */
    private void activateDeviceAlertDialog(final String serviceNumber){
		ArteryAlertDialogBuilder dlg = new ArteryAlertDialogBuilder(this,0);
		dlg.setTitle(getString(R.string.user_device_activited_question_title));
		dlg.setMessage(getString(R.string.user_device_activited_question_msg));
		dlg.setOKButton(new Dialog.OnClickListener(){
	        public void onClick(DialogInterface dialog, int which) {
	        	mSocialService.activateEquipment(serviceNumber);
	        	mProgressDialog = new ArteryProgressbarDialog(StandbyActivity.this);
	    		mProgressDialog.setMessage(getString(R.string.user_device_activited_progress_msg));
	    		mProgressDialog.setCanceledOnTouchOutside(false);
	    		mProgressDialog.setCancelable(false);
	    		mProgressDialog.show();
	    		dialog.dismiss();
	        }
		});
		
		dlg.addCancelButton(new Dialog.OnClickListener(){
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
		});
		dlg.show();
	}
    /**
     * Shows a one-button message dialog owned by the given activity.
     */
    public void showErrorDialog(String errorTitle,String errorMsg,Activity activity){
    	ArteryAlertDialogBuilder dlg = new ArteryAlertDialogBuilder(activity,0);
		dlg.setTitle(errorTitle);
		dlg.setMessage(errorMsg);
		dlg.setOKButton(new Dialog.OnClickListener(){
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
		});
		
		// Consumes the Back release to dismiss and swallows Menu and Search; every other key,
		// including the Back press, returns false and gets the dialog's default handling.
		dlg.setOnKeyListener(new Dialog.OnKeyListener(){
			public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event){
				boolean ret = true;
				if ((keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_UP)){
					dialog.dismiss();
					 
				}else if (keyCode==KeyEvent.KEYCODE_MENU||keyCode==KeyEvent.KEYCODE_SEARCH){
					 
				}else{
					ret = false;
				}

				return ret;
				
			}
		});
 
		dlg.show();
	}
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            iPTAupld.writeResult(UsbManager.ACTION_USB_DEVICE_ATTACHED+"mUsbReceiverACTION_USB_DEVICE_ATTACHED"+action,StandbyActivity.this);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Attach events that arrive while the activity is finishing are ignored.
                if(isFinishing()){

                }else{
                    // The list is reloaded before the check because a detach earlier cleared it,
                    // and mFtD2xx is dropped so that hasUsbDevice counts the devices again.
                    deviceIdList =getDeviceSerialNumber();
                    mFtD2xx=null;
                    // An attach that enumerates a device reads its serial straight away, so the
                    // activation prompt can appear without any button press.
                    if(hasUsbDevice()){  
                        try{
                        	mDeviceServiceNumber = getSerialNumber();
                        }catch(Exception e){
                        	String errorTitle = getString(R.string.user_device_is_alive_error_title);
                            String errorMsg = getString(R.string.user_device_is_alive_error_msg);
                            showErrorDialog(errorTitle,errorMsg,StandbyActivity.this);
                        	return;
                        }
                        // Unlike onCreate and the start buttons, this path does not consult
                        // isNeedActivated.
                        if(mDeviceServiceNumber!=null&&deviceIdList.contains(mDeviceServiceNumber)){
                            Toast.makeText(StandbyActivity.this, getString(R.string.user_device_activted_msg), Toast.LENGTH_SHORT).show();
            			}else {
                            activateDeviceAlertDialog(mDeviceServiceNumber);
                            iPTAupld.writeResult(mDeviceServiceNumber,StandbyActivity.this);
            			}
                    }
            
                }

        } else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Only the in-memory list is cleared; the stored serials stay and are reloaded on
                // the next attach. Resetting mFtD2xx and ftDevice forces a fresh enumeration and a
                // new open on that attach.
                deviceIdList.clear();
                mFtD2xx=null;
                ftDevice=null;
                mDeviceServiceNumber = new String();
                }
        }
    };

    /**
     * Returns whether the last FTDI enumeration found at least one device; a failure to get the
     * D2xx manager is logged and reported as no device.
     */
    public boolean hasUsbDevice(){
        boolean ret = false;
        try {
            // Device enumeration runs only while mFtD2xx is null. The cached infoList is reused
            // until an attach or a detach in mUsbReceiver resets mFtD2xx.
            if(mFtD2xx==null){
            	mFtD2xx = D2xxManager.getInstance(this);
                infoList = mFtD2xx.createDeviceInfoList(this);
            }	
		} catch (D2xxManager.D2xxException ex) {
			Log.e("FTDI_HT", "getInstance fail!!");
			return ret;
		}
        if(infoList > 0){
            ret = true;
        }
        return ret;
    }
    /**
     * Rebuilds the activated-serial list from preferences by reading the count and then each
     * indexed key, dropping missing or empty entries. With device.size 3 and device.id1 empty,
     * only the values of device.id0 and device.id2 are returned; with no stored count the list is
     * empty.
     */
    public List<String> getDeviceSerialNumber(){
    	List<String> strList = new ArrayList<String>();
        SharedPreferences sp = getSharedPreferences(FMTAG_DEVICE_KEY, Context.MODE_APPEND); 
        int numberSize = sp.getInt(FMTAG_ACTIVATED_DEVICE, 0);
    	for(int pos=0;pos<numberSize;pos++){
    		String key =  FMTAG_DEVICE_ID_KEY+String.valueOf(pos);
    		String serial =  sp.getString(key,null);
    		if((serial!=null)&&(!RES_SPACE.equals(serial))){
    			strList.add(serial);
    		}
    	}
    	return strList;
    }
    /**
     * Reads the EEPROM serial of the first FTDI device. It does nothing unless hasUsbDevice has
     * set mFtD2xx, enumerates again instead of using infoList, and returns null when no device is
     * found or the EEPROM read yields nothing. The device is opened once, cached in ftDevice and
     * passed to setFtDevice; later calls reuse it. Any failure is wrapped and rethrown, and each
     * caller answers it with the device error dialog.
     */
    public String getSerialNumber() throws Exception {
    	String serialNumber = null;
        if(mFtD2xx != null)
        {
        	try{
                if (mFtD2xx.createDeviceInfoList(this) > 0)
                {
                	if(ftDevice==null){
                		ftDevice = mFtD2xx.openByIndex(this, 0);
                		setFtDevice(ftDevice);
                	}
                    FT_EEPROM ftData = ftDevice.eepromRead();
                    if(ftData != null){
                    	serialNumber = ftData.SerialNumber;
                    }
                }
        	}catch(Exception e){
        		throw new Exception(e);
        	}
        }
        return serialNumber;
    }
	/**
	 * Caches the head-icon and name views and writes the member level label: levels 2 and 3 get
	 * their own texts, while 1 and any other value show the normal level.
	 */
	private void addView() {
		startImage = (ImageView) findViewById(R.id.user_head_icon);
		userNameView = (TextView) findViewById(R.id.standby_user_acnt);
		switch (mUserInfo.getUserLevel()){
		case 1:
			((TextView) findViewById(R.id.standy_vip_name)).setText(R.string.standy_user_normal_level);
			break;
		case 2:
			((TextView) findViewById(R.id.standy_vip_name)).setText(R.string.standy_user_vip_level);
			break;
		case 3:
			((TextView) findViewById(R.id.standy_vip_name)).setText(R.string.standy_user_svip_level);
			break;
			default:
			((TextView) findViewById(R.id.standy_vip_name)).setText(R.string.standy_user_normal_level);
			break;
		}
		
	}
	
	private void addPagerImage() {
		// Four pages; tips and mImageViews each get one view per entry, so their lengths always
		// match this array.
		imageIdArray = new int[] { R.drawable.standby_device_item_01,
				R.drawable.standby_device_item_02, R.drawable.standby_question_item1,
				R.drawable.standby_question_item2 };
	 
		tips = new ImageView[imageIdArray.length];
		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	 
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	 
			tips[i] = imageView;
			// Only the first indicator starts focused, matching page 0.
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
	 
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			layoutParams.bottomMargin = 8;

		}
	 
		// Page views are built once here and reused by StandbyPagerAdapter for every position.
		mImageViews = new ImageView[imageIdArray.length];
		for (int i = 0; i < mImageViews.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);	 
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setImageResource(imageIdArray[i]);
			mImageViews[i] = imageView;	 
		}
	}
	 
	/**
	 * Shows the first non-empty value of account, phone and email, else a localized unknown-user
	 * text; for example, an empty account and a phone of 123 display 123.
	 */
	private void setUserName() {
		String userAcnt = mUserInfo.getUserAcnt();
		String userPhone = mUserInfo.getUserPhonel();
		String userEmail = mUserInfo.getUserEmail();
		String displayname = new String();
		if((userAcnt!=null)&&(!"".equals(userAcnt))){
			displayname = userAcnt;
		}else if((userPhone!=null)&&(!"".equals(userPhone))){
			displayname = userPhone;
		}else if((userEmail!=null)&&(!"".equals(userEmail))){
			displayname = userEmail;
		}else{
			displayname = getResources().getString(R.string.userinfo_edit_unknow_username);
		}
		userNameView.setText(displayname);
		
		// The default head image is used when no path is stored or the path does not name an
		// existing regular file; otherwise the file is decoded into the icon.
		String headFilePath =  mUserInfo.getUserHeadIconPath();
		if((headFilePath==null)||("".equals(headFilePath))){
			 startImage.setImageResource(R.drawable.ic_user_default_head);
			 return;
		}
		
		File headFile = new File(headFilePath);
		if((headFile!=null)&&(!headFile.exists())||(!headFile.isFile())){
			startImage.setImageResource(R.drawable.ic_user_default_head);
			return;
		} 
    	Bitmap bm = BitmapFactory.decodeFile(headFilePath);
		startImage.setImageBitmap(bm);
	        
		 
		
	}
	
	private void setBtnListener() {
		
		// The head icon is for display only; taps on it do nothing.
		startImage.setClickable(false);
 
		 
	}
	/**
	 * Wires the two start buttons, which share one gate before MainActivity, and the two
	 * questionnaire buttons, which open their forms without any device check.
	 */
	public void setStarButtonOnClick() {
		 
		findViewById(R.id.standy_before_meals_button).setOnClickListener(
		new View.OnClickListener() {
			
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(StandbyActivity.this, MainActivity.class);
				// Both start buttons refuse to open MainActivity without a listed FTDI device,
				// unless isNeedActivated is set.
				if(!hasUsbDevice()&&!isNeedActivated){
		            String errorTitle = getString(R.string.user_device_is_alive_error_title);
		            String errorMsg = getString(R.string.user_device_is_alive_error_msg);
		            showErrorDialog(errorTitle,errorMsg,StandbyActivity.this);
		            return;
		        }
				// Uses the serial captured in onCreate or on attach; after a detach it is an empty
				// string and deviceIdList is empty.
				String deviceServiceNumber = mDeviceServiceNumber;
			    if((deviceServiceNumber!=null)&&deviceIdList.contains(deviceServiceNumber)||isNeedActivated){
			    	// When the reminder applies, the user confirms first, and showTimeRemindDialog
			    	// then does the setFtDevice and startActivity that the direct path does below.
			    	if(isShowRemindDialog()){
			    		showTimeRemindDialog(intent);
			    		return;
			    	}
	                setFtDevice(ftDevice);
	            	startActivity(intent);
	            }else{
	                activateDeviceAlertDialog(deviceServiceNumber);
	                iPTAupld.writeResult(deviceServiceNumber+"startDetectionActivity:"+TAG,StandbyActivity.this);
	            }
			}
	 
		});
			 
		// Same flow as the before-meals button, also opening MainActivity.
		findViewById(R.id.standy_after_meals_button).setOnClickListener(
		new View.OnClickListener() {
			 
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(StandbyActivity.this, MainActivity.class);
				if(!hasUsbDevice()&&!isNeedActivated){
		            String errorTitle = getString(R.string.user_device_is_alive_error_title);
		            String errorMsg = getString(R.string.user_device_is_alive_error_msg);
		            showErrorDialog(errorTitle,errorMsg,StandbyActivity.this);
		            return;
		        }
				String deviceServiceNumber = mDeviceServiceNumber;
				if((deviceServiceNumber!=null)&&deviceIdList.contains(deviceServiceNumber)||isNeedActivated){
					if(isShowRemindDialog()){
			    		showTimeRemindDialog(intent);
			    		return;
			    	}
	                setFtDevice(ftDevice);
	                startActivity(intent);
			      }else{
	                activateDeviceAlertDialog(deviceServiceNumber);
	                iPTAupld.writeResult(deviceServiceNumber+"startDetectionActivity:"+TAG,StandbyActivity.this);
	            }

			}
	 
		 });
		 
		findViewById(R.id.standy_question_item1_button).setOnClickListener(
		new View.OnClickListener() {
			 
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(StandbyActivity.this, OverworkFromActivity.class);
				startActivity(intent);
			}
	 
		});
		findViewById(R.id.standy_question_item2_button).setOnClickListener(
				new View.OnClickListener() {
					 
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(StandbyActivity.this, DejectedFromActivity.class);
						startActivity(intent);
					}
				});
			 
	}

	/**
	 * Copies the current profile into the UserParameter preferences. The name falls back to the
	 * session's login name when the account is empty or null. A birthday value of 1980 is stored
	 * as 1980-1-1. The gender text is compared with the localized female label: a match gives
	 * female, anything else, including an unknown gender, gives male.
	 */
	private void storeUserInfo(){
		UserInfoStore info = UserInfoStore.getInstance();
        String currentName = info.getCurrentUserName(this);
		info = info.getUserInfo(this,"admin_info_pref",currentName);
		String userName = new String();
	    if(("".equals(info.getUserAcnt()))||(info.getUserAcnt()==null)){
	    	UserVerifySession session = UserVerifySession.create();
	    	session.sessionLoad(this);
	    	userName = session.getUserLoginName();
	    }else{
	    	userName = info.getUserAcnt();
	    }
	    String birthday = info.getUserBirthday()+"-1-1";
	    SharedPreferences pre = getSharedPreferences("UserParameter", MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putString("user_name", userName);
		String girl = getString(R.string.gender_select_wen_text);
		editor.putString("user_sex", girl.equals(GenericJSONPushTool.getUserGenderByKey(info.getUserGender()))?"female":"male");
		editor.putInt("user_height", info.getUserHeight());
		editor.putString("user_birthday", birthday);
		// commit writes synchronously, so the values are stored before onResume continues.
		editor.commit();	
		
	}
	/**
	 * Attaches the side menu, scaled to 0.7 when open and limited to left swipes, with the help
	 * and alarm entries. The header info is created here but is added to the menu and given its
	 * listener in setListener, which must run afterwards.
	 */
	private void setUpMenu() {
		homeBtn = (ImageView)findViewById(R.id.home_button);
		historyButton = (ImageView)findViewById(R.id.action_title_ok_button);
		historyButton.setVisibility(View.VISIBLE);
		resideMenu = new ResideMenu(this);
 
		resideMenu.setBackground(R.drawable.menu_background);
		resideMenu.attachToActivity(this);
		resideMenu.setMenuListener(menuListener);
		resideMenu.setScaleValue(0.7f);
 
		resideMenu.setDirectionDisable(ResideMenu.DIRECTION_RIGHT);

	 	itemHelp        = new ResideMenuItem(this, R.drawable.info, getString(R.string.menu_select_health_usage_item));
		itemAlarmSetting    = new ResideMenuItem(this, R.drawable.alarm, getString(R.string.menu_select_alarm_item));
	    
		resideMenu.addMenuItem(itemHelp, 	ResideMenu.DIRECTION_LEFT);
		resideMenu.addMenuItem(itemAlarmSetting, 	ResideMenu.DIRECTION_LEFT);
		
		
		info = new ResideMenuInfo(this, R.drawable.icon_profile, getString(R.string.app_name), mUserInfo.getUserAcnt());
		
		
	}
	/**
	 * Clears the menu's ignored views, then swaps the fragment in main_fragment, under the tag
	 * fragment, with a fade.
	 */
	private void changeFragment(Fragment targetFragment){
		resideMenu.clearIgnoredViewList();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.main_fragment, targetFragment, "fragment")
				.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
	}


 
	public ResideMenu getResideMenu(){
		return resideMenu;
	}

	@Override
	public void onClick(View view) {
 
		if (view == itemHuiyuan){
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), FamilyListActivity.class);
			startActivity(intent);
		}
		else if (view == itemHelp){
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), HelpActivity.class);
			startActivity(intent);
		}
		else if (view == itemHuiyuanProfile){
			
		}

		else if (view == itemAlarmSetting) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), DeskClockMainActivity.class);
			startActivity(intent); 
		}else if (view == itemSetup){
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), SetupActivity.class);
			startActivity(intent);
		}else if (view == info){
			Intent intent = new Intent();
			intent.putExtra(INTENT_KEY, "StandbyActivity");
			intent.setClass(getApplicationContext(), UserInfoEditActivity.class);
			startActivity(intent);
		} 
	}
 
	/**
	 * Adds the header to the menu and binds the menu entries to onClick; the home button opens the
	 * left menu, and the title button opens HistoryActivity.
	 */
	private void setListener(){
		resideMenu.addMenuInfo(info);
		itemHelp.setOnClickListener(this);
		itemAlarmSetting.setOnClickListener(this);
		info.setOnClickListener(this);
		
		homeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			      resideMenu.openMenu(ResideMenu.DIRECTION_LEFT); 
			}
	 
		});
		
		historyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			      Intent historyIntent = new Intent(StandbyActivity.this,HistoryActivity.class);  
			      startActivity(historyIntent);
			}
	 
		});
		
	}

    protected void onPause() {
		super.onPause();
	
	} 
	protected void onStop() {
	    super.onStop();
		
	} 
	/**
	 * Writes each serial under device.id plus its index, then the count under device.size. Keys
	 * beyond a new, smaller count stay in place, but getDeviceSerialNumber reads only up to the
	 * count, so they are hidden.
	 */
	public void storeDeviceID(List<String> strList){
    	SharedPreferences sp = getSharedPreferences(FMTAG_DEVICE_KEY,Context.MODE_APPEND);   
        SharedPreferences.Editor editor = sp.edit();    
        int pos = 0;
    	for(pos = 0 ; pos<strList.size();pos++){
    		 String key =FMTAG_DEVICE_ID_KEY+String.valueOf(pos);
    		 editor.putString(key,strList.get(pos));
    	}
        editor.putInt(FMTAG_ACTIVATED_DEVICE, pos);           
        editor.commit();  
    }
    /**
     * Back closes the menu when it is open; with the menu closed, Back must be pressed twice
     * within 2000 ms to leave. With a first press at 10000 ms and a second at 11500 ms, the gap is
     * 1500 and the activity finishes; a second press at 12500 ms only shows the toast again and
     * restarts the window. mExitTime starts at 0, so the first press always shows the toast.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = true;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if(is_closed){
    			if ((System.currentTimeMillis() - mExitTime) > 2000) {  
    				Toast.makeText(this, getString(R.string.dialog_logout_title), Toast.LENGTH_SHORT).show();                    
    				mExitTime = System.currentTimeMillis();   
    			} else {
    				this.finish();
    				super.onBackPressed();
    			}
    			 
    		}else {
    			 resideMenu.closeMenu();
    		}
    		 
    	}else{
    		ret =  super.onKeyDown(keyCode, event); 
    	}

    	return ret;
    }
    
    /**
     * Time in ms of the last Back press that showed the exit toast.
     */
    private long mExitTime;

	@Override
	public void onLogin(Object object) {		
	}

	@Override
	public void onLoginFailed(Exception e) {	
	}

	@Override
	public void onLogout() {	
	}

	@Override
	public void onLogoutFailed(Exception e) {
	}

	@Override
	public void onCheckAcnt(Boolean isExist, String msg) {
	}

	@Override
	public void onCheckAcntFailed(Exception e) {
	}

	@Override
	public void onCheckEmail(Boolean isExist, String msg) {	
	}

	@Override
	public void onCheckEmailFailed(Exception e) {	
	}

	@Override
	public void onCheckPhonel(Boolean isExist, String msg) {	
	}

	@Override
	public void onCheckPhonelFailed(Exception e) {
	}
 
	@Override
	public void onUserRegist(Object object) {
	}

	@Override
	public void onUserRegistFailed(Exception e) {
	}

	@Override
	public void onGetAccountInfo(Object obj) {	
	}

	@Override
	public void onGetAccountInfoFailed(Exception e) {
	}

	@Override
	public void onExceptionFailed(int errorCode) {
	}

	@Override
	public void onFileUploadFailed(Exception e) {	
	}

	@Override
	public void onFileUpload(String mFilePath) {	
	}

	@Override
	public void onFullUserInfo() {	
	}

	@Override
	public void onFullUserInfoFailed(Exception e) {	
	}

	@Override
	public void onSaveUserGllbAnswer() {
	}

	@Override
	public void onSaveUserGllbAnswerFailed(Exception e) {
	}

	@Override
	public void onSendPhoneCode() {	
	}

	@Override
	public void onSendPhoneCodeFailed(Exception e) {
	}

	@Override
	public void onAddFamilyMember(JSONObject result) {	
	}

	@Override
	public void onAddFamilyMemberFailed(Exception e) {
	}

	@Override
	public void onGetFamilys(JSONArray json) {	
	}

	@Override
	public void onGetFamilysFailed(Exception e) {
	}

	@Override
	public void onRelieveOneFamily() {	
	}

	@Override
	public void onRelieveOneFamilyFailed(Exception e) {
	}

	@Override
	public void onUpdateFamilyCall() {
	}

	@Override
	public void onUpdateFamilyCallFailed(Exception e) {
	}

	@Override
	public void onResetPassword(JSONObject result) {
	}

	@Override
	public void onResetPasswordFailed(Exception e) {
	}

	@Override
	public void onSaveGllbUserInfo() {	
	}

	@Override
	public void onSaveGllbUserInfoFailed(Exception e) {
	}
 
	@Override
	public void onGetDetectDatas(JSONArray resultList) {
	}
 
	@Override
	public void onGetDetectDatasFailed(Exception e) {	
	}

	/**
	 * Results that arrive after the activity starts finishing are dropped. All five values are
	 * read before any label changes, so a missing key leaves every label as it was and goes to
	 * onGetDetectStatisticsFailed. The month count, the monthly abnormal count and the continuous
	 * days each fill one format, and the total and continuous abnormal counts share the fourth.
	 */
	@Override
	public void onGetDetectStatistics(final JSONObject result) {
		if(!StandbyActivity.this.isFinishing()){
			StandbyActivity.this.mHandler.post(new Runnable(){
				public void run() {	
					if (mProgressDialog!=null&&mProgressDialog.isShowing()){
                    	mProgressDialog.dismiss();
               		}
					try {
						String totalExtNum = result.getString(JSON_KEY_TOTALEXTNUM);
	               		String monthUseCountNum= result.getString(JSON_KEY_MONTHUSECOUNT);
	               		String continueExtNum = result.getString(JSON_KEY_CONTINUEEXTNUM);
	               		String continueDayNum = result.getString(JSON_KEY_CONTINUEDAY);
	               		String monthExtCount = result.getString(JSON_KEY_MONTHEXTCOUNT);
	               		String monthUserCount = String.format(getString(R.string.standy_month_num),monthUseCountNum);
	               		String totalExtCount = String.format(getString(R.string.standy_abnormal_num),monthExtCount);
	               		String totalDay = String.format(getString(R.string.standy_total_num),continueDayNum);
	               		String testNum = String.format(getString(R.string.standy_total_abnormal),totalExtNum,continueExtNum);
	               		((TextView) StandbyActivity.this.findViewById(R.id.this_month_text_laber)).setText(monthUserCount);
	               		((TextView) StandbyActivity.this.findViewById(R.id.this_count_text_laber)).setText(totalExtCount);
	               		((TextView) StandbyActivity.this.findViewById(R.id.this_continuous_text_laber)).setText(totalDay);
	               		((TextView) StandbyActivity.this.findViewById(R.id.this_test_text_laber)).setText(testNum);	
						
					} catch (JSONException e) {
						// This posts a second dismissal, which does nothing because the dialog was
						// dismissed above.
						onGetDetectStatisticsFailed(e);
					}
						
				}});
		}
	}
 

	@Override
	public void onGetDetectStatisticsFailed(Exception e) {
		if(!StandbyActivity.this.isFinishing()){
			StandbyActivity.this.mHandler.post(new Runnable(){
				 
				public void run() {
					if (mProgressDialog!=null&&mProgressDialog.isShowing()){
                    	mProgressDialog.dismiss();
               		}
						
				}});
		}
	}
 
	@Override
	public void onActivateEquipment(final JSONObject result) {
		if(!StandbyActivity.this.isFinishing()){
			StandbyActivity.this.mHandler.post(new Runnable(){
				 
				public void run() {
					iPTAupld.writeResult("onActivateEquipment" +result.toString(),StandbyActivity.this);
					if (mProgressDialog!=null&&mProgressDialog.isShowing()){
                    	mProgressDialog.dismiss();
               		}
					Toast.makeText(StandbyActivity.this, getString(R.string.user_device_activted_msg), Toast.LENGTH_LONG).show();
					deviceIdList.add(mDeviceServiceNumber);
					storeDeviceID(deviceIdList);
			}});
		}
	}
 
	@Override
	public void onActivateEquipmentFailed(final Exception e) {
		if(!StandbyActivity.this.isFinishing()){
			StandbyActivity.this.mHandler.post(new Runnable(){
				 
				public void run() {
					if (mProgressDialog!=null&&mProgressDialog.isShowing()){
                    	mProgressDialog.dismiss();
               		}
				    iPTAupld.writeResult("onActivateEquipmentFailed :\u3000"+(e!=null?e.getMessage():null),StandbyActivity.this);
				    String errorMsg = new String();
				    String errorTitle = getString(R.string.user_device_activited_error_title);
				    
				    if((e!=null)&&(e.getMessage()!=null)){ 
	                    errorMsg = e.getMessage();
	                }else{
	                	errorMsg = getString(R.string.user_device_activited_error_msg);
	                }
				    showErrorDialog(errorTitle,errorMsg,StandbyActivity.this);
			}});
		}
	}

 
	@Override
	public void onGetActivatedEquipment(final JSONArray result) {
		if(!StandbyActivity.this.isFinishing()){
			StandbyActivity.this.mHandler.post(new Runnable(){
				 
				public void run() {
					
					String resultList = result.toString();
					try {
						JSONArray jsonList = new JSONArray(resultList);
						List<String> listString = new ArrayList<String>();
						for(int pos=0;pos<jsonList.length();pos++){
								JSONObject object = jsonList.getJSONObject(pos);
							    String deviceId = object.getString(FMTAG_DEVICE_ID_KEY);
							    listString.add(deviceId); 
						 }
					} catch (JSONException e) {
						onGetActivatedEquipmentFailed(e);
					}
						
				}});
		}
	}
	@Override
	public void onGetActivatedEquipmentFailed(Exception e) {	
	}

	/**
	 * Confirms before the measurement screen opens: OK hands ftDevice over and starts the given
	 * intent, and Cancel leaves the user on this screen.
	 */
	public void showTimeRemindDialog(final Intent intent){
		String stPublicReminderTitle = getString(R.string.standby_remind_dialog_title);
		String stMessage = getString(R.string.standby_remind_dialog_msg);
		ArteryAlertDialogBuilder dialogBuild = new ArteryAlertDialogBuilder(this,32768);
		dialogBuild.setTitle(stPublicReminderTitle);
		dialogBuild.setMessage(stMessage);
		dialogBuild.setOKButton(new Dialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();  
                setFtDevice(ftDevice);
				StandbyActivity.this.startActivity(intent);
			}
		});
		dialogBuild.addCancelButton(new Dialog.OnClickListener(){
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
		});
		dialogBuild.show();
	}
	
	/**
	 * Returns false, meaning no reminder, when the current hour is in the AM or the PM range, each
	 * end exclusive. Both pairs are declared as 6 and 9, so at hours 6, 7 and 8 MainActivity
	 * starts directly, while at hour 9 or 14 the reminder shows.
	 */
	private boolean isShowRemindDialog(){
		int hour_day = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if(((AM_START_SHOW_TIME<=hour_day)&&(AM_END_SHOW_TIME>hour_day))||
		   ((PM_START_SHOW_TIME<=hour_day)&&(PM_END_SHOW_TIME >hour_day))){
			return false;
		}
		return true;
	}
	
	private static final int AM_START_SHOW_TIME = 6;
    private static final int AM_END_SHOW_TIME   = 9;
    private static final int PM_START_SHOW_TIME = 6;
    private static final int PM_END_SHOW_TIME   = 9;

    /**
     * Pages through the four mImageViews without end: getCount reports Integer.MAX_VALUE, and each
     * position maps to position modulo the view count, so position 5 shows view 1. The same view
     * object serves every matching position, so isViewFromObject compares by identity and
     * destroyItem removes that shared view.
     */
    public class StandbyPagerAdapter extends PagerAdapter {

    	public StandbyPagerAdapter(){}

    	@Override
    	public int getCount() {
    		return Integer.MAX_VALUE;
    	}

    	@Override
    	public boolean isViewFromObject(View view, Object object) {
    		return view == object;
    	}

    	@Override
    	public void destroyItem(View container, int position, Object object) {
    		((ViewPager) container).removeView(mImageViews[position % mImageViews.length]);
    	}

    	/**
    	 * Adds the shared view with centered fill-parent params and returns it as the page key. If
    	 * adding throws, for instance because that view still has a parent, the exception is
    	 * swallowed and the container is returned instead.
    	 */
    	@Override
    	public Object instantiateItem(View container, int position) {

    		try {
    			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
    					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    			layoutParams.leftMargin = 5;
    			layoutParams.rightMargin = 5;
    			layoutParams.gravity = Gravity.CENTER;

    			((ViewPager) container).addView(mImageViews[position
    					% mImageViews.length], layoutParams);

    			mImageViews[position % mImageViews.length].setScaleType(ImageView.ScaleType.FIT_CENTER);
    			return mImageViews[position % mImageViews.length];

    		} catch (Exception e) {

    		}
    		return container;
    	}
    }
}
