/*
 * Keeps decoder parameter/value pairs in a text file under external storage, one line per
 * parameter in the form " <param> <value>". save merges one pair into the file: output rebuilds
 * the whole text, replacing the matching line or appending a new one, and then the file is
 * overwritten. load reads every line back and applies it to a BarCodeReader through setParameter.
 * delete removes the file, so a later load logs an error and returns early.
 */
package com.zebra.adc.decoder;

import android.os.Environment;

import com.ixrivan.lib.diagnostics.IxrivanLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class SWDecoderParameter {
	private static final String TAG = SWDecoderParameter.class.getSimpleName();
	private static final String PATH_NAME = "swdecoder";
	private static final String FILE_NAME = "paramValue.txt";
	
	/**
	 * Both paths are built when the instance is created, from the external storage directory at
	 * that moment.
	 */
	String path = String.format(Locale.US, "%s/%s", Environment.getExternalStorageDirectory(), PATH_NAME);
	String fileName = String.format(Locale.US, "%s/%s", path, FILE_NAME);
	String buildPath;

	public void save(int param, int value) {
		IxrivanLog.i(TAG, "+++ INFO. swParameter save()");
		File file = null;
		FileWriter fw = null;
		BufferedWriter bw = null;
        String fileOut = "";
        // Creates the folder first. If mkdirs fails, save returns without writing anything.
        file = new File(path);
		if (!file.exists()) {
			if (file.mkdirs()) {
				try
				{
					Runtime.getRuntime().exec("su");
					Runtime.getRuntime().exec("chmod 777 " + path);
				}
				catch (Exception ex)
				{
					IxrivanLog.e(TAG, ex, "ERROR. save() - Failed to change permission option folder [%s]", path);
				}
			}
			else {
				IxrivanLog.e(TAG, "ERROR. save() - Failed to create device option folder [%s]", path);
				return;
			}				
		}
		
		// From here on, file points at the parameter file, not the folder, and output reads this
		// same object.
		file = new File(fileName);
		if (!file.exists()) {
	        try 
	        {
				file.createNewFile();
			} 
	        catch (IOException e) 
			{
				IxrivanLog.e(TAG, e, "ERROR. save() - Failed to create device option file [%s]", fileName);
				return;
			}
	        try
	        {
				Runtime.getRuntime().exec("su");
				Runtime.getRuntime().exec("chmod 777 " + fileName);
	        }
	        catch (Exception ex) 
			{
				IxrivanLog.e(TAG, ex, "ERROR. save() - Failed to change permission device option file [%s]", fileName);
			}
		}
		
		try 
		{
			// output must read the old contents before new FileWriter(file) truncates the file.
			// Reversing these two steps would lose every other stored parameter.
			fileOut = output(file, param, value);
			fw = new FileWriter(file);
			bw = new BufferedWriter(fw);
			bw.write(fileOut, 0, fileOut.length());
			bw.flush();
			bw.close();
		}
		catch (IOException ex)
		{
			IxrivanLog.e(TAG, ex, "+++ ERROR. swParameter save()");
		}		
	}
	
	
	/**
	 * Every line in the file is applied in order. If a parameter appears twice, the later line's
	 * value wins.
	 */
	public void load(BarCodeReader bcr) {
		IxrivanLog.i(TAG, "+++ INFO. swParameter load()");
		BufferedReader in = null;		
		File file = new File(fileName);
		if (!file.exists()) {
			IxrivanLog.e(TAG, "ERROR. load() - Failed to not exist file [%s]", fileName);
			return;
		}
	        
	        try 
	        {
				in = new BufferedReader(new FileReader(file));
                String s;
                String[] value;
                // each line is " <param> <value>"
                while ((s = in.readLine()) != null) 
                {
                    // The leading space makes the first piece empty, so " 5 1" splits into "",
                    // "5", "1". Parameter 5 is then set to 1.
                    value = s.split(" ");
                    bcr.setParameter(Integer.parseInt(value[1]), Integer.parseInt(value[2]));
                }
                in.close();
			} 
	        catch (IOException e) 
			{
				IxrivanLog.e(TAG, e, "+++ ERROR. swParameter load()");
			}
	        IxrivanLog.i(TAG, "--- INFO. swParameter load()");	       
	}
	
	public void delete() {
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
	}	
	
	 /**
	  * Returns the full new file text with \r\n line endings and changes nothing on disk. save
	  * writes the result.
	  */
	 public String output(File file, int param, int value) 
	   {
	       String fileContent = "";
	       String content;
	       // The pattern must match the whole line, so for param 5 it matches " 5 1" but not " 50
	       // 1", because "5" must be followed by a space.
	       String findStr = " " + param + " .*";
	       boolean replace = false;
	       BufferedReader buffRead ;
	       try 
	       {
	           buffRead = new BufferedReader(new FileReader(file));
	           while ((content = buffRead.readLine()) != null) 
	           {
	               if (content.matches(findStr))
	               {
	               	fileContent += " " + param + " " + value + "\r\n";
	               	replace = true;
	               }
	               else
	               {
	            	fileContent += content + "\r\n"; 
	               }
	           }
	           buffRead.close();
	           buffRead = null;
	           
	           // If no line matched, the pair is appended at the end. A new parameter therefore
	           // adds one line, and an existing one is rewritten where it stands.
	           if (!replace)
	           {
	        	   fileContent += " " + param + " " + value + "\r\n";
	           }
	       } 
	       catch (IOException e) 
	       {
	    	    IxrivanLog.e(TAG, e, "+++ ERROR. swParameter output()");
	       } 
	       return fileContent;
	   }	
}
