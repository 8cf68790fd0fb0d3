package com.cf.update;

/**
 * 版本检查结果
 */
public class UpdateResponseC {

    public String info = "";
}
