/*
 * Keeps a MsgQueueSubscriber subscribed on its own thread. Each subscribe call blocks until the
 * subscriber unsubscribes, and the loop then subscribes again on a fresh connection until
 * stopSubscribe clears the flag.
 */
package com.brimemex.redis.msgqueue;

import com.brimemex.redis.RedisService;

import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.Jedis;

public class SubscribeThread extends Thread {

	private MsgQueueSubscriber sub = null;
	private String channelKey = "";
	private Jedis conn = null;
	/**
	 * Atomic so a flag cleared from another thread is seen by the run loop.
	 */
	private AtomicBoolean continueSub = new AtomicBoolean(true);
	private RedisService redisService = RedisService.getInstance();

	public SubscribeThread(MsgQueueSubscriber sub, String channelKey) {
		this.sub = sub;
		this.channelKey = channelKey;
	}

	public void run() {
		while (continueSub.get()) {
			try {
				conn = redisService.getConnection();
				conn.subscribe(sub, channelKey);
			} finally {
				redisService.closeConnection(conn);
			}
		}
	}

	@Override
	public void destroy() {
		this.stopSubscribe();
	}

	public void stopSubscribe() {
		// The flag is cleared before unsubscribing, so the blocked subscribe returns and the loop
		// then exits instead of resubscribing.
		this.continueSub.set(false);

		if (sub.isSubscribed())
			sub.unsubscribe();
	}
}
