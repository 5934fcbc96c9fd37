/*
 * Saves a list of FamilyMemberInfo to a file as one JSON object whose "vallage" array holds one
 * object per member. It can read that file back as UTF-8 text and rebuild the members from it.
 * saveJSONData and getJsonData must use the same five key names. A record missing any of those
 * keys makes parsing fail.
 */
package com.briroren.arteryPhone.generic;

import com.briroren.arteryPhone.familyMember.FamilyMemberInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonWriteUtility {
	/**
	 ** create a directory at the given path if it does not exist
	 **/
	public static void createJsonFile(String FPath){
		// Despite the method's name, this makes a directory at FPath, and only one level deep.
		File file = new File(FPath);
		if(!file.exists()){
          file.mkdir();
			}
		}
	    public static void saveJSONData(String FPath,List<FamilyMemberInfo> fm) throws JSONException, IOException{
		JSONArray jsonArray = new JSONArray();
        ArrayList<String> folksData = new ArrayList<String>();
		for (FamilyMemberInfo familyFolk : fm) {
			JSONObject jsonObject = new JSONObject();
			//jsonObject 对应一个家庭成员
			jsonObject.put("id", familyFolk.memberId);
			jsonObject.put("phone", familyFolk.mLoginAcnt);
			jsonObject.put("password", familyFolk.mLoginPassword);
			jsonObject.put("nickName", familyFolk.mNickname);
			jsonObject.put("isDefault", familyFolk.mIsDefaultMember);
			folksData.add(jsonObject.toString());
			jsonArray.put(jsonObject);
			}
		// The result has the form
		// {"vallage":[{"id":…,"phone":…,"password":…,"nickName":…,"isDefault":…}, …]}.
		String jsonData = new JSONStringer()
		                   .object().key("vallage")
		                   .value(jsonArray).endObject()
		                   .toString();
		File saveFile = new File(FPath);
		writeData(jsonData, saveFile);
		}

	    private static void writeData(String jsonStr,File file) throws IOException {
	    	// FileWriter truncates any existing file. The text is copied in 1024-character chunks,
	    	// and try-with-resources closes both streams even when a write fails.
	    	try (BufferedReader br = new BufferedReader(new StringReader(jsonStr));
	    		BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
	    		char buffer[] = new char[1024];
	    		int num = 0;
	    		while((num = br.read(buffer)) != -1)
	    		{
	    			bw.write(buffer, 0, num);
	    		}
	    		bw.flush();
	    		bw.close();
	    		br.close();
	    		}
	    		catch(IOException e)
	    		{
	    		e.printStackTrace();
	    		// The exception is printed and then passed on, so the caller still sees the
	    		// failure.
	    		throw e;
	    		}
	    }
	    
	    //读取json的数据
	    static public String readFileSdcardFile(String fileName) throws IOException{
		   String res=""; 
		   try{ 
			   FileInputStream fin = new FileInputStream(fileName); 
			   // The buffer is sized from available(), and whatever one read fills is decoded as
			   // UTF-8.
			   int length = fin.available(); 
			   byte [] buffer = new byte[length]; 
			   fin.read(buffer);     
			    res = EncodingUtils.getString(buffer, "UTF-8"); 
			   fin.close(); 	        
		   }catch(Exception e){	   
		    e.printStackTrace(); 
		    // Rethrowing the caught Exception compiles against throws IOException because the try
		    // body can only throw IOException or unchecked exceptions.
		    throw e;
		   } 
		   return res;
		 }
	 
	   public static List<FamilyMemberInfo> getJsonData(String jsonData) throws JSONException {
		   List<FamilyMemberInfo> familyFolks = new ArrayList<FamilyMemberInfo>();
		    // getJSONArray, getString and getBoolean throw JSONException on a missing key or wrong
		    // type, so one bad record aborts the whole list.
		    JSONObject jsonObject = new JSONObject(jsonData);
		    JSONArray jsonArray = jsonObject.getJSONArray("vallage");
		    for (int i = 0; i < jsonArray.length(); i++) {
		    	jsonObject = jsonArray.getJSONObject(i);
		    	FamilyMemberInfo jmember = new FamilyMemberInfo();
		    	jmember.memberId = jsonObject.getString("id");
		    	jmember.mNickname = jsonObject.getString("nickName");
		    	jmember.mLoginAcnt = jsonObject.getString("phone");
		    	jmember.mLoginPassword = jsonObject.getString("password");
		    	jmember.mIsDefaultMember = jsonObject.getBoolean("isDefault");
		    	familyFolks.add(jmember);
		    	}
	  return familyFolks;
	  }
      
}
