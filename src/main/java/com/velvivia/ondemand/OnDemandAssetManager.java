/*
 * Manages Play Asset Delivery for on-demand asset packs and keeps a static state code and progress
 * value that the game polls. initialise must run first: it stores the Activity, gets the
 * AssetPackManager and builds the one state listener. getAccessToResource registers that listener
 * and starts a fetch. The listener then updates mState and the progress, and on COMPLETED copies
 * each file in the pack's assets folder into the app's files directory. getPackStates checks a
 * pack asynchronously; when it is waiting for Wi-Fi it either shows the cellular-data confirmation
 * for packs of 150 MB or more or fetches directly. All fields are static, so every caller shares
 * one state, and a second pack's updates overwrite the first's.
 */
package com.velvivia.ondemand;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OnDemandAssetManager {
	
	/**
	 * Values returned by getResourceState.
	 */
	private static final int ON_DEMAND_RES_STATE_NONE = 0;
	private static final int ON_DEMAND_RES_STATE_LOADED = 1;
	private static final int ON_DEMAND_RES_STATE_DOWNLOADING = 2;
	private static final int ON_DEMAND_RES_STATE_DOWNLOAD_ERROR = 3;
	private static final int ON_DEMAND_RES_STATE_STORAGE_ERROR = 4;
	
	private static Activity mActivity = null;
	private static AssetPackManager mAssetPackManager = null;
	private static AssetPackStateUpdateListener mAssetPackStateUpdateListener = null;
	
	/**
	 * Nothing resets this, so the confirmation is requested at most once per process.
	 */
	private static boolean mWaitForWifiConfirmationShown = false;
	private static int mState = ON_DEMAND_RES_STATE_NONE;
	
	private static long mTotalSizeToDownloadInBytes = 0;

	private static float mResourceDownloadProgress = 0;
	
	private static AssetPackState mAssetPackState = null;
	
	/**
	 * Only lists and logs the entries of folderName in the named package's assets; nothing is
	 * copied.
	 */
	public static void InstallTimeAsset(String folderName) {
		
		try {
			Context myContext;
			AssetManager assetManager;
			String[] files;
			
			myContext = mActivity.createPackageContext( "com.velvivia.trueskate", 0 );
			
			
			assetManager = myContext.getAssets();
			files = assetManager.list(folderName);
			Log.d("OnDemandAssetManageer", "====== InstallTimeAsset - count:" + files.length);
			
			for(String file:files) {
				Log.d("OnDemandAssetManageer", "====== file: " + file);
			}
		}
		catch(PackageManager.NameNotFoundException | IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Leaves the Wi-Fi dialog flag and the cached size untouched.
	 */
	public static void clearResourceState() {
		mState = ON_DEMAND_RES_STATE_NONE;
		mResourceDownloadProgress = 0;
	}
	
	public static void getAccessToResource(String assetPackName) {
		
		Log.d(TAG, "=======requestOnDemandAsset:" + assetPackName);
		
		// Null until initialise has run; then the pack is marked as a download error and nothing
		// is fetched.
		if(mAssetPackStateUpdateListener == null) {
			Log.d(TAG, "Invalid listener");
			mState = ON_DEMAND_RES_STATE_DOWNLOAD_ERROR;
			return;
		}
		
		mAssetPackManager.registerListener(mAssetPackStateUpdateListener);
		
		List<String> assetPacknames = new ArrayList<String>();
		assetPacknames.add(assetPackName);
		mAssetPackManager.fetch(assetPacknames);
		
		// Set right after fetch is requested, before any callback, so polling reports downloading
		// until the listener records a later status.
		mState = ON_DEMAND_RES_STATE_DOWNLOADING;
	}
	
	public static String getOnDemandAssetPath(String assetPackName) {
		
		// getPackLocation returns null when the pack is not available on the device.
		AssetPackLocation location = mAssetPackManager.getPackLocation(assetPackName);
		
		if(location == null) {
			Log.d(TAG, "=======getOnDemandAssetPath:null");
			return null;
		}

		String assetsPath = location.assetsPath();
		
		Log.d(TAG, "=======getOnDemandAssetPath:" + assetsPath);
		
		return assetsPath;
	}
	
	public static void getPackStates(final String assetPackName) {
		
		// Runs asynchronously; only WAITING_FOR_WIFI leads to action, and other statuses are just
		// cached and logged.
		mAssetPackManager.getPackStates(Collections.singletonList(assetPackName)).addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
			
		    @Override
		    public void onComplete(Task<AssetPackStates> task) {
		    	
				 try {
					AssetPackStates packStates = null; 
					packStates = task.getResult();
					
					mAssetPackState = packStates.packStates().get(assetPackName);
					
					if(mAssetPackState != null) {
						if(mAssetPackState.status() == AssetPackStatus.WAITING_FOR_WIFI) {
							//wait for user confirmation to download the resource
							
							mTotalSizeToDownloadInBytes = mAssetPackState.totalBytesToDownload();
							
							// A size of 0 triggers neither the dialog nor a fetch.
							if(mTotalSizeToDownloadInBytes > 0) {
								
								// Integer megabytes: 157,286,400 bytes is 150 and shows the
								// dialog, while one byte less gives 149 and fetches.
								long sizeToDownloadInMb = mTotalSizeToDownloadInBytes / (1024 * 1024);
								
								if(sizeToDownloadInMb >= 150) {
									//show message dialog to user
									showWifiConfirmationDialog();
								}
								else {
									getAccessToResource(assetPackName);
								}
							}
						}				
						
						Log.d(
							TAG, 
							"=====status: " + mAssetPackState.status() + 
							", name: " + mAssetPackState.name() +
						    ", errorCode: " + mAssetPackState.errorCode() + 
						    ", bytesDownloaded: " + mAssetPackState.bytesDownloaded() +
						    ", totalBytesToDownload: " + mAssetPackState.totalBytesToDownload() +
						    ", transferProgressPercentage: " + mAssetPackState.transferProgressPercentage());
					}
					else {
						Log.d(TAG, "=====mAssetPackState is NULL");
					}
				} catch(Exception e) {
					Log.d("OnDemandAssetManageer",e.getMessage());
				}

		    	
		    }			
		});
	}

	public static int getResourceDownloadProgress() {
		// Truncated, so 42.9 percent reads as 42.
		return (int)mResourceDownloadProgress;
	}
	
	public static int getResourceState() {
		return mState;
	}
	
	/**
	 * Must run before every other method, since they dereference mAssetPackManager or mActivity.
	 */
	public static void initialise(Activity activity) {
		mActivity = activity;
		mAssetPackManager = AssetPackManagerFactory.getInstance(mActivity.getApplicationContext());
		
		mAssetPackStateUpdateListener = new AssetPackStateUpdateListener() {
			@Override
            public void onStateUpdate(AssetPackState state) {
                switch (state.status()) {
                    case AssetPackStatus.UNKNOWN:
                    	Log.d(TAG, "=======UNKNOWN");
                        break;
                    case AssetPackStatus.PENDING:
                    	Log.d(TAG, "=======Pending");
                        break;
                    case AssetPackStatus.DOWNLOADING:
                    	long downloaded = state.bytesDownloaded();
                    	long totalSize = state.totalBytesToDownload();
                    	// Share of bytes received, for example 25 MB of 100 MB gives 25.0.
                    	double percent = 100.0f * downloaded / totalSize;
                        
                    	mResourceDownloadProgress = (float)percent;
                    	
                    	Log.d(TAG, "=====PercentDone=" + String.format("%.2f", percent));
                        break;
                    case AssetPackStatus.CANCELED:
                    	Log.d(TAG, "=======CANCELED");
                    	mState = ON_DEMAND_RES_STATE_NONE;
                        break;
                    case AssetPackStatus.FAILED:
                    	Log.d(TAG, "=======FAILED");
                    	Log.d(TAG, String.valueOf(state.errorCode()));
                    	mState = ON_DEMAND_RES_STATE_DOWNLOAD_ERROR;
                        break;
                    case AssetPackStatus.COMPLETED:
                    	Log.d(TAG, "=======COMPLETED:" + state.name());
                    	String dirPath = getOnDemandAssetPath(state.name());
        
                        
                        Log.d("folder", "======dirPath: " + new File(mActivity.getFilesDir(), "").getAbsolutePath());
                        
                        // Lists the pack's assets folder found through getOnDemandAssetPath.
                        File dir = new File(dirPath);
                        File[] files = dir.listFiles();   
                        
                        Log.d("Files", "=====file count: " + files.length);
                        
                        final int BUFFER_SIZE = 10 * 1024;
                        boolean error = false;
                        
                        byte[] buffer = new byte[BUFFER_SIZE];
                       
                        // copy every file of the pack into the app's files directory
                        for (int i = 0; i < files.length; i++) {
                            
                            String inPath = dirPath + "/" + files[i].getName();  
                            Log.d("Files", "=====inPath:" + inPath);
                            
                            // Uses only the file name, so pack files land flat in the files
                            // directory and replace same-named files there.
                            File outFile = new File(mActivity.getFilesDir(), files[i].getName());
                            // A subdirectory cannot be opened as a stream and is caught below as
                            // an error.
                            try (FileInputStream inStream = new FileInputStream(inPath);
                            	FileOutputStream outStream = new FileOutputStream(outFile)) {
                            	Log.d("Files", "======outPath: " + outFile.getAbsolutePath());
                            
                            	// Starts at 1 to enter the loop; read returns -1 at end of stream,
                            	// which ends it.
                            	int length = 1;
	                            while(length > 0) {
	                            	length = inStream.read(buffer, 0, BUFFER_SIZE);
	                            	if(length > 0)
	                            		outStream.write(buffer, 0, length);
	                            }
                            }
                            catch(Exception e) {
                        	   Log.e("TrueSkate", "=====Error:"+e.getMessage());
							   // Copying goes on with the remaining files, but one failure marks
							   // the whole pack as a storage error.
							   error = true;
                            }
                        }
                        
                        if(error) {
                        	mState = ON_DEMAND_RES_STATE_STORAGE_ERROR;
                        }
                        else {
                        	mState = ON_DEMAND_RES_STATE_LOADED;
                        }
                        
                        Log.d("Files", "=====DONE! mState:" + mState);
                        
                        break;
                    case AssetPackStatus.NOT_INSTALLED:
                    	mState = ON_DEMAND_RES_STATE_NONE;
                        break;
                    case AssetPackStatus.WAITING_FOR_WIFI:
                    	// Because of the shown flag, a later WAITING_FOR_WIFI update shows
                    	// nothing.
                    	showWifiConfirmationDialog();
                        break;
                }
            }
		};
	}
	
	public static void onDestroy() {
		// After this, updates no longer reach mState or the progress.
		mAssetPackManager.unregisterListener(mAssetPackStateUpdateListener);
	}
	
	private static void registerListener() {
		mAssetPackManager.registerListener(mAssetPackStateUpdateListener);
	}
	
	private static void showWifiConfirmationDialog() {
		if(!mWaitForWifiConfirmationShown) {
			mAssetPackManager.showCellularDataConfirmation(mActivity).addOnSuccessListener(new OnSuccessListener<Integer>() {
				@Override
		        public void onSuccess(Integer resultCode) {
		            // The answer is only logged; mState is not changed here.
		            if (resultCode == Activity.RESULT_OK) {
		                //the user accepted the dialog
		            	Log.d(TAG, "Confirmation dialog has been accepted.");
		            } else if (resultCode == Activity.RESULT_CANCELED) {
		                //the user denied the dialog
		            	Log.d(TAG, "Confirmation dialog has been denied by the user.");
		            }
		        }
			});
		
			// Set as soon as the dialog is requested, before the user answers.
			mWaitForWifiConfirmationShown = true;
		}
	}
	
}
