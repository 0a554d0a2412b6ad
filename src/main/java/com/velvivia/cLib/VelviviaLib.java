/*
 * Declares the Java side of a JNI bridge: every method here is static and native, and the static
 * initializer loads the velvivia shared library so the runtime can bind them. No logic runs in
 * Java. Callers in this program pass values across, such as the deep link string, display surfaces
 * and file picker results, and a few methods return a value, such as IsExternalScreenEnabled and
 * DisplayAdded. The native library binds to these methods by package, class, method name and
 * signature, so renaming, moving or retyping any of them makes binding fail with
 * UnsatisfiedLinkError.
 */
package com.velvivia.cLib;

import android.app.Activity;
import android.view.Surface;

public class VelviviaLib {
    static {
        // Runs once, when the class is first used; on Android the name maps to libvelvivia.so, and
        // if loading fails the UnsatisfiedLinkError escapes class initialization, after which
        // every later use of the class throws NoClassDefFoundError.
        System.loadLibrary("velvivia");
    }
    public static native void InitialiseCppSystem();
    public static native void SetRecordSurface(Surface surface);
    /**
     * Displays.SurfaceListener calls this from surfaceCreated with its int display id, widened to
     * long here, and hides its presentation when the result is false.
     */
    public static native boolean DisplayAdded(long lDisplayID, Surface surface);
    /**
     * Called from SurfaceListener.surfaceDestroyed with the same id that was passed to
     * DisplayAdded for that surface.
     */
    public static native void DisplayRemoved(int lDisplayID);
    /**
     * Read once, in the Displays constructor; when it returns false Displays never gets a
     * DisplayManager or registers a listener.
     */
    public static native boolean IsExternalScreenEnabled();
    public static native boolean IsGameVisible();
    public static native void StartJoypad(int value);
    public static native void StopJoypad();
    public static native void Render();
    public static native void OnPutToSleep();
    public static native void OnWakeUp();
    public static native void fillAudioForKamcord(short[] source, int count);
    public static native void SetOSScreenSize(int x, int y);
    public static native int GetBoardType();
    public static native int GetWordType();
    public static native void JaypadIsSupported();
    public static native void StartupOptionsSave();
    public static native void StartupOptionsAfterClose();
    public static native void StartupOptionsSetValue(int type, boolean enabled);

    /**
     * Every method from here down to SetRestart returns void, so results reach native code only as
     * arguments and no value comes back to the caller.
     */
    public static native void initStore(boolean OK);
    public static native void unavaiableItems(String errorCode);
    public static native void updateSku(String Sku, String Desc,
                                        String Price, String Currency, int PriceMicros,
                                        boolean OK);
    public static native void verifyNewFlow(String PurchaseToken, String Sku, String PublicKey, int iTypeAndState);
    public static native void RestoreDLC(String Buffer, String ID, String Version);
    public static native void updateSkuNewFlow(String Sku, String Desc,
                                               String Price, String PriceCurrency,
                                               int PriceAmount);

    public static native void accountSwitched();
    public static native void allPurchaseReceiptsProcessed();
    public static native void purchaseToBeRestore(String ID);
    public static native void populateStore(String SkuData, String PendingPurchases,
                                            String StoredPurchases, String Currency);
    public static native void billingVerifyReceipt(String Sku, String Price, String Currency,
                                                   int iPricePence);
    public static native void billingPurchaseSuccess(String Sku, String Price, String Currency,
                                                     int iPricePence);
    public static native void purchaseSuccess(String Sku, String Price, String Currency,
                                              int iPricePence);
    public static native void purchaseNewFlowSuccess(String Sku, String Price, String Currency,
                                                     int iPricePence);
    public static native void itemDataFail();
    public static native void billingNothingToRestore();
    public static native void purchaseFail(String Sku, int error);
    public static native void alreadyEntitled(String Sku);
    public static native void purchaseSet(String Sku);
    public static native void ResetIAPMessages();
    public static native void resetRestoreMenu();
    public static native void billingSetSubscriptionPurchaseCount(int iCount);
    public static native void updateDlcTotalSize(int iLocalDlcIndex, long iTotalSize);
    public static native void updateDlcRecievedSize(int iLocalDlcIndex, byte[] pchDlcData, long iDataSize);
    public static native void DlcOnloaded(long l);
    public static native void DlcError(long l);
    public static native void setDlcForDwnload(long l);
    public static native void VerifyCompleted();
    public static native void SetRestart(int toSet, int isExiting);

