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
            // An interrupt is logged and ends the sleep early; the thread keeps its interrupt flag.
            Thread.sleep(timeMills);
        } catch (InterruptedException e) {
            CommonLog.e(e);
            Thread.currentThread().interrupt();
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
