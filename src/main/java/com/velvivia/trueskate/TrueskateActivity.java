package com.velvivia.trueskate;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;
import com.velvivia.googleMessageHandler.GoogleMessageHandler;
import com.velvivia.googlesigninhelper.GoogleSignInHelper;
import com.velvivia.permissions.Permissions;
import com.velvivia.screenrecording.RecordService;
import com.velvivia.util.Util;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's activity: creates the game's classes, starts the engine and passes Android's
 * lifecycle and results on to Interface.
 */
public class TrueskateActivity extends Activity
{
    private Interface mInterface;

    /**
     * Tells the engine the surface size and renders a frame each time the GL thread asks.
     */
    final GLSurfaceView.Renderer mRenderer = new GLSurfaceView.Renderer()
    {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            VelviviaLib.SetOSScreenSize(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            VelviviaLib.Render();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every class reads its context from Interface, so this comes first.
        Interface.initialise(this);
        GoogleMessageHandler.startMessageHandler(this);

        mInterface = new Interface();
        mInterface.initialiseActivity(savedInstanceState);
        mInterface.CheckForStartup();

        GoogleSignInHelper.initialize(this);
        GoogleSignInHelper.onCreate();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Util.mWidth = metrics.widthPixels;
        Util.mHeight = metrics.heightPixels;
        Util.mDpi = metrics.densityDpi;
        Util.mWidthScale = (Util.mWidth / 2) & ~1;
        Util.mHeightScale = (Util.mHeight / 2) & ~1;
        Util.rotationType = getWindowManager().getDefaultDisplay().getRotation();

        // AlarmReceiver posts to this channel.
        NotificationChannel channel = new NotificationChannel("com.velvivia.trueskate.channel", "Game notifications", NotificationManager.IMPORTANCE_DEFAULT);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);

        VelviviaLib.InitialiseCppSystem();
        pushNotificationAction(getIntent());
        GLSurfaceView view = new GLSurfaceView(this);
        view.setEGLContextClientVersion(2);
        view.setRenderer(mRenderer);
        setContentView(view);
    }

    /**
     * A tapped notification (AlarmReceiver) reaches the running game here.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        pushNotificationAction(intent);
    }

    /**
     * Passes a notification's action on to the engine; a launcher start carries none.
     */
    private void pushNotificationAction(Intent intent)
    {
        String action = intent.getAction();
        if (action != null && !action.isEmpty() && !Intent.ACTION_MAIN.equals(action))
            VelviviaLib.PushNotificationSetAction(action);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mInterface.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mInterface.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mInterface.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mInterface.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mInterface.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        // After reStart the new activity is Interface's context, and its licence checker stays.
        if (Interface.getContext() == this)
            mInterface.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (GoogleSignInHelper.onActivityResult(requestCode, resultCode, data))
            return;
        if (mInterface.onActivityResultExtra(requestCode, resultCode, data))
            return;

        RecordService.onActivityResult(requestCode, resultCode, data);
        // Type 2: a picked image is kept privately and the game restarts.
        mInterface.onActivityResult(requestCode, resultCode, data, 2);
    }

    /**
     * Stores each permission's status under its name in the "Permissions" preferences, where
     * Permissions reads it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        SharedPreferences.Editor editor = getSharedPreferences("Permissions", MODE_PRIVATE).edit();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++)
        {
            int status = Permissions.USER_PERMISSION_DENIED_SEEN;
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                status = Permissions.USER_PERMISSION_GRANTED;
            else if (!shouldShowRequestPermissionRationale(permissions[i]))
                status = Permissions.USER_PERMISSION_DENIED_HIDDEN;
            editor.putInt(permissions[i], status);
        }
        editor.commit();

        if (requestCode == InterfaceShared.PERMISSION_REQUEST_CODE_VIDEO_RECORDING)
            RecordService.onPermissionRequestComplete();
    }

    /**
     * Starts the game anew, so that CheckForStartup applies the restart info that
     * setRestartInfo saved.
     */
    public void reStart()
    {
        startActivity(new Intent(this, TrueskateActivity.class));
        finish();
    }
}
