package com.brimemex.redis;

/**
 * Fixed Redis key names and key stems.
 */
public class RedisKeys {
	// Cache Module
	public static final String KEY_STEM_CACHE = "c";
	/**
	 * Single-letter stems keep cache and lock keys short. Changing any stem strands the keys
	 * already stored under the old prefix.
	 */
	public static final String KEY_STEM_XALOCK = "l";
	
	// Push Module
	public static final String KEY_STEM_ISONLINE = "msg:online";
	
	public static final String KEY_STEM_MSG_CENTER_COUNTER = "msg:counter";
	public static final String KEY_MSG_ID_GENERATOR = "msg:id:gen"; // message id generator
	
	/**
	 * A complete key name used as is, unlike the per-channel stem below it.
	 */
	public static final String KEY_MSG_CHANNEL_ALL_SET = "msg:channel_all";
	public static final String KEY_STEM_MSG_CHANNEL = "msg:channel";
	
	public static final String KEY_STEM_MSG_DETAIL = "msg:detail";
	
	// Generic Counter Module
	public static final String KEY_STEM_GEN_COUNTER = "gc";
	
	// Quota Management Module
	public static final String KEY_STEM_QUOTA_COUNTER_MODULE = "quota:counter:module";
	/**
	 * Module and user counters differ only in the last segment, which keeps their keys apart.
	 */
	public static final String KEY_STEM_QUOTA_COUNTER_USER = "quota:counter:user";
	public static final String KEY_STEM_QUOTA_BAN_MODULE = "quota:ban:module";
	public static final String KEY_STEM_QUOTA_BAN_USER = "quota:ban:user";

}
