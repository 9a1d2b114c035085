/*
 * Reads Redis server, pool, expiry and retry settings from redis_conf.properties once, during
 * class initialization, into static constants that RedisService and other classes read. The file
 * comes from the working directory if it exists there, otherwise from the app config directory.
 * Each absent key leaves its constant at null, false or -1. The two check methods then log the
 * first null, blank or negative value they find, without stopping initialization.
 */
package com.brimemex.redis;

import com.tortatix.sns.util.ConfigLoader;
import com.tortatix.sns.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class RedisConfigLoader {
	
	/**
	 * Not final, so it can be changed at runtime; RedisService reads it when it is constructed and
	 * again on every log call.
	 */
	public static boolean DEBUG = true;
	
	public static final String SERVER_URL;
	public static final int SERVER_PORT;
	public static final boolean SERVER_NEEDAUTH;
	public static final String SERVER_AUTH;
	
	public static final String BACKUP_SERVER_URL;
	public static final int BACKUP_SERVER_PORT;
	public static final boolean BACKUP_SERVER_NEEDAUTH;
	public static final String BACKUP_SERVER_AUTH;

	public static final int MAX_ACTIVE;
	public static final int MAX_IDLE;
	public static final long MAX_WAIT;
	public static final long TIME_BETWEEN_EVICTION_RUNS_MILLS;
	public static final long MIN_EVICTABLE_IDLE_TIME_MILLS;

	public static final int MAX_NUM_RETRY;
	public static final int RETRY_INTERVAL_IN_SECOND;

	public static final int MSG_EXPIRE_TIME_IN_SECOND;
	public static final int COUNTER_EXPIRE_TIME_IN_SECOND;
	public static final int CACHE_EXPIRE_TIME_IN_SECOND;
	public static final int MUTEX_EXPIRE_TIME_IN_SECOND;
	public static final int GEN_COUNTER_EXPIRE_TIME_IN_SECOND;
	

	
	static {
		// Created outside the try so that a missing or unreadable file still leaves an empty
		// Properties, and every constant below then takes its default.
		Properties props = new Properties();

		try {
			String confFileName = "redis_conf.properties";
			File file = new File(confFileName);
			if(file.exists())
			{
				// try-with-resources closes the stream even when load throws.
				try (FileInputStream in = new FileInputStream(confFileName)) {
					props.load(in);
				}
				LogUtil.logger.info("Load Redis Conf File from: " + file.getAbsolutePath());
			}
			else
			{
				File dir = ConfigLoader.getAppConfigDir();
				String filePath = dir.getAbsolutePath() + File.separatorChar + confFileName;
				// If the file is missing here too, FileInputStream throws; the error is logged and
				// loading continues with empty properties.
				try (FileInputStream in = new FileInputStream(filePath)) {
					props.load(in);
				}
				LogUtil.logger.info("Load Redis Conf File from: " + filePath);
			}
		} catch (Exception e) {
			LogUtil.logger.error(e.getMessage());
			e.printStackTrace();
		}
		
		// A missing key yields null, and a present value is trimmed, so "  host " becomes "host".
		SERVER_URL = (props.getProperty("server_url", null) == null) ? null : props.getProperty("server_url", null).trim();
		// A non-numeric value makes parseInt throw outside the try above, so class initialization
		// fails with ExceptionInInitializerError.
		SERVER_PORT = (props.getProperty("server_port", null) == null) ? -1 : Integer.parseInt(props.getProperty("server_port").trim());
		// parseBoolean returns true only for "true" in any letter case, so any other text gives
		// false.
		SERVER_NEEDAUTH = (props.getProperty("server_needAuth", null) == null) ? false : Boolean.parseBoolean(props.getProperty("server_needAuth").trim());
		SERVER_AUTH = (props.getProperty("server_auth", null) == null) ? null : props.getProperty("server_auth", null).trim();
		
		BACKUP_SERVER_URL = (props.getProperty("backup_server_url", null) == null) ? null : props.getProperty("backup_server_url", null).trim();
		BACKUP_SERVER_PORT = (props.getProperty("backup_server_port", null) == null) ? -1 : Integer.parseInt(props.getProperty("backup_server_port").trim());
		BACKUP_SERVER_NEEDAUTH = (props.getProperty("backup_server_needAuth", null) == null) ? false : Boolean.parseBoolean(props.getProperty("backup_server_needAuth").trim());
		BACKUP_SERVER_AUTH = (props.getProperty("backup_server_auth", null) == null) ? null : props.getProperty("backup_server_auth", null).trim();
		
		// Pool sizes and times; -1 marks an absent key and is passed to the pool unchanged by
		// RedisService.initPool.
		MAX_ACTIVE = props.getProperty("maxActive", null) == null ? -1	: Integer.parseInt(props.getProperty("maxActive").trim());
		MAX_IDLE = props.getProperty("maxIdle", null) == null ? -1 : Integer.parseInt(props.getProperty("maxIdle").trim());
		MAX_WAIT = props.getProperty("maxWait", null) == null ? -1 : Long.parseLong(props.getProperty("maxWait").trim());
		TIME_BETWEEN_EVICTION_RUNS_MILLS = props.getProperty("timeBetweenEvictionRunsMillis", null) == null ? -1	: Long.parseLong(props.getProperty("timeBetweenEvictionRunsMillis").trim());
		MIN_EVICTABLE_IDLE_TIME_MILLS = props.getProperty("minEvictableIdleTimeMillis", null) == null ? -1	: Long.parseLong(props.getProperty("minEvictableIdleTimeMillis").trim());
		
		// Expiry times in seconds for the different key groups, each -1 when absent.
		MSG_EXPIRE_TIME_IN_SECOND = props.getProperty("msg_expireTime_inSecond", null) == null ? -1 : Integer.parseInt(props.getProperty("msg_expireTime_inSecond").trim());
		COUNTER_EXPIRE_TIME_IN_SECOND = props.getProperty("counter_expireTime_inSecond", null) == null ? -1 : Integer.parseInt(props.getProperty("counter_expireTime_inSecond").trim());
		CACHE_EXPIRE_TIME_IN_SECOND = props.getProperty("cache_expireTime_inSecond", null) == null ? -1 : Integer.parseInt(props.getProperty("cache_expireTime_inSecond").trim());
		MUTEX_EXPIRE_TIME_IN_SECOND = props.getProperty("mutex_expireTime_inSecond", null) == null ? -1 : Integer.parseInt(props.getProperty("mutex_expireTime_inSecond").trim());
		GEN_COUNTER_EXPIRE_TIME_IN_SECOND = props.getProperty("gen_counter_expireTime_inSecond", null) == null ? -1 : Integer.parseInt(props.getProperty("gen_counter_expireTime_inSecond").trim());
		
		// RedisService.getConnectionWithRetry loops this many times, so a value of 0 or -1 means
		// it makes no attempt and returns null.
		MAX_NUM_RETRY = props.getProperty("max_retry", null) == null ? -1 : Integer.parseInt(props.getProperty("max_retry").trim());
		RETRY_INTERVAL_IN_SECOND = props.getProperty("retry_interval_inSecond", null) == null ? -1 : Integer.parseInt(props.getProperty("retry_interval_inSecond").trim());
		
		// A failed check only logs an error, and initialization still completes.
		checkStringNotNull("com.brimemex.redis.ConfigLoader", SERVER_URL);
		
		// The three long values are cast to int for this check, and a logged index counts from 0
		// in this argument order; for example, index 3 is MAX_WAIT.
		checkIntNotNegative("com.brimemex.redis.ConfigLoader", 
				SERVER_PORT, MAX_ACTIVE, MAX_IDLE,(int) MAX_WAIT, (int) TIME_BETWEEN_EVICTION_RUNS_MILLS, (int) MIN_EVICTABLE_IDLE_TIME_MILLS,
				MSG_EXPIRE_TIME_IN_SECOND, COUNTER_EXPIRE_TIME_IN_SECOND, CACHE_EXPIRE_TIME_IN_SECOND, MUTEX_EXPIRE_TIME_IN_SECOND, GEN_COUNTER_EXPIRE_TIME_IN_SECOND,
				MAX_NUM_RETRY, RETRY_INTERVAL_IN_SECOND);
	}
	
	/**
	 * Check if String values are null or empty.
	 */
	public static boolean checkStringNotNull(String className, String... args)
	{
		for(int i = 0; i < args.length; i++) {
			// Stops at the first null or blank argument; "  " fails because it trims to the empty
			// string.
			if(args[i] == null || args[i].trim().equals("")) {
				LogUtil.logger.error("CheckString not passed! Argument [" + i + "] is NULL!");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Check if int values are non-negative.
	 */
	public static boolean checkIntNotNegative(String className, int... args)
	{
		for(int i = 0; i < args.length; i++) {
			// Zero passes; only values below zero fail, and only the first failing index is
			// logged.
			if(args[i] < 0) {
				LogUtil.logger.error("CheckInt not passed! Argument [" + i + "] is smaller than zero!");
				return false;
			}
		}
		return true;
	}


}
