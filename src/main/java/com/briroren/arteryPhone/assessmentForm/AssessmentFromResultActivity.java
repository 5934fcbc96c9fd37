/*
 * Shows the scored result of a questionnaire and lets the user upload the raw answers. onCreate
 * reads the answer strings and a source tag from the launching intent. For the dejected form it
 * sums per-answer points into one score. For the overwork form it averages two groups of 0–100
 * points. Each score maps to a message and a green, yellow or red icon. The submit button sends
 * the answers through PhoneServiceUtility and shows a blocking progress dialog, which the save
 * callbacks dismiss on the main thread.
 */
package com.briroren.arteryPhone.assessmentForm;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briroren.arteryPhone.FragmentActivityBase;
import com.briroren.arteryPhone.ServiceUtility.PhoneServiceUtility;
import com.briroren.arteryPhone.generic.service.SocialServiceCallbackIfc;
import com.briroren.arteryPhone.generic.ui.ArteryProgressbarDialog;
import com.briroren.arteryPhone.generic.ui.DialogFactory;
import com.briroren.phone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentFromResultActivity extends FragmentActivityBase implements SocialServiceCallbackIfc{
    /**
     * Extra key whose value picks the form whose result is shown; only the two tags compared in
     * onCreate lead to a visible score.
     */
    protected static final String INTENT_FROM = "intent_from";
    /**
     * Raw answers, one string per question: "1" to "4" for the dejected form and "1" to "5" for
     * the overwork form. onCreate replaces this with the list from the intent, and submit uploads
     * it unchanged.
     */
    private List<String> answerStrList = new ArrayList<String>();
    public static final String ANSWER_INTENT_KEY = "answer_intent_key";
    /**
     * Holds the computed result and stays null when the intent tag matches neither form.
     */
    public FormScoreBase formScore = null;
    private PhoneServiceUtility mPhoneService = null;
    /**
     * Created anew on each submit click and dismissed by the save callbacks.
     */
    private ArteryProgressbarDialog mProgressDialog;
    /**
     * Created along with the activity on the main thread, so runnables posted to it from service
     * callbacks run on that thread, where toasts and dialogs may be touched.
     */
    private Handler mHandler = new Handler();
    /**
     * Chooses the upload call in saveUserAnswer and is true only for the overwork form.
     */
    private boolean mIsGllbAnswer = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.assessment_form_result_laout);

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.family_add_actionbar);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View actionBarView = actionBar.getCustomView();
        View mButton = actionBarView.findViewById(R.id.family_action_add_button);
        // The shared action-bar layout has an add button with no role here; INVISIBLE hides it but
        // keeps its space in the bar.
        mButton.setVisibility(View.INVISIBLE);

        String fromIntent = getIntent().getStringExtra(INTENT_FROM);
        this.answerStrList = getIntent().getStringArrayListExtra(ANSWER_INTENT_KEY);

        mPhoneService = new PhoneServiceUtility(this);
        // Registering this activity as callback is what lets onSaveUserGllbAnswer and its failure
        // variant fire after a submit.
        mPhoneService.setCallback(this);        
        
        if("DejectedFromActivity".equals(fromIntent)){

            TextView tv = (TextView) actionBarView.findViewById(R.id.family_add_title);
            tv.setText(getString(R.string.dejected_select_title));

            // The casts below rely on getDejectedResult returning a DejectedFormScore.
            formScore = getDejectedResult(this.answerStrList);
            findViewById(R.id.dejected_result_show_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.overwork_result_show_layout).setVisibility(View.GONE);
            
            String result = ((DejectedFormScore)formScore).relatedResult;
            int count = ((DejectedFormScore)formScore).relatedScore;

            ((TextView)findViewById(R.id.dejected_own_result_count)).setText(Integer.toString(count)+"分");
            ((TextView)findViewById(R.id.dejected_own_result_msg)).setText(result);
            ((ImageView)findViewById(R.id.dejected_own_image_item)).setImageResource(((DejectedFormScore)formScore).dejectedIconId);

        }else if("OverworkFromActivity".equals(fromIntent)){

            // Needs at least 13 answers; see getOverworkFormScore.
            formScore = getOverworkFormScore(this.answerStrList);

            TextView tv = (TextView) actionBarView.findViewById(R.id.family_add_title);
            tv.setText(getString(R.string.overwork_select_title));

            findViewById(R.id.dejected_result_show_layout).setVisibility(View.GONE);
            findViewById(R.id.overwork_result_show_layout).setVisibility(View.VISIBLE);

            String result = ((OverworkFormScore)formScore).ownRelatedResult;
            int count = ((OverworkFormScore)formScore).ownRelatedScore;

            ((TextView)findViewById(R.id.overwork_own_result_count)).setText(Integer.toString(count)+"分");
            ((TextView)findViewById(R.id.overwork_own_result_msg)).setText(result);
            ((ImageView)findViewById(R.id.overwork_own_image_item1)).setImageResource(((OverworkFormScore)formScore).ownRelatedIconId);

            String workResult = ((OverworkFormScore)formScore).workRelatedResult;
            int workCount = ((OverworkFormScore)formScore).workRelatedScore;

            ((TextView)findViewById(R.id.overwork_work_result_count)).setText(Integer.toString(workCount)+"分");
            ((TextView)findViewById(R.id.overwork_work_result_msg)).setText(workResult);
            ((ImageView)findViewById(R.id.overwork_own_image_item2)).setImageResource(((OverworkFormScore)formScore).workRelatedIconId);
        }
        
        // Any tag other than the overwork one, including a missing extra, makes the submit button
        // use the Yylb upload.
        mIsGllbAnswer = "OverworkFromActivity".equals(fromIntent);
        findViewById(R.id.overwork_submit_answer_button).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The upload starts before the dialog is built. The save callbacks post their work
                // to the main-thread handler, so it runs only after this click handler returns,
                // and by then the dialog is already showing.
                saveUserAnswer(mIsGllbAnswer,answerStrList);
                mProgressDialog = new ArteryProgressbarDialog(AssessmentFromResultActivity.this);
                mProgressDialog.setMessage(getString(R.string.generic_msg_processing_now));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        });
    }
    
    private void saveUserAnswer(boolean isGllbAnswer,List<String> answerList){
        if(isGllbAnswer){
            mPhoneService.saveUserGllbAnswer(answerList);
        }else{
            mPhoneService.saveUserYylbAnswer(answerList);
        }
    }

    /**
     * Maps answers "1" to "4" onto 0 to 3 points, rebuilding the map on every call. A key outside
     * that set makes get return null, and unboxing it to int throws NullPointerException.
     */
    private int getDejectedFormScore(String key){
        Map<String, Integer>ANSWER2SCORE = new HashMap<String, Integer>();
        ANSWER2SCORE.put("1", 0);
        ANSWER2SCORE.put("2", 1);
        ANSWER2SCORE.put("3", 2);
        ANSWER2SCORE.put("4", 3);
        return ANSWER2SCORE.get(key);
    }
    
    /**
     * Maps answers "1" to "5" onto 0 to 100 in steps of 25; an unknown key fails on unboxing as in
     * getDejectedFormScore.
     */
    private int getOverworkFormScoreMap(String key){
        Map<String, Integer>ANSWER2SCORE = new HashMap<String, Integer>();
        ANSWER2SCORE.put("1", 0);
        ANSWER2SCORE.put("2", 25);
        ANSWER2SCORE.put("3", 50);
        ANSWER2SCORE.put("4", 75);
        ANSWER2SCORE.put("5", 100);
        return ANSWER2SCORE.get(key);
    }
    
    /**
     * Same five keys as getOverworkFormScoreMap with the points reversed, so "1" gives 100 and "5"
     * gives 0.
     */
    private int getOverworkFormLastScore(String key){
        Map<String, Integer>ANSWER2SCORE = new HashMap<String, Integer>();
        ANSWER2SCORE.put("1", 100);
        ANSWER2SCORE.put("2", 75);
        ANSWER2SCORE.put("3", 50);
        ANSWER2SCORE.put("4", 25);
        ANSWER2SCORE.put("5", 0);
        return ANSWER2SCORE.get(key);
    }
    
    /**
     * Example: ten answers of "3" give 10 × 2 = 20 points. That falls in the 19–28 band, so the
     * result is message item4 with the red icon.
     */
    private FormScoreBase getDejectedResult(List<String> answerList){
        DejectedFormScore dejected = new DejectedFormScore();
        int resultScore = sumDejectedFormScore(answerList);

        dejected.relatedScore = resultScore;
        dejected.relatedResult = getDejectedFormScoreString(resultScore);
        dejected.dejectedIconId = getDejectedFormScoreIconId(resultScore);
        return dejected;
    }
   
    /**
     * Bands: 0–8 item1, 9–14 item2, 15–18 item3, 19–28 item4, 29 and above item5.
     */
    private String getDejectedFormScoreString(int resultScore) {
        return resultScore <= 8 ? getString(R.string.dejected_count_result_msg_item1) :
            (resultScore >= 9 && resultScore <= 14) ? getString(R.string.dejected_count_result_msg_item2) :
                (resultScore >= 15 && resultScore <=18) ? getString(R.string.dejected_count_result_msg_item3) :
                    (resultScore >= 19 && resultScore <=28) ? getString(R.string.dejected_count_result_msg_item4) :
                        resultScore >= 29 ? getString(R.string.dejected_count_result_msg_item5) : null;
    }
   
    /**
     * Icon bands are coarser than the message bands: up to 14 green, 15–18 yellow, 19 and above
     * red.
     */
    private int getDejectedFormScoreIconId(int resultScore) {
        return resultScore <= 8 ? R.drawable.green_dejected_icon :
            (resultScore >= 9 && resultScore <= 14) ? R.drawable.green_dejected_icon :
                (resultScore >= 15 && resultScore <=18) ? R.drawable.yellow_dejected_icon :
                    (resultScore >= 19 && resultScore <=28) ? R.drawable.red_dejected_icon :
                        resultScore >= 29 ? R.drawable.red_dejected_icon : R.drawable.red_dejected_icon;
    }
     
    /**
     * An empty list gives 0, which lands in the lowest band.
     */
    private int sumDejectedFormScore(List<String> answerList) {
        int sum = 0;
        for(String answer : answerList){
            int score = getDejectedFormScore(answer);
            sum+=score;
        }
        return sum;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Answers 0–5 form the own-related group and 6–12 the work-related group. The list must hold
     * at least 13 answers, or get throws IndexOutOfBoundsException; answers past index 12 are
     * ignored.
     */
    private FormScoreBase getOverworkFormScore(List<String> answerList){
        OverworkFormScore overwork = new OverworkFormScore();

        int frontSix = 0;
        for(int pos=0; pos<6; pos++){
            int score = getOverworkFormScoreMap(answerList.get(pos));
            frontSix+=score;
        }
        
        // Integer division truncates. Answers 2,2,3,3,4,5 give 25+25+50+50+75+100 = 325, and 325/6
        // = 54, which lies in the 50–70 band (second message, yellow icon).
        overwork.ownRelatedScore = frontSix/6;
        overwork.ownRelatedResult = getOverworkOwnRelatedResultMsg(overwork.ownRelatedScore);
        overwork.ownRelatedIconId = getOverworkOwnRelatedResultIconId(overwork.ownRelatedScore);

        int lastSeven = 0;
        for(int pos=6; pos<13;pos++){
            // the last question is scored in reverse
            if(pos!=12){
                int score = getOverworkFormScoreMap(answerList.get(pos));
                lastSeven+=score;
            }else{
                int score = getOverworkFormLastScore(answerList.get(pos));
                lastSeven+=score;
            }
        }

        // Example: six answers of "3" give 6 × 50 = 300. A last answer of "1" is reversed to 100.
        // The total of 400/7 = 57 falls in the 45–60 band.
        overwork.workRelatedScore = lastSeven/7;
        overwork.workRelatedResult = getOverworkWorkRelatedResultMsg(overwork.workRelatedScore);
        overwork.workRelatedIconId = getOverworkWorkRelatedId(overwork.workRelatedScore);
        return overwork;
    }
    
    /**
     * Bands: below 45 gives the first message, 45–60 the second, above 60 the third. Scores are
     * whole numbers, so every value falls in one of them.
     */
    private String getOverworkWorkRelatedResultMsg(int lastSeven) {
        return lastSeven < 45 ? getString(R.string.work_related_overwork_count_resultone_msg) :
            (lastSeven >= 45 && lastSeven <= 60) ? getString(R.string.work_related_overwork_count_resulttwo_msg) :
                (lastSeven > 60 ) ? getString(R.string.work_related_overwork_count_resultthree_msg) : null;
    }
    
    /**
     * Follows the message bands: green below 45, yellow 45–60, red above 60.
     */
    private int getOverworkWorkRelatedId(int lastSeven) {
        int iconId = R.drawable.green_overwork_icon;
        if(lastSeven >= 45){
            if(lastSeven >= 45 && lastSeven <= 60){
                iconId = R.drawable.yellow_overwork_icon;
            }else if(lastSeven > 60){
                iconId = R.drawable.red_overwork_icon;
            }
        }
        return iconId;
    }

    /**
     * The own-related thresholds differ from the work ones: below 50, 50–70, above 70.
     */
    private String getOverworkOwnRelatedResultMsg(int frontSix) {
        return frontSix < 50 ? getString(R.string.own_related_overwork_count_resultone_msg) :
            (frontSix >= 50 && frontSix <= 70) ? getString(R.string.own_related_overwork_count_resulttwo_msg) :
                (frontSix> 70 ) ? getString(R.string.own_related_overwork_count_resultthree_msg) : null;
    }
    
    /**
     * Green below 50, yellow 50–70, red above 70, matching getOverworkOwnRelatedResultMsg.
     */
    private int getOverworkOwnRelatedResultIconId(int frontSix) {
        int iconId = R.drawable.green_overwork_icon;
        if(frontSix >= 50){
            if(frontSix >= 50 && frontSix <= 70){
                iconId = R.drawable.yellow_overwork_icon;
            }else if(frontSix > 70){
                iconId = R.drawable.red_overwork_icon;    
            }
        }
        return iconId;
    }
    
    /**
     * Empty base type that lets formScore hold either result; onCreate casts it to the subclass
     * chosen by the intent tag.
     */
    public class FormScoreBase{}
    
    /**
     * Result of the dejected form: summed points, the band message and the band icon resource.
     */
    public class DejectedFormScore extends FormScoreBase{
        public int relatedScore = 0;
        public int dejectedIconId=0;
        public String relatedResult=new String();
    }
    
    /**
     * Result of the overwork form: two independent sub-results, each with a truncated average
     * score, a message and an icon resource.
     */
    public class OverworkFormScore extends FormScoreBase {
        public int ownRelatedScore = 0;
        public int workRelatedScore = 0;
        public int ownRelatedIconId=0;
        public int workRelatedIconId=0;
        public String ownRelatedResult=new String();
        public String workRelatedResult=new String();
    }

    /**
     * This and the other empty callbacks ignore service events; only onSaveUserGllbAnswer and
     * onSaveUserGllbAnswerFailed act on results here.
     */
    @Override
    public void onLogin(Object object) {}

    @Override
    public void onLoginFailed(Exception e) {}

    @Override
    public void onLogout() {}

    @Override
    public void onLogoutFailed(Exception e) {}

    @Override
    public void onCheckAcnt(Boolean isExist, String msg) {}

    @Override
    public void onCheckAcntFailed(Exception e) {}

    @Override
    public void onCheckEmail(Boolean isExist, String msg) {}

    @Override
    public void onCheckEmailFailed(Exception e) {}

    @Override
    public void onCheckPhonel(Boolean isExist, String msg) {}

    @Override
    public void onCheckPhonelFailed(Exception e) {}

    @Override
    public void onUserRegist(Object object) {}

    @Override
    public void onUserRegistFailed(Exception e) {}

    @Override
    public void onGetAccountInfo(Object obj) {}

    @Override
    public void onGetAccountInfoFailed(Exception e) {}

    @Override
    public void onExceptionFailed(int errorCode) {}

    @Override
    public void onFileUploadFailed(Exception e) {}

    @Override
    public void onFileUpload(String mFilePath) {}

    @Override
    public void onFullUserInfo() {}

    @Override
    public void onFullUserInfoFailed(Exception e) {}

    /**
     * Runs on whatever thread the service reports from, so the work is posted to mHandler. The
     * isShowing check keeps a late or repeated callback from dismissing a dialog that is already
     * gone.
     */
    @Override
    public void onSaveUserGllbAnswer() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String msg = "答案上传成功！";
                Toast.makeText(AssessmentFromResultActivity.this, msg, Toast.LENGTH_SHORT).show();
                if(mProgressDialog!=null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onSaveUserGllbAnswerFailed(final Exception e) {
        // Dismisses the dialog first, then shows both a short toast and an error dialog.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mProgressDialog!=null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                String msg = "答案上传失败！";
                Toast.makeText(AssessmentFromResultActivity.this, msg, Toast.LENGTH_SHORT).show();

                String title=getString(R.string.error_answer_save_title);
                
                // Uses the exception's own message for the dialog body, falling back to a fixed
                // resource string when there is no exception or it has no message.
                msg = (e != null && e.getMessage() != null) ? e.getMessage() : getString(R.string.error_answer_save_msg);
                DialogFactory.createNoListenerDialog(AssessmentFromResultActivity.this, title, msg).create().show();
            }
        });
    }

    @Override
    public void onSendPhoneCode() {}

    @Override
    public void onSendPhoneCodeFailed(Exception e) {}

    @Override
    public void onAddFamilyMemberFailed(Exception e) {}

    @Override
    public void onGetFamilysFailed(Exception e) {}

    @Override
    public void onRelieveOneFamily() {}

    @Override
    public void onRelieveOneFamilyFailed(Exception e) {}

    @Override
    public void onUpdateFamilyCall() {}

    @Override
    public void onUpdateFamilyCallFailed(Exception e) {}

    @Override
    public void onGetFamilys(JSONArray json) {}

    @Override
    public void onAddFamilyMember(JSONObject result) {}

    @Override
    public void onActivateEquipment(JSONObject result) {}

    @Override
    public void onActivateEquipmentFailed(Exception mException) {}

    @Override
    public void onGetActivatedEquipment(JSONArray result) {}

    @Override
    public void onGetActivatedEquipmentFailed(Exception exception) {}

    @Override
    public void onResetPassword(JSONObject result) {}

    @Override
    public void onResetPasswordFailed(Exception e) {}

    @Override
    public void onSaveGllbUserInfo() {}

    @Override
    public void onSaveGllbUserInfoFailed(Exception e) {}

    @Override
    public void onGetDetectDatas(JSONArray resultList) {}

    @Override
    public void onGetDetectDatasFailed(Exception e) {}

    @Override
    public void onGetDetectStatistics(JSONObject result) {}

    @Override
    public void onGetDetectStatisticsFailed(Exception e) {}
}
