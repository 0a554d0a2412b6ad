/*
 * Runs requests from other threads on the main thread, where each message code starts a Google
 * Play billing call or opens a browser, gallery or document picker. startMessageHandler must run
 * first: it keeps the context for billing setup and creates ApiHandler on the main looper. Callers
 * then send a Message whose what is one of the codes below, with a String in obj or an int in arg1
 * for the cases that read them. Before each case that leaves the app,
 * GoogleIAP.stopRestoreAsyncInProgress is raised.
 */
package com.velvivia.googleMessageHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;
import com.velvivia.googleIAP.GoogleBillingHelper;
import com.velvivia.googleIAP.GoogleIAP;

public class GoogleMessageHandler {
	/**
	 * Null until startMessageHandler runs, so sending a message before that throws
	 * NullPointerException at the caller.
	 */
	public static Handler ApiHandler=null;
	/**
	 * Only passed to GoogleBillingHelper.init; the activity that launches intents is fetched again
	 * from Interface for each message.
	 */
	private static Context mContext;

	/**
	 * The switch matches on these values, so a duplicate value among the handled codes would fail
	 * to compile; codes with no case below make the handler do nothing.
	 */
	public static final int initialiseIAPHandler = 257;
	public static final int finaliseIAPHandler = 258;
	public static final int purchaseIAPHandler = 260;
	public static final int restoreIAPHandler = 259;
	public static final int purchaseIAPNewFlowHandler = 264;
	public static final int restoreIAPNewFlowHandler = 265;
	public static final int imagePickerHandler = 261;
	public static final int openWebsiteHandler = 262;
	public static final int restoreDLC = 263;
	public static final int initialiseBillingHandler = 272;
	public static final int finaliseBillingHandler = 273;
	public static final int restoreBillingHandler = 274;
	public static final int purchaseInAppBillingHandler = 275;
	public static final int purchaseSubsBillingHandler = 276;
	public static final int querySkuDetailsBillingHandler = 277;
	public static final int filePickerHandler = 278;
	public static final int fileExportHandler = 279;
	public static final int queryPurchasesHandler = 288;
	
	
	/**
	 * Calling this again replaces ApiHandler and mContext; messages already queued stay with the
	 * previous handler.
	 */
	public static void startMessageHandler(Context context)
	{
		mContext = context;
		
		/*
		Handler block for messages going to this application.
		*/		
		ApiHandler = new Handler(InterfaceShared.getContext().getMainLooper()){
		// The handler uses the main looper of InterfaceShared's context, so every case runs on the
		// UI thread whatever thread sent the message.
		@Override
			public void handleMessage(Message msg)
			{
				// The cast runs for every message, billing ones included, so a context that is not
				// an Activity throws ClassCastException before any case is reached.
				Activity activity = (Activity)Interface.getContext();
				Intent intent;
				
				switch(msg.what)
				{

					case openWebsiteHandler:
						GoogleIAP.stopRestoreAsyncInProgress = true;
					
						// msg.obj must hold the address as a String; a null obj reaches Uri.parse
						// and a non-String obj fails at the cast.
						String url = (String) msg.obj;
						Uri uri = Uri.parse(url);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(intent);
						break;
						
					case imagePickerHandler:
						GoogleIAP.stopRestoreAsyncInProgress = true;

						intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						// Result handling tells the image, file and export pickers apart by these
						// request codes.
						activity.startActivityForResult(intent, InterfaceShared.PICTURE_GALLERY);
						break;
					case initialiseBillingHandler:
						Log.d("initBillingHandler","init");
						// msg.arg1 is passed through unchanged; its meaning is defined inside
						// GoogleBillingHelper.init.
						GoogleBillingHelper.init(mContext,msg.arg1);
						break;
						
					case restoreBillingHandler:
						GoogleBillingHelper.onBillingRestorePurchases();
						break;
					
					case querySkuDetailsBillingHandler:
						GoogleBillingHelper.onBillingQuerySkuDetails();
						break;
	
					// msg.obj must be a String holding the product id.
					case purchaseInAppBillingHandler:
						// "inapp" and "subs" are the Play Billing product type names, so these two
						// cases differ only in the type sent with the product id.
						GoogleBillingHelper.onBillingPurchase((String) msg.obj, "inapp");
						break;

					case purchaseSubsBillingHandler:
						GoogleBillingHelper.onBillingPurchase((String) msg.obj, "subs");
						break;

					case queryPurchasesHandler:
						GoogleBillingHelper.onQueryPurchases();
						
						break;	
	
					case filePickerHandler:
						GoogleIAP.stopRestoreAsyncInProgress = true;
		
						// Access Documents anywhere (Cloud, External Drive, Phone)
						Intent getContentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        getContentIntent.setType("*/*");
                        Intent pickerIntent = Intent.createChooser(getContentIntent, "Select a File");
                        try {
                            // The result returns under PICK_FILE; if no app handles the request, a
                            // toast is shown and nothing else is sent back.
                            activity.startActivityForResult(pickerIntent, InterfaceShared.PICK_FILE);
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                        }
						break;
				
					case fileExportHandler:
						GoogleIAP.stopRestoreAsyncInProgress = true;
						
						// ACTION_CREATE_DOCUMENT with a zip MIME type asks the user where to
						// create a new zip, and the result comes back under CREATE_FILE.
						Intent exportDocumentintent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
						exportDocumentintent.setType("application/zip");
                        Intent exportDocumentpickerIntent = Intent.createChooser(exportDocumentintent, "Select a File");
                        try {
                            activity.startActivityForResult(exportDocumentpickerIntent, InterfaceShared.CREATE_FILE);
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                        }
						break;
				}
			}
		};
	}
}
