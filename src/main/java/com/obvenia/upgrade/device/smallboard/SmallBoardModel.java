package com.obvenia.upgrade.device.smallboard;

/**
 * des：smallboard model
 */
public class SmallBoardModel {
    private String upgradeType;
    private String upgradeFun;
    private String i2cBus;
    private String i2cAddr;
    private String upgradeFile;
    private String version;

    /**
     * get upgrade type.
     * @return the string
     */
    public String getUpgradeType() {
        return upgradeType;
    }

    /**
     * set upgrade type.
     * @param upgradeType the upgrade type
     */
    public void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }

    /**
     * get upgrade function.
     * @return the string
     */
    public String getUpgradeFun() {
        return upgradeFun;
    }

    /**
     * set upgrade function.
     * @param upgradeFun the upgrade function
     */
    public void setUpgradeFun(String upgradeFun) {
        this.upgradeFun = upgradeFun;
    }

    /**
     * get I2C bus.
     * @return the string
     */
    public String getI2cBus() {
        return i2cBus;
    }

    /**
     * set I2C bus
     * @param i2cBus the i2c bus
     */
    public void setI2cBus(String i2cBus) {
        this.i2cBus = i2cBus;
    }

    /**
     * get I2C address.
     * @return the string
     */
    public String getI2cAddr() {
        return i2cAddr;
    }

    /**
     * set I2C address.
     * @param i2cAddr the i2c address
     */
    public void setI2cAddr(String i2cAddr) {
        this.i2cAddr = i2cAddr;
    }

    /**
     * get upgrade file.
     * @return upgrade file
     */
    public String getUpgradeFile() {
        return upgradeFile;
    }

    /**
     * set upgrade file.
     * @param upgradeFile the upgrade file
     */
    public void setUpgradeFile(String upgradeFile) {
        this.upgradeFile = upgradeFile;
    }

    /**
     * get small board type version.
     * @return string
     */
    public String getVersion() {
        return version != null ? version : "";
    }

    /**
     * set small board type version.
     * @param version the version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("upgradeType").append(" = ").append(upgradeType).append(", ");
        sb.append("upgradeFun").append(" = ").append(upgradeFun).append(", ");
        sb.append("i2cBus").append(" = ").append(i2cBus).append(", ");
        sb.append("i2cAddr").append(" = ").append(i2cAddr).append(", ");
        sb.append("upgradeFile").append(" = ").append(upgradeFile).append(", ");
        sb.append("version").append(" = ").append(version);
        return sb.toString();
    }
}
