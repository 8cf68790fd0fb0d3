package com.cf.update;

/**
 * 版本更新的全局开关
 */
public class UpdateConfig {

    /** 更新对话框已显示过（或已确认是最新版本），不再重复检查 */
    public static boolean isUpdateDlgShow = false;
}