    /**
     * ServerResponse takes both the byte array and an explicit size, so a caller passing part of a
     * buffer must keep iDataSize within the array's length.
     */
    public static native void SetSyncInfo(float fWorldTimeOffset, int iEstimatedTrackId);
    public static native void ServerResponse(byte[] pchServerData, int iDataSize, long lResponseObject);
    public static native void ServerError(int iResponseCode, long lResponseObject);

    public static native void LoadFromPicker(int iRequestType, int iGamerNum, boolean bFileCopySuccess, int[] iUniqueIDList);
    public static native void CancelPicker();
    /**
     * FilePicker calls this with the picked content URI string, but only after it has taken
     * persistable read permission on that URI.
     */
    public static native void FilePicked(String uri);
    /**
     * FilePicker calls this when a picker result is not RESULT_OK or carries no data, and also
     * when an export copy throws.
     */
    public static native void CancelFilePicker();

    public static native void fbSetLoginState(int iState);
    public static native void fbDidLogout();
    public static native void fbDidLogin();
    public static native void fbSetUserInfo(String stUsername, String stProfilePictureURL);
    public static native void fbDidNotLogin();

    public static native void SetDeviceRotation(int iRotation);

    /**
     * DeepLinkActivity passes the launching intent's full data URI string, and only when that
     * intent carries a URI.
     */
    public static native void OnDeepLinkAndroid(String stDeepLink);
    public static native void PushNotificationSetAction(String stDeepLink);

    public static native void DeviceTweaks(int button, int state);
    public static native void ExperiaZhack();

    public static native void AdMobNotifyAdLoaded(int iPos);
    public static native void AdMobNotifyAdFinished(int iPos);
    public static native void AdMobNotifyAdFailed(int iError);

    public static native void AdMobNotifyRewardAdLoaded(int iPos);
    public static native void AdMobNotifyRewardAdFinished(int iPos);
    public static native void AdMobNotifyRewardAdFailed();
    public static native void AdMobNotifyRewardAdRewarded();

    public static native void AdConsentAdCallback();

    public static native void IAPCheckSuccess(int BaseGameID, int ProductID, int Entitled, int Title,
                                              int Content, long RandomNumber);
    public static native void IAPCheckFail(long RandomNumber);
    public static native void setRenewProductId(String sku);

    public static native void KeyboardExecuteOnStartEditingCallback();
    public static native void KeyboardMultipleExecuteOnStartEditingCallback();
    public static native void KeyboardExecuteOnEndEditingCallback();
    public static native void KeyboardMultipleExecuteOnEndEditingCallback();
    public static native void KeyboardExecuteOnChangeCallback();
    public static native void KeyboardMultipleExecuteOnChangeCallback();

    public static native void OnGoogleSignInOnConnection(int result, String account, String playerId);
    public static native void OnGooglePlayServicesOnConnection(int result, String account, String playerId);
    public static native void OnGooglePlayServicesSaveFileComplete(boolean success, String achievementName);
    public static native void OnGooglePlayServicesReadFileComplete(byte[] data, String achievementName);

    public static native void EveryplayReadyForRecording(int iValue);
    public static native void EveryplayStartRecordingCallback();
    public static native void EveryplayFinishedRecordingCallback();
    public static native void EveryplayHiddenCallback();

    public static native void SetMemoryLimits(int gb);

    public static native void SetNotchIsThere(boolean val);

    public static native void SetNotification(String title, String message);
    public static native void SetNotificationWhenGameIsActive(String title, String message);

    public static native void initLowLatencySound(boolean isDrumKit, int inSampleRate, int inFramesPerBuffer);

    //Kamcord
    public static native void initKamcord(Activity _iActivityMask);
    public static native void listenerKamcordCallback();

    public static native void OnScreenRecordingStarted();
    public static native void OnScreenRecordingStopped(int numMissedFrames);
    public static native void OnScreenRecordingProcessingComplete();
    /**
     * Parameters run top, bottom, left, right, which differs from the left, top, right, bottom
     * order of android.graphics.Rect, so check the order when passing inset values.
     */
    public static native void SetSafeAreaOffsets(int iTop, int iBottom, int iLeft, int iRight);
    public static native void ResetFrameDelay();
    public static native void SetIsAboveIceCreamSandwich();
}
