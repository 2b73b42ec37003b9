/*
 * Routes each incoming Message by its what code to the listeners a client has registered. Button
 * changes are split: global buttons go to the persistent listener and the rest go to the regular
 * one. State, package and messenger events go to their own listeners, and tool messages go to the
 * pen picker listener. While finger ink is off, finger-tool changes are cached instead of
 * delivered, and onTouch hands them over on a later pen touch. register and unregister leave a
 * persistent pen listener and its cache in place, and unhandled codes fall through to the base
 * handler.
 */
package com.norletor.commoncommandbar.ipc;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.PointerProperties;
import com.norletor.boardtoolid.PreferredToolColorIndex;
import com.norletor.boardtoolid.ToolID;
import com.norletor.boardtoolid.ToolType;
import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.commoncommandbar.ICommonCommandBarPackageListener;
import com.norletor.commoncommandbar.ICommonCommandBarStateChangeListener;
import com.norletor.commoncommandbar.IPenPickerListener;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commoncommandbar.buttons.ButtonValues;

import java.util.Map;

public class CommonCommandBarManagerHandler extends CommonCommandBarHandler {
    /**
     * Static scratch object that getToolID refills from each MotionEvent; toolPointerProperties is
     * constructed from this same instance, and getToolID reads the tool type and color index
     * through it right after the fill.
     */
    private static MotionEvent.PointerProperties pointerProperties = new MotionEvent.PointerProperties();
    private static PointerProperties toolPointerProperties = new PointerProperties(pointerProperties);

    /**
     * True only for a pen listener that was not set persistently, while hasPenPersistentListener
     * covers the persistent case, so at most one of the two is true at a time.
     */
    public boolean hasPenListener() {
        return !penPickerPersistListener && penPickerListener != null;
    }

    public boolean hasPenPersistentListener() {
        return penPickerPersistListener && penPickerListener != null;
    }

    public boolean hasStatePersistentListener() {
        return persistentStateListener != null;
    }

    public boolean hasButtonsPersistentListener() {
        return persistentButtonsListener != null;
    }

    public boolean hasPackagePersistentListener() {
        return persistentPackageListener != null;
    }
    /**
     * Replaced by register only when a non-null listener is passed, and always cleared by
     * unregister.
     */
    protected ICommonCommandBarListener commonCommandBarListener;
    private IPenPickerListener penPickerListener;
    /**
     * While true, register and unregister leave penPickerListener and fingerInkCache untouched.
     */
    private boolean penPickerPersistListener;

    /**
     * Set by message 408; while false, finger-tool changes are cached rather than delivered.
     */
    private boolean fingerInkEnabled;
    /**
     * Finger properties received while finger ink was off, or null when nothing is pending;
     * onTouch delivers and clears it, and a finger reset or unregister clears it.
     */
    private PenProperties fingerInkCache;

    private IPersistentCommonCommandBarListener persistentButtonsListener;
    private ICommonCommandBarStateChangeListener persistentStateListener;
    private ICommonCommandBarPackageListener persistentPackageListener;
    private IMessengerListener persistentMsngrListener;

    /**
     * Passing a null regular listener keeps the previous one, but the pen listener is replaced
     * even by null unless a persistent pen listener is in place.
     */
    public void register(ICommonCommandBarListener commonCommandBarListener, IPenPickerListener penPickerListener, IMessengerListener msngrListener) {
        super.register(msngrListener);

        if (commonCommandBarListener != null) {
            this.commonCommandBarListener = commonCommandBarListener;
        }

        if (!hasPenPersistentListener()) {
            this.penPickerListener = penPickerListener;
        }
    }

    @Override
    public void unregister() {
        // The regular listener is always dropped, while the pen listener and the cached finger
        // properties survive only when the pen listener is persistent.
        commonCommandBarListener = null;

        if (!hasPenPersistentListener()) {
            penPickerListener = null;
            fingerInkCache = null;
        }

        super.unregister();
    }

