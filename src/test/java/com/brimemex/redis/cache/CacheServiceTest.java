/*
 * Exercises CacheService's string values, lists, numeric lists, sets and sorted sets against a
 * live Redis, all under one key per run. The service stores everything under a "c:" prefix, so the
 * test reads and deletes "c:" + KEY directly through a RedisService connection. Every test starts
 * from a missing key because @After deletes it.
 */
package com.brimemex.redis.cache;

import static org.junit.Assert.*;

import com.brimemex.redis.RedisConfigLoader;
import com.brimemex.redis.RedisService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Tuple;

public class CacheServiceTest {

	private static final String KEY = "test:cache:" + System.nanoTime();
	private CacheService cache = CacheService.getInstance();

	@After
	public void removeKey() {
		Jedis conn = RedisService.getInstance().getConnection();
		conn.del("c:" + KEY);
		RedisService.getInstance().closeConnection(conn);
	}

	@Test
	public void keyValueIsStoredUnderPrefixWithExpiry() {
		assertNull(cache.get(KEY));
		cache.put(KEY, "v1");
		assertEquals("v1", cache.get(KEY));
		assertTrue(cache.isExist(KEY));
		Jedis conn = RedisService.getInstance().getConnection();
		// The raw value is the plain string, and the TTL proves that put sets an expiry no longer
		// than the configured cache lifetime.
		assertEquals("v1", conn.get("c:" + KEY));
		long ttl = conn.ttl("c:" + KEY);
		RedisService.getInstance().closeConnection(conn);
		assertTrue(ttl > 0 && ttl <= RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
		// delete reports whether a key was actually removed, so a second delete gives false.
		assertTrue(cache.delete(KEY));
		assertFalse(cache.delete(KEY));
		assertFalse(cache.isExist(KEY));
	}

	@Test
	public void listsLoadPushPopAndTrim() {
		// With true, each element goes to the head, so a,b,c reads back as c,b,a; with false,
		// order is kept. Reloading replaces the old contents, so the length stays 3.
		assertEquals(3, cache.listLoad(KEY, Arrays.asList("a", "b", "c"), true));
		assertEquals(Arrays.asList("c", "b", "a"), cache.listGetRange(KEY, 0, -1));
		assertEquals(3, cache.listLoad(KEY, Arrays.asList("a", "b", "c"), false));
		assertEquals(Arrays.asList("a", "b", "c"), cache.listGetRange(KEY, 0, -1));
		// Push returns the new length: 3+1=4, then 4+1=5.
		assertEquals(4, cache.listPush(KEY, "d", false));
		assertEquals(5, cache.listPush(KEY, "z", true));
		assertEquals("z", cache.listPop(KEY, true));
		assertEquals("d", cache.listPop(KEY, false));
		// After popping z from the head and d from the tail, the list is a,b,c; keeping index 1 to
		// 1 leaves only b.
		cache.listLTrim(KEY, 1, 1);
		assertEquals(Arrays.asList("b"), cache.listGetRange(KEY, 0, -1));
		assertEquals(1, cache.listGetLength(KEY));
		// A null list loads nothing, returns 0 and leaves no key behind.
		assertEquals(0, cache.listLoad(KEY, null, true));
		assertFalse(cache.isExist(KEY));
	}

	@Test
	public void numericListsRoundTrip() {
		// Numbers are stored as strings and parsed back on read, so one non-numeric element such
		// as "x" makes the whole read throw NumberFormatException.
		cache.listLoadLong(KEY, Arrays.asList(1L, 2L), false);
		cache.listPushLong(KEY, 3L, false);
		assertEquals(Arrays.asList(1L, 2L, 3L), cache.listGetRangeLong(KEY, 0, -1));
		// This load replaces the longs: 7,8 loaded at the head reads 8,7, then 9 pushed at the
		// tail gives 8,7,9.
		cache.listLoadInt(KEY, Arrays.asList(7, 8), true);
		cache.listPushInt(KEY, 9, false);
		assertEquals(Arrays.asList(8, 7, 9), cache.listGetRangeInt(KEY, 0, -1));
		cache.listPush(KEY, "x", false);
		try {
			cache.listGetRangeLong(KEY, 0, -1);
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void setsAddCheckCountAndRemove() {
		assertEquals(1, cache.setAdd(KEY, "m1"));
		// setAdd counts only new members, so a duplicate gives 0.
		assertEquals(0, cache.setAdd(KEY, "m1"));
		assertEquals(1, cache.setAdd(KEY, "m2"));
		assertTrue(cache.setIsMember(KEY, "m1"));
		assertEquals(2, cache.setCard(KEY));
		assertEquals(1, cache.setRemMember(KEY, "m1"));
		assertFalse(cache.setIsMember(KEY, "m1"));
		// setClear is true only while the set exists.
		assertTrue(cache.setClear(KEY));
		assertFalse(cache.setClear(KEY));
		assertEquals(0, cache.setCard(KEY));
	}

	@Test
	public void sortedSetsKeepScoreOrder() {
		// Members come back ordered by score ascending: scores 2,1,3 give b,a,c.
		cache.sortedSetAdd(KEY, 2, "a");
		cache.sortedSetAdd(KEY, 1, "b");
		assertEquals(1, cache.sortedSetAdd(KEY, 3, "c"));
		assertEquals(Arrays.asList("b", "a", "c"), elements(cache.sortedSetRangeWithScores(KEY, 0, -1)));
		assertEquals(Arrays.asList("c", "a", "b"), elements(cache.sortedSetRevRangeWithScores(KEY, 0, -1)));
		assertEquals(3, cache.sortedSetCard(KEY));
		assertEquals(Double.valueOf(2), cache.sortedSetScore(KEY, "a"));
		// IncreaseBy returns the new score, 2+5=7, and creates an absent member with the increment
		// as its score, so d gets 4 and the count grows to 4.
		assertEquals(Double.valueOf(7), cache.sortedSetIncreaseBy(KEY, 5, "a"));
		assertEquals(Double.valueOf(4), cache.sortedSetIncreaseBy(KEY, 4, "d"));
		assertEquals(4, cache.sortedSetCard(KEY));
		assertEquals(1, cache.sortedSetRemove(KEY, "b"));
		assertNull(cache.sortedSetScore(KEY, "b"));
	}

	/**
	 * Keeps the element order and drops the scores.
	 */
	private static List<String> elements(Iterable<Tuple> tuples) {
		List<String> list = new ArrayList<String>();
		for (Tuple t : tuples) {
			list.add(t.getElement());
		}
		return list;
	}
}
