/*
 * Handles one queued message per subscription: onSubscribe pops the oldest stored message for the
 * channel and republishes it, onMessage unsubscribes at once and passes the parsed message to the
 * handler, and the unsubscribe lets SubscribeThread's loop subscribe again, which repeats the pop.
 * A channel backlog is thus drained one message per subscribe cycle.
 */
package com.brimemex.redis.msgqueue;

import com.brimemex.redis.RedisService;
import com.brimemex.redis.msgqueue.bean.PWRDMessage;
import com.brimemex.redis.msgqueue.intf.PWRDMessageHandler;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class MsgQueueSubscriber extends JedisPubSub {

	private PWRDMessageHandler handler = null;
	private RedisService redisService = RedisService.getInstance();
	private MsgQueueService msgQueueService = MsgQueueService.getInstance();

	public MsgQueueSubscriber(PWRDMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onMessage(String channelKey, String message) {
		// 因为是排队消息，所以即使空闲，一次也只处理一条消息；如果想继续订阅新的消息，那需要再次订阅

		// 取消订阅，停止旧消息的侦听
		this.unsubscribe();

		// 解析消息并交给handler处理
		try {
			// Only id, opt, arg and t travel in the JSON, so the handler gets a message with the
			// default flag even when it came from storage.
			PWRDMessage msg = new PWRDMessage(new JSONObject(message));
			if (handler != null)
				handler.handleMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPMessage(String pattern, String channel, String message) {
	}

	@Override
	public void onPSubscribe(String pattern, int subscribedChannels) {
	}

	@Override
	public void onPUnsubscribe(String pattern, int subscribedChannels) {
	}

	@Override
	public void onSubscribe(String channelKey, int subscribedChannels) {
		// 订阅的时候尝试向队列取缓存消息进行处理
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			// Runs once per subscribe cycle, draining at most one stored message each time; an
			// EXPIRED placeholder is republished like any other message.
			PWRDMessage msg = msgQueueService.popMessageByChannelKey(channelKey,
					conn);
			if (msg != null) {
				// Republishing sends the stored message back through onMessage on this same
				// subscription.
				conn.publish(channelKey, msg.toString());
			}
		} finally {
			redisService.closeConnection(conn);
		}
	}

	@Override
	public void onUnsubscribe(String channelKey, int subscribedChannels) {
	}

	public PWRDMessageHandler getHandler() {
		return handler;
	}

	public void setHandler(PWRDMessageHandler handler) {
		this.handler = handler;
	}
}
