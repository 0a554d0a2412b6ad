/*
 * Connects native code to Google Sign-In and reports the result back to it. The calls must come in
 * order: initialize stores the context, onCreate builds the sign-in client, and connect starts the
 * sign-in activity. The activity's result must then be passed to onActivityResult, which hands
 * success or failure to VelviviaLib.OnGoogleSignInOnConnection. The getters and isConnected ask
 * GoogleSignIn for the last signed-in account on each call and keep no account of their own.
 */
package com.velvivia.googlesigninhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;

public class GoogleSignInHelper
{
    /**
     * Must be an Activity, because connect casts it to start the sign-in intent.
     */
    private static Context mContext = null;
    private static GoogleSignInClient mGoogleSignInClient;
    private static final String TAG = "GoogleSignInHelper";
    /**
     * Tags the sign-in activity so onActivityResult can tell its result apart; it must differ from
     * the app's other request codes.
     */
    private static final  int RC_SIGN_IN = 808;
    /**
     * Set to true when connect's runnable runs and cleared only when a result with RC_SIGN_IN
     * arrives.
     */
    private static boolean mConnecting=false;

    public static void connect()
    {
        // This activity only supplies the UI thread to post to; the intent itself is started from
        // mContext.
        Activity activity = (Activity)Interface.getContext();

        activity.runOnUiThread
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    mConnecting=true;
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    ((Activity)mContext).startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            }
        );
    }


    public static String getUserEmail()
    {
        // Returns "" instead of null when no account has signed in; the user id and name getters
        // below follow the same rule.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);

        if(account != null)
        {
            return account.getEmail();
        }

        return "";
    }

    public static String getUserId()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);

        if(account != null)
        {
            return account.getId();
        }

        return "";
    }

    public static String getUserName()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);

        if(account != null)
        {
            return account.getDisplayName();
        }

        return "";
    }

    public static void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try
        {
            // getResult(ApiException.class) rethrows a failed or cancelled sign-in as
            // ApiException, which sends it to the catch.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Status 0 carries the account id and display name to native code.
            VelviviaLib.OnGoogleSignInOnConnection(0, account.getId(), account.getDisplayName());


        }
        catch (ApiException e)
        {
            // Failure and cancellation both report status 2 with an empty id and name.
            VelviviaLib.OnGoogleSignInOnConnection(2, "", "");

        }
    }

    public static void initialize(Context context)
    {
        mContext = context;
    }

    public static boolean isConnected()
    {
        // True whenever GoogleSignIn still holds an account from an earlier session, even if
        // connect has not been called.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);

        if(account != null)
        {
            return true;
        }

        return false;
    }

    public static boolean isConnecting()
    {
        return mConnecting;
    }

    public static boolean isSupported()
    {
        return true;
    }

    public static boolean onActivityResult(int request_code, int result_code, Intent data)
    {
        // Returns false for other request codes so the caller can pass those results on to other
        // handlers.
        if(request_code == RC_SIGN_IN)
        {
            mConnecting=false;
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
            return true;
        }
        return false;
    }

    public static void onCreate()
    {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The client requests the default sign-in (id and basic profile) plus email; connect uses
        // it, so this must run before connect.
        mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
    }

    void finalise()
    {
    }
}
