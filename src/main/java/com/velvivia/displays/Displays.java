/*
 * Shows the game on one external presentation display and hands that display's raw Surface to
 * native code. The constructor asks native code whether external screens are enabled. If they are,
 * it passes the first presentation display already attached to the listener and then registers the
 * listener for later add and remove events. The listener keeps at most one SurfaceListener, which
 * opens a Presentation on the display and takes over its window surface, so surface create and
 * destroy reach native code as DisplayAdded and DisplayRemoved. Pause and Resume set the shared
 * sbIsPaused flag and hide or show the current presentation.
 */
package com.velvivia.displays;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.Window;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;

public class Displays {
    DisplayManager mDisplayManager;
    /**
     * Static, so it is shared across instances; a SurfaceListener built while this is true creates
     * its presentation hidden, and only a later Resume shows it.
     */
    public static boolean sbIsPaused = false;
    public static boolean sbExternalScreenEnabled = false;

    Listener mDisplayListener = null;

    public Displays() {
        sbExternalScreenEnabled = VelviviaLib.IsExternalScreenEnabled();
        if (sbExternalScreenEnabled == true) {
            mDisplayManager = (DisplayManager) Interface.getContext().getSystemService(Context.DISPLAY_SERVICE);
            mDisplayListener = new Listener(mDisplayManager);

            // Check the current displays to see if we should use a display
            Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (displays != null) {
                for (int iDisplay = 0; iDisplay < displays.length; ++iDisplay) {
                    Display display = displays[iDisplay];
                    if (display != null) {
                        // This is the display we want to land our game on
                        int iDisplayID = display.getDisplayId();
                        // The listener is called directly, before it is registered, so this first
                        // add runs on the constructor's thread.
                        mDisplayListener.onDisplayAdded(iDisplayID);
                        // No multiple screens - only use the first screen we find
                        break;
                    }
                }
            }
            // A null handler makes the display callbacks run on the looper of the thread that
            // calls this constructor.
            mDisplayManager.registerDisplayListener(mDisplayListener, null);
        } else {
            mDisplayManager = null;
        }
    }


    public void Pause() {
        // The flag is set before hiding, so a display added while paused also starts hidden.
        sbIsPaused = true;
        if (mDisplayListener != null) {
            mDisplayListener.onPause();
        }
    }

    public void Resume() {
        sbIsPaused = false;
        if (mDisplayListener != null) {
            mDisplayListener.onResume();
        }
    }

    /**
     * A newly added presentation display replaces the current SurfaceListener, so the game follows
     * the most recently added screen.
     */
    class Listener implements DisplayManager.DisplayListener {
        DisplayManager mDisplayManager;
        SurfaceListener mSurfaceListener = null;

        class SurfaceListener implements SurfaceHolder.Callback2 {
            Presentation mPresentation = null;
            DisplayManager mDisplayManager = null;
            int mDisplayId = 0;

            public SurfaceListener(DisplayManager displayManager, int iDisplayID) {
                mDisplayManager = displayManager;

                if (mDisplayManager == null)
                    return;

                mDisplayId = iDisplayID;
                Display display = mDisplayManager.getDisplay(mDisplayId);
                if (display != null) {
                    mPresentation = new Presentation(InterfaceShared.getContext(), display);
                    Window window = mPresentation.getWindow();
                    // takeSurface makes the window hand its surface to this callback instead of
                    // drawing views into it, so surfaceCreated receives a Surface that native code
                    // can render into.
                    window.takeSurface(this);
                    if (sbIsPaused == false) {
                        mPresentation.show();
                    }
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Exceptions thrown by the native call are caught and ignored, so a failure
                    // here leaves the presentation as it was.
                    boolean bKeepGoing = VelviviaLib.DisplayAdded(mDisplayId, holder.getSurface());
                    if (bKeepGoing == false && mPresentation != null) {
                        mPresentation.hide();
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                try {
                    VelviviaLib.DisplayRemoved(mDisplayId);
                } catch (Exception e) {

                }
            }

            @Override
            public void surfaceRedrawNeeded(SurfaceHolder holder) {

            }

            public void onDisplayRemoved(int displayId) {
                // Ids other than its own are ignored; after a match mPresentation is null, so
                // onPause and onResume do nothing more for this listener.
                if (displayId == mDisplayId) {
                    if (mPresentation != null) {
                        mPresentation.hide();
                    }
                    mPresentation = null;
                }
            }

            public void onPause() {
                if (mPresentation != null) {
                    mPresentation.hide();
                }
            }

            public void onResume() {
                if (mPresentation != null) {
                    mPresentation.show();
                }
            }

        }

        public Listener(DisplayManager displayManager) {
            mDisplayManager = displayManager;
        }

        @Override
        public void onDisplayAdded(int iDisplayID) {
            // Only presentation displays take the game; a virtual display, such as the one that
            // screen recording makes, is left alone.
            Display display = mDisplayManager.getDisplay(iDisplayID);
            if (sbExternalScreenEnabled == true && display != null && (display.getFlags() & Display.FLAG_PRESENTATION) != 0) {
                if (mSurfaceListener != null) {
                    // The old presentation is hidden before the field is overwritten, since
                    // nothing else holds a reference that could reach it afterwards.
                    mSurfaceListener.onPause();
                }
                mSurfaceListener = new SurfaceListener(mDisplayManager, iDisplayID);
            }
        }

        @Override
        public void onDisplayRemoved(int iDisplayID) {
            if (mSurfaceListener != null) {
                // Every removal is forwarded and SurfaceListener compares the id, so removing some
                // other display leaves the current screen showing.
                mSurfaceListener.onDisplayRemoved(iDisplayID);
            }
        }

        @Override
        public void onDisplayChanged(int i) {

        }

        public void onPause() {
            if (mSurfaceListener != null) {
                mSurfaceListener.onPause();
            }

        }

        public void onResume() {
            if (mSurfaceListener != null) {
                mSurfaceListener.onResume();
            }
        }
    };
}
