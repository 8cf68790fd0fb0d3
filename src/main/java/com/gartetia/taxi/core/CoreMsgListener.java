/*
 * Called by CommandBase.post once per command with a non-null delegate, from its finally block.
 */
package com.gartetia.taxi.core;

/**
 * Receives command results, on the thread that ran the command.
 */
public interface CoreMsgListener {

	public void onCoreMsg(CoreMsg a_cmsg);

}
