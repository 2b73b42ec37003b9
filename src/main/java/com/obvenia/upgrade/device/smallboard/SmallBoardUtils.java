/*
 * Upgrades the small boards listed in an upgrade.xml config, taken either from inside an update
 * zip or from a given config file, by running a per-board flashing tool through the shell. For
 * each listed board getSmallBoardVersion reads the installed version, and only boards whose listed
 * version differs are flashed: tool and image are unzipped or copied into the app cache dir, made
 * executable, run with the image, I2C bus and address as quoted arguments, then deleted. IIC is
 * switched off through HitvManager before that loop and back on after it. hasUpdates runs the same
 * version comparison against the config installed under system/etc.
 */
package com.obvenia.upgrade.device.smallboard;

import com.hisilicon.android.tvapi.HitvManager;
import com.obvenia.upgrade.api.FWVersionApi;
import com.obvenia.upgrade.model.SmallBoardType;
import com.obvenia.upgrade.model.UpgradeResult;
import com.obvenia.upgrade.utils.CommonLog;
import com.obvenia.upgrade.utils.ContextHolder;
import com.obvenia.upgrade.utils.FileUtil;
import com.obvenia.upgrade.utils.ShellCommandUtils;

import java.io.File;
import java.util.List;

/**
 * des：smallboard utils
 */
public class SmallBoardUtils {

    private SmallBoardUtils() {
    }

    /**
     * upgrade small board from upgrade package.
     */
    public static UpgradeResult upgradeFromZip(String zipPath) {
        return upgrade(zipPath, true);
    }

    /**
     * upgrade small board from .img file.
     */
    public static UpgradeResult upgradeFromImage(String path) {
        return upgrade(path, false);
    }

