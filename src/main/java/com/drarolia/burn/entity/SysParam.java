package com.drarolia.burn.entity;

import java.util.Map;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 系统参数（sys/params/web 的 configKey/configValue）
 * </pre>
 */

public class SysParam {

    /**
     * Null until AccountDHO.parseSysParamJson has run.
     */
    private static Map<String, String> sysmap;

    /**
     * Returns the stored map itself, so a change made through it is seen by every caller.
     */
    public static Map<String, String> getSysmap() {
        return sysmap;
    }

    public static void setSysmap(Map<String, String> sysmap) {
        SysParam.sysmap = sysmap;
    }
}
