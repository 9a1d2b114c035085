/*
 * Tests CounterService against a live Redis, where each counter lives at "gc:" plus its name. The
 * ttl helper reads a counter's raw expiry, and @After removes every key starting with this run's
 * name, because the pattern test creates several counters.
 */
package com.brimemex.redis.counter;

import static org.junit.Assert.*;

import com.brimemex.redis.RedisConfigLoader;
import com.brimemex.redis.RedisService;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class CounterServiceTest {

	private static final String NAME = "test:ctr:" + System.nanoTime();
	private CounterService counters = CounterService.getInstance();
	private RedisService redis = RedisService.getInstance();

	@After
	public void removeKeys() {
		Jedis conn = redis.getConnection();
		// KEYS scans the whole keyspace; here it only sweeps the ":a", ":b" and "x" variants this
		// class creates.
		for (String key : conn.keys("gc:" + NAME + "*")) {
			conn.del(key);
		}
		redis.closeConnection(conn);
	}

	private long ttl(String name) {
		Jedis conn = redis.getConnection();
		try {
			return conn.ttl("gc:" + name);
		} finally {
			redis.closeConnection(conn);
		}
	}

	@Test
	public void counterCountsSetsAndClears() {
		assertFalse(counters.exist(NAME));
		// A missing counter reads as 0.
		assertEquals(0, counters.getValue(NAME));
		assertEquals(5, counters.increaseCounter(NAME, 5));
		assertTrue(counters.exist(NAME));
		// A new counter gets the default lifetime; the lower bound of 100 assumes the configured
		// lifetime is above 100 s.
		assertTrue(ttl(NAME) > 100 && ttl(NAME) <= RedisConfigLoader.GEN_COUNTER_EXPIRE_TIME_IN_SECOND);
		// Passing true with 100 resets the expiry to 100 s, and the value becomes 5+2=7.
		assertEquals(7, counters.increaseCounter(NAME, 2, true, 100));
		assertTrue(ttl(NAME) > 0 && ttl(NAME) <= 100);
		// With false, setCounter keeps the existing expiry, which is still at most 100 s.
		assertTrue(counters.setCounter(NAME, 42, false, 0));
		assertEquals(42, counters.getValue(NAME));
		assertTrue(ttl(NAME) > 0 && ttl(NAME) <= 100);
		assertTrue(counters.setCounterWithExpireTime(NAME, 3, 50));
		assertTrue(ttl(NAME) > 0 && ttl(NAME) <= 50);
		// clearCounter returns the number of keys deleted, 1 and then 0.
		assertEquals(1, counters.clearCounter(NAME));
		assertEquals(0, counters.clearCounter(NAME));
	}

	@Test
	public void newCounterFromSetCounterGetsDefaultLifetime() {
		assertTrue(counters.setCounter(NAME, 9, false, 0));
		assertEquals(9, counters.getValue(NAME));
		assertTrue(ttl(NAME) > 100 && ttl(NAME) <= RedisConfigLoader.GEN_COUNTER_EXPIRE_TIME_IN_SECOND);
	}

	@Test
	public void nonNumericValueGivesErrorValues() {
		Jedis conn = redis.getConnection();
		conn.set("gc:" + NAME, "abc");
		redis.closeConnection(conn);
		// A non-numeric stored value gives error markers instead of exceptions: Long.MIN_VALUE
		// from getValue and -1 from increaseCounter.
		assertEquals(Long.MIN_VALUE, counters.getValue(NAME));
		assertEquals(-1, counters.increaseCounter(NAME, 1));
	}

	@Test
	public void clearByPatternRemovesOnlyMatchingCounters() {
		counters.increaseCounter(NAME + ":a", 1);
		counters.increaseCounter(NAME + ":b", 1);
		counters.increaseCounter(NAME + "x", 1);
		// The pattern ":*" matches the ":a" and ":b" counters but not the "x" one, so 2 are
		// cleared and the next run finds none.
		assertEquals(2, counters.clearCounterByPattern(NAME + ":*"));
		assertTrue(counters.exist(NAME + "x"));
		assertEquals(0, counters.clearCounterByPattern(NAME + ":*"));
	}
}
