/*
 * Copies bundled classpath resources, one per given name, into the app's private files directory
 * on a background thread, then notifies a listener. The constructor stores the listener, context
 * and names. run copies each name through readFile in argument order and calls onPostCalled once
 * after all of them. Errors are logged and reported by starting the report service with an extra
 * that describes the exception.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class ReadFileAsyncTask extends Thread {
	
	private OnPostListener mListener;
	private Context mContext;
	private String[] mParams;
	
	public ReadFileAsyncTask(OnPostListener listener, Context context, String... params) {
		super();
		mListener = listener;
		mContext = context;
		mParams = params;
		// Raised to the highest thread priority so the copy gets scheduling preference over
		// normal-priority threads.
		this.setPriority(MAX_PRIORITY);
	}
	
	@Override
	public void run() {
		for (String fileName : mParams) 
			readFile(fileName);
		
		// Reached whether or not each copy succeeded, because readFile catches every Exception
		// itself; the callback runs on this worker thread, not on the thread that started it.
		mListener.onPostCalled();
	}
	
	private void readFile(String fileName) {
		InputStream is = null;
		BufferedReader reader = null;
		BufferedWriter writer = null;
		FileOutputStream fos = null;
		String line;
		
		try {			
			is = LanvaTia.class.getResourceAsStream(fileName);
			
			// A name with no matching resource is skipped: the finally block finds every stream
			// null, and the closing log line is not reached.
			if (is == null)
				return;
			
			reader = new BufferedReader(new InputStreamReader(is));			
			// Passing false truncates any existing file of that name, so each run replaces it; the
			// name is appended as given, so a name containing slashes points into a subdirectory.
			fos = new FileOutputStream(mContext.getFilesDir().getPath() + '/' + fileName, false);
			writer = new BufferedWriter(new OutputStreamWriter(fos));
			
			// Copying line by line rewrites line endings to the separator written by newLine and
			// adds one after a final unterminated line, e.g. "a\r\nb" becomes "a\nb\n" on Android.
			while ((line = reader.readLine()) != null) {				
				writer.write(line);
				writer.newLine();
			}
			
			writer.flush();
			fos.flush();
			writer.close();
			fos.close();
			reader.close();
			is.close();
			
		} catch (Exception e) {
			Intent i = new Intent(mContext,LanvaTiaReport.class);
			StackTraceElement stackElement = e.getStackTrace()[0]; //get the throwing method
			// The extra joins this class name, the message and the throwing class:line with "###".
			i.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_ex",
					ReadFileAsyncTask.class.getName()+"###"+e.getMessage()+"###"+stackElement.getClassName()+":"+stackElement.getLineNumber());
			Logger.log("caught ex "+LanvaTia.class.getName()+"###"+e.getMessage()+"###"+Log.getStackTraceString(e), 55);
			Logger.log("caught ex in LanvaTia sent to LanvaTia", 3);
			mContext.startService(i);
		} finally {
			try {
				if (writer != null)
					writer.close();
				
				if (fos != null)
					fos.close();
				
				if (reader != null)
					reader.close();
				
				if (is != null)
					reader.close();
				
			} catch (IOException ioe) {
				Intent i = new Intent(mContext,LanvaTiaReport.class);
				StackTraceElement stackElement = ioe.getStackTrace()[0]; //get the throwing method
				i.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_ex",
						ReadFileAsyncTask.class.getName()+"###"+ioe.getMessage()+"###"+stackElement.getClassName()+":"+stackElement.getLineNumber());
				Logger.log("caught ex "+LanvaTia.class.getName()+"###"+ioe.getMessage()+"###"+Log.getStackTraceString(ioe), 55);
				Logger.log("caught ex in LanvaTia sent to LanvaTia", 3);
				mContext.startService(i);
			}
		}
		
		Logger.log("finished loading agreement", 55);
	}
	
	
	protected interface OnPostListener {
		public void onPostCalled();
	}

}
