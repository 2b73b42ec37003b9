/*
 * Connects an app to SmartSystemUIService by sending Intents through startService that carry a
 * Messenger backed by managerHandler, and then talks to the service through the Messenger the
 * service hands back. When that messenger arrives, the regular listener stores it, links a death
 * recipient to its binder and asks the IStateSender to push state; after a binder death, a
 * reconnect is posted to managerHandler after a delay. Outgoing messages go through
 * getServiceMessenger, which yields null before attachment, after detachment and while the service
 * has put the client on hold, so such messages are dropped. unregister notifies the service and
 * then clears the local registration state.
 */
package com.norletor.commoncommandbar.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.commoncommandbar.IPenPickerListener;

public class ClientIPC {
    private Context appContext;
    /**
     * Messenger received from the service for the regular registration; null until
     * onMessengerReceived and null again after onMessengerDetach.
     */
    private Messenger serviceMessenger;
    /**
     * Messenger for the persistent registrations, set and cleared only by
     * persistentMessengerListener.
     */
    private Messenger persistentServiceMessenger;
    private CommonCommandBarManagerHandler managerHandler;
    private boolean isOverlay = false;
    private IStateSender stateSender;

    /**
     * Set by onHold and cleared when a messenger is received or detached; while it is true,
     * getServiceMessenger hides serviceMessenger.
     */
    private boolean isOnHold = false;
    /**
     * Package name, a space and the context's hash code, for example "pkg 12345". Null means there
     * is no regular registration, and then overlay unregister and reconnect after death both do
     * nothing.
     */
    private String contextHash;

    public ClientIPC(Context applicationContext, IStateSender stateSender) {
        // Stores the application context, which unregister and the reconnect runnable use in place
        // of the context passed to registerRegular.
        this.appContext = applicationContext.getApplicationContext();
        this.managerHandler = new CommonCommandBarManagerHandler();
        this.stateSender = stateSender;
    }

    public void registerRegular(Context context, boolean isOverlay, ICommonCommandBarListener buttonsListener,
                                IPenPickerListener penPickerListener) {
        // isOverlay and contextHash must be set before the intent is built, because
        // getRegularRegisterIntent reads both.
        this.isOverlay = isOverlay;
        contextHash = context.getPackageName() + " " + context.hashCode();
        Intent intent = getRegularRegisterIntent(context, penPickerListener != null);
        registerInternal(context, intent, buttonsListener, penPickerListener);
    }

    private void registerPersistentForState(Context context) {
        // Each persistent registration is sent only if managerHandler reports a listener of that
        // kind; the four intents differ only in which extra key is set to true.
        if (managerHandler.hasStatePersistentListener()) {
            Intent intent = getPersistentRegisterIntent(context, "command_bar_persistent_state_listener", true);
            registerInternal(context, intent, null, null);
        }
    }

    private void registerPersistentForPen(Context context) {
        if (managerHandler.hasPenPersistentListener()) {
            Intent intent = getPersistentRegisterIntent(context, "command_bar_persistent_pen_listener", true);
            registerInternal(context, intent, null, null);
        }
    }

    private void registerPersistentForButtons(Context context) {
        if (managerHandler.hasButtonsPersistentListener()) {
            Intent intent = getPersistentRegisterIntent(context, "command_bar_persistent_buttons_listener", true);
            registerInternal(context, intent, null, null);
        }
    }

    private void registerPersistentForPackage(Context context) {
        if (managerHandler.hasPackagePersistentListener()) {
            Intent intent = getPersistentRegisterIntent(context, "command_bar_persistent_package_listener", true);
            registerInternal(context, intent, null, null);
        }
    }

