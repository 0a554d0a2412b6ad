/*
 * Declares the Java side of a JNI bridge to the native library "trueskate". Each method is a
 * static native entry point that passes data into native code: login and friend-list results,
 * memory limits, sleep and wake, store and purchase results, server replies and errors, sound
 * setup, picker results, keyboard callbacks and download progress. No state is kept on the Java
 * side.
 */
package com.velvivia.trueskate;

public class TrueskateLib
{
	static {
        // This runs in the static initializer, so the library is loaded before any native method
        // here can be called. If loading fails, class initialization fails and no method in this
        // class can be used.
        System.loadLibrary("trueskate");
    }
	
	public static native void fbSetUserInfo(String first, String last);
	public static native void fbSetFriendsList(String firstName, String id);
	public static native void fbStartFriendsList(int numOfFriends);
	public static native void fbEndFriendsList();
	public static native void fbDidLogin();
	public static native void fbDidNotLogin();
	public static native void fbDidLogout();
	public static native void SetMemoryLimits(int phyiscalmemsize);
	public static native void OnWakeUp();
	public static native void OnPutToSleep();
	//iap
	public static native void initStore(boolean success);
	public static native void purchaseSuccess(String productID, String quantity, String transactionID);
	public static native void purchaseFail(String productID, int error);
	public static native void populateStore(String iDs, String tiers, String descriptions, String prices);
	//server communication
	public static native void ServerResponse(byte[] data, int numBytes, int clientId);
	public static native void ServerError(int connectionCloseType, int clientId); 
	
	public static native void IAPCheckFail(int checknumber);
    public static native void IAPCheckSuccess(int a1,int a2,int a3,int a4,int a5);
    
    public static native void ResetIAPMessages();
	
	public static native void initLowLatencySound(boolean success, int buffersize, int sampleRate);
	
	public static native void LoadFromPicker(int buffer, int fileHandler, boolean success, int[] attributes);
	public static native void CancelPicker();
	
	public static native void ExperiaZhack();
	
	public static native void KeyboardExecuteOnChangeCallback();
	public static native void KeyboardExecuteOnStartEditingCallback();
	public static native void KeyboardExecuteOnEndEditingCallback();
	
	public static native void ResetFrameDelay();

	public static native void DlcError();
	public static native void DlcOnloaded();
	
	public static native void setDlcSize(int dlcsize);
	public static native void updateDlcRecievedSize(int dlcsize, byte[] bytes);

}
