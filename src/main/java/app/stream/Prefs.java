/*
 * Stores single string values as files in the app's private files directory, keyed by file name.
 * All four methods log failures instead of throwing them.
 */
package app.stream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import ixnolix.app.common.App;

public abstract class Prefs
{
	public static Boolean fileExists(String file)
	{
		File f;
		
		f = new File(App.context.getFilesDir() + File.separator + file);
		// An empty file counts as absent, the same as a missing one.
		return (f.exists() && f.length() > 0);
	}
	
	/**
	 * Only the first line is returned, so text written by writeFile with line breaks comes back
	 * cut short. A missing file, an empty file or an I/O error gives an empty string.
	 */
	public static String readFile(String file)
	{
		FileInputStream fis;
		Reader isr;
		BufferedReader br;
		String result;
		String line;
		
		result = new String();
		try {
			fis = App.context.openFileInput(file);
			isr = new FileReader(fis.getFD());
			br = new BufferedReader(isr);
			line = br.readLine();
			if (line != null) {
				result = line;
			}
			br.close();
			isr.close();
			fis.close();
		} 
		catch (IllegalArgumentException e) { AppLog.logError(e); }
		catch (FileNotFoundException e) {
			AppLog.logMessage(file + " File Not Found");
		} 
		catch (IOException e) { AppLog.logError(e); }
		return result;
	}
	
	public static void deleteFile(String file)
	{
		try {
			// The boolean result of deleting is ignored, so a missing file is not reported.
			App.context.deleteFile(file);
		}
		catch (IllegalArgumentException e) { AppLog.logError(e); }
	}
	
	public static void writeFile(String file, String text)
	{
		FileOutputStream fos;
		Writer osr;
		BufferedWriter bw;
		
		try {
			// MODE_PRIVATE replaces any existing content instead of appending to it.
			fos = App.context.openFileOutput(file, App.context.MODE_PRIVATE);
			osr = new FileWriter(fos.getFD());
			bw = new BufferedWriter(osr);
			// The text is written as given, with no trailing line break added.
			bw.write(text);
			bw.close();
			osr.close();
			fos.close();
		} 
		catch (IllegalArgumentException e) { AppLog.logError(e); }
		catch (FileNotFoundException e) {
			AppLog.logMessage(file + " File Not Found");
		} 
		catch (IOException | OutOfMemoryError e) { AppLog.logError(e); }
	}
}
