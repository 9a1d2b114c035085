package com.brimemex.redis.cache;

import com.brimemex.redis.RedisConfigLoader;
import com.brimemex.redis.RedisService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisDataException;

/***
 * <B>方法名称：</B>CacheService<BR>
 * <B>概要说明：</B>Redis服务,管理与Redis服务器的连接和请求<BR>
 */
public class CacheService {
	/**
	 * Built eagerly when the class loads. The private constructor makes this the only instance.
	 */
	private static CacheService instance = new CacheService();
	/**
	 * The service is looked up once, when the eager singleton below is built.
	 */
	private RedisService redisService = RedisService.getInstance();

	/** key的字符串前缀 */
	private final static String CACHE_KEY_STEM = "c";

	private CacheService() {
	}

	public static CacheService getInstance() {
		return instance;
	}

	/***
	 * <B>方法名称：</B>isExist<BR>
	 * <B>概要说明：</B>检查key是否存在<BR>
	 * 
	 * @param key
	 * @return
	 * @throws JedisDataException
	 */
	public boolean isExist(String key) {
		key = getRedisKey(key);
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			return conn.exists(key);
		}
		finally {
			// conn is still null here if getConnection threw, so closeConnection receives null in
			// that case.
			redisService.closeConnection(conn);
		}
	}

	/***
	 * <B>方法名称：</B>delete<BR>
	 * <B>概要说明：</B>删除指定key<BR>
	 * 
	 * @param key
	 * @throws JedisDataException
	 */
	public boolean delete(String key) {
		key = getRedisKey(key);
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			// DEL reports how many keys it removed, so 1 means the key existed and 0 means it was
			// already absent.
			return conn.del(key) == 1;
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	/***
	 * <B>方法名称：</B>put<BR>
	 * <B>概要说明：</B>设定指定key的值为指定值value<BR>
	 * 
	 * @param key
	 * @param value
	 * @throws JedisDataException
	 */
	public void put(String key, String value) {
		key = getRedisKey(key);
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			// The delete and the set are two separate commands, so another client can see the key
			// missing between them.
			conn.del(key);
			conn.set(key, value);

			// A configured value of zero or less means cache entries get no expiry.
			if (RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND > 0) {
				conn.expire(key, RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
			}
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	/***
	 * <B>方法名称：</B>get<BR>
	 * <B>概要说明：</B>获取指定key的值<BR>
	 * 
	 * @param key
	 * @throws JedisDataException
	 */
	public String get(String key) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		String value = "";
		try {
			conn = redisService.getConnection();
			// A missing key gives null here, and null is what the caller gets. The initial empty
			// string is never returned, because a failed connection throws out of the method.
			value = conn.get(key);
			// Reads also refresh the expiry, so an entry that keeps being read never times out. On
			// a missing key the expire does nothing.
			if (RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND > 0) {
				conn.expire(key, RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
			}
		}
		finally {
			redisService.closeConnection(conn);
		}
		return value;
	}

	/***
	 * <B>方法名称：</B>listGetRange<BR>
	 * <B>概要说明：</B>从key的列表里获取指定范围的元素，从start到end，-1表示结尾元素。<BR>
	 * 
	 * @param key
	 * @param start
	 * @param end
	 * @return
	 * @throws JedisDataException
	 */
	public List<String> listGetRange(String key, long start, long end) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		List<String> list = null;
		try {
			conn = redisService.getConnection();
			// The end index is inclusive: start 0 and end 2 return up to three elements, and
			// negative indexes count from the tail.
			list = conn.lrange(key, start, end);
			if (RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND > 0) {
				conn.expire(key, RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
			}
		}
		finally {
			redisService.closeConnection(conn);
		}
		return list;
	}

	/***
	 * <B>方法名称：</B>listGetRangeLong<BR>
	 * <B>概要说明：</B>从key的列表里获取指定范围的元素，从start到end，-1表示结尾元素。<BR>
	 * 
	 * 返回long类型的List。
	 * 
	 * @param key
	 * @param start
	 * @param end
	 * @return
	 * @throws JedisDataException
	 * @throws NumberFormatException
	 */
	public List<Long> listGetRangeLong(String key, long start, long end) throws JedisDataException, NumberFormatException {
		List<String> list = listGetRange(key, start, end);
		List<Long> result = null;
		if (list != null) {
			result = new ArrayList<Long>(list.size());
			Iterator<String> it = list.iterator();
			while (it.hasNext()) {
				// One non-numeric element throws NumberFormatException and the whole call fails
				// with no partial list. Any expiry refresh has already happened in listGetRange.
				result.add(Long.parseLong(it.next()));
			}
			return result;
		}
		else {
			return result;
		}
	}

	/***
	 * <B>方法名称：</B>listGetRangeInt<BR>
	 * <B>概要说明：</B>从key的列表里获取指定范围的元素，从start到end，-1表示结尾元素。<BR>
	 * 
	 * 返回int类型的List。
	 * 
	 * @param key
	 * @param start
	 * @param end
	 * @return
	 * @throws JedisDataException
	 * @throws NumberFormatException
	 */
	public List<Integer> listGetRangeInt(String key, long start, long end) throws JedisDataException, NumberFormatException {
		List<String> list = listGetRange(key, start, end);
		List<Integer> result = null;
		if (list != null) {
			result = new ArrayList<Integer>(list.size());
			Iterator<String> it = list.iterator();
			while (it.hasNext()) {
				result.add(Integer.parseInt(it.next()));
			}
			return result;
		}
		else {
			return result;
		}
	}

	/***
	 * <B>方法名称：</B>listGetLength<BR>
	 * <B>概要说明：</B>返回指定key的列表长度<BR>
	 * 
	 * @param key
	 * @return
	 * @throws JedisDataException
	 */
	public long listGetLength(String key) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		long len = -1;
		try {
			conn = redisService.getConnection();
			// A missing key counts as length 0. The -1 default is never returned, because errors
			// propagate.
			len = conn.llen(key);
			if (RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND > 0) {
				conn.expire(key, RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
			}
		}
		finally {
			redisService.closeConnection(conn);
		}
		return len;
	}

	/**
	 * <B>方法名称：</B>listLoad<BR>
	 * <B>概要说明：</B>先删除key，再从list的头部或尾部添加一个列表的元素<BR>
	 * 
	 * @param key
	 * @param list
	 * @param pushOnLeft
	 *            true为从头部添加，false为从尾部添加
	 * @return 此操作执行后，列表的长度<BR>
	 * @throws JedisDataException
	 */
	public long listLoad(String key, List<String> list, boolean pushOnLeft) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		long len = 0;
		try {
			conn = redisService.getConnection();
			// The old key is removed first so the load replaces the list instead of appending to
			// it. This happens even when the list is null, so a null list just clears the key and
			// returns 0.
			conn.del(key);
			if (list == null) {
				return 0;
			}
			// Each element is pushed in its own round trip, not atomically. Pushing on the left
			// reverses the order: [a, b, c] is stored as c, b, a. An empty list skips the loop,
			// leaves the key deleted and returns 0.
			for (int i = 0; i < list.size(); i++) {
				if (pushOnLeft) {
					len = conn.lpush(key, list.get(i));
				}
				else {
					len = conn.rpush(key, list.get(i));
				}
			}
			// The expiry is set after the pushes, because the key does not exist before the first
			// push.
			if (RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND > 0) {
				conn.expire(key, RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
			}

			return len;
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	/**
	 * <B>方法名称：</B>listLoadInt<BR>
	 * <B>概要说明：</B>先删除key，再从list的头部或尾部添加一个列表的元素<BR>
	 * 
	 * 输入一个int类型的List。
	 * 
	 * @param key
	 * @param list
	 * @param pushOnLeft
	 *            true为从头部添加，false为从尾部添加
	 * @return 此操作执行后，列表的长度<BR>
	 * @throws JedisDataException
	 */
	public long listLoadInt(String key, List<Integer> list, boolean pushOnLeft) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		long len = 0;
		try {
			conn = redisService.getConnection();
			conn.del(key);
			if (list == null) {
				return 0;
			}
			for (int i = 0; i < list.size(); i++) {
				if (pushOnLeft) {
					len = conn.lpush(key, String.valueOf(list.get(i)));
				}
				else {
					len = conn.rpush(key, String.valueOf(list.get(i)));
				}
			}
			if (RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND > 0) {
				conn.expire(key, RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
			}

			return len;
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	/**
	 * <B>方法名称：</B>listLoadLong<BR>
	 * <B>概要说明：</B>先删除key，再从list的头部或尾部添加一个列表的元素<BR>
	 * 
	 * 输入一个long类型的List。
	 * 
	 * @param key
	 * @param list
	 * @param pushOnLeft
	 *            true为从头部添加，false为从尾部添加
	 * @return 此操作执行后，列表的长度<BR>
	 * @throws JedisDataException
	 */
	public long listLoadLong(String key, List<Long> list, boolean pushOnLeft) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		long len = 0;
		try {
			conn = redisService.getConnection();
			conn.del(key);
			if (list == null) {
				return 0;
			}
			for (int i = 0; i < list.size(); i++) {
				if (pushOnLeft) {
					len = conn.lpush(key, String.valueOf(list.get(i)));
				}
				else {
					len = conn.rpush(key, String.valueOf(list.get(i)));
				}
			}
			if (RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND > 0) {
				conn.expire(key, RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
			}

			return len;
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	/**
	 * <B>方法名称：</B>listPush<BR>
	 * <B>概要说明：</B>在list头部或尾部添加元素<BR>
	 * 
	 * @param key
	 * @param value
	 * @param pushOnLeft
	 *            true为从头部添加，false为从尾部添加
	 * @return 此操作执行后，列表的长度
	 * @throws JedisDataException
	 */
	public long listPush(String key, String value, boolean pushOnLeft) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		long len = -1;
		try {
			conn = redisService.getConnection();
			if (pushOnLeft) {
				len = conn.lpush(key, value);
			}
			else {
				len = conn.rpush(key, value);
			}
			if (RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND > 0) {
				conn.expire(key, RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
			}
		}
		finally {
			redisService.closeConnection(conn);
		}
		return len;
	}

	/**
	 * <B>方法名称：</B>listPushLong<BR>
	 * <B>概要说明：</B>在list头部或尾部添加元素<BR>
	 * 
	 * 输入一个long类型的元素。
	 * 
	 * @param key
	 * @param value
	 * @param pushOnLeft
	 *            true为从头部添加，false为从尾部添加
	 * @return 此操作执行后，列表的长度
	 * @throws JedisDataException
	 */
	public long listPushLong(String key, long value, boolean pushOnLeft) throws JedisDataException {
		// The value is stored as its decimal string, which listGetRangeLong can parse back.
		return listPush(key, String.valueOf(value), pushOnLeft);
	}

	/**
	 * <B>方法名称：</B>listPushInt<BR>
	 * <B>概要说明：</B>在list头部或尾部添加元素<BR>
	 * 
	 * 输入一个int类型的元素。
	 * 
	 * @param key
	 * @param value
	 * @param pushOnLeft
	 *            true为从头部添加，false为从尾部添加
	 * @return 此操作执行后，列表的长度
	 * @throws JedisDataException
	 */
	public long listPushInt(String key, int value, boolean pushOnLeft) throws JedisDataException {
		return listPush(key, String.valueOf(value), pushOnLeft);
	}

	/**
	 * <B>方法名称：</B>listPop<BR>
	 * <B>概要说明：</B>返回并在列表中删除头部或尾部元素<BR>
	 * 
	 * @param key
	 * @param popFromLeft
	 *            true为从头部取出，false为从尾部取出
	 * @return 返回列表的头部或尾部元素
	 * @throws JedisDataException
	 */
	public String listPop(String key, boolean popFromLeft) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		String value = null;
		try {
			conn = redisService.getConnection();
			// A pop does not refresh the expiry, and it returns null when the list is empty or
			// missing.
			value = popFromLeft ? conn.lpop(key) : conn.rpop(key);
		}
		finally {
			redisService.closeConnection(conn);
		}
		return value;
	}

	/***
	 * <B>方法名称：</B>listLTrim<BR>
	 * <B>概要说明：</B>截取一个列表，使列表里只保留指定区间内的元素，start和end为元素的下标，下标从0开始
	 * 
	 * @param key
	 * @param start
	 * @param end
	 * @throws JedisDataException
	 */
	public void listLTrim(String key, long start, long end) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			// Trimming does not refresh the expiry.
			conn.ltrim(key, start, end);
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	/***
	 * <B>方法名称：</B>setAdd<BR>
	 * <B>概要说明：</B>添加一个指定元素到key的集合（set）里 <BR>
	 * 如果指定元素已经添加至该集合，则函数返回0
	 * 
	 * @param key
	 * @param value
	 * @return 此操作新添加的元素个数
	 * @throws JedisDataException
	 */
	public long setAdd(String key, String value) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		long nAdd = 0;
		try {
			conn = redisService.getConnection();
			// Returns 0 when the value is already a member.
			nAdd = conn.sadd(key, value);
			if (RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND > 0) {
				conn.expire(key, RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
			}
		}
		finally {
			redisService.closeConnection(conn);
		}
		return nAdd;
	}

	/***
	 * <B>方法名称：</B>setIsMember<BR>
	 * <B>概要说明：</B>判定指定元素是否是key的集合的成员<BR>
	 * 
	 * @param key
	 * @param value
	 * @return
	 * @throws JedisDataException
	 */
	public boolean setIsMember(String key, String value) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		boolean isMember = false;
		try {
			conn = redisService.getConnection();
			isMember = conn.sismember(key, value);
			if (RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND > 0) {
				conn.expire(key, RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
			}
		}
		finally {
			redisService.closeConnection(conn);
		}
		return isMember;
	}

	/***
	 * <B>方法名称：</B>setClear<BR>
	 * <B>概要说明：</B>清空指定的集合<BR>
	 * 等同delete(String)方法<br>
	 * 
	 * @param key
	 * @return
	 * @throws JedisDataException
	 */
	public boolean setClear(String key) throws JedisDataException {
		// Returns true only when the key existed before the call.
		return delete(key);
	}

	/***
	 * <B>方法名称：</B>setCard<BR>
	 * <B>概要说明：</B>返回指定集合的长度<BR>
	 * 
	 * @param key
	 * @return
	 * @throws JedisDataException
	 */
	public long setCard(String key) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		long size = -1;
		try {
			conn = redisService.getConnection();
			size = conn.scard(key);
			if (RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND > 0) {
				conn.expire(key, RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
			}
		}
		finally {
			redisService.closeConnection(conn);
		}
		return size;
	}

	/***
	 * <B>方法名称：</B>setRemMember<BR>
	 * <B>概要说明：</B>从key的集合里删除member元素<BR>
	 * 
	 * @param key
	 * @param member
	 * @return 返回删除元素的个数
	 * @throws JedisDataException
	 */
	public long setRemMember(String key, String member) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		long nRemoved = -1;
		try {
			conn = redisService.getConnection();
			nRemoved = conn.srem(key, member);
			if (RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND > 0) {
				conn.expire(key, RedisConfigLoader.CACHE_EXPIRE_TIME_IN_SECOND);
			}
		}
		finally {
			redisService.closeConnection(conn);
		}
		return nRemoved;
	}

	/**
	 * <B>方法名称：</B>sortedSetAdd<BR>
	 * <B>概要说明：</B>向有序集合key中添加元素member及其分数score<BR>
	 * 
	 * @param key
	 * @param score
	 * @param member
	 * @return
	 * @throws JedisDataException
	 */
	public long sortedSetAdd(String key, double score, String member) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			// The sorted-set methods never set or refresh an expiry, so sorted sets created here
			// keep no timeout.
			return conn.zadd(key, score, member);
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	/**
	 * <B>方法名称：</B>sortedSetRemove<BR>
	 * <B>概要说明：</B>从有序集合key中删除元素member<BR>
	 * 
	 * @param key
	 * @param member
	 * @return
	 * @throws JedisDataException
	 */
	public long sortedSetRemove(String key, String member) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			return conn.zrem(key, member);
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	/**
	 * <B>方法名称：</B>sortedSetRangeWithScores<BR>
	 * <B>概要说明：</B>从有序集合key中获取指定范围内的元素及其分数（按照分数升序排列）<BR>
	 * 
	 * @param key
	 * @param start
	 * @param stop
	 * @return
	 * @throws JedisDataException
	 */
	public Set<Tuple> sortedSetRangeWithScores(String key, int start, int stop) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			// Members come back in ascending score order, with inclusive indexes; -1 means the
			// last member.
			return conn.zrangeWithScores(key, start, stop);
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	/**
	 * <B>方法名称：</B>sortedSetRevRangeWithScores<BR>
	 * <B>概要说明：</B>从有序集合key中获取指定范围内的元素及其分数（按照分数降序排列）<BR>
	 * 
	 * @param key
	 * @param start
	 * @param stop
	 * @return
	 * @throws JedisDataException
	 */
	public Set<Tuple> sortedSetRevRangeWithScores(String key, int start, int stop) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			// Members come back in descending score order, so index 0 is the highest score.
			return conn.zrevrangeWithScores(key, start, stop);
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	/**
	 * <B>方法名称：</B>sortedSetCard<BR>
	 * <B>概要说明：</B>返回有序集合的长度<BR>
	 * 
	 * @param key
	 * @return
	 * @throws JedisDataException
	 */
	public long sortedSetCard(String key) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			return conn.zcard(key);
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	/**
	 * <B>方法名称：</B>sortedSetScore<BR>
	 * <B>概要说明：</B>返回有序集合中指定元素的分数，如果不存在返回null<BR>
	 * 
	 * @param key
	 * @param member
	 * @return
	 * @throws JedisDataException
	 */
	public Double sortedSetScore(String key, String member) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			// Returns null when the key or the member does not exist.
			return conn.zscore(key, member);
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	/**
	 * <B>方法名称：</B>sortedSetIncreaseBy<BR>
	 * <B>概要说明：</B>增加或减小分数。该函数用以同时完成添加和增加的指令功能<br>
	 * 情景一，如果元素member不存在，则等同于以score为分数添加该元素，如： <br>
	 * zincrby("SORTEDSET", 5, "member1");和 <br>
	 * zadd("SORTEDSET", 5, "member1"); <br>
	 * 情景二，如果元素member已存在，则将其分数增加score。<br>
	 * 
	 * @param key
	 * @param score
	 * @param member
	 * @return 操作后元素的分数
	 * @throws JedisDataException
	 */
	public Double sortedSetIncreaseBy(String key, double score, String member) throws JedisDataException {
		key = getRedisKey(key);
		Jedis conn = null;
		try {
			conn = redisService.getConnection();
			// A negative score lowers the member's score. A missing member is added with the given
			// score.
			return conn.zincrby(key, score, member);
		}
		finally {
			redisService.closeConnection(conn);
		}
	}

	private String getRedisKey(String key) {
		// Every public method passes its key through here exactly once, so callers use bare names
		// and the store sees them under the "c" namespace; for example "user" becomes "c:user".
		// Wrappers such as listGetRangeLong must not prefix again.
		return CACHE_KEY_STEM + ":" + key;
	}
}
