/*
 * Runs purchase flows through GoogleMessageHandler and GoogleBillingImpl while no store can be
 * reached, and checks the engine calls that each step makes. Messages go through send, which tags
 * them with the game id and idles the main looper so the handler has run. Store answers are played
 * by calling onPurchasesUpdated directly with built BillingResult and Purchase objects.
 */
package com.velvivia.googleIAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.velvivia.GameTest;
import com.velvivia.googleMessageHandler.GoogleMessageHandler;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

public class PurchasesTest extends GameTest {

    /**
     * Builds an unacknowledged purchase with state 0, token t1, the game's package name and the
     * given product id. The signature text is arbitrary.
     */
    private static Purchase purchase(String productId) throws Exception {
        return new Purchase("{\"orderId\":\"o1\",\"packageName\":\"com.velvivia.trueskate\",\"productId\":\""
                + productId + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t1\","
                + "\"quantity\":1,\"acknowledged\":false}", "signature");
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * arg1 carries GAME_ID_TRUE_STAKE as the game id, and idle() lets the handler run before the
     * caller checks anything.
     */
    private static void send(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = GoogleBillingImpl.GAME_ID_TRUE_STAKE;
        msg.obj = obj;
        GoogleMessageHandler.ApiHandler.sendMessage(msg);
        idle();
    }

    @Test
    public void storeStartsFromTheEnginesMessage() {
        start();
        send(GoogleMessageHandler.initialiseBillingHandler, null);

        assertTrue(engine().contains("initStore(true)"));
        assertTrue(GoogleBillingHelper.IsStoreActive());
    }

    @Test
    public void resumeResetsPurchasesUnlessBackFromAnOutsideActivity() {
        start();
        send(GoogleMessageHandler.initialiseBillingHandler, null);
        controller.pause().resume();
        controller.pause();
        // Clearing the log between pause and resume means only this resume's calls are checked.
        resetEngine();
        controller.resume();
        assertTrue(engine().contains("ResetIAPMessages()"));

        // Opening a website sets stopRestoreAsyncInProgress, so the resume that follows must not
        // send ResetIAPMessages.
        send(GoogleMessageHandler.openWebsiteHandler, "https://example.com");
        controller.pause();
        resetEngine();
        controller.resume();
        assertFalse(engine().contains("ResetIAPMessages()"));
    }

    @Test
    public void purchaseWithNoStoreFails() throws Exception {
        start();
        // Uses a separate GoogleBillingImpl, not the one GoogleBillingHelper holds, and gives it
        // no game id.
        GoogleBillingImpl billing = new GoogleBillingImpl();
        billing.initialize(activity);
        billing.purchase("com.velvivia.trueskate.deck", "inapp");

        // The failure arrives from another thread, so awaitEngine polls for it. The engine gets an
        // empty SKU and -1.
        assertTrue(awaitEngine("purchaseFail(, -1)").contains("purchaseFail(, -1)"));
        // No success call of any kind may appear.
        assertFalse(engine().toString().contains("Success"));
    }

    @Test
    public void purchaseUpdatesReachTheEngine() throws Exception {
        start();
        GoogleBillingImpl billing = new GoogleBillingImpl();
        billing.initialize(activity);

        // Response code 0 is the billing library's OK, so the purchase goes to the engine as a
        // new-flow success with its product, token, package and a trailing 0.
        billing.onPurchasesUpdated(result(0),
                Collections.singletonList(purchase("deck1")));
        assertTrue(engine().contains("purchaseNewFlowSuccess(deck1, t1, com.velvivia.trueskate, 0)"));

        // A non-OK code, here 7, makes the purchase reach the engine as purchaseFail with that
        // code.
        billing.onPurchasesUpdated(result(7), Collections.singletonList(purchase("deck2")));
        assertTrue(engine().contains("purchaseFail(deck2, 7)"));
    }

    @Test
    public void buyingMessagesReachTheStore() throws Exception {
        start();
        send(GoogleMessageHandler.initialiseBillingHandler, null);
        // With no store reachable, both the in-app and the subscription message end in
        // purchaseFail with -1.
        send(GoogleMessageHandler.purchaseInAppBillingHandler, "deck.beta");
        assertTrue(awaitEngine("purchaseFail(, -1)").contains("purchaseFail(, -1)"));

        resetEngine();
        send(GoogleMessageHandler.purchaseSubsBillingHandler, "club.monthly");
        assertTrue(awaitEngine("purchaseFail(, -1)").contains("purchaseFail(, -1)"));
    }

    @Test
    public void aFinishedPurchaseLeavesNothingPending() throws Exception {
        start();
        send(GoogleMessageHandler.initialiseBillingHandler, null);
        send(GoogleMessageHandler.purchaseInAppBillingHandler, "deck.beta");
        awaitEngine("purchaseFail(, -1)");
        // Reads the helper's private impl by reflection, so the test can feed that same object a
        // purchase update.
        Field impl = GoogleBillingHelper.class.getDeclaredField("mBillingImpl");
        impl.setAccessible(true);
        GoogleBillingImpl billing = (GoogleBillingImpl) impl.get(null);
        billing.onPurchasesUpdated(result(0), Collections.singletonList(purchase("deck.beta")));
        // The list is read only once, so the later checks rely on consume changing this same list
        // object.
        Field list = GoogleBillingImpl.class.getDeclaredField("mCurrentPurchaseList");
        list.setAccessible(true);
        List<?> pending = (List<?>) list.get(billing);
        assertEquals(1, pending.size());

        // Consuming removes the entry. A second consume of the same SKU finds nothing, and the
        // list stays empty without an error.
        GoogleBillingHelper.onBillingConsume("deck.beta");
        assertTrue(pending.isEmpty());
        GoogleBillingHelper.onBillingConsume("deck.beta");
        assertTrue(pending.isEmpty());
    }
}
