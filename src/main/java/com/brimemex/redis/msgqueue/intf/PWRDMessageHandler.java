/*
 * Defines a callback through which an implementer receives a PWRDMessage.
 */
package com.brimemex.redis.msgqueue.intf;

import com.brimemex.redis.msgqueue.bean.PWRDMessage;

public interface PWRDMessageHandler {
	public void handleMessage(PWRDMessage message);
}
