package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages all the offerwall communication with the server,
 * files, images and json feed - downloading, creation, etc..
 */
@SuppressLint("NewApi")
class OfferWallManager {

	private static final String PREF_NAME_FALLBACK_SET_SUCCESSFULLY = "fallbackSetSuccessfully";
	private static final String PREF_NAME_CURRENT_FEED_JSON_FILE_NAME = "currentFeedJsonFileName";
	private static final String FLOW_NAME = "offerWall";
	private static final String ASSETS_FILE_DIR_NAME = "offerwall_assets";
	private static final String TEMP_ASSETS_FILE_DIR_NAME = "temp_offerwall_assets";
	private static final String FILE_NAME_OFFER_WALL_FLOW_HTML = "offerwall_flow.html";
	private static final String FALLBACK_FILE_PATH = "fallback/";
	private static final String FALLBACK_FILE_NAME_FLOW = "offerwall_flow.html";
	private static final String FALLBACK_FILE_NAME_OFFERS = "offerwall_feed_json.json";
	private static final String FALLBACK_FILE_NAME_ZIP = "offerwall.zip";

	private static OfferWallManager sInstance;

	private ConcurrentHashMap<String, Pair<Boolean,Boolean>> mFilesToDownloadMap;
	private String mMainAssetsPath;
	private String mTempAssetsPath;
	private SharedPreferences mPrefs;
	private Activity mActivity;
	private String mToken;
	private long mStartTime;
	private boolean mNotifyRequstedAllAssetsWasCalled = false;
	private volatile boolean mOfferwallIsReady = false;
	private boolean mOfferwallJustOpened = false;
	private boolean mIsShowingOfferwall = false;
	private boolean mWasInit = false;

	/**
	 * return a singleton instance of the OfferWallManager class
	 * 
	 * @return OfferWallManager instance
	 */
	public static synchronized OfferWallManager getInstance(){
		if (sInstance == null){
			sInstance = new OfferWallManager();
		}

		return sInstance;
	}

	/**
	 * constructor
	 */
	private OfferWallManager(){
	}

	/**
	 * get the boolean that keeps two offerwalls from running in close succession
	 * 
	 * @return mOfferwallJustOpened
	 */
	public boolean wasOfferwallJustOpened() {
		return mOfferwallJustOpened;
	}
	
