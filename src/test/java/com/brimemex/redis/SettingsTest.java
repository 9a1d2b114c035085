/*
 * Checks that RedisConfigLoader's static fields equal the values parsed from
 * conf/redis_conf.properties, read relative to the working directory. It also checks that the
 * loader's validation helpers reject null or blank strings and negative ints, and that
 * QuotaConfigLoader returns the configured module and null for an unknown one.
 */
package com.brimemex.redis;

import static org.junit.Assert.*;

import com.brimemex.redis.quota.bean.QuotaConfigBean;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void redisSettingsAreReadFromConfFolder() throws Exception {
		Properties p = new Properties();
		// The path is relative, so these tests must run with the project root as the working
		// directory.
		p.load(new FileInputStream("conf/redis_conf.properties"));
		// Each raw property is parsed to the field's own type (Integer, Long or Boolean), so a
		// wrongly typed value fails here, and a missing numeric key throws NumberFormatException.
		assertEquals(p.getProperty("server_url"), RedisConfigLoader.SERVER_URL);
		assertEquals(Integer.parseInt(p.getProperty("server_port")), RedisConfigLoader.SERVER_PORT);
		assertEquals(Boolean.parseBoolean(p.getProperty("server_needAuth")), RedisConfigLoader.SERVER_NEEDAUTH);
		assertEquals(Integer.parseInt(p.getProperty("maxActive")), RedisConfigLoader.MAX_ACTIVE);
		assertEquals(Integer.parseInt(p.getProperty("maxIdle")), RedisConfigLoader.MAX_IDLE);
		assertEquals(Long.parseLong(p.getProperty("maxWait")), RedisConfigLoader.MAX_WAIT);
		assertEquals(Long.parseLong(p.getProperty("timeBetweenEvictionRunsMillis")), RedisConfigLoader.TIME_BETWEEN_EVICTION_RUNS_MILLS);
		assertEquals(Long.parseLong(p.getProperty("minEvictableIdleTimeMillis")), RedisConfigLoader.MIN_EVICTABLE_IDLE_TIME_MILLS);
		assertEquals(Integer.parseInt(p.getProperty("msg_expireTime_inSecond")), RedisConfigLoader.MSG_EXPIRE_TIME_IN_SECOND);
		assertEquals(Integer.parseInt(p.getProperty("counter_expireTime_inSecond")), RedisConfigLoader.COUNTER_EXPIRE_TIME_IN_SECOND);
		assertEquals(Integer.parseInt(p.getProperty("cache_expireTime_inSecond")), RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
		assertEquals(Integer.parseInt(p.getProperty("mutex_expireTime_inSecond")), RedisConfigLoader.MUTEX_EXPIRE_TIME_IN_SECOND);
		assertEquals(Integer.parseInt(p.getProperty("gen_counter_expireTime_inSecond")), RedisConfigLoader.GEN_COUNTER_EXPIRE_TIME_IN_SECOND);
		assertEquals(Integer.parseInt(p.getProperty("max_retry")), RedisConfigLoader.MAX_NUM_RETRY);
		assertEquals(Integer.parseInt(p.getProperty("retry_interval_inSecond")), RedisConfigLoader.RETRY_INTERVAL_IN_SECOND);
	}

	@Test
	public void checksRejectBlankStringsAndNegativeInts() {
		// The values are varargs, and the result is true only if every one passes: one null, or a
		// whitespace-only value such as " ", gives false.
		assertTrue(RedisConfigLoader.checkStringNotNull("c", "a", "b"));
		assertFalse(RedisConfigLoader.checkStringNotNull("c", "a", null));
		assertFalse(RedisConfigLoader.checkStringNotNull("c", " "));
		// Zero counts as not negative, and one negative value among the arguments is enough to
		// fail.
		assertTrue(RedisConfigLoader.checkIntNotNegative("c", 0, 1));
		assertFalse(RedisConfigLoader.checkIntNotNegative("c", 1, -1));
	}

	@Test
	public void quotaSettingsAreReadFromConfFolder() {
		// These expected numbers mirror the quota settings for this module, so changing the file
		// means changing them too.
		QuotaConfigBean config = QuotaConfigLoader.getQuotaConfig("sns:smgmb:postgmb");
		assertEquals("sns:smgmb:postgmb", config.getModuleName());
		assertEquals(100, config.getOverallQuota());
		assertEquals(5, config.getUserQuota());
		assertEquals(60, config.getPeriodInSecond());
		// An unknown module yields null here rather than an exception.
		assertNull(QuotaConfigLoader.getQuotaConfig("no:such:module"));
	}
}
