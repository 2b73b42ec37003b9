/*
 * Keeps a client's command bar configuration locally (visibility, minimizable flag, theme, lock
 * state, toast setting and buttons in insertion order) and replays it to a service Messenger.
 * pushState bundles a lock message, the settings that differ from the defaults read at
 * construction (or all of them for a default configuration) and every non-global button into one
 * 201 message. pushGlobalButtonsState sends only the global buttons the same way, and
 * setBarVisibility sends at once. A null Messenger makes every send a no-op.
 */
package com.norletor.commoncommandbar.persistence;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.buttons.ButtonValues;
import com.norletor.commoncommandbar.buttons.enums.ButtonsLockState;
import com.norletor.commoncommandbar.themes.ThemeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CommonCommandBarState {
    /**
     * Insertion order of this map decides the order in which button messages are sent.
     */
    private LinkedHashMap<String, ButtonInfo> buttons = new LinkedHashMap<>();
    private ButtonsLockState buttonsLockState = ButtonsLockState.BUTTONS_LOCK_NONE;

    private DefaultValues defaultValues;
    private ThemeInfo defaultBarThemeInfo;
    private boolean barVisible;
    private boolean barMinimizable;
    private ThemeInfo barThemeInfo;
    /**
     * For persistent pushes, the minimizable flag is sent only when this is true.
     */
    private boolean barMinimizableExplicitlySet;

    private String packageName;
    /**
     * Boxed so that null means never set; the toast message goes out only when it is non-null.
     */
    private Boolean toastsEnabled;
    private boolean changeThemeOnLock;

    /**
     * Defaults are read once and serve as the baseline pushState compares against; since the bar
     * starts equal to them, a first non-default push sends only the lock message, any theme forced
     * by locking, and the buttons.
     */
    public CommonCommandBarState(Context context, boolean changeThemeOnLock, String packageName) {
        this.packageName = packageName;
        defaultValues = new DefaultValues(context);
        barVisible = defaultValues.isVisible();
        barMinimizable = defaultValues.isMinimizable();
        defaultBarThemeInfo = new ThemeInfo.ThemeInfoBuilder(defaultValues.getTheme()).build();
        barThemeInfo = defaultBarThemeInfo;
        this.changeThemeOnLock = changeThemeOnLock;
    }

    /**
     * The stored flag changes even with a null Messenger, so a later pushState still carries it.
     */
    public void setBarVisibility(Messenger cbbApiServiceWrapper, boolean visible){
        barVisible = visible;
        sendBooleanMessage(cbbApiServiceWrapper, 202, visible);
    }

    public void pushState(Messenger cbbApiServiceWrapper, boolean isDefaultConfiguration, boolean isPersistent) {
        ArrayList<Message> messages = new ArrayList<>();
        // Always added first, so the list is never empty and every push sends at least the lock
        // state.
        messages.add(createLockMessage(buttonsLockState));
        if (barVisible != defaultValues.isVisible() || isDefaultConfiguration) {
            messages.add(createBooleanMessage(202, barVisible));
        }

        if (barMinimizable != defaultValues.isMinimizable() || isDefaultConfiguration) {
            // Example: the default is minimizable true and the current value is false; a
            // persistent push without the explicit flag skips the 206 message, while a
            // non-persistent push sends it.
            if (!isPersistent || barMinimizableExplicitlySet) {
                messages.add(createBooleanMessage(206, barMinimizable));
            }
        }

        final boolean isLocked = !buttonsLockState.equals(ButtonsLockState.BUTTONS_LOCK_NONE);
        // When locked with changeThemeOnLock, the translucent theme is sent instead, even if
        // barThemeInfo equals the default; the stored theme is untouched, so a later push after
        // unlocking sends it again only if it differs from the default or defaults are requested.
        if (!defaultBarThemeInfo.equals(barThemeInfo) || isDefaultConfiguration || (isLocked && changeThemeOnLock) ) {
            final ThemeInfo themeInfo;
            if (isLocked && changeThemeOnLock){
                themeInfo = new ThemeInfo.ThemeInfoBuilder("CCBThemeTranslucent").build();
            }else{
                themeInfo = barThemeInfo;
            }
            messages.add(themeInfo.createThemeMessage());
        }
        for (ButtonInfo buttonInfo : buttons.values()) {
            // Global buttons are left to pushGlobalButtonsState.
            if (!ButtonValues.globalButtons.contains(buttonInfo.getButtonId())) {
                messages.add(buttonInfo.createButtonMessage(packageName, 301, buttonsLockState));
            }
        }

        if (toastsEnabled != null){
            messages.add(createBooleanMessage(404, toastsEnabled));
        }

        // Everything travels inside one 201 message as a parcelable list.
        sendMessages(cbbApiServiceWrapper, messages);

    }

    public void pushGlobalButtonsState(Messenger cbbApiServiceWrapper){
        ArrayList<Message> messages = new ArrayList<>();
        for (ButtonInfo buttonInfo : buttons.values()) {
            if (ButtonValues.globalButtons.contains(buttonInfo.getButtonId())) {
                messages.add(buttonInfo.createButtonMessage(packageName, 301, buttonsLockState));
            }
        }
        sendMessages(cbbApiServiceWrapper, messages);
    }

    private Message createBooleanMessage(int what, boolean value) {
        Message message = Message.obtain();
        message.what = what;
        // arg1 carries the flag as 1 for true and 0 for false.
        message.arg1 = value ? 1 : 0;
        return message;
    }

    private Message createLockMessage(ButtonsLockState lock) {
        Message message = Message.obtain();
        message.what = 350;
        Bundle bundle = new Bundle();
        // The lock state is sent by its enum constant name.
        bundle.putString("command_bar_buttons_lock", lock.name());
        message.setData(bundle);
        return message;
    }

    private void sendBooleanMessage(Messenger cbbApiServiceWrapper, int what, boolean value) {
        if (cbbApiServiceWrapper != null) {
            Message message = createBooleanMessage(what, value);
            try {
                cbbApiServiceWrapper.send(message);
            } catch (RemoteException e) {
                Log.e(CommonCommandBarState.class.getSimpleName(), "failed to send boolean message " + what + " with value value" + value);
            }
        }
    }

    private void sendMessages(Messenger cbbApiServiceWrapper, ArrayList<Message> messages) {
        // An empty list is never sent; pushGlobalButtonsState sends nothing when no global buttons
        // are stored.
        if (cbbApiServiceWrapper != null && !messages.isEmpty()) {
            Message message;
            try {
                message = Message.obtain();
                message.what = 201;
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("messages", messages);
                message.setData(bundle);
                cbbApiServiceWrapper.send(message);
            } catch (RemoteException e) {
                Log.e(CommonCommandBarState.class.getSimpleName(), "failed to send setup messages");
            }
        }
    }


}
