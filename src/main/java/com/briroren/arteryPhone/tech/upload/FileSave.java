/*
 * Writes one measurement record to a new file in the given directory, named with the current time
 * to the second plus ".ipta". A second save within the same second replaces the earlier file,
 * since the stream opens with append off. Each of the three methods writes its own layout. save3
 * writes a header, float results from a DetectData, level bytes, the sg values and the raw
 * samples, and ends with a CRC32 of everything before it. save2 writes a shorter header and the
 * raw samples with the same trailing CRC. save1 writes fixed-size name and time fields, values
 * read through libc with p_context, then the raw samples and sg values, with no checksum. All
 * three narrow the first sn.datalen chars of tempdata to shorts as the raw samples.
 */
package com.briroren.arteryPhone.tech.upload;

import com.briroren.analysis.libc;
import com.briroren.arteryPhone.generic.ArrayConvert;
import com.briroren.arteryPhone.test.SampleDataBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;

public class FileSave {
	/**
	 * Reassigned by every save call to that call's underlying file stream, so the closing steps at
	 * the end of each try can flush and close it directly.
	 */
	FileOutputStream fos;
	/**
	 * Set by save1 and save2 from their context argument; save1 passes it to every libc getter.
	 */
	long p_context;
	private static final String FILE_TEXT_EXT = ".ipta";

	
	
 
    /**
     * Each field is both written to out and fed to crc32Gen, in the same order, so the checksum
     * appended at the end covers every byte of the file before it. A field added to the layout
     * must go to both, or a reader's check will fail.
     */
    public void save3(File externalFilesDir,String fileName,DetectData result,SampleDataBuffer sn,char []tempdata,double[] sg)
	{
    	
    	// tempdata must hold at least sn.datalen entries or the copy throws. Chars above 32767
    	// wrap to negative shorts, e.g. 40000 becomes -25536.
    	short[] savedatabuffer=new short[sn.datalen];	
    	for(int i=0;i<sn.datalen;i++)
    		savedatabuffer[i]=(short)tempdata[i];
		
		int i;
		
		// save to file....
		 SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss"); 
		 Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
		   String rawdatafilename = formatter.format(curDate);        
		// The name comes only from the time stamp, so the fileName argument has no part in it.
		String  uploadFilename = externalFilesDir.getAbsolutePath() + File.separator +rawdatafilename+ FILE_TEXT_EXT;
		SimpleDateFormat   formatter1   =   new   SimpleDateFormat( "yyyy/MM/dd HH:mm:ss");       
		String   curTimeStr     =   formatter1.format(new Date(System.currentTimeMillis())); 
			
		// out is closed, and fos with it, also when a write throws
		try (BufferedOutputStream  out=new BufferedOutputStream(fos = new FileOutputStream(uploadFilename, false))) {
			CRC32 crc32Gen = new CRC32();
			crc32Gen.update("1002".getBytes());
			out.write("1002".getBytes());
			crc32Gen.update("ZJ".getBytes());
			out.write("ZJ".getBytes());
			crc32Gen.update(ArrayConvert.shortToBytes2((short) (1974)));
			out.write(ArrayConvert.shortToBytes2((short) (1974)));
			// CRC32.update(int) and write(int) each take only the low eight bits, so this adds the
			// single byte 109 to file and checksum alike.
			crc32Gen.update(109);
			out.write(109);
			
			// The height is narrowed to a short, so values outside -32768..32767 wrap.
			crc32Gen.update(ArrayConvert.shortToBytes2(result.getHeight().shortValue()));
			out.write(ArrayConvert.shortToBytes2(result.getHeight().shortValue()));
		
			crc32Gen.update(ArrayConvert.shortToBytes2((short) (75)));
			out.write(ArrayConvert.shortToBytes2((short) (75)));
		
		
			crc32Gen.update(ArrayConvert.shortToBytes2((short) (0)));
			out.write(ArrayConvert.shortToBytes2((short) (0)));
		
			crc32Gen.update(ArrayConvert.shortToBytes2((short) (0)));
			out.write(ArrayConvert.shortToBytes2((short) (0)));
			crc32Gen.update("ZJ012015012624894724".getBytes());
			out.write("ZJ012015012624894724".getBytes());

			crc32Gen.update(2);
			out.write(2);
			
			crc32Gen.update(ArrayConvert.FloatToArray((float) (result.getHr())));
			out.write(ArrayConvert.FloatToArray((float) (result.getHr())));
			ArrayConvert.dumpArray(ArrayConvert.FloatToArray((float) (result.getHr())));
			
			
				
			crc32Gen.update(ArrayConvert.FloatToArray((float) (result.getRi())));
			out.write(ArrayConvert.FloatToArray((float) (result.getRi())));
			crc32Gen.update(ArrayConvert.FloatToArray((float) (result.getSi())));
			out.write(ArrayConvert.FloatToArray((float) (result.getSi())));
			crc32Gen.update(ArrayConvert.FloatToArray((float) (result.getAvnn())));
			out.write(ArrayConvert.FloatToArray((float) (result.getAvnn())));
			crc32Gen.update(ArrayConvert.FloatToArray((float) (result.getSdnn())));
			out.write(ArrayConvert.FloatToArray((float) (result.getSdnn())));
			crc32Gen.update(ArrayConvert.FloatToArray((float) (result.getPnn50())));
			out.write(ArrayConvert.FloatToArray((float) (result.getPnn50())));
			crc32Gen.update(ArrayConvert.FloatToArray((float) (result.getRmssd())));
			out.write(ArrayConvert.FloatToArray((float) (result.getRmssd())));
			crc32Gen.update(ArrayConvert.FloatToArray((float) (result.getTp())));
			out.write(ArrayConvert.FloatToArray((float) (result.getTp())));
			crc32Gen.update(ArrayConvert.FloatToArray((float) (result.getVlf())));
			out.write(ArrayConvert.FloatToArray((float) (result.getVlf())));
			crc32Gen.update(ArrayConvert.FloatToArray((float) (result.getLf())));
			out.write(ArrayConvert.FloatToArray((float) (result.getLf())));
			crc32Gen.update(ArrayConvert.FloatToArray((float) (result.getHf())));
			out.write(ArrayConvert.FloatToArray((float) (result.getHf())));
			crc32Gen.update(ArrayConvert.FloatToArray((float) (result.getLfhf())));
			out.write(ArrayConvert.FloatToArray((float) (result.getLfhf())));
			// The level is passed to update as an int, whose low byte is the same byte the cast
			// below writes, so file and checksum stay in step.
			crc32Gen.update(result.getFatigueLevel());
			out.write((byte) result.getFatigueLevel());
			
		
			crc32Gen.update(result.getBloodLevel());
			out.write((byte) result.getBloodLevel());
			crc32Gen.update(result.getMelancholyLevel());
			out.write((byte) result.getMelancholyLevel());
			
			System.out.println("FatigueLevel:" + (int)(byte)result.getFatigueLevel()+",Blood: "+(int)(byte)result.getBloodLevel()+ ",Melancholy"+(int)(byte)result.getMelancholyLevel()+",DBP: "+(int)(byte)(int)result.getDBP()+",SBP: "+(int)(byte)(int)result.getSBP());		
			// Going through int and then byte keeps only the low eight bits, so a pressure of 130
			// is stored as the byte 0x82, which the log line above shows as -126.
			crc32Gen.update((byte)(int)result.getDBP());
			out.write((byte)(int)result.getDBP());
			crc32Gen.update((byte)(int)result.getSBP());
			out.write((byte)(int)result.getSBP());
		    // This count also bounds the loop below, so sg must hold at least that many values.
		    crc32Gen.update(ArrayConvert.intToBytes2(result.getSingleDataLength()));
			out.write(ArrayConvert.intToBytes2(result.getSingleDataLength()));
	

			for(i=0;i<result.getSingleDataLength();i++)
			{
				// Each sample goes out as the four bytes of a float, after narrowing from double.
				out.write(ArrayConvert.FloatToArray((float)sg[i]));
				crc32Gen.update(ArrayConvert.FloatToArray((float)sg[i]));
			}
			// The raw sample count follows the sg values here; save1 puts the raw samples first.
			crc32Gen.update(ArrayConvert.intToBytes2(sn.datalen));
			out.write(ArrayConvert.intToBytes2(sn.datalen)); // raw data len
		
		
			for (i = 0; i < sn.datalen; i++)
			{
				out.write((ArrayConvert.shortToBytes2(savedatabuffer[i])));
				
				crc32Gen.update(ArrayConvert.shortToBytes2(savedatabuffer[i]));

			}
			
			// getValue holds the checksum in the low 32 bits of a long; the int cast keeps exactly
			// those bits, e.g. 0xFFFFFFFF becomes -1.
			out.write(ArrayConvert.intToBytes2((int) crc32Gen.getValue())); // CRC32
			out.flush();	
			out.close();					
			fos.flush();
			fos.close(); 
				
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// a cut-off record would be uploaded and refused over and over
			new File(uploadFilename).delete();
		}
	}
	
