/*
 * Holds the client fields that CommandBase.addDefaultData puts into every request form; each one
 * starts empty or zero.
 */
package com.gartetia.taxi.core;

/**
 * Client data that MainApp fills once at start; every command sends it with its request.
 */
public class CoreData {

	public String mClientAgent = "";	// 客户端类型
	public String mMarket = "";			// 渠道
	public String mClientApp = "";		// 应用标识
	public String mDevice_uuid = "";	// 设备号
	public String mDevice_ua = "";		// 机型_系统版本_SDK
	public String mAppVersion = "";		// 版本名
	public int mAppVerCode = 0;			// 版本号

}
