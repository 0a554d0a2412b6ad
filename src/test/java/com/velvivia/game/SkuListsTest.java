/*
 * Checks Interface's static SKU lists. Adding a SKU twice keeps one entry, and in-app SKUs keep
 * the order they were added in. The number given with an in-app SKU affects whether isInNewIAPList
 * counts it as new, while a subscription counts as new without one.
 */
package com.velvivia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class SkuListsTest {

    @Test
    public void skusAreSortedIntoTheirListsWithoutDuplicates() {
        Interface.addSkuToInAppList("old.a", 0);
        // The repeat add still leaves a single old.a, and giving 2 this time does not make it new.
        Interface.addSkuToInAppList("old.a", 2);
        Interface.addSkuToInAppList("new.a", 1);
        Interface.addSkuToInAppList("new.a", 1);
        Interface.addSkuToSubscriptionList("sub.a");
        Interface.addSkuToSubscriptionList("sub.a");

        assertEquals(Arrays.asList("old.a", "new.a"), Interface.getSkuList("inapp"));
        assertEquals(Arrays.asList("sub.a"), Interface.getSkuList("subs"));

        assertFalse(Interface.isInNewIAPList("old.a"));
        assertTrue(Interface.isInNewIAPList("new.a"));
        // A subscription SKU counts as new even though no flag was given for it.
        assertTrue(Interface.isInNewIAPList("sub.a"));
        assertTrue(Interface.isSubscription("sub.a"));
        assertFalse(Interface.isSubscription("new.a"));
    }
}
