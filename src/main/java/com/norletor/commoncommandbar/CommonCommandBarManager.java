package com.norletor.commoncommandbar;

import android.content.Context;
import android.os.Messenger;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.norletor.commoncommandbar.ipc.ClientIPC;
import com.norletor.commoncommandbar.persistence.CommonCommandBarState;

/**
 * This class represents manager of the common command bar.
 */
public class CommonCommandBarManager implements ClientIPC.IStateSender {

    private ClientIPC clientIPC;
    private CommonCommandBarState commonCommandBarState;
    private View touchInterceptView;
    private MotionEvent cachedTouchEvent;

    public CommonCommandBarManager(Context applicationContext) {
        // init is protected so a subclass can pass its own changeThemeOnLock. This constructor
        // always passes true.
        init(applicationContext, true);
    }

    protected void init(Context context, boolean changeThemeOnLock) {
        clientIPC = new ClientIPC(context, this);
        commonCommandBarState = new CommonCommandBarState(context, changeThemeOnLock, clientIPC.getPackageName(context));
    }

    /**
     * Method used to register overlay of the common command bar
     *
     * @param context where common command bar will be used
     * @param buttonsListener listener of buttons events
     * @param penPickerListener listener of pen picker events
     */
    public void registerOverlay(Context context, ICommonCommandBarListener buttonsListener,
                                IPenPickerListener penPickerListener, View touchInterceptView) {
        Log.d("CommonCommandBarManager", "register overlay");
        // Always registers in overlay mode, so isOverlay() is true until the messenger detaches.
        clientIPC.registerRegular(context, true, buttonsListener, penPickerListener);
        onPostRegister(touchInterceptView);
    }

    private void onPostRegister(View touchInterceptView) {
        // With a null view, no touch forwarding is set up, and a view set by an earlier call keeps
        // its listener.
        if (touchInterceptView != null) {
            this.touchInterceptView = touchInterceptView;
            this.touchInterceptView.setOnTouchListener(touchListener);
        }
    }

    /**
     * This method must be called when an overlay is closed
     */
    public void unregisterOverlay() {
        Log.d("CommonCommandBarManager", "unregister overlay");
        clientIPC.unregister();
    }

    /**
     * Method used to change the visibility of the whole bar.
     *
     * @param visible if bar should be visible. Otherwise false
     */
    public void setBarVisibility(boolean visible) {
        // The messenger is null before the service replies and while on hold.
        commonCommandBarState.setBarVisibility(clientIPC.getServiceMessenger(), visible);
    }

    /**
     * Method used to send touch to the command bar.
     *
     * @param event motion event object
     */
    public void sendTouchEvent(MotionEvent event) {
        Log.d("CommonCommandBarManager", "send TouchEvent " + event);
        clientIPC.sendTouchEvent(event);
    }

    /**
     * @return true if the bar was registered in overlay mode
     */
    public boolean isOverlay() {
        return clientIPC.isOverlay();
    }

    @Override
    public void pushState(Messenger messenger) {
        // ClientIPC calls this each time a regular messenger arrives. A cached touch is replayed
        // only in overlay mode, after the state push, then cleared so it is sent once.
        commonCommandBarState.pushState(messenger, true, isOverlay());
        if (isOverlay() && cachedTouchEvent != null) {
            sendTouchEvent(cachedTouchEvent);
            cachedTouchEvent = null;
        }
    }

    @Override
    public void pushGlobalButtonsState(Messenger messenger) {
        commonCommandBarState.pushGlobalButtonsState(messenger);
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN is forwarded; before the service messenger arrives it is cached for
            // pushState. Returning false leaves the event to the view's own handling.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                clientIPC.onTouch(event);
                if (clientIPC.getServiceMessenger() == null) {
                    cachedTouchEvent = MotionEvent.obtain(event);
                } else {
                    sendTouchEvent(event);
                }
            }
            return false;
        }
    };
}
