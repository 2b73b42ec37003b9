/*
 * Updates the touch firmware by running the sample_hometouch shell tool on an image file, after
 * checking that the file exists and can be read. When a version file path is given, the version
 * read from it is compared with the running version, and the update is skipped if they match.
 * Otherwise the tool is run up to three times.
 */
package com.obvenia.upgrade.device.hometouch;

import com.obvenia.upgrade.api.FWVersionApi;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.model.UpgradeType;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.ShellCommandUtils;
import com.obvenia.upgrade.utils.VersionUtils;

import java.io.File;

public class HomeTouchUtils {

    private HomeTouchUtils() {
    }

    /**
     * 升级Home Touch.
     *
     * @param homeTouchFile        Home Touch 升级文件.
     * @param upgradeVersionFilePath version 路径，如果不为空，则判断当前版本版本，如果为null则不判断直接升级.
     * @return 升级结果.
     */
    public static UpgradeResult upgrade(String homeTouchFile, String upgradeVersionFilePath) {
        final String deviceInfo = "[HomeTouchUtils]";
        if (!FileUtil.isFileExist(homeTouchFile)) {
            return UpgradeResult.FILE_NOT_FOUND;
        }
        // 检查文件权限.
        if (!FileUtil.setReadableIfNecessary(homeTouchFile)) {
            return UpgradeResult.FILE_CANNOT_BE_ACCESSED;
        }
        // An empty file is only logged, and the update still goes ahead.
        if (new File(homeTouchFile).length() == 0) {
            CommonLog.i(deviceInfo + " upgrade file length is 0 when upgrade home touch.");
        }

        // 判断版本，当前版本与 target 版本不同时执行升级。
        if (upgradeVersionFilePath != null) {
            String currentVersion = FWVersionApi.getHomeTouchVersion();
            String targetVersion = VersionUtils.readVersion(upgradeVersionFilePath, UpgradeType.HOME_TOUCH);
            CommonLog.i(deviceInfo + " current version is " + currentVersion + ", target version is " +
                    targetVersion);
            // The comparison ignores case, and a match returns SAME_VERSION without running the
            // tool.
            if (currentVersion.equalsIgnoreCase(targetVersion)) {
                return UpgradeResult.SAME_VERSION;
            }
        }

        boolean success = false;
        for (int i = 0; i < 3; i++) {
            CommonLog.i(deviceInfo + " upgrade home touch - " + i);
            success = upgradeHomeTouch(homeTouchFile);
            if (success) {
                break;
            }
        }
        // UNKNOWN_ERROR is returned only after three failed runs, because the first success ends
        // the loop.
        return !success ? UpgradeResult.UNKNOWN_ERROR : UpgradeResult.SUCCESS;
    }

    private static boolean upgradeHomeTouch(String homeTouchFile) {
        ShellCommandUtils.CommandResult commandResult = ShellCommandUtils.executeCommand("sample_hometouch -u " + shellQuote(homeTouchFile));
        // Exit code 0 counts as success; any other code leads to another attempt, up to three in
        // all.
        return commandResult.result == 0;
    }

    private static String shellQuote(String value) {
        // Wraps the path in single quotes and turns each embedded quote into '\'' so the shell
        // sees the path as one literal word. For example, a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
