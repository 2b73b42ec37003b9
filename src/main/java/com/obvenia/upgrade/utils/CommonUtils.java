package com.obvenia.upgrade.utils;

import java.io.IOException;

/**
 * @ClassName: CommonUtils
 * @Description: 公用工具类
 */

public class CommonUtils {

    private CommonUtils() {
    }

    public static void safeSleep(long timeMills) {
        try {
            // An interrupt is only logged and ends the sleep early.
            Thread.sleep(timeMills);
        } catch (InterruptedException e) {
            CommonLog.e(e);
        }
    }

    /**
     * Returns true once the process starts; it never waits for or checks the exit status.
     */
    public static boolean executeCommand(String command) {
        try {
            Runtime.getRuntime().exec(command);
            return true;
        } catch (IOException exception) {
            CommonLog.e(exception);
            return false;
        }
    }
}