    /**
     * check if there is a update for small board.
     */
    public static boolean hasUpdates() {
        // Returns true as soon as any listed board's version differs from the installed one;
        // getVersion returns "" for a missing version, so newVersion is never null, and a board of
        // unknown type reads as "UNKNOWN" and so counts as an update unless its config version is
        // that exact string.
        if (FileUtil.isFileExist("system/etc/firmwares/small_board/upgrade.xml")) {
            List<SmallBoardModel> smallBoardModelList =
                    UpgradeConfigUtils.getSmallBoardModelList("system/etc/firmwares/small_board/upgrade.xml");
            if (!smallBoardModelList.isEmpty()) {
                for (SmallBoardModel smallBoardModel : smallBoardModelList) {
                    String curVersion = getSmallBoardVersion(smallBoardModel.getUpgradeType());
                    String newVersion = smallBoardModel.getVersion();
                    if (!newVersion.equals(curVersion)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * do the upgrade of small board.
     */
    private static UpgradeResult upgrade(String path, boolean isFromZip) {
        CommonLog.i("[SmallBoard] upgrade path: " + path + ", upgradeFromZip: " + isFromZip);
        String cachePath = ContextHolder.i().getContext().getCacheDir().getAbsolutePath();
        String cacheCfgFile = cachePath + File.separator + "system/etc/firmwares/small_board/upgrade.xml";
        if (!isFromZip) {
            // In image mode path is the config file itself and is copied into the cache; in zip
            // mode the config is extracted from the archive by its entry name. Either failure
            // returns FILE_NOT_FOUND before any board is touched.
            if (!FileUtil.copyFile(path, cacheCfgFile)) {
                CommonLog.i("[SmallBoard] [image] upgrade config file not found.");
                return UpgradeResult.FILE_NOT_FOUND;
            }
        } else if (!FileUtil.unzip(path, "system/etc/firmwares/small_board/upgrade.xml", cacheCfgFile)) {
            CommonLog.i("[SmallBoard] [zip] upgrade config file not found.");
            return UpgradeResult.FILE_NOT_FOUND;
        }

        List<SmallBoardModel> smallBoardModelList = UpgradeConfigUtils.getSmallBoardModelList(cacheCfgFile);
        if (!smallBoardModelList.isEmpty()) {
            CommonLog.i("[SmallBoard] disable IIC before upgrade SMALL_BOARD.");
            // IIC is turned off only when at least one board is listed; an empty list returns
            // SAME_VERSION without touching it.
            HitvManager.getInstance().getCusEx().cusSetOtaIICEnale(false);

            // Stays SAME_VERSION if every board is current; a missing file sets FILE_NOT_FOUND, a
            // failed run sets UNKNOWN_ERROR, a success sets SUCCESS unless UNKNOWN_ERROR is
            // already set. Later boards can overwrite earlier values: a missing file then a
            // success ends SUCCESS, and a failed run then a missing file ends FILE_NOT_FOUND.
            UpgradeResult result = UpgradeResult.SAME_VERSION;
            // upgrade
            for (SmallBoardModel smallBoardModel : smallBoardModelList) {
                String upgradeType = smallBoardModel.getUpgradeType();
                String curVersion = getSmallBoardVersion(upgradeType);
                String newVersion = smallBoardModel.getVersion();

                CommonLog.i("[SmallBoard] [" + upgradeType + "] current version is "
                        + curVersion + ", target version is " + newVersion);
                // Listed paths for tool and image are mirrored under the cache dir: "/bin/tool"
                // becomes cachePath + "/bin/tool", while "bin/tool" gets a separator added; in
                // image mode the listed path is the source file, in zip mode the entry name.
                if (!newVersion.equals(curVersion)) {
                    // copy upgrade fun and upgrade file
                    String upgradeFun = cachePath
                            + (smallBoardModel.getUpgradeFun().startsWith("/") ? "" : File.separator)
                            + smallBoardModel.getUpgradeFun();
                    if (!isFromZip) {
                        if (!FileUtil.copyFile(smallBoardModel.getUpgradeFun(), upgradeFun)) {
                            CommonLog.e("[SmallBoard] [image] upgrade fun not found, path: "
                                    + smallBoardModel.getUpgradeFun());
                            result = UpgradeResult.FILE_NOT_FOUND;
                            // continue skips this board's remaining copy steps, its run and the
                            // deletes below.
                            continue;
                        }
                    } else if (!FileUtil.unzip(path, smallBoardModel.getUpgradeFun(), upgradeFun)) {
                        CommonLog.e("[SmallBoard] [zip] upgrade fun not found, path: "
                                + smallBoardModel.getUpgradeFun());
                        result = UpgradeResult.FILE_NOT_FOUND;
                        continue;
                    }
                    // The tool must be executable because it is the first word of the command run
                    // below.
                    ShellCommandUtils.executeCommand("chmod 777 " + shellQuote(upgradeFun));

                    String upgradeFile = cachePath
                            + (smallBoardModel.getUpgradeFile().startsWith("/") ? "" : File.separator)
                            + smallBoardModel.getUpgradeFile();
                    if (!isFromZip) {
                        if (!FileUtil.copyFile(smallBoardModel.getUpgradeFile(), upgradeFile)) {
                            CommonLog.e("[SmallBoard] [image] upgrade file not found, path: "
                                    + smallBoardModel.getUpgradeFile());
                            result = UpgradeResult.FILE_NOT_FOUND;
                            continue;
                        }
                    } else if (!FileUtil.unzip(path, smallBoardModel.getUpgradeFile(), upgradeFile)) {
                        CommonLog.e("[SmallBoard] [zip] upgrade file not found, path: "
                                + smallBoardModel.getUpgradeFile());
                        result = UpgradeResult.FILE_NOT_FOUND;
                        continue;
                    }
                    ShellCommandUtils.executeCommand("chmod 777 " + shellQuote(upgradeFile));
                    // Each argument is single-quoted so spaces or shell characters in paths and
                    // I2C values reach the tool as one argument each.
                    String command = shellQuote(upgradeFun) + " " + shellQuote(upgradeFile)
                            + " " + shellQuote(smallBoardModel.getI2cBus())
                            + " " + shellQuote(smallBoardModel.getI2cAddr());

                    // start upgrade
                    if (!upgradeSmallBoard(command)) {
                        CommonLog.i("[SmallBoard] [" + upgradeType + "] upgrade failed.");
                        result = UpgradeResult.UNKNOWN_ERROR;
                    } else {
                        CommonLog.i("[SmallBoard] [" + upgradeType + "] upgrade succeeded.");
                        // Keeps an earlier failed run from being masked by a later success.
                        if (result != UpgradeResult.UNKNOWN_ERROR) {
                            result = UpgradeResult.SUCCESS;
                        }
                    }

                    // delete upgrade fun and upgrade file
                    FileUtil.deleteFileIfExists(upgradeFun);
                    FileUtil.deleteFileIfExists(upgradeFile);
                }
            }

            CommonLog.i("[SmallBoard] enable IIC after upgrade SMALL_BOARD.");
            // Re-enabled once after all boards, whatever their outcome.
            HitvManager.getInstance().getCusEx().cusSetOtaIICEnale(true);

            // delete upgrade config file
            FileUtil.deleteFileIfExists(cacheCfgFile);

            return result;
        }
        CommonLog.i("[SmallBoard] small board upgrade list is empty.");
        return UpgradeResult.SAME_VERSION;
    }

    private static String shellQuote(String arg) {
        // Each embedded quote closes the string, adds an escaped quote and reopens it, so it's
        // becomes 'it'\''s'; a null argument becomes 'null'.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    private static boolean upgradeSmallBoard(String command) {
        // Up to three runs; the first zero exit code returns true, otherwise each run's error
        // message is logged and false follows the third.
        for (int retry = 0; retry < 3; retry++) {
            CommonLog.i("[SmallBoard] upgrade command: " + command + ", retry: " + retry);
            ShellCommandUtils.CommandResult commandResult = ShellCommandUtils.executeCommand(command);
            if (commandResult.result == 0) {
                return true;
            }
            CommonLog.e("[SmallBoard] " + commandResult.errorMsg);
        }
        return false;
    }

    private static String getSmallBoardVersion(String upgradeType) {
        // Types not matched below keep "UNKNOWN", which upgrade and hasUpdates then compare with
        // the config version; some types are read through FWVersionApi, others straight from
        // HitvManager.
        String curVersion = "UNKNOWN";
        if ("FL7102-TYPEC1".equals(upgradeType)) {
            curVersion = FWVersionApi.getSmallBoardVersion(SmallBoardType.FL7102_TYPE_C1);
        } else if ("FL7102-TYPEC2".equals(upgradeType)) {
            curVersion = HitvManager.getInstance().getCusEx().cusGetTypec2FL7102Version();
        } else if ("EP9461-USB1".equals(upgradeType)) {
            curVersion = FWVersionApi.getSmallBoardVersion(SmallBoardType.EP9461_USB1);
        } else if ("EP9461-USB2".equals(upgradeType)) {
            curVersion = FWVersionApi.getSmallBoardVersion(SmallBoardType.EP9461_USB2);
        } else if ("PS186-DP".equals(upgradeType)) {
            curVersion = HitvManager.getInstance().getCusEx().cusGetDPPS186Version();
        } else if ("PS186-TYPEC".equals(upgradeType)) {
            curVersion = FWVersionApi.getSmallBoardVersion(SmallBoardType.PS186_TYPE_C);
        } else {
            CommonLog.e("[SmallBoard] unknown small board type: " + upgradeType + ", ignore version check.");
        }
        return curVersion;
    }

}