    @Override
    public void handleMessage(Message msg) {

        Bundle bundle = msg.getData();  // may be null for some messages

        switch (msg.what) {
            case 302:
                ButtonChangeEvent event = ButtonChangeEvent.parseButtonChangeMessage(msg);
                if (event == null) {
                    return;
                }
                // A global button reaches only the persistent listener and any other button only
                // the regular one, but the none id (a click outside) reaches both, since
                // isClickOutside satisfies both conditions.
                final boolean isGlobalButton = ButtonValues.globalButtons.contains(event.getButtonId());
                //this event to indicate to common command bar manager that
                // the user clicked outside of the command bar shield
                final boolean isClickOutside = "button_id_none".equals(event.getButtonId());
                if ((isGlobalButton || isClickOutside) && persistentButtonsListener != null) {
                    Log.d("CCBMngHandler", "persistent button event " + event.getButtonId());
                    persistentButtonsListener.onButtonStateChanged(event);
                }
                if ((!isGlobalButton || isClickOutside) && commonCommandBarListener != null) {
                    Log.d("CCBMngHandler", "regular button event " + event.getButtonId());
                    commonCommandBarListener.onButtonStateChanged(event);
                }
                break;

            case 351:
                if (persistentButtonsListener != null) {
                    Log.d("CCBMngHandler", "global buttons unlock event");
                    persistentButtonsListener.onGlobalButtonsUnlock();
                }
                break;

            case 204:
                // Delivered only when a persistent state listener exists and the message parses;
                // otherwise the event is dropped without a log.
                StateChangeEvent changeEvent = StateChangeEvent.parseButtonChangeMessage(msg);
                if (persistentStateListener != null && changeEvent != null) {
                    Log.d("CCBMngHandler", "persistent state change " + changeEvent);
                    persistentStateListener.onCommonCommandBarStateChange(changeEvent);
                }
                break;
            case 205:
                // Forwards the package string from the bundle, which is null if the key is absent.
                if (bundle != null && persistentPackageListener != null) {
                    persistentPackageListener.onActivePackageChanged(bundle.getString("command_bar_package"));
                }
                break;
            case 405:
                if (penPickerListener != null && bundle != null) {
                    // send tool choice
                    Map<ToolID, PenProperties> map = ToolMapHelper.getToolsMap(bundle);
                    // The int under the default thickness key is passed as the second argument of
                    // onToolsInit.
                    int penId = bundle.getInt("pen_default_thickness");
                    Log.d("CCBMngHandler", "tools received " + map);
                    penPickerListener.onToolsInit(map, penId);
                }
                break;
            case 406:
                if (penPickerListener != null && bundle != null) {
                    // The class loader must be set before getParcelable so ToolEvent can be
                    // unmarshalled; if the read fails, the error is logged and the message is
                    // dropped.
                    bundle.setClassLoader(ToolEvent.class.getClassLoader());
                    ToolEvent toolEvent = null;
                    try {
                        toolEvent = bundle.getParcelable("tool_event");
                    } catch (Exception ex) {
                        Log.e("CCBMngHandler", ex.toString());
                    }
                    if (toolEvent != null) {
                        Log.d("CCBMngHandler", "tool change " + toolEvent);
                        // send tool change information, allow programmatic change as well
                        if (isToolFinger(toolEvent.getToolID())) {
                            if (fingerInkEnabled) {
                                penPickerListener.onToolChanged(toolEvent.getToolID(), toolEvent.getPenProperties());
                            } else {
                                fingerInkCache = toolEvent.getPenProperties();
                            }
                        } else if (isToolSupported(toolEvent.getToolID())) {
                            penPickerListener.onToolChanged(toolEvent.getToolID(), toolEvent.getPenProperties());
                        }
                    }
                }
                break;
            case 407:
                if (penPickerListener != null && bundle != null) {
                    bundle.setClassLoader(ToolID.class.getClassLoader());
                    ToolID toolID = null;
                    try {
                        toolID = bundle.getParcelable("tool_id");
                    } catch (Exception ex) {
                        Log.e("CCBMngHandler", ex.toString());
                    }
                    if (toolID != null) {
                        Log.d("CCBMngHandler", "tool reset " + toolID);
                        // send tool reset
                        if (isToolFinger(toolID)) {
                            if (fingerInkEnabled) {
                                penPickerListener.onToolReset(toolID);
                            } else {
                                fingerInkCache = null;
                            }

                        } else if (isToolSupported(toolID)) {
                            penPickerListener.onToolReset(toolID);
                        }
                    }
                }
                break;
            case 408:
                if (penPickerListener != null && bundle != null) {
                    //does not send tool info
                    fingerInkEnabled = bundle.getBoolean("finger_ink_enabled");
                    Log.d("CCBMngHandler", "finger tool enabled " + fingerInkEnabled);
                }

                break;

            case 100:
                // Hands the sender's reply Messenger to the regular messenger listener, while code
                // 120 does the same for the persistent one.
                if (msg.replyTo != null && messengerListener != null) {
                    messengerListener.onMessengerReceived(msg.replyTo);
                }
                break;
            case 107:
                if (messengerListener != null) {
                    messengerListener.onHold();
                }
                break;
            case 120:
                if (msg.replyTo != null && persistentMsngrListener != null) {
                    persistentMsngrListener.onMessengerReceived(msg.replyTo);
                }
                break;

            default:
                // Any code not listed above is left to the base handler.
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Example: finger ink is off, a finger change was cached earlier, and a pen touch arrives; its
     * ToolID passes isToolSupported, the cached properties go out under the pen's ID, and the
     * cache is cleared so later touches do nothing. A touch by a non-Pen tool leaves the cache
     * waiting.
     */
    public void onTouch(MotionEvent motionEvent) {
        if (!fingerInkEnabled && fingerInkCache != null && penPickerListener != null) {
            // hand the cached finger-ink properties over on the first pen touch, then drop them
            ToolID toolID = getToolID(motionEvent);
            if (isToolSupported(toolID)) {
                penPickerListener.onToolChanged(toolID, fingerInkCache);
                fingerInkCache = null;
            }
        }


    }

    /**
     * Compares the tool type only; the color index inside the ToolID plays no part.
     */
    private boolean isToolFinger(ToolID toolID) {
        return toolID.getToolType().equals(ToolType.Finger);

    }

    /**
     * Only the Pen type counts as supported.
     */
    private boolean isToolSupported(ToolID toolID) {
        return toolID.getToolType().equals(ToolType.Pen);
    }

    /**
     * Reads pointer index 0 only, so the first pointer decides the tool, and the event must have
     * at least one pointer. Each call overwrites the shared static scratch object.
     */
    public static ToolID getToolID(MotionEvent motionEvent) {
        motionEvent.getPointerProperties(0, pointerProperties);
        ToolType toolType = toolPointerProperties.getExtendedToolType();
        PreferredToolColorIndex index = toolPointerProperties.getPreferredToolColorIndex();

        return new ToolID(toolType, index);
    }


}
