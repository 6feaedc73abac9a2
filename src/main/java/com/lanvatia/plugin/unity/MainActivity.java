/*
 * Hosts a Unity player inside an Android activity and connects it to the LanvaTia offerwall, drop
 * icon and slider. On first launch, FileTask runs in the background: it reverses and strips two
 * asset files, writes them to the files dir and unzips an asset archive there, and only then does
 * finishInit build the player and layout. On later launches a shared-preferences flag skips
 * straight to finishInit. Confirmation results and slider clicks go back to Unity through
 * UnitySendMessage, aimed at the game object set by setGameObjectForCallback. Lifecycle overrides
 * reach the player only once finishInit has created it.
 */
package com.lanvatia.plugin.unity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ironsource.mobilcore.ConfirmationResponse;
import com.ironsource.mobilcore.LanvaTia;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unity, LanvaTia and the offerwall files are set up only once the fallback files exist in the
 * files dir, so on first launch the player starts only after FileTask finishes.
 */
public class MainActivity extends Activity implements ConfirmationResponse {

	private static final String SHARED_PREFS = "com.lanvatia.plugin.unity";
	/**
	 * When this key is absent the flag reads as true, meaning the fallback files still need to be
	 * copied.
	 */
	private static final String SHARED_PREFS_KEY_FALLBACK_FILES = "com.lanvatia.plugin.unity.SHARED_PREFS_KEY_FALLBACK_FILES";
	private static final String LOG_TAG = "LANVATIA UNITY PLUGIN";
	private static final String ZIPPED_FILE = "lanvatia_assets.zip";
	private static final String FILE_NAME_AGREEMENT = "agreement.html";
	private static final String FILE_NAME_OW_FEED = "offerwall_feed_json.json";
	private static final String FILE_NAME_OW_FLOW = "offerwall_flow.html";
	/**
	 * Only these names pass through decrypt before saving; every other fallback file comes from
	 * the zip as is.
	 */
	private static final String[] ENCRYPTED_FILES = { FILE_NAME_OW_FEED, FILE_NAME_OW_FLOW };

	/**
	 * Stays null until finishInit runs, which on first launch happens in FileTask's onPostExecute,
	 * so each lifecycle callback checks it first.
	 */
	private UnityPlayer mUnityPlayer;
	/**
	 * Set only on the first-launch path; onDestroy cancels it if it is still running.
	 */
	private FileTask mFileTask;
	/**
	 * While null, both the confirmation callback and the slider receiver drop their events.
	 */
	private String mGameObjectName;

