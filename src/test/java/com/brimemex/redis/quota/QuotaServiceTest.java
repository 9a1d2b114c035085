/*
 * Tests QuotaService against a live Redis, using the module "sns:smgmb:postgmb" from the quota
 * settings. requestQuota returns the user's remaining quota, -1 for a banned user and -2 for a
 * banned module, and throws NoSuchModuleException for an unknown module. Counters live at
 * "quota:counter:module:" and "quota:counter:user:" plus the module name. QuotaTask runs before
 * and after each test to reset the module.
 */
package com.brimemex.redis.quota;

import static org.junit.Assert.*;

import com.brimemex.redis.QuotaConfigLoader;
import com.brimemex.redis.RedisService;
import com.brimemex.redis.init.Init;
import com.brimemex.redis.quota.bean.NoSuchModuleException;
import com.brimemex.redis.quota.bean.QuotaConfigBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class QuotaServiceTest {

	private static final String MODULE = "sns:smgmb:postgmb";
	private static final String USER = "test:user:" + System.nanoTime();
	private QuotaService quota = QuotaService.getInstance();
	private QuotaConfigBean config = QuotaConfigLoader.getQuotaConfig(MODULE);

	/**
	 * Both annotations apply, so every test relies on QuotaTask clearing this module's bans and
	 * counters, both before it starts and after it ends.
	 */
	@Before
	@After
	public void clearModule() {
		new QuotaTask(MODULE).run();
	}

	private boolean countersExist() {
		Jedis conn = RedisService.getInstance().getConnection();
		try {
			return conn.exists("quota:counter:module:" + MODULE) || conn.exists("quota:counter:user:" + MODULE);
		} finally {
			RedisService.getInstance().closeConnection(conn);
		}
	}

	@Test
	public void userQuotaCountsDownThenUserIsBanned() throws Exception {
		// With a user quota of 5 this returns 4,3,2,1,0, after which the user is banned and gets
		// -1; another user still starts at 4.
		for (long left = config.getUserQuota() - 1; left >= 0; left--) {
			assertEquals(left, quota.requestQuota(MODULE, USER));
		}
		assertTrue(quota.isUserInBan(MODULE, USER));
		assertEquals(-1, quota.requestQuota(MODULE, USER));
		assertEquals(config.getUserQuota() - 1, quota.requestQuota(MODULE, USER + "b"));
	}

	@Test
	public void reachingOverallQuotaBansModuleForEveryUser() throws Exception {
		quota.banUser(MODULE, USER);
		// i / user quota spreads the overall quota over user suffixes: with 100 and 5, that is 20
		// users with 5 requests each, so no one is banned. The already banned USER then gets -2,
		// so the module ban is checked before the user ban.
		for (int i = 0; i < config.getOverallQuota(); i++) {
			assertTrue(quota.requestQuota(MODULE, USER + (i / config.getUserQuota())) >= 0);
		}
		assertTrue(quota.isModuleInBan(MODULE));
		assertEquals(-2, quota.requestQuota(MODULE, USER + "new"));
		assertEquals(-2, quota.requestQuota(MODULE, USER));
	}

	@Test(expected = NoSuchModuleException.class)
	public void unknownModuleIsRejected() throws Exception {
		quota.requestQuota("no:such:module", USER);
	}

	@Test
	public void bansAndCountersAreClearedOneByOne() throws Exception {
		// Ban and unban calls return 1 when they change a key.
		assertEquals(1, quota.banModule(MODULE));
		assertTrue(quota.isModuleInBan(MODULE));
		assertEquals(1, quota.unbanModule(MODULE));
		assertFalse(quota.isModuleInBan(MODULE));

		quota.banUser(MODULE, USER);
		quota.banUser(MODULE, USER + "b");
		assertEquals(1, quota.unbanUser(MODULE, USER));
		assertFalse(quota.isUserInBan(MODULE, USER));
		assertTrue(quota.isUserInBan(MODULE, USER + "b"));
		assertTrue(quota.unbanAllUserInModule(MODULE));
		assertFalse(quota.isUserInBan(MODULE, USER + "b"));

		// USER makes two requests and USER+"b" one; clearing USER's counter lets USER start over
		// at quota minus 1. All users' counts share the one per-module user key, so clearing them
		// all deletes 1 key.
		quota.requestQuota(MODULE, USER);
		quota.requestQuota(MODULE, USER);
		quota.requestQuota(MODULE, USER + "b");
		assertEquals(1, quota.clearUserCounter(MODULE, USER));
		assertEquals(config.getUserQuota() - 1, quota.requestQuota(MODULE, USER));
		assertEquals(1, quota.clearModuleCounter(MODULE));
		assertEquals(1, quota.clearAllUserCounterInModule(MODULE));
		assertFalse(countersExist());
	}

	@Test
	public void initClearsBansAndCountersOfEachModule() throws Exception {
		quota.requestQuota(MODULE, USER);
		quota.banModule(MODULE);
		quota.banUser(MODULE, USER);
		// initAll clears the module in the background, so the loop waits up to 5 s for the ban and
		// counters to vanish; destroyAll in finally stops that work.
		Init.initAll();
		try {
			long end = System.currentTimeMillis() + 5000;
			while ((quota.isModuleInBan(MODULE) || countersExist()) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertFalse(quota.isModuleInBan(MODULE));
			assertFalse(quota.isUserInBan(MODULE, USER));
			assertFalse(countersExist());
		} finally {
			Init.destroyAll();
		}
	}
}
