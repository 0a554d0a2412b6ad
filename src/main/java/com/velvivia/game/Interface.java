/*
 * Keeps the SKU lists used for in-app purchase queries and adds billing, license-check and
 * screen-recording steps to the lifecycle hooks that InterfaceShared calls. One-time SKUs go into
 * two lists, one for type 1 and one for every other type; subscription SKUs go into a third list.
 * All three lists share one lock for additions and copying. On resume, purchases are restored only
 * if the store is active and no stop-restore flag is set, and the license checker runs if it
 * exists. The inventory callbacks and onActivityResultExtra do nothing here.
 */
package com.velvivia.game;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.facebook.Facebook;
import com.velvivia.googleIAP.GoogleBillingHelper;
import com.velvivia.googleIAP.GoogleIAP;
import com.velvivia.googleIAP.IabResult;
import com.velvivia.googleIAP.Inventory;
import com.velvivia.googleLC.GoogleLC;
import com.velvivia.googleMessageHandler.GoogleMessageHandler;
import com.velvivia.screenrecording.RecordService;
import com.velvivia.webviewta.WebViewTA;
import com.velvivia.youtube.YouTube;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Interface extends InterfaceShared {

    private static String currentRestoreSku = null;

    private static ArrayList<String> moreSkus = new ArrayList<String>();
    private static ArrayList<String> newIAPSkus = new ArrayList<String>();
    private static ArrayList<String> newSubscriptionIAPSkus = new ArrayList<String>();

    /**
     * Taken by each add method and by getCopyOfMoreSkus, so these calls do not interleave across
     * the three lists.
     */
    private static ReentrantLock moreSkusLock = new ReentrantLock();

    public static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static void addCurrentRestoreSku(String sku)
    {
        currentRestoreSku = sku;
    }

    /**
     * Only type 1 goes to the new IAP list; any other value, including 0, goes to moreSkus. This
     * method never adds to the subscription list.
     */
    public static void addSkuToInAppList(String sku, int type)
    {
        if(1 == type)
        {
            addSkuToNewIAPList(sku);
        }
        else
        {
            addSkuToList(sku);
        }
    }


    public static void addSkuToList(String sku)
    {
        // The duplicate check is a linear scan under the lock. The early return below still
        // releases the lock through the finally block.
        moreSkusLock.lock();
        try
        {
            for (String checkSku : moreSkus)
            {
                if (checkSku.equals(sku))
                {
                    // no dups
                    return;
                }
            }
            moreSkus.add(sku);
        }
        finally
        {
            moreSkusLock.unlock();
        }
    }

    public static void addSkuToNewIAPList(String sku)
    {
        moreSkusLock.lock();
        try
        {
            for (String checkSku : newIAPSkus)
            {
                if (checkSku.equals(sku))
                {
                    // no dups
                    return;
                }
            }
            newIAPSkus.add(sku);
        }
        finally
        {
            moreSkusLock.unlock();
        }
    }

    public static void addSkuToSubscriptionList(String sku)
    {
        moreSkusLock.lock();
        try
        {
            for (String checkSku : newSubscriptionIAPSkus)
            {
                if (checkSku.equals(sku))
                {
                    // no dups
                    return;
                }
            }
            newSubscriptionIAPSkus.add(sku);
        }
        finally
        {
            moreSkusLock.unlock();
        }
    }

    /**
     * Returns a fresh list that holds moreSkus followed by newIAPSkus. Duplicates are only removed
     * within each list, so a SKU in both lists appears twice: moreSkus [a] and newIAPSkus [a, b]
     * give [a, a, b].
     */
    public static ArrayList<String> getCopyOfMoreSkus()
    {
        ArrayList<String> skusCopy = null;
        moreSkusLock.lock();

        try
        {
            skusCopy = new ArrayList<String>(moreSkus);
            skusCopy.addAll(newIAPSkus);
        }
        finally
        {
            moreSkusLock.unlock();
        }
        return skusCopy;
    }

    /**
     * "inapp" gives a merged copy. Any other string returns the subscription list object itself,
     * not a copy. A null itemType throws NullPointerException.
     */
    static public final List<String> getSkuList(String itemType){
        if(itemType.equals("inapp"))
        {
            return getCopyOfMoreSkus();
        }

        return newSubscriptionIAPSkus;
    }

    /**
     * True for SKUs in the type 1 list or the subscription list. SKUs that are only in moreSkus
     * give false.
     */
    public static boolean isInNewIAPList(String sku)
    {
        if (newIAPSkus.contains(sku) == true)
        {
            return true;
        }
        if (newSubscriptionIAPSkus.contains(sku) == true)
        {
            return true;
        }

        return false;
    }
    
    public static boolean isSubscription(String sku)
    {
        for (String subscription : newSubscriptionIAPSkus)
        {
            if (subscription.equals(sku) == true)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Reached from InterfaceShared.initialise, after the user agent is set.
     */
    public static void initialiseExtra(Context context) {
        GoogleLC.initialise(context);
    }

    public static void onPauseExtra()
    {
        RecordService.onPause();
    }

    /**
     * Runs on every resume. If any of the four flags is set, all are cleared and nothing else
     * happens for billing. Otherwise the IAP messages are reset before restoreIAPHandler is posted.
     */
    public static void onResumeExtra()
    {
        if(GoogleBillingHelper.IsStoreActive())
        {
            // Don't check when returning from google store
            if(true == Facebook.stopRestoreAsyncInProgress || true == YouTube.stopRestoreAsyncInProgress || true == WebViewTA.stopRestoreAsyncInProgress || true == GoogleIAP.stopRestoreAsyncInProgress)
            {
                // All four flags are cleared even if only one was set, so the next resume goes
                // back to restoring purchases.
                Facebook.stopRestoreAsyncInProgress = false;
                YouTube.stopRestoreAsyncInProgress = false;
                WebViewTA.stopRestoreAsyncInProgress = false;
                GoogleIAP.stopRestoreAsyncInProgress = false;
            }
            else
            {
                VelviviaLib.ResetIAPMessages();
                // sendMessage only queues the message, so the restore runs later on the handler's
                // thread, not inside this call.
                Message msg = new Message();
                msg.what = GoogleMessageHandler.restoreIAPHandler;
                GoogleMessageHandler.ApiHandler.sendMessage(msg);
            }
        }

        // The checker exists only between GoogleLC setup and onDestroy, so the license check is
        // repeated on every resume in that span.
        if(null != GoogleLC.mChecker)
        {
            GoogleLC.mChecker.checkAccess(GoogleLC.mLicenseCheckerCallback);
        }
        RecordService.onResume();
    }

    /**
     * The inventory callbacks are empty, so no query result is acted on here.
     */
    public static void onQueryInventoryFinished(IabResult result, Inventory inventory)
    {
    }

    public static void onQueryInventoryFinishedNewFlow(IabResult result, Inventory inventory)
    {
    }

    public static void onQueryInventoryConsume(IabResult result, Inventory inventory)
    {

    }


    /**
     * Returns false for every request code.
     */
    public boolean onActivityResultExtra(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public void onDestroy()
    {
        if(null != GoogleLC.mChecker){
            // The field is cleared after destruction so that onResumeExtra skips the license check
            // from then on.
            GoogleLC.mChecker.onDestroy();
            GoogleLC.mChecker = null;
        }
    }

}
