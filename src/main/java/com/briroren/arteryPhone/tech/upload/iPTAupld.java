/*
 * Uploads every ".ipta" file in a folder whose path arrives as the third of three arguments, and
 * appends a line to upld.log for each step. upld_main stores the arguments, the context and a run
 * time stamp in static fields, and every later call reads them, so it has to run first. listFile
 * gathers the matching names and passes each one to uploadFile with its index. uploadFile marks
 * success in listSuccess at that index, and once all uploads are done listFile deletes only the
 * marked files. Called with id -1, uploadFile deletes the file itself after a successful upload
 * instead. connectionFail moves the file at dataPath into a relative data folder.
 */
package com.briroren.arteryPhone.tech.upload;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.briroren.arteryPhone.ArteyApp;
import com.briroren.arteryPhone.ServiceUtility.PhoneServiceUtility;
import com.briroren.arteryPhone.signIn.UserVerifySession;
import com.briroren.phone.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class iPTAupld {
	private static final String APP_DATA_FOLDER = "briroren";
	private static final String FILE_TEXT_EXT = ".ipta";
	/**
	 * One flag per name in listFile's list, by position; it is recreated for each run and starts
	 * all false.
	 */
	static boolean [] listSuccess;
	private static final String ver="1.05a";
	static String userName="";
	static String userPwd="";
	static String dataPath="";
    /**
     * Formatted once in upld_main and reused as the time prefix of every log line in the run.
     */
    static String dt="";
	private static Context mContext = null;
	private static String dataDirPath;
	
	/**
	 * Expects exactly user name, password and data path, in that order; any other count is logged
	 * and nothing is uploaded.
	 */
	public static void upld_main(String []args,Context context) {
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		mContext = context;
		dt = dateFormat.format(date);

		if (args.length !=3)	{
 
			writeResult( ">>"+dt+"，参数数量不对 ="+args.length,mContext);
		
			return;
		}	
		else {

		 userName = args[0];
		 userPwd = args[1];
         dataPath = args[2];
		
		writeResult(">>"+dt+"， 文件存在。data"+File.separator+dataPath,mContext);
		
		File dataFile = new File(dataPath);			
	
		
		if (dataFile.exists()) {
			dataDirPath = dataFile.getAbsolutePath();
			
			Log.i(APP_DATA_FOLDER,"Will upload file: "+dataDirPath);
			
			writeResult(">>"+dt+"， 文件存在。data"+dataDirPath+dataPath,mContext);
			// A fresh instance is needed because GenericExtFilter is an inner class and needs an
			// enclosing object.
			new iPTAupld().listFile(dataDirPath,FILE_TEXT_EXT);
			
		
			}
		
		}

		
	}

    /**
     * Copies dataPath under a relative data folder and then deletes the original. If the copy throws,
     * the delete is skipped and the original stays.
     */
    public static void connectionFail() {

        writeResult(">>"+dt+"， 服务器连接失败，文件被保存到data目录。data"+File.separator+dataPath,mContext);
    	
    	try {
			// The destination is relative to the process working directory. If its parent folder
			// is missing, createNewFile throws, the catch below swallows the error, and the
			// original stays in place.
			copyFile(new File(dataPath),new File("data"+File.separator+dataPath));		
			new File(dataPath).delete();
		} catch (IOException e) {
		}
     }
	
	
	/**
	 * Matches by plain, case-sensitive suffix, so a name ending ".IPTA" is not accepted.
	 */
	public class GenericExtFilter implements FilenameFilter {
	
		private String ext;
		
		public GenericExtFilter(String ext) {
	 		this.ext = ext;
		}
	
		@Override
		public boolean accept(File dir, String name) {
	 		return (name.endsWith(ext));
		}
	}
	
	public void listFile(String folder,String ext){
	
		GenericExtFilter filter = new GenericExtFilter(ext);
		
		File dir = new File(folder);
		
		if (!dir.exists()){
			
			  Log.d(APP_DATA_FOLDER,"not have file in"+folder+" with "+ext);				  		   
			  return;
		}
	  
		String[] list = dir.list(filter);
		
		// list() returns null when the path is not a directory
		if (list == null || list.length == 0) {

			  Log.d(APP_DATA_FOLDER,"not have file in"+folder+" with "+ext);				  		   
			  return;
		}
		
		listSuccess = new boolean[list.length];
        writeResult(">>"+dt+"，文件上传开始data"+File.separator+folder,mContext);


        // Uploads run one after another, and no file is deleted until all of them have been tried.
        for (int i = 0; i < list.length; i++) {
				uploadFile(folder+File.separator+list[i],false,i);
		
		}

		// A file whose upload failed keeps its false flag and stays on disk for the next run.
		for (int i = 0; i < list.length; i++) {
				  if (listSuccess[i]) {
					  File file = new File(folder+File.separator+File.separator+list[i]);
					  file.delete();
			  }
		}
}


	  /**
	   * A missing path or a directory is skipped silently, leaving its flag false. A response
	   * whose "success" flag is false is turned into a JSONException carrying the server's "msg",
	   * so it is logged and flagged like an I/O failure.
	   */
	  public static void uploadFile(String fileName,boolean moveId,int id)
	  {
     	  String  serviceSession;
    	  
	      File uploadFile = new File(fileName);
          if (uploadFile.exists() && uploadFile.isFile()) {
          try {
        	  
	            UserVerifySession userSession = UserVerifySession.create();
	            userSession.sessionLoad(mContext);	            
	            PhoneServiceUtility mSocialService = new PhoneServiceUtility(mContext);
	            JSONObject request = mSocialService.uploadFile(null, userSession, uploadFile.getAbsolutePath());
	            boolean flag = mSocialService.getJSONResultFlag("success", request);
	            // This cast requires the application object to be an ArteyApp.
	            serviceSession = ((ArteyApp) mContext.getApplicationContext()).getServiceSession();
	            // the session token itself is not written to the log file
	            writeResult(">>"+dt+"，用户: "+userName+"，session: "+(serviceSession != null ? "***" : "null"),mContext);
	            writeResult(">>"+dt+"上传结果。 "+ fileName+ " JSON response: " + request.toString(),mContext);

	            if (!flag){  
				  String msg = (String)mSocialService.getResultObject("msg", request);
	              throw new JSONException(msg);
				}
	            else
	               writeResult(">>"+dt+"，用户: "+userName+"，文件: "+fileName+" 上传成功",mContext);
	               
	            // An id of -1 means the call is not part of a listFile run, so the file is deleted
	            // here instead of being flagged.
	            if(id!=-1)  {
	            	listSuccess[id]=true;
	            } else {
					uploadFile.delete();
					}
              } catch (IOException ex) {	            	  
	             
	            	     // Some exceptions carry no message, so toString is used to still log the
	            	     // exception type.
	            	     if (ex.getMessage() != null) {
	   	                    writeResult(">>"+dt+"上传失败。 "+ fileName+ " 上传失败。IOException error" + ex.getMessage(),mContext);
	            	     }else {
	                        writeResult(">>"+dt+"上传失败。 "+ fileName+ " 上传失败。IOException error" + ex.toString(),mContext);
	            	     }
	                       if(id!=-1)  {
	                    	   listSuccess[id]=false;
	            	     }
			         
         
				} catch (JSONException e) {
	            	     if (e.getMessage() != null) {
	                        writeResult(">>"+dt+"上传失败。 "+ fileName+ " 上传失败。IOException error" + e.getMessage(),mContext);
	            	     }else {
	                        writeResult(">>"+dt+"上传失败。 "+ fileName+ " 上传失败。IOException error" + e.toString(),mContext);
	            	     }
	                       if(id!=-1)  {
	                    	   listSuccess[id]=false;
	            	     }

				} 

          }
	
}

	/**
	 * Appends one line to upld.log, made of the version string resource, "time", the clock time,
	 * ver, a colon and r. If the folder is missing, FileWriter throws and the line is silently
	 * lost.
	 */
	public static void writeResult(String r,Context context)
	{
		String brirorenAppDir = Environment.getExternalStorageDirectory() + File.separator + APP_DATA_FOLDER;
	    
	
		try
		 {

	   		DateFormat df = new SimpleDateFormat("HH:mm:ss");
	
	   		String time = df.format(new Date());
 		    PrintWriter logFile=new PrintWriter(new BufferedWriter(new FileWriter(brirorenAppDir + File.separator+"upld.log",true)));
            logFile.println(
            		      (context.getString(R.string.ipta_versions_string))+
            		      "time"+time+
            		       ver+
            		      ":"+
            		      r
            		      );
            logFile.flush();
            logFile.close();
		   } 
	   catch (IOException e) {}
   
       }
    
    
    /**
     * Creates the destination if it is absent; opening the output stream then truncates it, so an
     * empty source leaves an empty destination.
     */
    public static void copyFile(final File sourceFile, final File destFile) throws IOException{

        if (!destFile.exists()) {

                destFile.createNewFile();

        }    
        FileInputStream fIn = null; 

        FileOutputStream fOut = null; 
        FileChannel source = null; 
        FileChannel destination = null;     
        try {
        	
        	fIn = new FileInputStream(sourceFile); 
            source = fIn.getChannel();

            fOut = new FileOutputStream(destFile);
            destination = fOut.getChannel();
            
            long transferred = 0; 
            long bytes = source.size(); 
            
            while (transferred < bytes) { 
               // transferFrom may copy fewer bytes than asked. With a 10-byte source and 6 bytes
               // in the first pass, the next pass starts at 6 and asks for 4.
               transferred += destination.transferFrom(source, transferred, bytes - transferred); 
               destination.position(transferred); 
            }

        } finally {   
            // Closing a channel also closes its stream, so a stream is closed by itself only when
            // its channel was never obtained.
            if (source != null)   
                source.close();   
            else if (fIn != null)   
                fIn.close();       
            if (destination != null)   
                destination.close();   
            else if (fOut != null)   
                fOut.close();   
        }

    }

}
