/*
 * Stand-in for the game's native engine (libvelvivia), which is not rebuilt: a Robolectric shadow
 * of VelviviaLib, so that the library is never loaded. Each native that the Java code calls is
 * recorded in order with its arguments and printed as one line; those that answer return the
 * plain defaults below, which a test may set. Natives that nothing calls fall to Robolectric,
 * which returns 0, false or null.
 */
package com.velvivia.cLib;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(VelviviaLib.class)
public class ShadowVelviviaLib {
    /** Every call so far, each as "Name(arg, ...)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static boolean externalScreenEnabled;
    public static boolean gameVisible;
    public static boolean displayAdded;
    public static int boardType;
    public static int wordType;

    /** Robolectric keeps this state between tests: call this first. */
    public static void reset() {
        calls.clear();
        externalScreenEnabled = false;
        gameVisible = false;
        displayAdded = false;
        boardType = 0;
        wordType = 0;
    }

    private static void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) line.append(", ");
            Object arg = args[i];
            line.append(arg instanceof int[] ? "int[" + ((int[]) arg).length + "]" : String.valueOf(arg));
        }
        String call = line.append(')').toString();
        calls.add(call);
        System.out.println("engine: " + call);
    }

    @Implementation
    protected static void InitialiseCppSystem() {
        record("InitialiseCppSystem");
    }

    @Implementation
    protected static void SetOSScreenSize(int x, int y) {
        record("SetOSScreenSize", x, y);
    }

    @Implementation
    protected static void Render() {
        record("Render");
    }

    @Implementation
    protected static void OnWakeUp() {
        record("OnWakeUp");
    }

    @Implementation
    protected static void OnPutToSleep() {
        record("OnPutToSleep");
    }

    @Implementation
    protected static void ResetFrameDelay() {
        record("ResetFrameDelay");
    }

    @Implementation
    protected static void SetRestart(int toSet, int isExiting) {
        record("SetRestart", toSet, isExiting);
    }

    @Implementation
    protected static void SetRecordSurface(Surface surface) {
        record("SetRecordSurface", surface);
    }

    @Implementation
    protected static boolean DisplayAdded(long lDisplayID, Surface surface) {
        record("DisplayAdded", lDisplayID, surface);
        return displayAdded;
    }

    @Implementation
    protected static void DisplayRemoved(int lDisplayID) {
        record("DisplayRemoved", lDisplayID);
    }

    @Implementation
    protected static boolean IsExternalScreenEnabled() {
        record("IsExternalScreenEnabled");
        return externalScreenEnabled;
    }

    @Implementation
    protected static boolean IsGameVisible() {
        record("IsGameVisible");
        return gameVisible;
    }

    @Implementation
    protected static int GetBoardType() {
        record("GetBoardType");
        return boardType;
    }

    @Implementation
    protected static int GetWordType() {
        record("GetWordType");
        return wordType;
    }

    @Implementation
    protected static void StartupOptionsSetValue(int type, boolean enabled) {
        record("StartupOptionsSetValue", type, enabled);
    }

    @Implementation
    protected static void StartupOptionsSave() {
        record("StartupOptionsSave");
    }

    @Implementation
    protected static void StartupOptionsAfterClose() {
        record("StartupOptionsAfterClose");
    }

    @Implementation
    protected static void initStore(boolean OK) {
        record("initStore", OK);
    }

    @Implementation
    protected static void updateSku(String Sku, String Desc, String Price, String Currency, int PriceMicros, boolean OK) {
        record("updateSku", Sku, Desc, Price, Currency, PriceMicros, OK);
    }

    @Implementation
    protected static void verifyNewFlow(String PurchaseToken, String Sku, String PublicKey, int iTypeAndState) {
        record("verifyNewFlow", PurchaseToken, Sku, PublicKey, iTypeAndState);
    }

    @Implementation
    protected static void populateStore(String SkuData, String PendingPurchases, String StoredPurchases, String Currency) {
        record("populateStore", SkuData, PendingPurchases, StoredPurchases, Currency);
    }

    @Implementation
    protected static void billingVerifyReceipt(String Sku, String Price, String Currency, int iPricePence) {
        record("billingVerifyReceipt", Sku, Price, Currency, iPricePence);
    }

    @Implementation
    protected static void billingPurchaseSuccess(String Sku, String Price, String Currency, int iPricePence) {
        record("billingPurchaseSuccess", Sku, Price, Currency, iPricePence);
    }

    @Implementation
    protected static void purchaseNewFlowSuccess(String Sku, String Price, String Currency, int iPricePence) {
        record("purchaseNewFlowSuccess", Sku, Price, Currency, iPricePence);
    }

    @Implementation
    protected static void purchaseFail(String Sku, int error) {
        record("purchaseFail", Sku, error);
    }

    @Implementation
    protected static void billingNothingToRestore() {
        record("billingNothingToRestore");
    }

    @Implementation
    protected static void allPurchaseReceiptsProcessed() {
        record("allPurchaseReceiptsProcessed");
    }

    @Implementation
    protected static void billingSetSubscriptionPurchaseCount(int iCount) {
        record("billingSetSubscriptionPurchaseCount", iCount);
    }

    @Implementation
    protected static void VerifyCompleted() {
        record("VerifyCompleted");
    }

    @Implementation
    protected static void ResetIAPMessages() {
        record("ResetIAPMessages");
    }

    @Implementation
    protected static void LoadFromPicker(int iRequestType, int iGamerNum, boolean bFileCopySuccess, int[] iUniqueIDList) {
        record("LoadFromPicker", iRequestType, iGamerNum, bFileCopySuccess, iUniqueIDList);
    }

    @Implementation
    protected static void CancelPicker() {
        record("CancelPicker");
    }

    @Implementation
    protected static void FilePicked(String uri) {
        record("FilePicked", uri);
    }

    @Implementation
    protected static void CancelFilePicker() {
        record("CancelFilePicker");
    }

    @Implementation
    protected static void OnDeepLinkAndroid(String stDeepLink) {
        record("OnDeepLinkAndroid", stDeepLink);
    }

    @Implementation
    protected static void PushNotificationSetAction(String stDeepLink) {
        record("PushNotificationSetAction", stDeepLink);
    }

    @Implementation
    protected static void OnGoogleSignInOnConnection(int result, String account, String playerId) {
        record("OnGoogleSignInOnConnection", result, account, playerId);
    }

    @Implementation
    protected static void SetNotificationWhenGameIsActive(String title, String message) {
        record("SetNotificationWhenGameIsActive", title, message);
    }

    @Implementation
    protected static void OnScreenRecordingStarted() {
        record("OnScreenRecordingStarted");
    }

    @Implementation
    protected static void OnScreenRecordingStopped(int numMissedFrames) {
        record("OnScreenRecordingStopped", numMissedFrames);
    }

    @Implementation
    protected static void OnScreenRecordingProcessingComplete() {
        record("OnScreenRecordingProcessingComplete");
    }
}
