/*
 * Holds one lazily created JedisPool built from RedisConfigLoader settings and lends Jedis
 * connections from it. Callers obtain the instance through getInstance, borrow with getConnection
 * or getConnectionWithRetry, and hand each connection back through closeConnection. destoryPool
 * shuts the pool down. Log output goes to stdout or to log4j loggers, depending on
 * RedisConfigLoader.DEBUG.
 */
package com.brimemex.redis;

import com.tortatix.sns.util.LogUtil;

import java.util.Random;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisService {

	private static RedisService instance = null;
	
	private Logger logger_error = null;
	private Logger logger_info = null;

	private JedisPool pool = null;
	private JedisPool backup_pool = null;
	
	private Random random = new Random(System.currentTimeMillis()); // For retry Jitter



	private RedisService() {
		if(!RedisConfigLoader.DEBUG) {
			logger_error = Logger.getLogger("msgerror");
			logger_info = Logger.getLogger("msginfo");
		}
		
		initPool();
	}

	/**
	 * synchronized so that concurrent first calls create only one instance and one pool.
	 */
	public static synchronized RedisService getInstance() {
		if (instance == null) {
			instance = new RedisService();
		}
		return instance;
	}

	private void initPool() {
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxActive(RedisConfigLoader.MAX_ACTIVE);
		config.setMaxIdle(RedisConfigLoader.MAX_IDLE);
		// Fixed settings beside the configured ones: keep 5 idle connections and validate
		// connections when borrowed and while idle; -1 tests every idle connection on each
		// eviction run.
		config.setMinIdle(5);
		config.setTestWhileIdle(true);
		config.setNumTestsPerEvictionRun(-1);
		
		config.setMaxWait(RedisConfigLoader.MAX_WAIT);
		config.setTimeBetweenEvictionRunsMillis(RedisConfigLoader.TIME_BETWEEN_EVICTION_RUNS_MILLS);
		config.setMinEvictableIdleTimeMillis(RedisConfigLoader.MIN_EVICTABLE_IDLE_TIME_MILLS);
		
		config.setTestOnBorrow(true);
		
		// 5000 is the socket timeout in milliseconds, and the password is passed only when
		// needAuth is true.
		pool = new JedisPool(config, RedisConfigLoader.SERVER_URL,
				RedisConfigLoader.SERVER_PORT, 5000,
				RedisConfigLoader.SERVER_NEEDAUTH ? RedisConfigLoader.SERVER_AUTH : null);
		
		log("Redis pool configuration: "+ToStringBuilder.reflectionToString(config), false, true);
	}
	
	private void initBackupPool() {

	}

	public Jedis getConnection() {		
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
		} catch (Exception e) {
			e.printStackTrace();
			log("Cannot get a connection: " + e.getMessage(), true, false);
			// Returns null instead of throwing, so callers must check the result.
			return null;
		}
		return jedis;
	}
	
	public Jedis getConnectionWithRetry() {
		Jedis conn = null;
		for (int i = 0; i < RedisConfigLoader.MAX_NUM_RETRY; i++) {
			try {
				conn = pool.getResource();
			} catch (Exception e) {
				e.printStackTrace();
				conn = null;
			}

			if (conn != null) {
				break;
			}

			// Configured interval plus 0 to 1999 ms of random jitter; for example, a 2-second
			// interval waits 2000 to 3999 ms.
			long delay = (RedisConfigLoader.RETRY_INTERVAL_IN_SECOND * 1000L) + random.nextInt(2000);

			LogUtil.logger.info("Redis -- Cannot get a connection. Wait for " + 
					delay
					+ " ms to retry: " + (i+1) + "/"
					+ RedisConfigLoader.MAX_NUM_RETRY);
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
				e.printStackTrace();
				// An interrupted sleep stops retrying, so the method logs the failure and returns
				// null.
				break;
			}
		}

		if (conn == null) {
			LogUtil.logger
					.error("Redis -- Failed to get a connection, abort retrying.");
		}

		return conn;
	}

	public void closeConnection(Jedis connection) {
		if(connection == null)
			return;
		
		try {
			pool.returnResource(connection);
		} catch (Exception e) {
			// When returning fails, the connection goes back as broken so the pool discards it
			// instead of lending it again.
			pool.returnBrokenResource(connection);
			e.printStackTrace();
			log("Cannot return connection: " + e.getMessage(), true, false);
		}
	}

	public void destoryPool() {
		pool.destroy();
		if(backup_pool != null)
			backup_pool.destroy();
	}
	
	public String info(Jedis conn) {
		return conn.info();
	}
	
	private void log(String log, boolean logAsError, boolean logAsInfo) {
		// In DEBUG mode the constructor never created the loggers, so all output goes to stdout
		// whatever the two flags say.
		if(RedisConfigLoader.DEBUG) {
			System.out.println(log);
		} else {
			if(logAsError) {
				logger_error.error(log);
			}
			if(logAsInfo) {
				logger_info.info(log);
			}
		}
	}
	
}
