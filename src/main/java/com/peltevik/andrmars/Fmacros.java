/*
 * Holds a macro script as one text, with a default of "go 100", and stores it in the app's
 * external files directory as a serialized Java String, which readFile deserializes back to a
 * string. pasametextamamacros splits that text into one entry per line, and listafiles collects
 * the names of the files in the same directory. Set metext before saving or splitting, and call
 * listafiles before reading fitem, which stays null until then.
 */
package com.peltevik.andrmars;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class Fmacros {
	Context mcontext;
	String metext="go 100";
		
	int num_macros;
	ArrayList<String> mamacros = new ArrayList<String>();
	/**
	 * Null until listafiles runs; afterwards it holds one name per file found.
	 */
	List<String> fitem =null;
						
	public Fmacros(Context context){
		    this.mcontext=context;
	}
	public void guardamacros(){
		saveFile(this.mcontext,this.metext,"defaultmacro.txt");
	}
	public void pasametextamamacros(){
		// Clearing first keeps entries from an earlier split from piling up; for "go 100\nturn 90"
		// the list ends as two entries and num_macros as 2, while an empty text gives zero.
		mamacros.clear();
		int i=0;	
		Scanner s = new Scanner(metext);
		while(s.hasNextLine()){
			mamacros.add(s.nextLine());
			i++;
		}
		s.close();
		num_macros=i;	
	}
	public void listafiles(Context context){
		File[] files;
		if (!Fmacros.isExternalStorageAvailable() || Fmacros.isExternalStorageReadOnly()) {
			String tostext="Storage not available or read only";
			Toast.makeText(context, tostext, Toast.LENGTH_LONG).show();
		}

		File myDir = context.getExternalFilesDir(null);
		       
		// If storage is unavailable the toast is shown but execution continues;
		// getExternalFilesDir can then return null, and listFiles returns null for a missing or
		// unreadable directory, so the list is then left empty.
		files=(myDir==null)?null:myDir.listFiles();
		fitem = new ArrayList<String>();
		int i=0;	
		while(files!=null && i<files.length){
			fitem.add(files[i].getName());
			i++;
		}
	} 
	
	public  boolean saveFile(Context context, String text, String NomFil) {
		if (!Fmacros.isExternalStorageAvailable() || Fmacros.isExternalStorageReadOnly()) {
			// storage state is checked but not enforced here
		}	
		File file = new File(context.getExternalFilesDir(null), NomFil);
		ObjectOutputStream oos=null;
		boolean succes=false;
				        
		try{
			oos = new ObjectOutputStream(new FileOutputStream(file));
			// The file holds Java serialization data rather than plain text, so it is meant to be
			// read back through readFile.
			oos.writeObject(text);
			succes=true;
			} catch(IOException e){
		        	// Any failure to open or write leaves the result false; other exceptions are
		        	// swallowed with the same false result.
		        	succes=false;
			} catch(Exception e){
		        	
		    } finally{
		    	if(oos != null)
		        try{
		            oos.close();
		        } catch(IOException e){
		        }
		    }
	return succes;
	}
	
	public static String readFile(Context context,String Nomfic) {
		// Only a state that is neither mounted nor mounted read-only stops the read, since
		// read-only storage can still be read.
		if (!Fmacros.isExternalStorageAvailable() && !Fmacros.isExternalStorageReadOnly()) {
			String tostext="Storage not available";
			Toast.makeText(context, tostext, Toast.LENGTH_LONG).show();
			return null;
		}	
		File file = new File(context.getExternalFilesDir(null), Nomfic);
		String content = null;
		ObjectInputStream ois=null;
		FileInputStream fis=null;
		     														
		try{
			fis = new FileInputStream(file);
			ois = new ObjectInputStream
					(fis);
			// A missing file or unreadable stream throws here, so the method returns null.
			content = ois.readObject().toString();
		    ois.close();
		} catch(Exception e){
		    // keeps whatever was read before the failure
		} finally{
		    if(ois != null){
		        try{
		            ois.close();
		        } catch(IOException e){
		        }
		    }
		    // When the stream header cannot be read ois stays null, so the file is closed here.
		    else if(fis != null){
		        try{
		            fis.close();
		        } catch(IOException e){
		        }
		    }
		}
		
		return content;
	}
	
	public static boolean isExternalStorageReadOnly() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
		   return true;
		}
		return false;
	}

	public static boolean isExternalStorageAvailable() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			return true;
		}
    return false;
	}
}