  /**
   * Writes a header with the caller's userHeight in place of a result height, then the raw
   * samples, closed by a CRC32 of all preceding bytes as in save3.
   */
  public void save2(long context,File externalFilesDir,String fileName,int userHeight,int pduPeakCount,int sampleRate,SampleDataBuffer sn,char []tempdata,double[] sg)
  {
	  	// Kept in the shared field; save1 is the method that reads it through libc.
	  	p_context = context;
	  	short[] savedatabuffer=new short[sn.datalen];	
	  	for(int i=0;i<sn.datalen;i++)
	  		savedatabuffer[i]=(short)tempdata[i];
			
			int i;
			
			// save to file....
			 SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss"); 
			 Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
			   String rawdatafilename = formatter.format(curDate);        
			String  uploadFilename = externalFilesDir.getAbsolutePath() + File.separator +rawdatafilename+ FILE_TEXT_EXT;
			SimpleDateFormat   formatter1   =   new   SimpleDateFormat( "yyyy/MM/dd HH:mm:ss");       
			String   curTimeStr     =   formatter1.format(new Date(System.currentTimeMillis())); 
				
			// out is closed, and fos with it, also when a write throws
			try (BufferedOutputStream  out=new BufferedOutputStream(fos = new FileOutputStream(uploadFilename, false))) {
				CRC32 crc32Gen = new CRC32();
				crc32Gen.update("ZJ".getBytes());
				out.write("ZJ".getBytes());
				
				crc32Gen.update(ArrayConvert.shortToBytes2((short) (1974)));
				out.write(ArrayConvert.shortToBytes2((short) (1974)));
			
				crc32Gen.update(109);
				out.write(109);
				
				
				// userHeight is narrowed to a short, so 40000 would be stored as -25536.
				crc32Gen.update(ArrayConvert.shortToBytes2((short) (userHeight)));
				out.write(ArrayConvert.shortToBytes2((short) (userHeight)));
			
				crc32Gen.update(ArrayConvert.shortToBytes2((short) (75)));
				out.write(ArrayConvert.shortToBytes2((short) (75)));
			
			
				crc32Gen.update(ArrayConvert.shortToBytes2((short) (0)));
				out.write(ArrayConvert.shortToBytes2((short) (0)));
			
				crc32Gen.update(ArrayConvert.shortToBytes2((short) (0)));
				out.write(ArrayConvert.shortToBytes2((short) (0)));
				crc32Gen.update("ZJ012015012624894724".getBytes());
				out.write("ZJ012015012624894724".getBytes());

				// The count goes into the checksum as well as the file, so a reader checks it too.
				crc32Gen.update(ArrayConvert.intToBytes2(sn.datalen));
				out.write(ArrayConvert.intToBytes2(sn.datalen)); // raw data len
			
			
				for (i = 0; i < sn.datalen; i++)
				{
					out.write((ArrayConvert.shortToBytes2(savedatabuffer[i])));
					
					crc32Gen.update(ArrayConvert.shortToBytes2(savedatabuffer[i]));

				}
				
				out.write(ArrayConvert.intToBytes2((int) crc32Gen.getValue())); // CRC32
				out.flush();	
				out.close();					
				fos.flush();
				fos.close(); 
					
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Writes the layout without a checksum, with values taken from libc through the stored
		 * context rather than from a result object. The raw samples come before the sg values
		 * here, the opposite order from save3.
		 */
		public  void save1(long context,File externalFilesDir,String fileName,int userHeight,int pduPeakCount,int sampleRate,SampleDataBuffer sn,char []tempdata,
				double[] sg) 
		{
			
			p_context = context;
			// sg must hold at least pduPeakCount values or the second loop throws.
			int singleWaveLen=pduPeakCount;
			short[] savedatabuffer=new short[sn.datalen];	
			for(int i=0;i<sn.datalen;i++)
				savedatabuffer[i]=(short)tempdata[i];
				
				int i;
				
				// save to file....
				 SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss"); 
				 Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
				   String rawdatafilename = formatter.format(curDate);        
				String  uploadFilename = externalFilesDir.getAbsolutePath() + File.separator +rawdatafilename+ FILE_TEXT_EXT;
				SimpleDateFormat   formatter1   =   new   SimpleDateFormat( "yyyy/MM/dd HH:mm:ss");       
				String   curTimeStr     =   formatter1.format(new Date(System.currentTimeMillis())); 
					
				// out is closed, and fos with it, also when a write throws
				try (BufferedOutputStream  out=new BufferedOutputStream(fos= new FileOutputStream(uploadFilename,false))) {
					// A fixed 100-byte field, zero-filled, so the fields after it sit at fixed
					// offsets.
					byte[] temp =new byte[100];
			 

					
						//User Name: its bytes, at most the field's 100
						byte[] name = fileName.getBytes();
						// Names longer than 100 bytes are cut off, and shorter ones leave trailing
						// zero bytes.
						System.arraycopy(name, 0, temp, 0, Math.min(name.length, temp.length));				
						out.write(temp);
						
						//DateTime
						temp =new byte[50];
					 
						// The 19-character time pattern fits the 50-byte field, and the remaining
						// bytes stay zero.
						System.arraycopy(curTimeStr.getBytes(), 0, temp, 0, curTimeStr.length());	
						out.write(temp);
						
				
					
						// Unlike save2, the height is written through intToBytes2 without
						// narrowing to a short.
						out.write(ArrayConvert.intToBytes2((userHeight)));
						out.write(ArrayConvert.FloatToArray((float)(libc.getT(p_context))));
					    
						//采样频率
						out.write(ArrayConvert.FloatToArray(sampleRate));							
						
						//心率
						out.write(ArrayConvert.intToBytes2((libc.getHR(p_context))));
						out.write(ArrayConvert.intToBytes2((libc.getRI(p_context))));
						
						out.write(ArrayConvert.FloatToArray((float)(libc.getSI(p_context))));
						//平均正常间期
						out.write(ArrayConvert.FloatToArray((float)(libc.getAVNN(p_context))));
						//正常间期标准差
						out.write(ArrayConvert.FloatToArray((float)(libc.getSDNN(p_context))));
						//50ms PNN50 
						out.write(ArrayConvert.FloatToArray((float)(libc.getpNN50(p_context))));
						//连续RR差均方根
						out.write(ArrayConvert.FloatToArray((float)(libc.getRMSSD(p_context))));
						//TP
						out.write(ArrayConvert.FloatToArray((float)(libc.getTP(p_context))));
						//VLF
						out.write(ArrayConvert.FloatToArray((float)(libc.getVLF(p_context))));
						//LF
						out.write(ArrayConvert.FloatToArray((float)(libc.getLF(p_context))));
						//HF
						out.write(ArrayConvert.FloatToArray((float)(libc.getHF(p_context))));
						//LF峰点数目
						out.write(ArrayConvert.intToBytes2((libc.getnLF(p_context))));
						//HF峰点数目
						out.write(ArrayConvert.intToBytes2((libc.getnHF(p_context))));
						//LF/HF
						out.write(ArrayConvert.FloatToArray((float)(libc.getLFHF(p_context))));
						
					
						// The raw sample count comes before the samples, so a reader can size its
						// buffer first.
						out.write(ArrayConvert.intToBytes2((sn.datalen)));

							
						for (i = 0; i < sn.datalen; i++)
						{
							out.write((ArrayConvert.shortToBytes2(savedatabuffer[i])));
						}
						// The sg count comes after the raw samples and before the sg values.
						out.write(ArrayConvert.intToBytes2((singleWaveLen )));
							
						for (i = 0; i < singleWaveLen ; i++)
				        {						
								out.write(ArrayConvert.FloatToArray((float)sg[i]));
						}
						
						
						out.flush();	
						out.close();					
						fos.flush();
						fos.close(); 
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

}
