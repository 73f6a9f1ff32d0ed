/*
 * Keeps the latest app version reply in one shared object: version name and code, release notes,
 * download URL and a force-upgrade flag, all as strings. getInstance creates the object on first
 * call and returns that same object afterwards.
 */
package com.drarolia.burn.entity;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : app版本信息实体类（单例，字段名同 app/android 回复的 data）
 * </pre>
 */

public class SysApp {

    private static SysApp sysApp;

    /**
     * Lazily created and then reused, so a new reply's values replace the old ones field by field
     * through the setters.
     */
    public static SysApp getInstance() {
        if (sysApp == null) {
            sysApp = new SysApp();
        }
        return sysApp;
    }

    private String versionName; //版本名
    /**
     * Text, so comparing it with the installed version code needs a numeric parse. Compared as
     * strings, "10" sorts before "9".
     */
    private String versionCode; //版本号
    private String description; //更新说明
    private String downloadUrl; //下载地址
    /**
     * Text rather than boolean, so callers must compare against "1" or "0"; null means it was
     * never set.
     */
    private String forceUpgrade; //是否强制升级 1/0

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(String forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }
}
