/*
 * Wraps the Play Billing client for a game: it connects, fetches product details to fill the
 * store, restores and verifies owned purchases, launches purchase and subscription-upgrade flows,
 * and acknowledges or consumes purchases. Product-detail queries from querySkus, purchase and
 * upgrade all arrive in onProductDetailsResponse, which either populates the store or launches
 * billing, and then chains into queryPurchases. Purchase results arrive in onPurchasesUpdated,
 * which records each purchase in two parallel lists that consumeLastPurchase and
 * consumeAllPurchases later drain. The mIsPurchasing flag and the nQueryingPurchases counter stop
 * queries from overlapping a purchase or each other, and mGameId selects which VelviviaLib
 * verification calls are made.
 */
package com.velvivia.googleIAP;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GoogleBillingImpl implements PurchasesUpdatedListener, ProductDetailsResponseListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {
	/**
	 * Created in initialize; every other method assumes initialize has already run.
	 */
	private BillingClient mBillingClient;
	private Context mContext;
	/**
	 * Set to true when setup finishes and to false when the service disconnects; isActive reports
	 * it, and nothing here reconnects.
	 */
	private boolean mActive = false;
	/**
	 * Kept parallel to mCurrentTypeList: index i in one list belongs with index i in the other, so
	 * adds and removes happen in pairs. The type string ("inapp" or "subs") later decides between
	 * acknowledge and consume.
	 */
	private List<Purchase> mCurrentPurchaseList = new ArrayList<Purchase>();
	private List<String>mCurrentTypeList = new ArrayList<String>();
	/**
	 * The product type passed to purchase or upgrade; onPurchasesUpdated stores it as the type of
	 * every purchase it receives.
	 */
	private String mCurrentType;
	private String mCurrentSku;
	private String mUpgradeFromSku;
	/**
	 * True from purchase or upgrade until a consume or acknowledge response, or a failure path,
	 * clears it. While it is true, querySkus, queryOnePurchase and queryPurchases return at once,
	 * and onProductDetailsResponse launches a flow instead of filling the store.
	 */
	private boolean mIsPurchasing = false;
	private boolean mIsUpgrade = false;
    /**
     * Cleared in onProductDetailsResponse or in its upgrade callback; nothing in this class sets
     * it to true.
     */
    public static boolean inventoryAsyncInProgress;
	/**
	 * Static references to this object, set in initialize, used as acknowledge and consume
	 * callbacks from inside anonymous listeners.
	 */
	private static ConsumeResponseListener consumeResponseListener;
	private static AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
	 /**
	  * Counts queryPurchasesAsync calls in flight: each query increments it before it is issued
	  * and its callback decrements it, so queryPurchases leaves it at 2 until both answers arrive.
	  * While it is above zero, new restore requests are dropped.
	  */
	 public static int nQueryingPurchases = 0;
	 /**
	  * Shared by the restore callbacks to decide whether billingNothingToRestore is reported.
	  */
	 private boolean bSomethingToRestore = false;
	 private int mActiveSubscriptionPurchaseCount = 0;
	 public static final int GAME_ID_TRUE_STAKE = 0;
	 public static final int GAME_ID_JCS2 = 1;
	 public static final int GAME_ID_TRUE_SURF = 2;
	 /**
	  * Defaults to GAME_ID_TRUE_STAKE and changes only through setGameId.
	  */
	 private int mGameId = GAME_ID_TRUE_STAKE;
	 /**
	  * Product ids already sent for verification as acknowledged TRUE_STAKE purchases, so repeat
	  * restores skip them; queryPurchases(true) clears it.
	  */
	 private List<String> mCurrentVerifiedList = new ArrayList<String>();
	 
	 /**
	  * Builds the client with pending one-time purchases enabled and this object as the purchase
	  * listener, then starts connecting. Product queries work only after the asynchronous setup
	  * callback has run.
	  */
	 public void initialize(Context context) {
		 mContext = context;
		 
		 mBillingClient = BillingClient.newBuilder(context)
				 .enablePendingPurchases(PendingPurchasesParams.newBuilder()
						 .enableOneTimeProducts()
						 .build())
				 .setListener(this).build();
		 
		 mBillingClient.startConnection(new BillingClientStateListener() {
			 @Override
			 public void onBillingSetupFinished(BillingResult billingResult) {
				 mActive = true;
				 VelviviaLib.initStore(true);
				 // mGameId is read here, so setGameId must be called before setup completes;
				 // otherwise the default TRUE_STAKE decides, and products are not fetched
				 // automatically.
				 if(mGameId != GAME_ID_TRUE_STAKE) {
					 querySkus();
				 }
			 }
			 
			 @Override
			 public void onBillingServiceDisconnected() {
				 mActive = false;
			 }
		 });
		 acknowledgePurchaseResponseListener = this;
		 consumeResponseListener = this;
	}
	
	public boolean isActive() {
		return mActive;
	}
	
	public boolean isInventoryAsyncInProgress() {
		return inventoryAsyncInProgress;
	}
	
	/**
	 * Issues up to two detail queries, one for in-app ids and one for subscription ids from
	 * Interface.getSkuList; a type with zero ids sends no query. Each answer comes back separately
	 * to onProductDetailsResponse.
	 */
	public void querySkus() {
		if(mIsPurchasing) {
			return;
		}
		
		// Clearing the upgrade flag lets the end of onProductDetailsResponse run queryPurchases
		// once the store is filled.
		mIsUpgrade = false;
		QueryProductDetailsParams queryProductDetailsParams;
		//Get the SKUs for Inapps first
		List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
		List<String> productIdList = Interface.getSkuList("inapp");
		int nSkus = productIdList.size();
		if(nSkus > 0) {
			for(int index = 0; index < nSkus; index++) {
				skuList.add(QueryProductDetailsParams.Product.newBuilder()
						.setProductId (productIdList.get(index))
						.setProductType(BillingClient.ProductType.INAPP)
						.build());
			}
			
			queryProductDetailsParams =
					QueryProductDetailsParams.newBuilder()
						.setProductList(skuList)
						.build();
			mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
		}
		//Now Subscriptions
		productIdList = Interface.getSkuList("subs");
		nSkus = productIdList.size();
		if(nSkus > 0) {
			// Removes the in-app entries, so the second query lists only subscription products.
			skuList.clear();
			for(int index = 0; index < nSkus; index++) {
				skuList.add(QueryProductDetailsParams.Product.newBuilder()
						.setProductId (productIdList.get(index))
						.setProductType(BillingClient.ProductType.SUBS)
						.build());
			}
			
			queryProductDetailsParams =
					QueryProductDetailsParams.newBuilder()
						.setProductList(skuList)
						.build();
			mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
		}
	}
	
	/**
	 * Restores a single product: it asks for all purchases of that product's type, keeps those
	 * whose products include the id, records them in the parallel lists and sends them for
	 * verification. If nothing was sent, billingNothingToRestore is reported.
	 */
	public void queryOnePurchase(String productIdToQuery) {
		if(nQueryingPurchases > 0 || mIsPurchasing) {
			return;
		}
		
		nQueryingPurchases++;
		bSomethingToRestore = false;
		if(Interface.isSubscription(productIdToQuery)) {
			PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
				@Override
				public void onQueryPurchasesResponse(BillingResult responseBillingResult, List<Purchase> purchaseList) {
					// A subscription counts if it is PURCHASED, whether acknowledged or not,
					// unlike the in-app branch below.
					if(purchaseList != null && purchaseList.size() > 0) {
						for(Purchase purchase : purchaseList) {
							if (purchase.getProducts().contains(productIdToQuery)){
								if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
									mCurrentPurchaseList.add(purchase);
									mCurrentTypeList.add("subs");
									bSomethingToRestore = true;
									if(mGameId == GAME_ID_TRUE_STAKE) {
										VelviviaLib.verifyNewFlow(productIdToQuery, purchase.getPurchaseToken(), purchase.getPackageName(),0);	
									} else {
										VelviviaLib.billingVerifyReceipt(productIdToQuery, purchase.getPurchaseToken(), purchase.getPackageName(),0);
									}	
								}
							}
						}
					}
					nQueryingPurchases--;
					if (!bSomethingToRestore){
						VelviviaLib.billingNothingToRestore();
					}

				}
			};
			mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), purchasesResponseListener);
		} else {
			PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
				@Override
				public void onQueryPurchasesResponse(BillingResult responseBillingResult, List<Purchase> purchaseList) {
					if(purchaseList != null && purchaseList.size() > 0) {
						for(Purchase purchase : purchaseList) {
							if (purchase.getProducts().contains(productIdToQuery)){
								if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
									// Only unacknowledged in-app purchases are restored here;
									// acknowledged ones are skipped.
									if(!purchase.isAcknowledged()) {
										mCurrentPurchaseList.add(purchase);
										mCurrentTypeList.add("inapp");
										if(mGameId == GAME_ID_TRUE_STAKE) {
											try {
												// TRUE_STAKE sends the original JSON and a
												// URL-encoded signature instead of the token and
												// package. For example, a signature ending "ab+c/="
												// is sent as "ab%2Bc%2F%3D". If encoding throws, the
												// flag stays false and nothing is sent.
												VelviviaLib.verifyNewFlow(productIdToQuery,purchase.getOriginalJson() ,URLEncoder.encode(purchase.getSignature(), "UTF-8"),0);
												bSomethingToRestore = true;
											} catch (UnsupportedEncodingException uee) {

											}
										} else {
											VelviviaLib.billingVerifyReceipt(productIdToQuery, purchase.getPurchaseToken(), purchase.getPackageName(),0);
											bSomethingToRestore = true;
										}	
									}
								}
							}
						}
					}
					nQueryingPurchases--;
					if (!bSomethingToRestore){
						VelviviaLib.billingNothingToRestore();
					}

				}
			};
			
			mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), purchasesResponseListener);
		}
	}
	
	
	/**
	 * Restores everything with two concurrent queries, in-app and subscriptions, each raising
	 * nQueryingPurchases before it starts.
	 */
	public void queryPurchases(boolean bReverifyEverything) {
		if(nQueryingPurchases > 0 || mIsPurchasing) {
			return;
		}
		
		if(bReverifyEverything) {
			mCurrentVerifiedList.clear();
		}

		bSomethingToRestore = false;
		nQueryingPurchases++;
		PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult responseBillingResult, List<Purchase> purchaseList) {
				if(purchaseList != null && purchaseList.size() > 0) {
					for(Purchase purchase : purchaseList) {
						if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
							// Acknowledged in-app purchases are re-verified only for TRUE_STAKE;
							// other games skip them.
							if(purchase.isAcknowledged()) {
								if(mGameId != GAME_ID_TRUE_STAKE) {
									continue;
								}
								// Deduplication uses only the first product id. For example, a
								// second acknowledged purchase of "gold" is skipped until
								// mCurrentVerifiedList is cleared.
								String productId = purchase.getProducts().get(0);
								if(mCurrentVerifiedList.contains(productId)) {
									continue;
								} else {
									mCurrentVerifiedList.add(productId);
								}
								// Products outside the new IAP list send the token and package;
								// products inside it send the original JSON and the encoded
								// signature.
								if(!Interface.isInNewIAPList(productId)) {
									VelviviaLib.verifyNewFlow(purchase.getProducts().get(0), purchase.getPurchaseToken(), purchase.getPackageName(),0);
								} else {
									try {
										VelviviaLib.verifyNewFlow(purchase.getProducts().get(0), purchase.getOriginalJson(), URLEncoder.encode(purchase.getSignature(), "UTF-8"),0);
									} catch (UnsupportedEncodingException uee) {

									}
								}
							} else {
								List<String> productList = purchase.getProducts();
								// Other games record the unacknowledged purchase under "inapp" and
								// send it for receipt verification; a later consumeLastPurchase
								// consumes it.
								if(mGameId != GAME_ID_TRUE_STAKE) {
									mCurrentPurchaseList.add(purchase);
									mCurrentTypeList.add("inapp");
									VelviviaLib.billingVerifyReceipt(productList.get(0), purchase.getPurchaseToken(), purchase.getPackageName(),0);
									bSomethingToRestore = true;
								} else {
									String productIdentifier = productList.get(0);
									boolean bInNewIAPList = Interface.isInNewIAPList(productIdentifier);
									final Purchase myPurchase = purchase;
									
									if(!bInNewIAPList) {
										// TRUE_STAKE products outside the new list are checked
										// with Security.verifyPurchase against
										// Interface.base64EncodedPublicKey and acknowledged
										// directly. They are never added to mCurrentPurchaseList,
										// and a failed check leaves the purchase untouched.
										boolean bValidSignature = Security.verifyPurchase(Interface.base64EncodedPublicKey, purchase.getOriginalJson(), purchase.getSignature());
										if(bValidSignature) {
											bSomethingToRestore = true;
											//Purchases outside the new IAP list are acknowledged after a local signature check
											AcknowledgePurchaseParams acknowledgePurchaseParams =
													AcknowledgePurchaseParams.newBuilder()
														.setPurchaseToken(myPurchase.getPurchaseToken())
														.build();
											mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
										}
									} else {
										try {
											VelviviaLib.verifyNewFlow(productIdentifier, purchase.getOriginalJson(), URLEncoder.encode(purchase.getSignature(), "UTF-8"),0);
											bSomethingToRestore = true;
										} catch (UnsupportedEncodingException uee) {

										}
									}
								}
							}
						}
					}
				}
				nQueryingPurchases--;
				// For TRUE_STAKE this callback always reports allPurchaseReceiptsProcessed, even
				// when the list is empty or null.
				if(mGameId == GAME_ID_TRUE_STAKE) {
					VelviviaLib.allPurchaseReceiptsProcessed();
				}
			}
		};
		mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), purchasesResponseListener);
		
		
		// Reset before the subscription query; its callback reports the final count.
		mActiveSubscriptionPurchaseCount = 0;
		nQueryingPurchases++;
		PurchasesResponseListener purchasesResponseListenerSubs = new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult responseBillingResult, List<Purchase> purchaseList) {
				if(purchaseList != null && purchaseList.size() > 0) {
					for(Purchase purchase : purchaseList) {
						if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
							// Only auto-renewing subscriptions are restored and counted. For
							// example, two renewing subscriptions and one cancelled but still
							// PURCHASED one give a count of 2.
							if(purchase.isAutoRenewing()) {
								mCurrentPurchaseList.add(purchase);
								mCurrentTypeList.add("subs");
								bSomethingToRestore = true;
								mActiveSubscriptionPurchaseCount++;
								List<String> productList = purchase.getProducts();
								if(mGameId == GAME_ID_TRUE_STAKE) {
									VelviviaLib.verifyNewFlow(productList.get(0), purchase.getPurchaseToken(), purchase.getPackageName(),0);
								} else {
									VelviviaLib.billingVerifyReceipt(productList.get(0), purchase.getPurchaseToken(), purchase.getPackageName(),0);
								}
							}
						}
					}	
				}
				// bSomethingToRestore is shared with the in-app callback, so in-app findings count
				// here only if that callback has already run.
				if (!bSomethingToRestore) {
					VelviviaLib.billingNothingToRestore();
				}
				VelviviaLib.billingSetSubscriptionPurchaseCount(mActiveSubscriptionPurchaseCount);
				nQueryingPurchases--;
			}
		};
		mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), purchasesResponseListenerSubs);
	}
	
	/**
	 * Scans the recorded purchases for the first one whose products contain productId. If it is
	 * PURCHASED, an unacknowledged subscription is acknowledged, a TRUE_STAKE in-app item outside
	 * the new list is acknowledged, and any other in-app item is consumed; the entry is then
	 * removed from both lists. If the first match is not PURCHASED, the search stops and nothing
	 * changes; if there is no match, nothing happens.
	 */
	public void consumeLastPurchase(String productId) {
		
		Purchase purchase;
		for(int index =0; index < mCurrentPurchaseList.size(); index++) {
			purchase = mCurrentPurchaseList.get(index);
			List<String>purchaseList = purchase.getProducts();
			
			if(purchase != null && purchaseList != null && purchaseList.contains(productId)) {
				if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					if(mCurrentTypeList.get(index).equals("subs")) {
						if(!purchase.isAcknowledged()) {
							AcknowledgePurchaseParams acknowledgePurchaseParams =
									AcknowledgePurchaseParams.newBuilder()
											.setPurchaseToken(purchase.getPurchaseToken())
											.build();
							// The acknowledge or consume answer arrives in
							// onAcknowledgePurchaseResponse or onConsumeResponse, which clear
							// mIsPurchasing.
							mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
						}
					} else {
						String purchaseToken = purchase.getPurchaseToken();
						if(mGameId == GAME_ID_TRUE_STAKE && !Interface.isInNewIAPList(productId)) {
							AcknowledgePurchaseParams acknowledgePurchaseParams =
									AcknowledgePurchaseParams.newBuilder()
											.setPurchaseToken(purchase.getPurchaseToken())
											.build();
							mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
						} else {
							ConsumeParams consumeParams = ConsumeParams.newBuilder()
									.setPurchaseToken(purchaseToken)
									.build();
							mBillingClient.consumeAsync(consumeParams, this);
						}
					}
					// Removed at once, before the asynchronous answer, and from both lists at the
					// same index so they stay aligned.
					mCurrentPurchaseList.remove(index);
					mCurrentTypeList.remove(index);
					return;
				}
				break;
			}
		}
		return;
	}
	
	
	/**
	 * Applies the same acknowledge-or-consume rule as consumeLastPurchase, but to the first
	 * non-null recorded purchase whatever its product. It returns after handling a PURCHASED
	 * entry, and a non-PURCHASED first entry stops the loop, so each call handles at most one
	 * entry. For example, three PURCHASED entries take three calls to empty the list.
	 */
	public void consumeAllPurchases() {
		Purchase purchase;
		for(int index =0; index < mCurrentPurchaseList.size(); index++) {
			purchase = mCurrentPurchaseList.get(index);
			if(purchase != null) {
				if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					if(mCurrentTypeList.get(index).equals("subs")) {
						if(!purchase.isAcknowledged()) {
							AcknowledgePurchaseParams acknowledgePurchaseParams =
									AcknowledgePurchaseParams.newBuilder()
											.setPurchaseToken(purchase.getPurchaseToken())
											.build();
							mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
						}
					} else {
						String purchaseToken = purchase.getPurchaseToken();
						// Membership in the new IAP list is judged by the first product id.
						if(mGameId == GAME_ID_TRUE_STAKE && !Interface.isInNewIAPList(purchase.getProducts().get(0))) {
							AcknowledgePurchaseParams acknowledgePurchaseParams =
									AcknowledgePurchaseParams.newBuilder()
											.setPurchaseToken(purchase.getPurchaseToken())
											.build();
							mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
						} else {
							ConsumeParams consumeParams = ConsumeParams.newBuilder()
									.setPurchaseToken(purchaseToken)
									.build();
							mBillingClient.consumeAsync(consumeParams, this);
						}
					}
					mCurrentPurchaseList.remove(index);
					mCurrentTypeList.remove(index);
					return;
				}
				break;
			}
		}
		return;
	}
	
	/**
	 * Only clears the purchasing flag; the result code is not examined.
	 */
	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		mIsPurchasing = false;
	}
	
	/**
	 * Likewise only clears the purchasing flag, whatever the result.
	 */
	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
		mIsPurchasing = false;
	}
	
	/**
	 * Called by the client with the outcome of launchBillingFlow; response code 0 is
	 * BillingResponseCode.OK.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		@BillingClient.BillingResponseCode int responseCode = billingResult.getResponseCode();
		if (responseCode == 0) {
			if(purchases != null) {
				for(Purchase purchase : purchases) {
					List<String> productIdList = purchase.getProducts();
					String productId = productIdList.get(0);
					
					if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						// Each purchased item is recorded with mCurrentType, the type from the
						// last purchase or upgrade call, and reported. mIsPurchasing stays true
						// until the item is consumed or acknowledged.
						mCurrentPurchaseList.add(purchase);
						mCurrentTypeList.add(mCurrentType);
						if(mGameId == GAME_ID_TRUE_STAKE) {
							if (Interface.isInNewIAPList(productIdList.get(0))) {
								if (Interface.isSubscription(productId)) {
									// A subscription in the new list sets the subscription count
									// to 1 before success is reported.
									VelviviaLib.billingSetSubscriptionPurchaseCount(1);
									VelviviaLib.purchaseNewFlowSuccess(productId, purchase.getPurchaseToken(), purchase.getPackageName(),0);
								} else {
									VelviviaLib.purchaseNewFlowSuccess(productId, purchase.getPurchaseToken(), purchase.getPackageName(),0);
								}
							} else {
								VelviviaLib.purchaseNewFlowSuccess(productId, purchase.getPurchaseToken(), purchase.getPackageName(),0);
							}
						} else {
							VelviviaLib.billingPurchaseSuccess(productId, purchase.getPurchaseToken(), purchase.getPackageName(),0);
						}
					} else {
						// A non-PURCHASED state under OK, such as PENDING, is reported as a
						// failure with the requested sku and code 0.
						VelviviaLib.purchaseFail(mCurrentSku, responseCode);
						mIsPurchasing = false;
					}
				}
			} else {
				// OK with no purchase list: only games other than TRUE_STAKE are told of a
				// failure, but all games clear the flag and the sku.
				if(mGameId != GAME_ID_TRUE_STAKE) {
					VelviviaLib.purchaseFail(mCurrentSku, responseCode);
				}
				mIsPurchasing = false;
				mCurrentSku = "";
				return;
			}
		} else {
			// On an error code, each returned purchase fails under its own first product id, or
			// under the requested sku if the list is null.
			if(purchases != null) {
				for(Purchase purchase : purchases) {
					List<String> productIdList = purchase.getProducts();
					String productId = productIdList.get(0);
					VelviviaLib.purchaseFail(productId, responseCode);
				}	
			} else {
				VelviviaLib.purchaseFail(mCurrentSku, responseCode);
			}
			mCurrentSku = "";
			mIsPurchasing = false;
		}
	}
	
	@Override
	public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
		List<ProductDetails> productDetailsList;
		@BillingClient.BillingResponseCode int responseCode = billingResult.getResponseCode();
		if (responseCode != 0) {
			// An error fails a pending purchase with an empty id; an error during a store refresh
			// reports nothing but still reaches the tail below.
			if(mIsPurchasing) {
				VelviviaLib.purchaseFail("", responseCode);
				mIsPurchasing = false;
			}
		} else {
			productDetailsList = queryProductDetailsResult.getProductDetailsList();
			for(ProductDetails productDetails : productDetailsList) { 
				if(mIsPurchasing) {
					// While purchasing, only details matching mCurrentSku are used; other ids in
					// the answer are ignored.
					if(productDetails.getProductId().equals(mCurrentSku)) {
						
						if(mIsUpgrade) {
							final ProductDetails upgradeProductDetails = productDetails;

							// An upgrade needs the token of the owned subscription, so
							// subscriptions are queried first. The flow is launched from that
							// callback for a purchase whose first product is mUpgradeFromSku.
							PurchasesResponseListener purchasesResponseListenerSubs = new PurchasesResponseListener() {
								@Override
								public void onQueryPurchasesResponse(BillingResult responseBillingResult, List<Purchase> purchaseList) {
									boolean purchaseLaunched = false;
									if(purchaseList != null && purchaseList.size() > 0) {
										for(Purchase purchase : purchaseList) {
											List <String> productLIdList = purchase.getProducts();
											String productId = productLIdList.get(0);
											if(productId.equals(mUpgradeFromSku)) {
												// Uses the first offer of the target subscription
												// and passes the WITHOUT_PRORATION replacement mode
												// to the flow.
												ProductDetails.SubscriptionOfferDetails offerDetails = upgradeProductDetails.getSubscriptionOfferDetails().get(0);
												ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
												productDetailsParamsList.add(
												BillingFlowParams.ProductDetailsParams.newBuilder()
														.setProductDetails(upgradeProductDetails)
														.setOfferToken(offerDetails.getOfferToken())
														.build());
												
												BillingFlowParams billingFlowParams =  BillingFlowParams.newBuilder()
														.setProductDetailsParamsList(productDetailsParamsList)
														.setSubscriptionUpdateParams(
																BillingFlowParams.SubscriptionUpdateParams.newBuilder()
																		.setOldPurchaseToken(purchase.getPurchaseToken())
																		.setSubscriptionReplacementMode(com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION)
																		.build())
														.build();
												mBillingClient.launchBillingFlow((Activity)mContext, billingFlowParams);
												purchaseLaunched = true;
											}
										}
									}
									// If no owned subscription matched mUpgradeFromSku, the
									// upgrade fails with ERROR. inventoryAsyncInProgress is
									// cleared here because the tail of the outer method skips that
									// step for upgrades.
									if(!purchaseLaunched) {
										VelviviaLib.purchaseFail("", BillingClient.BillingResponseCode.ERROR);
										mIsPurchasing = false;
									}
									inventoryAsyncInProgress = false;
								}
							};
							mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), purchasesResponseListenerSubs);
						} else {
							ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
							// A subscription needs an offer token, and the first offer is taken;
							// an in-app product needs none.
							if(productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {	
								ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
								productDetailsParamsList.add(
								        BillingFlowParams.ProductDetailsParams.newBuilder()
								        		.setProductDetails(productDetails)
								                .setOfferToken(offerDetails.getOfferToken())
								                .build()
								);
							} else {
								productDetailsParamsList.add(
								        BillingFlowParams.ProductDetailsParams.newBuilder()
								        		.setProductDetails(productDetails)
								                .build());
							}
							
							BillingFlowParams billingFlowParams =  BillingFlowParams.newBuilder()
									.setProductDetailsParamsList(productDetailsParamsList)
									.build();
							// The cast requires initialize to have received an Activity; any other
							// Context throws ClassCastException here.
							mBillingClient.launchBillingFlow((Activity)mContext, billingFlowParams);
						}
					}
				} else {
					boolean isSubs = productDetails.getProductType().equals(BillingClient.ProductType.SUBS);
					// On a store refresh, TRUE_STAKE calls populateStore, while other games call
					// updateSku with the price in micros. Subscriptions use the first pricing
					// phase of the first offer.
					if(mGameId == GAME_ID_TRUE_STAKE) {
						if(isSubs) {
							ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
							if(offerDetails != null) {
								ProductDetails.PricingPhase pricingPhase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
								VelviviaLib.populateStore(productDetails.getProductId(), productDetails.getTitle(), productDetails.getDescription(), pricingPhase.getFormattedPrice());
							}
						} else {
							VelviviaLib.populateStore(productDetails.getProductId(), productDetails.getTitle(), productDetails.getDescription(), productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
						}	
					} else {
						if(isSubs) {
							ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
							if(offerDetails != null) {
								ProductDetails.PricingPhase pricingPhase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
								// The micros value is cast to int. For example, 4.99 becomes
								// 4990000; the cast stays exact only up to Integer.MAX_VALUE
								// micros, about 2147.48 currency units.
								VelviviaLib.updateSku(productDetails.getProductId(), productDetails.getTitle(), productDetails.getDescription(), pricingPhase.getFormattedPrice(), (int)pricingPhase.getPriceAmountMicros(), isSubs);
							}
						} else {
							VelviviaLib.updateSku(productDetails.getProductId(), productDetails.getTitle(), productDetails.getDescription(), productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice(), (int)productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros(), isSubs);
						}
					}
				}
			}
			// For TRUE_STAKE, VerifyCompleted follows each successful refresh answer, so a
			// querySkus call that sends both queries can trigger it twice.
			if(!mIsPurchasing && !mIsUpgrade && mGameId == GAME_ID_TRUE_STAKE) {
				VelviviaLib.VerifyCompleted();
			}
			
		}
		// Except for upgrades, every answer clears inventoryAsyncInProgress and, when no purchase
		// is pending, starts queryPurchases(false). When querySkus produces two answers, the
		// second restore is dropped if the first is still counted in nQueryingPurchases.
		if(!mIsUpgrade) {
			inventoryAsyncInProgress = false;
			if(!mIsPurchasing) {
				queryPurchases(false);
			}
		}
	}
	
	/**
	 * Marks a purchase as in progress and asks for details of the one product; the flow itself is
	 * launched from onProductDetailsResponse. Any type other than "inapp" is treated as a
	 * subscription.
	 */
	public void purchase(String productId, String productType) {
		mIsPurchasing = true;
		mIsUpgrade = false;
		
		mCurrentType = productType;
		mCurrentSku = productId;
		
		ArrayList<QueryProductDetailsParams.Product> ourList = new ArrayList<QueryProductDetailsParams.Product>();
		
		if(productType.equals("inapp")) {
			ourList.add(QueryProductDetailsParams.Product.newBuilder()
		        	.setProductId(productId)
		        	.setProductType(BillingClient.ProductType.INAPP)
		        	.build());			
		} else {
			ourList.add(QueryProductDetailsParams.Product.newBuilder()
		        	.setProductId(productId)
		        	.setProductType(BillingClient.ProductType.SUBS)
		        	.build());
		}
		
		QueryProductDetailsParams queryProductDetailsParams =
		        QueryProductDetailsParams.newBuilder()
		                .setProductList(ourList)
		                .build();
		
		mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
	}
	
	/**
	 * Works like purchase, but flags an upgrade and records the owned sku so
	 * onProductDetailsResponse can look up its purchase token.
	 */
	public void upgrade(String upgradeToSku, String upgradeFromSku) {
		mIsPurchasing = true;
		mIsUpgrade = true;
		
		mCurrentType = BillingClient.ProductType.SUBS;
		mCurrentSku = upgradeToSku;
		mUpgradeFromSku = upgradeFromSku;
		
		ArrayList<QueryProductDetailsParams.Product> ourList = new ArrayList<QueryProductDetailsParams.Product>();
		ourList.add(QueryProductDetailsParams.Product.newBuilder()
	        	.setProductId(upgradeToSku)
	        	.setProductType(BillingClient.ProductType.SUBS)
	        	.build());
		
		QueryProductDetailsParams queryProductDetailsParams =
		        QueryProductDetailsParams.newBuilder()
		                .setProductList(ourList)
		                .build();
		
		mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
	}
	
	/**
	 * Read by the setup callback and by every verification branch, so it must be set before
	 * initialize connects.
	 */
	public void setGameId(int gameId) {
		mGameId = gameId;
	}
	

}
