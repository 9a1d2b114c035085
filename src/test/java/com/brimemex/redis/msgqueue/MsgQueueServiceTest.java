/*
 * Tests MsgQueueService over a live Redis. Publishing takes the next id from "msg:id:gen", pushes
 * it onto the list "msg:channel:<name>", stores the message JSON under "msg:detail:<id>" with an
 * expiry and adds the list key to the set "msg:channel_all". Pops take ids in publish order and
 * load their details, and a subscriber thread first drains stored messages, then receives live
 * ones. Each test uses a fresh channel and one connection opened in @Before and closed in @After.
 */
package com.brimemex.redis.msgqueue;

import static org.junit.Assert.*;

import com.brimemex.redis.RedisConfigLoader;
import com.brimemex.redis.RedisService;
import com.brimemex.redis.msgqueue.bean.PWRDMessage;
import com.brimemex.redis.msgqueue.bean.PWRDMessageConstants;
import com.brimemex.redis.msgqueue.intf.PWRDMessageHandler;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class MsgQueueServiceTest {

	private static final String CHANNEL = "test_ch_" + System.nanoTime();
	private static final String CHANNEL_KEY = "msg:channel:" + CHANNEL;
	private MsgQueueService queue = MsgQueueService.getInstance();
	private RedisService redis = RedisService.getInstance();
	private Jedis conn;
	private boolean idGeneratorExisted;

	@Before
	public void connect() {
		conn = redis.getConnection();
		idGeneratorExisted = conn.exists("msg:id:gen");
	}

	@After
	public void removeKeys() {
		// Detail keys go first, because the channel list is the only record of which ids this test
		// created.
		for (String id : conn.lrange(CHANNEL_KEY, 0, -1)) {
			conn.del("msg:detail:" + id);
		}
		conn.del(CHANNEL_KEY);
		conn.srem("msg:channel_all", CHANNEL_KEY);
		if (!idGeneratorExisted) {
			conn.del("msg:id:gen");
		}
		redis.closeConnection(conn);
	}

	@Test
	public void publishWithoutSubscriberStoresMessage() {
		PWRDMessage msg = new PWRDMessage("op", "arg1");
		// With nobody listening, publish returns 0 and the message stays stored.
		assertEquals(0, queue.publish(CHANNEL, msg));
		// The generator's current value equals the assigned id, which shows the message takes its
		// id from that increment.
		assertEquals(conn.get("msg:id:gen"), String.valueOf(msg.getMsgId()));
		assertEquals(Arrays.asList(String.valueOf(msg.getMsgId())), conn.lrange(CHANNEL_KEY, 0, -1));
		String detailKey = "msg:detail:" + msg.getMsgId();
		assertEquals(msg.toString(), conn.get(detailKey));
		long ttl = conn.ttl(detailKey);
		assertTrue(ttl > 0 && ttl <= RedisConfigLoader.MSG_EXPIRE_TIME_IN_SECOND);
		assertTrue(queue.getAllChannels().contains(CHANNEL_KEY));
		assertEquals(CHANNEL_KEY, queue.getChannelKey(CHANNEL));
		assertEquals(CHANNEL, queue.getChannelName(CHANNEL_KEY));
	}

	@Test
	public void storedMessagesPopInOrderAndExpiredOnesAreMarked() {
		PWRDMessage m1 = new PWRDMessage("op", "1");
		PWRDMessage m2 = new PWRDMessage("op", "2");
		PWRDMessage m3 = new PWRDMessage("op", "3");
		queue.publish(CHANNEL, m1);
		queue.publish(CHANNEL, m2);
		queue.publish(CHANNEL, m3);
		// Deleting m2's detail imitates its expiry.
		conn.del("msg:detail:" + m2.getMsgId());

		PWRDMessage popped = queue.popMessageByChannelName(CHANNEL, conn);
		assertEquals(m1.getMsgId(), popped.getMsgId());
		assertEquals("1", popped.getArg());
		// A message found in storage is flagged MSG_FLAG_SAVED; a missing detail still yields a
		// message with opt "EXPIRED" and the expired flag, so the id is consumed rather than
		// blocking the queue.
		assertEquals(PWRDMessageConstants.MSG_FLAG_SAVED, popped.getFlag());
		popped = queue.popMessageByChannelKey(CHANNEL_KEY, conn);
		assertEquals(m2.getMsgId(), popped.getMsgId());
		assertEquals("EXPIRED", popped.getOpt());
		assertEquals(PWRDMessageConstants.MSG_FLAG_EXPIRED, popped.getFlag());
		assertEquals(m3.getMsgId(), queue.popMessageByChannelName(CHANNEL, conn).getMsgId());
		// Popping also deletes the detail key, and an empty channel yields null.
		assertFalse(conn.exists("msg:detail:" + m3.getMsgId()));
		assertNull(queue.popMessageByChannelName(CHANNEL, conn));
	}

	@Test
	public void subscriberGetsStoredThenLiveMessagesUntilUnsubscribed() throws Exception {
		final BlockingQueue<PWRDMessage> received = new LinkedBlockingQueue<PWRDMessage>();
		PWRDMessage m1 = new PWRDMessage("op", "1");
		PWRDMessage m2 = new PWRDMessage("op", "2");
		queue.publish(CHANNEL, m1);
		queue.publish(CHANNEL, m2);

		MsgQueueSubscriber sub = queue.createSubscribe(new PWRDMessageHandler() {
			public void handleMessage(PWRDMessage message) {
				received.add(message);
			}
		});
		// The stored m1 and m2 must arrive before the live message; poll returns null after 5 s,
		// so a missed delivery fails with a NullPointerException.
		SubscribeThread thread = queue.subscribe(sub, CHANNEL);
		assertEquals(m1.getMsgId(), received.poll(5, TimeUnit.SECONDS).getMsgId());
		assertEquals(m2.getMsgId(), received.poll(5, TimeUnit.SECONDS).getMsgId());

		PWRDMessage live = new PWRDMessage("op", "live");
		queue.publish(CHANNEL, live);
		PWRDMessage got = received.poll(5, TimeUnit.SECONDS);
		assertEquals(live.getMsgId(), got.getMsgId());
		assertEquals("live", got.getArg());

		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 s for the subscriber to report itself subscribed, then unsubscribes and
		// gives the thread 5 s to end.
		while (!sub.isSubscribed() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		queue.unSubscribe(thread);
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void messageSurvivesJsonAndBadJsonIsMarkedUnknown() throws Exception {
		PWRDMessage msg = new PWRDMessage("op", "arg1");
		msg.setMsgId(7);
		// The JSON fields are id, opt, arg and t, and a copy rebuilt from it prints identically
		// with the default flag.
		JSONObject json = new JSONObject(msg.toString());
		assertEquals(7, json.getLong("id"));
		assertEquals("op", json.getString("opt"));
		assertEquals("arg1", json.getString("arg"));
		assertEquals(msg.getCreateTime(), json.getLong("t"));
		PWRDMessage copy = new PWRDMessage(json);
		assertEquals(msg.toString(), copy.toString());
		assertEquals(PWRDMessageConstants.MSG_FLAG_DEFAULT, copy.getFlag());

		// JSON lacking "arg" still builds a message, flagged MSG_FLAG_UNKNOWN_MSG, with an empty
		// arg and the other fields kept.
		PWRDMessage bad = new PWRDMessage(new JSONObject("{\"id\":3,\"opt\":\"op\"}"));
		assertEquals(PWRDMessageConstants.MSG_FLAG_UNKNOWN_MSG, bad.getFlag());
		assertEquals("op", bad.getOpt());
		assertEquals("", bad.getArg());
	}
}
