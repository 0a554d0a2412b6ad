package com.velvivia.googleIAP;

import android.content.Context;

/**
 * Static entry points over the one GoogleBillingImpl, which init creates.
 */
public class GoogleBillingHelper
{
    private static GoogleBillingImpl mBillingImpl = null;

    public static void init(Context context, int gameId)
    {
        mBillingImpl = new GoogleBillingImpl();
        mBillingImpl.setGameId(gameId);
        mBillingImpl.initialize(context);
    }

    /**
     * False until init has created a client and that client is active.
     */
    public static boolean IsStoreActive()
    {
        return mBillingImpl != null && mBillingImpl.isActive();
    }

    public static void onBillingQuerySkuDetails()
    {
        mBillingImpl.querySkus();
    }

    public static void onQueryPurchases()
    {
        mBillingImpl.queryPurchases(false);
    }

    /**
     * A restore verifies every purchase again.
     */
    public static void onBillingRestorePurchases()
    {
        mBillingImpl.queryPurchases(true);
    }

    /**
     * type is "inapp" or "subs".
     */
    public static void onBillingPurchase(String sku, String type)
    {
        mBillingImpl.purchase(sku, type);
    }

    public static void onBillingUpgrade(String upgradeToSku, String upgradeFromSku)
    {
        mBillingImpl.upgrade(upgradeToSku, upgradeFromSku);
    }

    /**
     * Acknowledges or consumes the last purchase of sku, once the engine has granted it.
     */
    public static void onBillingConsume(String sku)
    {
        mBillingImpl.consumeLastPurchase(sku);
    }

    public static void onBillingConsumeAll()
    {
        mBillingImpl.consumeAllPurchases();
    }

    public static void onBillingQueryOnePurchase(String sku)
    {
        mBillingImpl.queryOnePurchase(sku);
    }
}
