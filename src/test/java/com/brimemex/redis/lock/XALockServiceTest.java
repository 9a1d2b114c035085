/*
 * Tests XALockService against a live Redis, where a lock is the key "l:" plus its name with the
 * configured mutex expiry. getXALock returns 1 when it takes the lock and 0 while the lock is
 * held, and releaseXALock returns 1 only when it removed its own lock. @After deletes the raw key
 * so each test starts unlocked.
 */
package com.brimemex.redis.lock;

import static org.junit.Assert.*;

import com.brimemex.redis.RedisConfigLoader;
import com.brimemex.redis.RedisService;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class XALockServiceTest {

	private static final String NAME = "test:lock:" + System.nanoTime();
	private XALockService locks = XALockService.getInstance();

	@After
	public void release() {
		Jedis conn = RedisService.getInstance().getConnection();
		conn.del("l:" + NAME);
		RedisService.getInstance().closeConnection(conn);
	}

	@Test
	public void heldLockIsExclusiveUntilReleased() {
		assertEquals(1, locks.getXALock(NAME, 0));
		Jedis conn = RedisService.getInstance().getConnection();
		long ttl = conn.ttl("l:" + NAME);
		RedisService.getInstance().closeConnection(conn);
		// Proves the lock cannot outlive the configured mutex lifetime even if it is never
		// released.
		assertTrue(ttl > 0 && ttl <= RedisConfigLoader.MUTEX_EXPIRE_TIME_IN_SECOND);
		assertEquals(0, locks.getXALock(NAME, 0));
		assertEquals(1, locks.releaseXALock(NAME));
		assertEquals(0, locks.releaseXALock(NAME));
		assertEquals(1, locks.getXALock(NAME, 0));
	}

	@Test
	public void releaseLeavesALockThatAnotherHolderTookAfterExpiry() {
		assertEquals(1, locks.getXALock(NAME, 0));
		Jedis conn = RedisService.getInstance().getConnection();
		// Overwriting the value stands for another holder taking the lock after expiry; release
		// then leaves a value it did not write in place and returns 0.
		conn.set("l:" + NAME, "another holder");
		assertEquals(0, locks.releaseXALock(NAME));
		assertEquals("another holder", conn.get("l:" + NAME));
		RedisService.getInstance().closeConnection(conn);
	}
}
