package com.norletor.kappsystemupdater.enums;

import android.support.annotation.NonNull;

/**
 * Different dialog types that client application of SystemUpdater service can expect,
 * when call {@link com.norletor.lib.Updater.IUpdaterCallback#onShowDialog(DialogType, String, String)}
 */
public enum DialogType {
    /**
     * Application is required to show a info message to user,
     * get a reply from user
     * and after <code>delay</code> get update result with {@link com.norletor.lib.Updater.IUpdaterCallback#onUpdateResult(boolean)}
     * if user didn't reply
     * <pre>
     *     Example:
     *      class MyDialogText {
     *          String header;
     *          String description 1;
     *          String description 2;
     *          String alertDescription;
     *      }
     * </pre>
     */
    COUNTDOWN,
    /**
     * Application is required to show a info message with buttons - confirmation/reschedule,
     * User reply with interface {@link IUpdaterBinderCommon#sendReplyOnDialogResult(int)}
     * <pre>
     *     Example:
     *      class MyDialogText {
     *          String header;
     *          String description 1;
     *          String description 2;
     *      }
     * </pre>
     */
    CONFIRMATION,
    /**
     * Application is required to show a info message with Progressbar
     * After the progressbar is filled update process continue
     */
    PROGRESS,
    /**
     * Application is required to show a info message to user
     * get a reply from user
     * and after <code>delay</code> get update result with {@link com.norletor.lib.Updater.IUpdaterCallback#onUpdateResult(boolean)}
     * if user didn't reply
     * <pre>
     *     Example:
     *      class MyDialogText {
     *          String header;
     *          String description 1;
     *          String description 2;
     *      }
     * </pre>
     */
    ERROR;

    /**
     * Matches the exact, case-sensitive name via toString, which equals the name while no constant
     * overrides it. Null, unknown or differently cased input returns defValue instead of throwing
     * as valueOf would.
     */
    @NonNull
    public static DialogType fromString(String stringType, @NonNull DialogType defValue) {
        for (DialogType type : values())
            if (type.toString().equals(stringType))
                return type;
        return defValue;
    }
}
