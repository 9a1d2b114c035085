package com.brimemex.redis.lock;

import com.brimemex.redis.RedisConfigLoader;
import com.brimemex.redis.RedisService;
import com.tortatix.sns.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Exclusive lock kept as the Redis key "l:<lockName>", taken with SETNX. The key's expiry ends a
 * lock that is never released.
 */
public class XALockService {

	private static XALockService instance = null;
	private static final String LOCK_STEM = "l";
	private RedisService redisService = RedisService.getInstance();
	private static final long SLEEP_TIME_BETWEEN_GETLOCK_ATTEMPT = 1*1000; // 1s
	// SETNX and EXPIRE in one script, so a lock key is never left without its expiry.
	private static final String GET_LOCK_SCRIPT = "if redis.call('setnx', KEYS[1], ARGV[1]) == 1 then"
			+ " redis.call('expire', KEYS[1], ARGV[2]) return 1 end return 0";
	// Deletes the lock only while it still holds the value its holder set.
	private static final String RELEASE_LOCK_SCRIPT = "if redis.call('get', KEYS[1]) == ARGV[1] then"
			+ " return redis.call('del', KEYS[1]) end return 0";
	// The value each lock was taken with, by the thread that took it.
	private static final ThreadLocal<Map<String, String>> HELD_LOCKS = ThreadLocal.withInitial(HashMap::new);

	private XALockService(){
		
	}
	
	public static XALockService getInstance(){
		if(instance == null) instance = new XALockService();
		return instance;
	}
	
	
	/**
	 * 获取独占锁
	 * 
	 * @param lockName
	 *            锁名称
	 * @param timeoutInSecond
	 *            超时时间(s）
	 * @return 1-获取锁成功，0-锁存在，-1-其它错误
	 */
	public int getXALock(String lockName, int timeoutInSecond){

		// 构造对应的Redis key
		String key = getRedisKey(lockName);

		// 获取redis连接
		Jedis conn = null;

		long startTime = System.currentTimeMillis();
		// 轮询获取锁，如果超过超时时间，则退出
		while(true){
			long now = System.currentTimeMillis();
			try{
				conn = redisService.getConnection();

				// 如果key不存在，则获取锁并设置过期时间
				long mutex = (Long) conn.eval(GET_LOCK_SCRIPT, 1, key, String.valueOf(now),
						String.valueOf(RedisConfigLoader.MUTEX_EXPIRE_TIME_IN_SECOND));
				if(mutex == 1){
					HELD_LOCKS.get().put(key, String.valueOf(now));
					return 1;
				}

				// Checked only after a failed SETNX. With a timeout of 0 the first check is 0 > 0,
				// so the loop sleeps 1s and tries once more before returning 0.
				if((now - startTime) > timeoutInSecond*1000L){
					// 已经超时，直接退出
					LogUtil.logger.info("Lock has not been released. Abort retrying.");
					return 0;
				}
			}catch(Exception e){
				e.printStackTrace();
				return -1;
			}finally{
				// Runs on every path, including the returns above, so each attempt gets a fresh
				// pooled connection.
				redisService.closeConnection(conn);
			}

			// 没有超时，等待1秒后重新获取
			try{
				LogUtil.logger.info("Lock has not been released, wait "+SLEEP_TIME_BETWEEN_GETLOCK_ATTEMPT+" ms to retry.");
				Thread.sleep(SLEEP_TIME_BETWEEN_GETLOCK_ATTEMPT);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}

	/**
	 * 释放独占锁
	 * 
	 * @param lockName
	 *            锁名称
	 * @return 删除的key数量，-1-其它错误
	 */
	public int releaseXALock(String lockName){
		// 构造对应的Redis key
		String key = getRedisKey(lockName);

		// 获取redis连接
		Jedis conn = null;

		String value = HELD_LOCKS.get().remove(key);
		if(value == null) return 0;

		// 删除锁
		try{
			conn = redisService.getConnection();
			// 0 means the key was already gone or taken by another holder, for example after it expired.
			return ((Long) conn.eval(RELEASE_LOCK_SCRIPT, 1, key, value)).intValue(); // 返回1成功，否则失败
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}finally{
			redisService.closeConnection(conn);
		}
	}
	
	private String getRedisKey(String lockName){
		return LOCK_STEM + ":" + lockName;
	}
}
