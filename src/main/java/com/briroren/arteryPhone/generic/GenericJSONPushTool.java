/*
 * Holds the JSON key names used with the server and with the push account, plus the numeric and
 * string codes for gender, disease and exercise. Three pairs of static maps translate between
 * these codes and display text taken from Android string resources. Each init method fills one
 * pair. The lookup methods return null, or 0 for gender, until their init has run with a Context.
 * The maps are public, static and mutable, so every caller in the process shares the same
 * contents.
 */
package com.briroren.arteryPhone.generic;

import android.content.Context;

import com.briroren.phone.R;

import java.util.HashMap;
import java.util.Map;

public class GenericJSONPushTool {
  
  // From server to eartery
  public static final String JSON_USER_ID_KEY = "user.id";
  public static final String JSON_USER_EMAIL_KEY = "user.email";
  public static final String JSON_PASSWORD_KEY = "password";
  public static final String JSON_USER_NICKNAME_KEY = "user.nickName";
  public static final String JSON_USER_PHONE_KEY = "user.phone";
  public static final String JSON_USER_GENDER = "user.sex";
  public static final String JSON_USER_BIRTHDAY = "user.birthdayStr";
  public static final String JSON_USER_HEIGHT = "user.height";
  public static final String JSON_USER_WEIGHT_KEY = "user.weight";
  public static final String JSON_USER_DISEASE_KEY = "user.desease";
  public static final String JSON_USER_EXERCISE_KEY = "user.exercise";
  public static final String JSON_BIRTHDAYSTR_KEY = "birthdayStr";
  public static final String JSON_REGIST_PWD_KEY = "user.password";
  
  // Eartery regist account to PUSH server
  public static final String JSON_USER_PUSH_ACNT_KEY = "nickName";
  public static final String JSON_REGIST_PUSH_PWD_KEY = "pwd";
  public static final String JSON_USER_PUSH_ID_KEY = "id";
  public static final String JSON_USER_PUSH_EMAIL_KEY = "email";
  public static final String JSON_USER_PUSH_PHONE_KEY = "phone";
  public static final String JSON_USER_PUSH_GENDER = "sex";
  public static final String JSON_USER_PUSH_BIRTHDAY = "birthYear";
  public static final String JSON_USER_PUSH_BIRTH = "birthday";
  public static final String JSON_USER_PUSH_HEIGHT = "height";
  public static final String JSON_USER_PUSH_WEIGHT_KEY = "weight";
  public static final String JSON_USER_PUSH_DISEASE_KEY = "desease";
  public static final String JSON_USER_PUSH_DISEASESTR_KEY = "deseaseStr";
  public static final String JSON_USER_PUSH_EXERCISE_KEY = "execite";
  public static final String JSON_USER_PUSH_EXERCISESTR_KEY = "exerciseStr";
  
  // Meal keys
  public static final String JSON_USER_IPTAMEAL_KEY = "iptaMeal";
  public static final String JSON_MEAL_LEVEL_KEY = "level";
  
  // Sex Key
  public static final int USER_MAN_KEY = 1;
  public static final int USER_WOMAN_KEY = 2;
  
  // Disease Key
  public static final String USER_DISEASE_A = "1";
  public static final String USER_DISEASE_B = "2";
  public static final String USER_DISEASE_C = "3";
  public static final String USER_DISEASE_D = "4";
  
  // Exercise Key
  public static final int USER_EXERCISE_0 = 0;
  public static final int USER_EXERCISE_1 = 1;
  public static final int USER_EXERCISE_2 = 2;
  
  // 字段与显示文字之间的转化
  public static Map<String, String> USERSEXMAP = new HashMap<String, String>();
  /**
   * Each code-to-text map has a reverse map from text to code; an init method fills both, so they
   * stay consistent.
   */
  public static Map<String, Integer> SEX2KEY = new HashMap<String, Integer>();
  public static Map<String, String> USERDISEASEMAP = new HashMap<String, String>();
  public static Map<String, String> DISEASE2KEY = new HashMap<String, String>();
  public static Map<String, String> USEREXERCISEMAP = new HashMap<String, String>();
  public static Map<String, String> EXERCISE2KEY = new HashMap<String, String>();
  
  // Map gender keys to display text and back
  public static void initUserGender(Context context) {
	  // Clearing first means a second call replaces the entries instead of keeping text from an
	  // earlier Context.
	  USERSEXMAP.clear();
	  // Int codes are stored as strings, so callers look up "1" or "2", not the int.
	  USERSEXMAP.put(Integer.toString(USER_WOMAN_KEY), context.getString(R.string.gender_select_wen_text));
	  USERSEXMAP.put(Integer.toString(USER_MAN_KEY), context.getString(R.string.gender_select_men_text));
	  SEX2KEY.clear();
	  SEX2KEY.put(context.getString(R.string.gender_select_wen_text), USER_WOMAN_KEY);
	  SEX2KEY.put(context.getString(R.string.gender_select_men_text), USER_MAN_KEY);
  }
  
