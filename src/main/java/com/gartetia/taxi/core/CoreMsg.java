/*
 * Carries one command's outcome to the listener. mEventObject stays null unless parse stored a
 * result, and time is 0 when the reply has none.
 */
package com.gartetia.taxi.core;

/**
 * One command result: mEventType names the call, mEventCode is 200 on success or the server's
 * (or 7001/7002/7003/8001) failure code, mEventMsg the server's "error" text.
 */
public class CoreMsg {

	public int mEventCode = 0;
	public int mEventType = 0;
	public String mEventMsg = "";
	public Object mEventObject = null;
	public long time = 0;	// 服务器时间

}