    private Intent getBaseRegisterIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.norletor.smartsystemui",
                "com.norletor.smartsystemui.SmartSystemUIService"));
        intent.putExtra("command_bar_package", getPackageName(context));
        // The service replies through this Messenger, so its messages arrive on managerHandler.
        intent.putExtra("command_bar_messenger", new Messenger(managerHandler));
        return intent;
    }

    private Intent getRegularRegisterIntent(Context context, boolean hasPenPicker) {
        Intent intent = getBaseRegisterIntent(context);
        intent.putExtra("command_bar_overlay", isOverlay);
        intent.putExtra("command_bar_has_pen_listener", hasPenPicker);
        intent.putExtra("command_bar_context_hash", contextHash);
        return intent;
    }

    /**
     * Writes value under the key given in extra. Every shown caller passes true.
     */
    private Intent getPersistentRegisterIntent(Context context, String extra, boolean value) {
        Intent intent = getBaseRegisterIntent(context);
        intent.putExtra(extra, value);
        return intent;
    }

    private Intent getUnregisterIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.norletor.smartsystemui",
                "com.norletor.smartsystemui.SmartSystemUIService"));
        intent.putExtra("command_bar_package", getPackageName(context));
        intent.putExtra("command_bar_context_hash", contextHash);
        intent.putExtra("command_bar_overlay", isOverlay);
        intent.putExtra("command_bar_unregister", true);
        return intent;
    }

    private void registerInternal(Context context, Intent intent,
                                  ICommonCommandBarListener buttonsListener,
                                  IPenPickerListener penPickerListener) {
        // Listeners are handed to managerHandler first and the service is started afterwards;
        // every registration passes the regular messengerListener.
        managerHandler.register(buttonsListener, penPickerListener, messengerListener);
        context.startService(intent);
    }

    public void unregister() {
        // Overlay registrations are removed by another startService intent with the unregister
        // flag and the same contextHash. Regular registrations are removed by sending what 101
        // over the live messenger, and nothing is sent if that messenger is null.
        if (isOverlay) {
            if (!TextUtils.isEmpty(contextHash)) {
                Log.d("ClientIPC", "Overlay unregister from " + getPackageName(appContext));
                appContext.startService(getUnregisterIntent(appContext));
            } else {
                Log.e("ClientIPC", "Context hash is null, no overlay unregister");
            }
        } else if (serviceMessenger != null) {
            Message message = Message.obtain();
            message.what = 101;
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                Log.e("ClientIPC", "failed to unregister");
            }
        }
        // Local state is cleared even if nothing could be sent or the send failed.
        messengerListener.onMessengerDetach();
    }

    public boolean isOverlay() {
        return isOverlay;
    }

    public Messenger getServiceMessenger() {
        // Returns null while on hold, so sendDataMessage and the manager's visibility change see
        // no messenger until onMessengerReceived or onMessengerDetach clears the hold.
        return isOnHold ? null : serviceMessenger;
    }

    public String getPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    private IMessengerListener messengerListener = new IMessengerListener() {
        @Override
        public void onMessengerReceived(Messenger receivedMessenger) {
            Log.d("ClientIPC", "onMessengerReceived regular");
            // The messenger must be stored and the hold cleared before pushState, or
            // getServiceMessenger would hand it null.
            serviceMessenger = receivedMessenger;
            isOnHold = false;
            registerForDeathRegular();
            stateSender.pushState(getServiceMessenger());
        }

        @Override
        public void onMessengerDetach() {
            Log.d("ClientIPC", "onMessengerDetach regular");
            // Drops the listeners registered on managerHandler and resets overlay mode and
            // contextHash, so a later registerRegular starts fresh and a pending reconnect finds
            // no contextHash and does nothing.
            managerHandler.unregister();
            if (serviceMessenger != null) {
                unregisterForDeathRegular();
                serviceMessenger = null;
            } else {
                Log.w("ClientIPC", "onMessengerDetach without attached messenger");
            }
            isOnHold = false;
            isOverlay = false;
            contextHash = null;
        }

        @Override
        public void onHold() {
            Log.d("ClientIPC", "onHold");
            isOnHold = true;
        }
    };

    private IMessengerListener persistentMessengerListener = new IMessengerListener() {
        @Override
        public void onMessengerReceived(Messenger receivedMessenger) {
            Log.d("ClientIPC", "onMessengerReceived persistent");
            persistentServiceMessenger = receivedMessenger;
            registerForDeathPersistent();
            // Persistent attachment pushes only the global buttons state.
            stateSender.pushGlobalButtonsState(persistentServiceMessenger);
        }

        @Override
        public void onMessengerDetach() {
            Log.d("ClientIPC", "onMessengerDetach persistent");
            if (persistentServiceMessenger != null) {
                unregisterForDeathPersistent();
                persistentServiceMessenger = null;
            }
        }

        @Override
        public void onHold() {
            // Ignored for persistent registrations
        }
    };

    IBinder.DeathRecipient regularDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.w("ClientIPC", "Regular binder death, scheduled reconnect");
            // Re-sends the regular register intent with the current overlay flag and contextHash,
            // unless unregister cleared contextHash in the meantime.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(contextHash)) {
                        Log.w("ClientIPC", "Regular reconnect after death");
                        Intent intent = getRegularRegisterIntent(appContext, managerHandler.hasPenListener());
                        appContext.startService(intent);
                    } else {
                        Log.e("ClientIPC", "Context hash is null, no regular reconnect after death");
                    }
                }
            };
            // The reconnect runs 5000 ms later on managerHandler, and the death link is removed
            // right away.
            managerHandler.postDelayed(runnable, 5000);
            unregisterForDeathRegular();
        }
    };

    IBinder.DeathRecipient persistentDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.w("ClientIPC", "Persistent binder death, scheduled reconnect");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.w("ClientIPC", "Persistent reconnect after death");
                    // Re-registers each persistent kind that managerHandler still has a listener
                    // for.
                    registerPersistentForButtons(appContext);
                    registerPersistentForPackage(appContext);
                    registerPersistentForPen(appContext);
                    registerPersistentForState(appContext);
                }
            };
            // The persistent reconnect waits 6000 ms, one second longer than the regular one.
            managerHandler.postDelayed(runnable, 6000);
            unregisterForDeathPersistent();
        }
    };

    private void registerForDeathRegular() {
        IBinder serviceBinder = serviceMessenger.getBinder();
        if (serviceBinder != null) {
            try {
                // linkToDeath throws RemoteException when the binder is already dead; the
                // exception is only logged, so no reconnect gets scheduled.
                serviceBinder.linkToDeath(regularDeathRecipient, 0);
            } catch (RemoteException e) {
                Log.d("ClientIPC", e.toString());
            }
        }
    }

    /**
     * Reads serviceMessenger once: a binder death may run this while the main thread clears it.
     */
    private void unregisterForDeathRegular() {
        final Messenger messenger = serviceMessenger;
        IBinder serviceBinder = messenger != null ? messenger.getBinder() : null;
        if (serviceBinder != null) {
            serviceBinder.unlinkToDeath(regularDeathRecipient, 0);
        }
    }

    private void registerForDeathPersistent() {
        IBinder serviceBinder = persistentServiceMessenger.getBinder();
        if (serviceBinder != null) {
            try {
                serviceBinder.linkToDeath(persistentDeathRecipient, 0);
            } catch (RemoteException e) {
                Log.d("ClientIPC", e.toString());
            }
        }
    }

    private void unregisterForDeathPersistent() {
        IBinder serviceBinder = persistentServiceMessenger.getBinder();
        if (serviceBinder != null) {
            serviceBinder.unlinkToDeath(persistentDeathRecipient, 0);
        }
    }

    public void onTouch(final MotionEvent event) {
        // Passes the touch to managerHandler locally; sendTouchEvent is the path that sends a
        // touch to the service.
        managerHandler.onTouch(event);
    }

    /**
     * Method used to send touch to the command bar.
     *
     * @param event motion event object
     */
    public void sendTouchEvent(MotionEvent event) {
        Bundle bundle = new Bundle();
        // MotionEvent is Parcelable, so it can go in the Bundle under touch_event and is sent as
        // what 403.
        bundle.putParcelable("touch_event", event);
        sendDataMessage(403, bundle);
    }

    public void sendDataMessage(int what, Bundle data) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.setData(data);

        // Read once through getServiceMessenger. With no messenger, or while on hold, the message
        // is dropped; a RemoteException only prints its stack trace.
        Messenger m = getServiceMessenger();

        if (m != null) {
            try {
                m.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by the manager: pushState gets the regular messenger right after attachment, and
     * pushGlobalButtonsState gets the persistent one.
     */
    public interface IStateSender {
        void pushState(Messenger messenger);
        void pushGlobalButtonsState(Messenger messenger);
    }
}