	/**
	 * set the boolean that keeps two offerwalls from running in close succession; it clears itself after 2 seconds
	 * 
	 * @param justOpened
	 */
	public void setOfferwallJustOpened(boolean justOpened) {
		mOfferwallJustOpened = justOpened;
		Logger.log("Offerwall | setOfferwallJustOpened | justOpened: " + justOpened, 55);
		if (justOpened){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mOfferwallJustOpened = false;	
				}
			}, 2000);
		}
	}

	/**
	 * is it possible to show a local offerwall
	 * 
	 * @return mOfferwallIsReady
	 */
	public boolean isLocalOfferWallReady() {
		return mOfferwallIsReady;
	}

	/**
	 * get the path to the offerwall files
	 * 
	 * @return the main assets path
	 */
	public String getOfferwallAssetsPath() {
		return mMainAssetsPath;
	}

	/**
	 * set up the OfferWallManager to work
	 */
	public void init(Activity owner, String token) {

		if (!mWasInit){
			mWasInit = true;
			mActivity = owner;
			mToken = token;
			mPrefs = getSharedPrefs(mActivity);

			// initialize the asset folder paths
			initReset(true);

			// check if assets exist. if not set fallback
			// note it is OK if we try to get fallback assets while main app is 
			// trying to get offerwall assets. We don't make sure downloaded assets are newer than fallback.
			boolean fallbackSetSuccessfully = mPrefs.getBoolean(PREF_NAME_FALLBACK_SET_SUCCESSFULLY, false);
			// without them, the fallback thread makes the offerwall ready once it has set them
			mOfferwallIsReady = fallbackSetSuccessfully;
			if (fallbackSetSuccessfully == false){
				Logger.log("offerwall | setting fallback assets", 55);
				setFallbackOfferwallAssets();
			} else {
				Logger.log("offerwall | has local offerwall assets", 55);
			}

			// send request to fetch assets in the background
			loadOfferWallFromWeb();
		}
	}

	/**
	 * Sets up a new assets directories
	 * 
	 * @param deleteFlowFile - should the offerwall flow file be deleted
	 */
	public void initReset(boolean deleteFlowFile){

		Logger.log("initReset | mFilesToDOwnloadMap print: " + mFilesToDownloadMap, 55);

		// make sure a download is not in progress
		if (mFilesToDownloadMap == null || mFilesToDownloadMap.isEmpty()){
			// Reset the map of online offerwall asset downloads
			mFilesToDownloadMap = new ConcurrentHashMap<String,Pair<Boolean,Boolean>>();
			mMainAssetsPath = createFolderInFilesDir(ASSETS_FILE_DIR_NAME, false, deleteFlowFile);			// make sure we have an "asset dir" in files
			mTempAssetsPath = createFolderInFilesDir(TEMP_ASSETS_FILE_DIR_NAME, true, deleteFlowFile);		// make sure we have an "temp asset dir" in files
			if (!deleteFlowFile){
				keepOfferWallHtmlFile();
			}
		}
		else { 
			Logger.log("initReset | mFilesToDownloadMap is not empty! not performing initReset.", 55);
		}
	}

	/**
	 * downloads a file into the "temp asset" directory if its name is used for the first time
	 * 
	 * @param fileUrl - url from where to get the file
	 * @param fileName - file name to use when storing the file
	 * @param isFeedFile - true if the file is the feed file that contains the links to image files
	 */
	public void downloadAndStoreFile(final String fileUrl, final String fileName, final boolean isFeedFile){
		
		Logger.log("downloadAndStoreFile | mWasInit = " + mWasInit + " mFilesToDownloadMap contained filename = " + mFilesToDownloadMap.containsKey(fileName), 55);
		// return if the file is already in the map && mWasInit == true
		if (!mFilesToDownloadMap.containsKey(fileName) || !mWasInit){
			
			// make sure there is something to download
			if (!TextUtils.isEmpty(fileUrl) && !TextUtils.isEmpty(fileName) && isFileInDir(mTempAssetsPath, fileName)){

				Logger.log("offerwall | downloadAndStoreFile() offerwall file name is: " + fileName, 55);

				// add the file name to the download map
				mFilesToDownloadMap.put(fileName, new Pair<Boolean,Boolean>(false,false));

				// Run a background thread to get and store the file locally
				AsyncTask<Void, Void, Boolean> fileDownloadTask = new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... arg0) {

						boolean success = false;

						// do we need to download a zip file?
						boolean isZipFile = false;
						int indexOfPointInFileName=fileName.lastIndexOf('.');
						if (indexOfPointInFileName > 0 && fileName.substring(indexOfPointInFileName+1).equals("zip")){
							isZipFile = true;
						}

						if (isFeedFile){
							
							// get and process the feed file
							success = getAndProcessFeedFile(fileUrl, fileName);
							
							if (success) {
								// get the images for that feed file
								downloadAndSaveImages(fileName);
							}
							
						} else if (isZipFile){

							success = getZipFileAndExtractToTempDir(fileUrl, fileName);

						} else {

							// get the non feed file and store it in the "temp asset" dir
							success = getFileAndStoreToTempDir(fileUrl, fileName);
						}

						return success;
					}

					@Override
					protected void onPostExecute(Boolean success) {

						// set file download status to complete + success status
						if (success){
							mFilesToDownloadMap.put(fileName, new Pair<Boolean,Boolean>(true,true));
						} else {
							mFilesToDownloadMap.put(fileName, new Pair<Boolean,Boolean>(true,false));
						}

						// check if it's time to replace "asset" dir content with that of the "temp asset dir" because we downloaded all files successfully
						checkIfOfferwallIsReadyIfNeeded();					
					}
				};

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					fileDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					fileDownloadTask.execute();  
				}            

			} else {
				Logger.log("offerwall | downloadAndStoreFile() called with invalid value(s). " +
						"fileUrl:" + fileUrl + " , fileName:" + fileName , 55);
			}
		} else {
			Logger.log("downloadAndStoreFile | mFilesToDownloadMap is not empty, not downloading file " + fileName, 55);
		}
	}

	/**
	 * check whether a file name resolves to a location directly or indirectly inside the given directory
	 * 
	 * @param dirPath - the directory path
	 * @param fileName - the file name relative to the directory
	 * @return true if the resolved file lies inside the directory
	 */
	private boolean isFileInDir(String dirPath, String fileName){
		try {
			String basePath = new File(dirPath).getCanonicalPath();
			String targetPath = new File(dirPath, fileName).getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * run the flow html file from the "assets" dir
	 * 
	 * @param activity - the current activity (the offerwall activity)
	 * @param listener - the listener to notify confirmation to
	 */
	public void runFlowHtml(Activity activity, ConfirmationResponse listener){
		runFlowHtmlFromPath(activity, mMainAssetsPath, false, listener);
	}

	/**
	 * after this is called if we finished the download for all files requested for the "temp asset dir" then we replce it with the "asset dir"
	 */
	public void notifyRequstedAllAssets(){
		mNotifyRequstedAllAssetsWasCalled = true;
		checkIfOfferwallIsReadyIfNeeded();
	}

	/**
	 * get the offerwall json as a string object from the offerwall main assets folder
	 * 
	 * @param addApostrophes - should the string be wrapped with apostrophes
	 * @return completed offerwall json
	 */
	public String getOfferwallJson(boolean addApostrophes){

		String offerwallJsonFileName = mPrefs.getString(PREF_NAME_CURRENT_FEED_JSON_FILE_NAME, FALLBACK_FILE_NAME_OFFERS);
		offerwallJsonFileName = mMainAssetsPath+ "/" + offerwallJsonFileName;
		String offerwallJson = "";

		if (!TextUtils.isEmpty(offerwallJsonFileName)){
			try {
				FileInputStream fis = new FileInputStream(offerwallJsonFileName);
				offerwallJson = inputStreamToString(fis);
				fis.close();
			} catch (Exception e) {
				MCUtils.reportError(mActivity, OfferWallManager.class.getName(), e);
				Logger.log("Error: " + e.getLocalizedMessage(), 2);
			} 
		} else {
			Logger.log("getOfferwallJson | called when offerwall json file name was not set", 55);
		}

		if (addApostrophes){
			offerwallJson = "'" + offerwallJson + "'";
		}

		return offerwallJson;
	}

	/**
	 * copy the fallback offerwall assets into the "assets" folder
	 */
	private void setFallbackOfferwallAssets(){

		final Thread loadFallbackThread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean stored = loadAndStoreFallbackFile(FALLBACK_FILE_NAME_FLOW, false);
				stored &= loadAndStoreFallbackFile(FALLBACK_FILE_NAME_OFFERS, false);
				stored &= loadAndStoreFallbackFile(FALLBACK_FILE_NAME_ZIP, true);

				setOfferwallFeedJsonFileName(FALLBACK_FILE_NAME_OFFERS);

				// indicate that fallback was set successfully; a failed file is tried again on the next init
				if (stored) {
					mPrefs.edit().putBoolean(PREF_NAME_FALLBACK_SET_SUCCESSFULLY, true).commit();
					mOfferwallIsReady = true;
				}
			}                                               
		}); 
		loadFallbackThread.setPriority(Thread.MAX_PRIORITY);
		loadFallbackThread.start(); 	

	}

	/**
	 * Run a background thread to get and store the offerwall flow file, then run it from the "temp assets" folder
	 */
	public void loadOfferWallFromWeb (){

		mStartTime = System.currentTimeMillis();

		// Run a background thread to get and store the file locally
		AsyncTask<Void, Void, Boolean> getFlowFileAndFeedFileTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... arg0) {

				// get the flow url
				String flowUrl = MCUtils.getFlowUrl(mActivity, FLOW_NAME);

				// get and store flow file. 
				return getFileAndStoreToTempDir(flowUrl, FILE_NAME_OFFER_WALL_FLOW_HTML);

			}

			@Override
			protected void onPostExecute(Boolean success) {

				if (success){
					Logger.log("offerwall | got flow file from web successfully", 55);
					runFlowHtmlFromPath(mActivity, mTempAssetsPath, true, null);

				} else {
					Logger.log("offerwall | failed to get flow file from web. use fallback", 55);
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			getFlowFileAndFeedFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			getFlowFileAndFeedFileTask.execute();  
		}
	}

	/**
	 * download a non feed file from a url and store it to the "temp assets" folder
	 * 
	 * @param fileUrl - url from where to download the file
	 * @param fileName - name to be used for storing file
	 * 
	 * @return if a file was created successfully and saved in its proper place
	 */
	private boolean getFileAndStoreToTempDir(String fileUrl, String fileName){

		boolean result = false;

		try {

			// create http stuff
			HttpClient httpClient = MCUtils.getHttpClient();
			HttpGet httpGet = new HttpGet(fileUrl);

			// send a GET request
			HttpResponse httpResponse = httpClient.execute(httpGet);

			if ( httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Logger.log("OWmanager getFileAndStoreToTempDir | httpResponse is not OK!", 55);
				Logger.log("OWmanager getFileAndStoreToTempDir | httpResponse:  " 	+ httpResponse.getStatusLine().getStatusCode(), 55);
			} else {

				File file = new File(mTempAssetsPath, fileName);

				FileOutputStream fos = new FileOutputStream(file);
				httpResponse.getEntity().writeTo(fos);
				fos.close();

				result = true;				
			}

		} catch (Exception e) {
			MCUtils.reportError(mActivity, OfferWallManager.class.getName(), e);
			Logger.log("Error: " + e.getLocalizedMessage(), 2);

		}

		return result;
	}


	/**
	 * get and process the feed file from http and store it to the "temp assets" folder
	 * 
	 * @param fileUrl - url from where to download the file
	 * @param fileName - name to be used for saving file with
	 * 
	 * @return if a file was created successfully and saved in its proper place
	 */
	private boolean getAndProcessFeedFile(String fileUrl, String fileName){

		boolean result = false;

		try {
			StringBuilder builder = new StringBuilder();
			HttpClient client = MCUtils.getHttpClient();
			fileUrl = fileUrl.replace(" ", "%20");
			URI uri = new URI(fileUrl);
			HttpGet httpGet = new HttpGet(uri);

			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				// store file at the "temp assets" folder in files dir
				File file = new File(mTempAssetsPath, fileName);
				BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
				bufferedWriter.write(builder.toString());
				bufferedWriter.close();

				// check that the file is a good one
				JSONObject feedObj = new JSONObject(builder.toString());
				JSONArray ads = feedObj.optJSONArray("ads");

				if (ads.length() > 0 ){
					// we downloaded a good file
					result = true;

					// now we try to replace main asset dir data with that of the one we downloaded
					setOfferwallFeedJsonFileName(fileName);

				}
			}
		} catch (Exception  e) {
			MCUtils.reportError(mActivity, OfferWallManager.class.getName(), e);
			Logger.log("Error: " + e.getLocalizedMessage(), 2);
		}

		return result;
	}

	/**
	 * get and extract a zip file from a url and store it to the "temp assets" folder
	 * 
	 * @param fileUrl - url from where to download the file
	 * @param fileName - name to be used for storing file
	 * 
	 * @return if a file was created successfully and saved in its proper place
	 */
	private boolean getZipFileAndExtractToTempDir(String fileUrl, String fileName){

		boolean result = false;

		try {

			// create http stuff
			HttpClient httpClient = MCUtils.getHttpClient();
			HttpGet httpGet = new HttpGet(fileUrl);

			// send a GET request
			HttpResponse httpResponse = httpClient.execute(httpGet);

			if ( httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {	
				// failed
			} else {

				// get the response
				InputStream inputStream = httpResponse.getEntity().getContent();  

				// get the file we which to create and get an output stream for it
				File file = new File(mTempAssetsPath, fileName);
				FileOutputStream fileOutput = new FileOutputStream(file);

				Logger.log(inputStream.available() + "" , 55);

				//define the size of the buffer and get first byte
				ByteArrayBuffer baf = new ByteArrayBuffer(512);
				int current = 0;

				//read file bytes into buffer
				while ((current = inputStream.read()) != -1) {
					baf.append((byte) current);

					if (baf.isFull() ) {
						byte[] content = baf.toByteArray();
						fileOutput.write(content);
						fileOutput.flush();
						baf.clear();
					}
				}
				fileOutput.write(baf.toByteArray());

				//close the streams
				fileOutput.close(); 
				inputStream.close();

				boolean unzipDidSucceed = ZipUtils.zipFileToInternalMemory(mTempAssetsPath, file);
				if (unzipDidSucceed) {
					result = true;
				}
			}

		} catch (Exception e) {
			MCUtils.reportError(mActivity, OfferWallManager.class.getName(), e);
			Logger.log("Error: " + e.getLocalizedMessage(), 2);
		}

		return result;
	}

	/**
	 * check if we downloaded all files successfully, if yes then move assets from temp dir to main assets dir and allow the use of the offerwall now
	 */
	private void checkIfOfferwallIsReadyIfNeeded(){

		// make sure that we actually requested all files we needed to download already
		if (mNotifyRequstedAllAssetsWasCalled){

			// check if all files were fetched from web + if all were downloaded successfully
			boolean didDownloadAllFiles = true;
			boolean didDowloadFilesSuccessfully = true;

			// check if all file were downloaded or we are still waiting for some to finish download
			for (Pair<Boolean, Boolean> downloadInfo : mFilesToDownloadMap.values())
			{
				if (downloadInfo.first == false){
					didDownloadAllFiles = false;
					break;
				} else {
					if (downloadInfo.second == false){
						didDowloadFilesSuccessfully = false;
					}
				}
			}

			if (!didDowloadFilesSuccessfully && didDownloadAllFiles){
				mFilesToDownloadMap.clear();
				return;
			}

			// is the needed feedfile set?
			String offerwallJsonFileName = mPrefs.getString(PREF_NAME_CURRENT_FEED_JSON_FILE_NAME, FALLBACK_FILE_NAME_OFFERS);
			boolean offerwallJsonFileSet = !TextUtils.isEmpty(offerwallJsonFileName);

			if (didDownloadAllFiles && offerwallJsonFileSet){

				if (mPrefs == null){
					mPrefs = getSharedPrefs(mActivity);
				}

				boolean isLocalyFetched = mPrefs.getBoolean("com.ironsource.lanvatia.prefs_offerwall_fetch", false);
				
				if (mIsShowingOfferwall && isLocalyFetched){
					Logger.log("offerwall | already showing offerwall, not replacing resources in mainDir", 55);
					mFilesToDownloadMap.clear();
					return;
				}

				// move "temp asset" dir to "asset" dir
				boolean moveSucceeded = moveTempAssetsToMainDir();

				// store whether the offerwall assets were fetched locally
				mPrefs.edit().putBoolean("com.ironsource.lanvatia.prefs_offerwall_fetch", moveSucceeded).commit();

				if (moveSucceeded){
					Logger.log("offerwall | fetcehd offerwall assets + offerwall feed json name was set. offerwall ready for use", 55);
					if (mStartTime != -1){
						reportTime();
					}
				}

				// reset the map which store a pair of file name + file download status
				mFilesToDownloadMap.clear();
				mStartTime = -1;

			}
		}

	}

	/**
	 * report time it took for the files to be downloaded and ready to be used (from offerwall.loadOfferWallFromWeb)
	 */
	private void reportTime() {

		long timeToLoadOfferwallInMilliSec = System.currentTimeMillis() - mStartTime;

		Intent i = new Intent(mActivity, LanvaTiaReport.class);
		i.putExtra("com.ironsource.lanvatia.LanvaTiaReport_extra_timer", timeToLoadOfferwallInMilliSec);
		i.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_flow_type", "OfferWallTimer");
		i.putExtra("s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr", 99);
		i.putExtra("1%dns#ge1%dk1%do1%dt", this.mToken);
		mActivity.startService(i);

	}

	/**
	 * create a folder in the files dir
	 * @param dirName - name of the folder to create
	 * 
	 * @return the folder's path
	 */
	private String createFolderInFilesDir(String dirName, boolean clearIfDirExists, boolean deleteFlowFile){

		String mainAssetFolderPath = mActivity.getFilesDir().getPath() + "/" + dirName;
		File mainAssetsFolder = new File(mainAssetFolderPath);
		if (!mainAssetsFolder.exists()){
			mainAssetsFolder.mkdir();

		} else {
			if (clearIfDirExists){
				deleteOrClearDirRecursive(mainAssetsFolder,false,deleteFlowFile);
			}
		}	

		return mainAssetFolderPath;
	}

	/**
	 * Create a webview and load the local flow file from the given path
	 * 
	 * @param activity - the parent activity 
	 * @param path - the folder containing the flow file
	 * @param shouldDownloadOfferwallAssets - should the flow download the offerwall assets
	 * @param listener - the listener to notify confirmation to
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void runFlowHtmlFromPath(Activity activity, String path, boolean shouldDownloadOfferwallAssets, ConfirmationResponse listener) {

		Logger.log("Offerwall | runFlowHtmlFromPath | mWasInit: " + mWasInit, 55);
		if (!mWasInit){
			setOfferwallJustOpened(false);
		} else {
			String baseURL = "http://wwww.dummyurl.com";

			// create a webview
			MCWebView mcw = new MCWebView(mActivity);
			MCWebChromeClient chromeClient = new MCWebChromeClient(mToken, activity, baseURL, mcw,listener);
			chromeClient.getUtils().setShouldDownloadOfferwallAssets(shouldDownloadOfferwallAssets);

			mcw.getSettings().setJavaScriptEnabled(true);
			mcw.getSettings().setSupportMultipleWindows(false);
			mcw.clearCache(true);
			mcw.setWebChromeClient(chromeClient);

			mcw.getSettings().setSupportZoom(false);
			mcw.setInitialScale(100);
			mcw.setHorizontalScrollBarEnabled(false);

			String localUrl = "file://" + path + "/" + FILE_NAME_OFFER_WALL_FLOW_HTML;	
			Logger.log("Offerwall | runFlowHtmlFromPath | localUrl: " + localUrl, 55);
			mcw.loadUrl(localUrl);
		}
	}

	/**
	 * move what is stored in the "temp asset dir' to the "asset dir" after wiping what was there before
	 * 
	 * @return if move succeeded
	 */
	private boolean moveTempAssetsToMainDir (){

		File sourceDir = new File(mTempAssetsPath);
		File targetDir = new File(mMainAssetsPath);

		// wipe whatever was in the "target dir" 
		deleteOrClearDirRecursive(targetDir, true, true);

		// move "source dir" to "target dir"
		return sourceDir.renameTo(targetDir);
	}

	/**
	 * Copy the flow file from the assets folder to the temp assets folder so it can be used after the next offerwall fetch
	 */
	public void keepOfferWallHtmlFile() {
		Logger.log("moveTempAssetsToMainDir | copying offerwall_flow.html", 55); 

		File sourceFile = new File(mMainAssetsPath, FILE_NAME_OFFER_WALL_FLOW_HTML);
		File targetFile = new File(mTempAssetsPath, FILE_NAME_OFFER_WALL_FLOW_HTML);

		copyFile(sourceFile, targetFile);

	}

	/**
	 * Copy a file to different location
	 * 
	 * @param src - source file
	 * @param dst - target file
	 */
	private void copyFile(File src, File dst) {

		try  
		{  
			InputStream in = new FileInputStream(src);  
			OutputStream out = new FileOutputStream(dst);  

			// Copy the bits from input stream to output stream  
			byte[] buf = new byte[1024];  
			int len;  
			while ((len = in.read(buf)) > 0) {  
				out.write(buf, 0, len);  
			}  
			in.close();  
			out.close();  
			Logger.log("File copied.", 55);  
		}  
		catch(FileNotFoundException ex)  {  
			Logger.log("copyFile Error: " + ex.getMessage() + " in the specified directory.", 55);  
		}  
		catch(IOException e)  
		{
			Logger.log("copyFile Error: " + e.getMessage(), 55);  
		}
	}

	/**
	 * Function recursively delete directories and their content
	 * @param fileOrDirectory - the folder to delete recursively
	 * @param alsoDeleteDir - should the directory be deleted (if false then just clear the dir)
	 * @param deleteFlowFile - should offerwall_flow.html be deleted (if false the keep that file but delete everything else)
	 */
	private void deleteOrClearDirRecursive(File fileOrDirectory, boolean alsoDeleteDir, boolean deleteFlowFile) {
		// make sure we don't delete flow file unless necesssary!
		if (fileOrDirectory.getName().equals(FILE_NAME_OFFER_WALL_FLOW_HTML) && !deleteFlowFile){
			Logger.log("not deleting " + FILE_NAME_OFFER_WALL_FLOW_HTML, 55);
		} else {
			if (fileOrDirectory.isDirectory()){
				for (File child : fileOrDirectory.listFiles()){
					deleteOrClearDirRecursive(child, true, deleteFlowFile);
				}

			} 

			if (alsoDeleteDir){
				fileOrDirectory.delete();
			}
		}
	}

	/**
	 * converts an InputStream to String
	 * 
	 * @param is
	 *            - InputStream
	 * 
	 * @return String from InputStream
	 */
	private String inputStreamToString(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		StringBuilder sb = new StringBuilder();
		String line;

		while ((line = br.readLine()) != null) {
			sb.append(line);
		}

		return sb.toString();
	}

	/**
	 * Returns the default shared prefs file to be used.
	 * 
	 * @param context
	 * @return
	 */
	@SuppressLint("InlinedApi")
	private SharedPreferences getSharedPrefs(Context context) {
		SharedPreferences prefs;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			prefs = context.getSharedPreferences("1%dss#gfs#ge1%dr1%dps#g_s#gds#ge1%drs#gas#ghs#gSs#g_s#ge1%dr1%dos#gCs#ge1%dls#gis#gb1%do1%dm", Context.MODE_MULTI_PROCESS);
		} else {
			prefs = context.getSharedPreferences("1%dss#gfs#ge1%dr1%dps#g_s#gds#ge1%drs#gas#ghs#gSs#g_s#ge1%dr1%dos#gCs#ge1%dls#gis#gb1%do1%dm", Context.MODE_PRIVATE);
		}

		return prefs;
	}

	/**
	 * Set the name of the currently used json file name
	 * 
	 * @param jsonFileName
	 */
	private void setOfferwallFeedJsonFileName(String jsonFileName) {

		// set the pref name containing the offerwall json file name
		mPrefs.edit().putString(PREF_NAME_CURRENT_FEED_JSON_FILE_NAME, jsonFileName).commit();

		// now we try to replace main asset dir data with that of the one we downloaded.
		checkIfOfferwallIsReadyIfNeeded();

	}

	/**
	 * Load and store a file from the assets fallback dir to the main asset folder.
	 * 
	 * @param fileName - fallback file name
	 * @param zip - is the zip file
	 * @return false if storing the file failed
	 */
	private boolean loadAndStoreFallbackFile(String fileName, boolean zip){

		String fileNameWithPath = FALLBACK_FILE_PATH + fileName;

		try {
			InputStream f = LanvaTia.class.getResourceAsStream(fileNameWithPath);
			if (f == null){
				if (zip){
					//unity test
					File file = new File(mMainAssetsPath, fileName);
					ZipUtils.zipFileToInternalMemory(mMainAssetsPath, file);
				}

				return true;
			}

			File file = new File(mMainAssetsPath, fileName);
			FileOutputStream output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int size;
			while ( (size = f.read(buffer)) != -1)
			{
				output.write(buffer, 0, size);
			}

			output.flush();
			output.close();
			f.close();

			if (zip) {
				ZipUtils.zipFileToInternalMemory(mMainAssetsPath, file);
			}

		} catch (Exception e) {
			MCUtils.reportError(mActivity, OfferWallManager.class.getName(), e);
			Logger.log("Error: " + e.getLocalizedMessage(), 2);
			return false;
		}
		return true;
	}

	/**
	 * requests the download of all the images in a feed file and points the feed's image urls to the local files
	 * 
	 * @param jsonFileName - the feed file
	 */
	private void downloadAndSaveImages(String jsonFileName) {

		String offerwallJson = getOfferwallJsonFromTemp(jsonFileName);

		try {
			JSONObject json = new JSONObject(offerwallJson);

			// get the array that contains the ads
			JSONArray adsArray = json.optJSONArray("ads");

			for (int i=0; i< adsArray.length(); i++){

				// try to download image
				String imgUrl = adsArray.optJSONObject(i).optString("img", "");
				if (!TextUtils.isEmpty(imgUrl)){
					String imgExtention = getExtentionFromUrl(imgUrl);
					Logger.log("OfferWallManager | extention for file is: " + imgExtention, 55);
					String imgFileName = MCUtils.md5(imgUrl) + imgExtention;				
					Logger.log("OfferWallManager | downloadAndSaveImages : going to Download file name: " + imgFileName + " from: " + imgUrl, 55);
					downloadAndStoreFile(imgUrl, imgFileName, false);	

					// replace online url with local one.
					adsArray.optJSONObject(i).putOpt("img", "file://" + mMainAssetsPath + "/" + imgFileName);	
				}

			}

			json.putOpt("ads", adsArray);

			// store modified json to file
			File file = new File(mTempAssetsPath, jsonFileName);
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
			bufferedWriter.write(json.toString());
			bufferedWriter.close();

		} catch (Exception e) {
			MCUtils.reportError(mActivity, OfferWallManager.class.getName(), e);
		}
	}

	/**
	 * get the file extention from the file url
	 * 
	 * @param imgUrl - imgurl
	 * 
	 * @return the extension (including the dot) of the last path segment, without the url's query
	 *         or fragment, or ".png" if it has none
	 */
	private String getExtentionFromUrl(String imgUrl) {

		String path = imgUrl.split("[?#]")[0];
		String trimmedFile = path.substring(path.lastIndexOf("/") + 1, path.length());
		int indexOfDot = trimmedFile.lastIndexOf(".");
		String extension = ".png";
		if (indexOfDot >= 0){
			extension = trimmedFile.substring(trimmedFile.lastIndexOf(".")  , trimmedFile.length());
		}

		return extension; 
	}

	/**
	 * read the offerwall json from the "temp assets" folder. used when making changes to the json
	 * 
	 * @param jsonFileName - the name of the json file to return
	 */
	public String getOfferwallJsonFromTemp(String jsonFileName){

		String offerwallJsonFileName = mTempAssetsPath+ "/" + jsonFileName;
		String offerwallJson = "";

		if (!TextUtils.isEmpty(offerwallJsonFileName)){
			try{

				FileInputStream fis = new FileInputStream(offerwallJsonFileName);
				offerwallJson = inputStreamToString(fis);
				fis.close();

			}catch(IOException e){
				e.printStackTrace();
			}
		} else {
			Logger.log("getOfferwallJson | called when offerwall json file name was not set", 55);
		}

		return offerwallJson;
	}

	/**
	 * @param isOfferWallShowing
	 */
	protected void setOfferWallIsShowing(boolean isOfferWallShowing) {
		mIsShowingOfferwall = isOfferWallShowing;
	}

	/**
	 * @return the mIsShowingOfferwall
	 */
	protected boolean getOfferWallIsShowing() {
		return mIsShowingOfferwall;
	}

}