  public static String getUserGenderByKey(String Key) {
	  return USERSEXMAP.get(Key);
  }
  
  public static int getUserGenderKey(String SexChinese) {
	  // Unknown text returns 0, which matches neither gender code, and the containsKey check
	  // avoids unboxing a null.
	  return SEX2KEY.containsKey(SexChinese) ? SEX2KEY.get(SexChinese) : 0;
  }
  
  // Map disease keys to display text and back
  public static void initUserDisease(Context context) {
	  USERDISEASEMAP.clear();
	  // Only codes "1" to "3" get entries, so USER_DISEASE_D ("4") maps to nothing in either
	  // direction.
	  USERDISEASEMAP.put(USER_DISEASE_A, context.getString(R.string.edit_disease_history_item_a));
	  USERDISEASEMAP.put(USER_DISEASE_B, context.getString(R.string.edit_disease_history_item_b));
	  USERDISEASEMAP.put(USER_DISEASE_C, context.getString(R.string.edit_disease_history_item_c));
	  DISEASE2KEY.clear();
	  DISEASE2KEY.put(context.getString(R.string.edit_disease_history_item_a), USER_DISEASE_A);
	  DISEASE2KEY.put(context.getString(R.string.edit_disease_history_item_b), USER_DISEASE_B);
	  DISEASE2KEY.put(context.getString(R.string.edit_disease_history_item_c), USER_DISEASE_C);
  }
  
  public static String getUserDiseaseByKey(String Key) {
	  return USERDISEASEMAP.get(Key);
  }
  
  public static String getUserDiseasesByKey(String Keys) {
	  // Example: "1,3" gives the text for items a and c joined by a comma; a code with no entry
	  // adds the text null.
	  String[] tmp = Keys.split(",");
	  String res = new String();
	  
	  for ( String key:tmp ) {
		  res += ("," + USERDISEASEMAP.get(key));
	  }
	  
	  // Every piece starts with a comma, so removing the first character leaves a clean list; res
	  // is empty only when split produced no pieces, as for ",".
	  if (!res.isEmpty()) {
		  res = res.substring(1);
	  }
	  
	  return res;
  }
  
  public static String getUserDiseaseKey(String DiseaseChinese) {
	  return DISEASE2KEY.get(DiseaseChinese);
  }
  
  public static String getUserDiseasesKey(String DiseaseValues) {
	  String[] tmp = DiseaseValues.split(",");
	  String res = new String();
	  
	  for ( String disease:tmp ) {
		  // Unknown text is skipped, so "textB,other" gives just "2", and input with no known text
		  // gives "".
		  if (DISEASE2KEY.containsKey(disease))
		  res += ("," + getUserDiseaseKey(disease));
	  }
	  
	  if (!res.isEmpty()) {
		  res = res.substring(1);
	  }
	  
	  return res;
  }
  
  // Map exercise keys to display text and back
  public static void initUserExercise(Context context) {
	  USEREXERCISEMAP.clear();
	  // Exercise codes are stored as the strings "0" to "2", matching how getUserExerciseByKey is
	  // looked up.
	  USEREXERCISEMAP.put(Integer.toString(USER_EXERCISE_0), context.getString(R.string.edit_sport_item_0));
	  USEREXERCISEMAP.put(Integer.toString(USER_EXERCISE_1), context.getString(R.string.edit_sport_item_1));
	  USEREXERCISEMAP.put(Integer.toString(USER_EXERCISE_2), context.getString(R.string.edit_sport_item_2));
	  EXERCISE2KEY.clear();
	  EXERCISE2KEY.put(context.getString(R.string.edit_sport_item_0), Integer.toString(USER_EXERCISE_0));
	  EXERCISE2KEY.put(context.getString(R.string.edit_sport_item_1), Integer.toString(USER_EXERCISE_1));
	  EXERCISE2KEY.put(context.getString(R.string.edit_sport_item_2), Integer.toString(USER_EXERCISE_2));
  }
  
  public static String getUserExerciseByKey(String Key) {
	  return USEREXERCISEMAP.get(Key);
  }
  
  public static String getUserExerciseKey(String ExerciseChinese) {
	  return EXERCISE2KEY.get(ExerciseChinese);
  }
  
}
