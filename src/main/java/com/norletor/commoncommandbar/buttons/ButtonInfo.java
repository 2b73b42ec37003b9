/*
 * Turns one button's settings into a Message for the command bar service. createButtonMessage puts
 * the buttonId, the caller's package name and each holder field that is set into a Bundle, and
 * leaves unset optional fields out. Visible and enabled pass through setLockableValue, so the lock
 * state can force them off.
 */
package com.norletor.commoncommandbar.buttons;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.norletor.commoncommandbar.buttons.enums.ButtonRegion;
import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.commoncommandbar.buttons.enums.ButtonsLockState;

public class ButtonInfo {
    private ButtonInfoHolder buttonInfoHolder;

    private ButtonInfo() {}

    public Message createButtonMessage(String packageName, int action, ButtonsLockState buttonsLockState) {
        // With no button id no message is built and null is returned, so callers must check for
        // null; this also keeps getButtonId non-null in setLockableValue.
        if (TextUtils.isEmpty(buttonInfoHolder.buttonId)) return null;
        Message msg = Message.obtain();
        msg.what = action;
        Bundle data = new Bundle();

        data.putString("buttonId", buttonInfoHolder.buttonId);
        data.putString("packageName", packageName);

        if (buttonInfoHolder.region != null) {
            data.putString("region", buttonInfoHolder.region.name());
        }
        if (buttonInfoHolder.imageResourceId != null) {
            data.putInt("image", buttonInfoHolder.imageResourceId);
        }
        if (buttonInfoHolder.imageColorFilterEnabled != null) {
            data.putBoolean("image_filter", buttonInfoHolder.imageColorFilterEnabled);
        }
        if (buttonInfoHolder.text != null) {
            data.putString("text", buttonInfoHolder.text);
        }

        // Visible and enabled are always written: BUTTONS_LOCK_HIDDEN forces visible to false,
        // BUTTONS_LOCK_DISABLED forces enabled to false, and any other lock state leaves both as
        // the holder says.
        setLockableValue(data,
                "visible",
                buttonInfoHolder.visible,
                buttonsLockState.equals(ButtonsLockState.BUTTONS_LOCK_HIDDEN));
        setLockableValue(data,
                "enabled",
                buttonInfoHolder.enabled,
                buttonsLockState.equals(ButtonsLockState.BUTTONS_LOCK_DISABLED));

        if (buttonInfoHolder.state != null) {
            data.putString("state", buttonInfoHolder.state.name());
        }

        if (buttonInfoHolder.remoteViews != null) {
            data.putParcelable("remote_views", buttonInfoHolder.remoteViews);
        }

        msg.setData(data);
        return msg;
    }

    /**
     * Writes false when isLock is set for any button other than button_id_back, and otherwise
     * treats a null value as true. For example, visible null with no lock gives true, while
     * enabled true under BUTTONS_LOCK_DISABLED gives false unless the id is button_id_back.
     */
    private void setLockableValue(Bundle data, String key, Boolean isValueEnabled, boolean isLock) {
        boolean enable;
        // The back button stays active even while the buttons are locked
        if (isLock && !getButtonId().equals("button_id_back")) {
            enable = false;
        } else {
            enable = isValueEnabled == null || isValueEnabled;
        }
        data.putBoolean(key, enable);
    }

    public String getButtonId() {
        return buttonInfoHolder.buttonId;
    }

    @Override
    public String toString() {
        return buttonInfoHolder.toString();
    }

    /**
     * Plain mutable fields where null means not set. createButtonMessage skips null optional
     * fields, while a null visible or enabled becomes true. packageName is printed by toString,
     * but the message takes its package name from the caller.
     */
    private static class ButtonInfoHolder {
        public String buttonId;
        public ButtonRegion region;
        public String packageName;
        public Integer imageResourceId;
        public Boolean imageColorFilterEnabled;
        public String text;
        public Boolean visible;
        public Boolean enabled;
        public ButtonState state;
        public RemoteViews remoteViews;

        @Override
        public String toString() {
            return "ButtonInfo{" +
                    "buttonId='" + buttonId + '\'' +
                    ", region=" + region +
                    ", packageName=" + packageName +
                    ", imageResourceId=" + imageResourceId +
                    ", imageColorFilterEnabled=" + imageColorFilterEnabled +
                    ", text='" + text + '\'' +
                    ", visible=" + visible +
                    ", enabled=" + enabled +
                    ", state=" + state +
                    ", remoteViews=" + remoteViews +
                    '}';
        }
    }
}
