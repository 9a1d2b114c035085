package com.brimemex.redis.quota;

import com.brimemex.redis.QuotaConfigLoader;
import com.brimemex.redis.RedisService;
import com.brimemex.redis.cache.CacheService;
import com.brimemex.redis.quota.bean.NoSuchModuleException;
import com.brimemex.redis.quota.bean.QuotaConfigBean;

import redis.clients.jedis.Jedis;

public class QuotaService {

	private static QuotaService instance = null;

	private RedisService redisService = RedisService.getInstance();
	private CacheService cacheService = CacheService.getInstance();

	public static QuotaService getInstance() {
		if (instance == null) {
			instance = new QuotaService();
		}
		return instance;
	}

	private QuotaService() {
	}

	/**
	 * request quota for specific module by specific id
	 * 
	 * @param moduleName
	 * @param id
	 * @return
	 * @throws NoSuchModuleException
	 */
	public long requestQuota(String moduleName, String id) throws NoSuchModuleException {
		// An unknown module fails here, before any ban check or counter change.
		QuotaConfigBean config = QuotaConfigLoader.getQuotaConfig(moduleName);
		if (config == null) {
			throw new NoSuchModuleException("No such module: " + moduleName + " , check config file: quota_conf.xml");
		}

		// The module ban is checked first, so this yields -2 even when the user is banned too.
		if (isModuleInBan(moduleName)) {
			return -2;
		}

		if (isUserInBan(moduleName, id)) {
			return -1;
		}

		// The clear methods delete these same keys; user counters live in one hash per module,
		// keyed by id.
		String moduleCounterKey = "quota:counter:module:" + moduleName;
		String userCounterKey = "quota:counter:user:" + moduleName;

		long consumedModuleQuota = -1;
		long consumedUserQuota = -1;
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			// Counting happens before the limit checks, so the request that reaches a quota is
			// still counted and served.
			consumedModuleQuota = conn.incr(moduleCounterKey);
			consumedUserQuota = conn.hincrBy(userCounterKey, id, 1);
			// Reaching the limit (>=) bans; a failed ban returns -1, which is ignored here.
			if (consumedModuleQuota >= config.getOverallQuota()) {
				/** overall quota of this module has been exceeded, ban the module */
				banModule(moduleName);
			}
			if (consumedUserQuota >= config.getUserQuota()) {
				/** quota of this user has been exceeded, ban the user */
				banUser(moduleName, id);
			}
			// Remaining user quota. With userQuota 5, the fifth request gets 5 - 5 = 0 and bans
			// the user, so later requests return -1.
			return config.getUserQuota() - consumedUserQuota;
		} catch (Exception e) {
			// Any Redis error yields -100, possibly after one or both counters were already
			// incremented.
			return -100;
		} finally {
			// Runs on every path, including the early returns above.
			redisService.closeConnection(conn);
		}
	}

	/**
	 * clear consumed quota of this module in current period of time
	 * 
	 * @param moduleName
	 * @return
	 */
	public long clearModuleCounter(String moduleName) {
		String moduleCounterKey = "quota:counter:module:" + moduleName;
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			return conn.del(moduleCounterKey);
		} catch (Exception e) {
			return -1;
		} finally {
			redisService.closeConnection(conn);
		}
	}

	/**
	 * clear consumed quota of this user in current period of time
	 * 
	 * @param moduleName
	 * @param id
	 * @return
	 */
	public long clearUserCounter(String moduleName, String id) {
		String userCounterKey = "quota:counter:user:" + moduleName;
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			return conn.hdel(userCounterKey, id);
		} catch (Exception e) {
			return -1;
		} finally {
			redisService.closeConnection(conn);
		}
	}

	/**
	 * clear all consumed quota of all user in this module in current period of time
	 * 
	 * @param moduleName
	 * @return
	 */
	public long clearAllUserCounterInModule(String moduleName) {
		String allUserCounterKey = "quota:counter:user:" + moduleName;
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			return conn.del(allUserCounterKey);
		} catch (Exception e) {
			return -1;
		} finally {
			redisService.closeConnection(conn);
		}
	}

	/**
	 * ban this module, all quota requests of this module will be rejected in current period of time
	 * 
	 * @param moduleName
	 * @return
	 */
	public long banModule(String moduleName) {
		// All banned modules share one set; user bans use a separate set per module.
		String key = "quota:ban:module";
		try {
			return cacheService.setAdd(key, moduleName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * ban this user of specific module, all quota requests of this user will be rejected in current period of time
	 * 
	 * @param moduleName
	 * @param id
	 * @return
	 */
	public long banUser(String moduleName, String id) {
		String key = "quota:ban:user:" + moduleName;
		try {
			return cacheService.setAdd(key, id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * remove ban for specific module
	 * 
	 * @param moduleName
	 * @return
	 */
	public long unbanModule(String moduleName) {
		String key = "quota:ban:module";
		try {
			return cacheService.setRemMember(key, moduleName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * remove ban for specific user
	 * 
	 * @param moduleName
	 * @param id
	 * @return
	 */
	public long unbanUser(String moduleName, String id) {
		String key = "quota:ban:user:" + moduleName;
		try {
			return cacheService.setRemMember(key, id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * remove ban for all user of specific module
	 * 
	 * @param moduleName
	 * @return
	 */
	public boolean unbanAllUserInModule(String moduleName) {
		String key = "quota:ban:user:" + moduleName;
		try {
			// Deleting the per-module set lifts every user ban in that module at once.
			return cacheService.delete(key);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * is specific module in ban
	 * 
	 * @param moduleName
	 * @return
	 */
	public boolean isModuleInBan(String moduleName) {
		String key = "quota:ban:module";
		try {
			// On error the module reads as not banned, so requests keep being counted.
			return cacheService.setIsMember(key, moduleName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * is specific user in ban
	 * 
	 * @param moduleName
	 * @param id
	 * @return
	 */
	public boolean isUserInBan(String moduleName, String id) {
		String key = "quota:ban:user:" + moduleName;
		try {
			// On error the user reads as not banned, so the request goes on to counting.
			return cacheService.setIsMember(key, id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