	/**
	 * Registered in onCreate and unregistered in onDestroy; it forwards a non-empty callbackId to
	 * Unity as OnWidgetClick.
	 */
	BroadcastReceiver mSliderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String callbackId = intent.getStringExtra("callbackId");
			Log.d(LOG_TAG, "mSliderReceiver onReceive, callbackId=" + callbackId);
			if (!TextUtils.isEmpty(callbackId) && mGameObjectName != null) {
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnWidgetClick", callbackId);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to precede any content view, and content is set later in
		// finishInit, so calling it here is still in time.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// only copy assets if it wasn't done before
		boolean shouldCopyFallbackFiles = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).getBoolean(SHARED_PREFS_KEY_FALLBACK_FILES, true);
		// Defaults to true, so the first launch copies; FileTask clears the flag once it succeeds.
		if (shouldCopyFallbackFiles) {
			mFileTask = new FileTask();
			mFileTask.execute();
		} else {
			// The files already exist, so the player is built right away rather than after the
			// task.
			finishInit();	
		}
		// Registered on both branches, so the unregister in onDestroy always has a matching
		// registration.
		registerReceiver(mSliderReceiver, new IntentFilter("com.ironsource.mcslidermenu.MCWidgetCallbackAction"));
	};
	
	private void finishInit() {
		mUnityPlayer = new UnityPlayer(this);
		// The fullscreen flag applies whenever the hide_status_bar setting is absent or true.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);
		UnityPlayer.currentActivity = this;
		{
			// getIdentifier() returns 0 for a missing resource and getString(0) throws, so the app
			// must define this string; the same holds for lanvatia_with_slider.
			int tokenId = getResources().getIdentifier("lanvatia_developer_token", "string", getPackageName());
			String lanvatiaDeveloperToken = getString(tokenId);
			LanvaTia.init(this, lanvatiaDeveloperToken, LanvaTia.LOG_TYPE.DEBUG);
			int withSliderId = getResources().getIdentifier("lanvatia_with_slider", "string", getPackageName());
			String withSlider = getString(withSliderId);
			boolean addSlider = true;
			// Only the text false, in any case, turns the slider off; for example "FALSE" gives no
			// slider, while "no" or an empty string keep it.
			if (!TextUtils.isEmpty(withSlider) && withSlider.equalsIgnoreCase("false")) {
				addSlider = false;
			}
			int contentViewId = getResources().getIdentifier("activity_main", "layout", getPackageName());
			if (addSlider) {
				// setContentViewWithSlider sets the activity's content itself, which is why only
				// the else branch calls setContentView.
				LanvaTia.getSlider().setContentViewWithSlider(this, contentViewId);	
			} else {
				setContentView(contentViewId);
			}
			// The activity_main layout needs a FrameLayout with id layout and a LinearLayout with
			// id linearLayout; if either is missing, findViewById yields null and the calls below
			// throw.
			int id = getResources().getIdentifier("layout", "id", getPackageName());
			FrameLayout layout = (FrameLayout)MainActivity.this.findViewById(id);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layout.addView(mUnityPlayer, lp);
			int idLinear = getResources().getIdentifier("linearLayout", "id", getPackageName());
			LinearLayout linear = (LinearLayout)MainActivity.this.findViewById(idLinear);
			// The linear layout was in the layout before the Unity view was added, so it is raised
			// to draw above that view.
			linear.bringToFront();
		}
	}
	
	/**
	 * agreement.html is not in ENCRYPTED_FILES, so it can only come from the zip, which places
	 * non-offerwall names directly in the files dir; without it no icon is shown.
	 */
	private void dropIcon() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				File agreementFile = new File(getFilesDir().getPath(), FILE_NAME_AGREEMENT);
				if (agreementFile.exists()) {
					Log.d(LOG_TAG, "dropIcon(), showing drop icon");
					LanvaTia.dropIconOffer(MainActivity.this, MainActivity.this);
				} else {
					Log.e(LOG_TAG, "dropIcon(), agreement file does not exist");
				}
			}
		});
	}
	
	/**
	 * Unlike dropIcon, this checks for no file before showing; the work is posted to the UI thread
	 * and this activity receives the confirmation.
	 */
	private void showOfferwall() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(LOG_TAG, "showOfferwall(), runOnUiThread");
				LanvaTia.showOfferWall(MainActivity.this, MainActivity.this);
			}
		});
	}
	
	@SuppressWarnings("unused")
	private void setGameObjectForCallback(String gameObjectName) {
		mGameObjectName = gameObjectName;
	}
	
	@Override
	public void onConfirmation(TYPE status) {
		Log.d(LOG_TAG, "onConfirmation, mGameObjectName=" + mGameObjectName);
		if (mGameObjectName != null) {
			switch (status) {
				case AGREED:
					Log.d(LOG_TAG, "onConfirmation, AGREED");
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "AGREED");
					break;
				case DECLINE:
					Log.d(LOG_TAG, "onConfirmation, DECLINE");
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "DECLINE");
					break;
				case BACK:
					Log.d(LOG_TAG, "onConfirmation, BACK");
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "BACK");
					break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// cancel(true) stops onPostExecute from running, so finishInit is skipped for an activity
		// that is already gone.
		super.onDestroy();
		if (mUnityPlayer != null)
			mUnityPlayer.quit();
		unregisterReceiver(mSliderReceiver);
		if (mFileTask != null)
			mFileTask.cancel(true);
	};

	// Pause Unity
	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "onPause");
		super.onPause();
		if (mUnityPlayer != null) {
			mUnityPlayer.pause();
			// When the activity is finishing, the player is also quit here, not only in onDestroy.
			if (isFinishing())
				mUnityPlayer.quit();
		}
	}

	// Resume Unity
	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();
		if (mUnityPlayer != null)
			mUnityPlayer.resume();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null)
			mUnityPlayer.configurationChanged(newConfig);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mUnityPlayer != null)
			mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	/**
	 * Only the last segment of each entry name is kept. For example, a/b/offerwall_x.html goes to
	 * files/offerwall_assets/offerwall_x.html, and a/agreement.html goes to files/agreement.html.
	 * Existing files are overwritten. The method returns true or throws.
	 */
	private boolean installZipFromAssets(String zipFileName, File destination, File realDestination) throws IOException, FileNotFoundException
	{
	    ZipInputStream zin = new ZipInputStream(getAssets().open(zipFileName));
	    try {
	        ZipEntry ze = null;
	        while ((ze = zin.getNextEntry()) != null) {
	            File possibleFile = new File(ze.getName());
	            String filename = possibleFile.getName();
	            File destinationDir;
	            if (filename.startsWith("offerwall")) {
	            	Log.i(LOG_TAG, "FileTask | installZipFromAssets | filename.startsWith(\"offerwall\")");
	            	// offerwall files go into their own subdirectory
	            	destinationDir = new File(destination, "offerwall_assets");
	            	destinationDir.mkdirs();
	            } else {
	            	destinationDir = destination;
	            }
	            File destinationFile = new File(destinationDir, filename);
	            Log.i(LOG_TAG, "FileTask | installZipFromAssets | destinationDir=" + destinationDir + " | filename=" + filename);
	            // A directory entry becomes a directory named by its last segment under
	            // destinationDir, with no parent path.
	            if (ze.isDirectory()) {
	                destinationFile.mkdirs();
	            } else {
	                final int BUFFER = 8192;
	                FileOutputStream fout = new FileOutputStream(destinationFile);
	                BufferedOutputStream bufout = new BufferedOutputStream(fout, BUFFER);
	                try {
	                    byte buffer[] = new byte[BUFFER];
	                    int size;
	                    // read returns -1 at the end of the current entry, so this loop copies
	                    // exactly one entry.
	                    while ((size = zin.read(buffer, 0, BUFFER)) != -1) {
	                        bufout.write(buffer, 0, size);
	                    }
	                } finally {
	                    bufout.close();
	                }
	            }
	            zin.closeEntry();
	        }
	    } finally {
	        zin.close();
	    }
	    return true;
	}

	/**
	 * The whole string is reversed first, and then every g#s and then every d%1 is removed from
	 * the reversed text; for example, xyz1%d becomes d%1zyx and then zyx.
	 */
	private static String decrypt(String string) {
		// first reverse the string
		String reversed = reverser(string);
		// strip artifacts: g#s, d%1
		return reversed.replaceAll("g\\#s", "").replaceAll("d\\%1", "");
	}
	
	private static String reverser(String string) {
		char[] str = string.toCharArray();
		// The two indices swap characters while moving toward the middle, so for an odd length the
		// centre character stays put; for example, abc becomes cba.
		for (int i = 0, j = str.length - 1; i < j; i++, j--) {
			char c = str[i];
			str[i] = str[j];
			str[j] = c;
		}
		return new String(str);
	}
	
	/**
	 * The buffer is sized from available(), and the bytes are turned into a String with the
	 * platform default charset.
	 */
	private String readFileFromAssets(String fileName) throws IOException {
		InputStream inputStream = getAssets().open(fileName);
		int size = inputStream.available();
		byte[] buffer = new byte[size];
		new DataInputStream(inputStream).readFully(buffer);
		inputStream.close();
		return new String(buffer);
	}

	/**
	 * This uses the same routing rule as the zip extraction, so both encrypted files, whose names
	 * begin with offerwall, land in files/offerwall_assets; FileWriter with false truncates any
	 * earlier copy.
	 */
	private void saveStringToFilesDir(String fileName, String stringToSave) throws IOException {
		File filesDir = getFilesDir();
		// if this is an offerwall file, save to offerwall_assets dir
		if (fileName.startsWith("offerwall")) {
			Log.i(LOG_TAG, "FileTask | saveStringToFilesDir | filename.startsWith(\"offerwall\")");
			// replace destination with different directory
			filesDir = new File(filesDir, "offerwall_assets");
			filesDir.mkdirs();
		}
		// create a File object with the desired name
		File file = new File(filesDir, fileName);
		Log.i(LOG_TAG, "FileTask | saveStringToFilesDir | destinationDir=" + filesDir + " | filename=" + fileName);
		FileWriter outputStream = new FileWriter(file, false);
		outputStream.write(stringToSave);
		outputStream.close();
		Log.i(LOG_TAG, "FileTask | saveStringToFilesDir | filename=" + fileName + " is written");
	}

	/**
	 * The decrypted files are written first and the zip is unpacked second; any IOException skips
	 * the remaining steps and leaves isSuccessful false.
	 */
	class FileTask extends AsyncTask<String, Void, Void> {

		boolean isSuccessful = false;

		@Override
		protected Void doInBackground(String... arg0) {
			try {

				// do all encrypted files
				for (String fileName : ENCRYPTED_FILES) {
					Log.i(LOG_TAG, "FileTask | working with file:" + fileName);
					// read file from assets
					String original = readFileFromAssets(fileName);
					Log.i(LOG_TAG, "FileTask | original read from assets");
					// decrypt
					String fileString = decrypt(original);
					Log.i(LOG_TAG, "FileTask | decrypted");
					// save to memory
					saveStringToFilesDir(fileName, fileString);
					Log.i(LOG_TAG, "FileTask | saved to memory");
				}

				// install zip from assets
				installZipFromAssets(ZIPPED_FILE, getFilesDir(), null);

				Log.i(LOG_TAG, "FileTask | completed");
				isSuccessful = true;

			} catch (IOException e) {
				Log.e(LOG_TAG, "FileTask | FAIL IOException | ex=" + e);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The flag is cleared only on success, so a failed copy is retried on the next launch;
			// finishInit runs either way, so the player starts even if some files are missing.
			if (isSuccessful) {
				// for future launches
				getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).edit().putBoolean(SHARED_PREFS_KEY_FALLBACK_FILES, false).commit();
			}
			finishInit();
			super.onPostExecute(result);
		}
		
	}

}
