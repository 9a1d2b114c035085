package com.brimemex.redis.counter;

import com.brimemex.redis.RedisConfigLoader;
import com.brimemex.redis.RedisService;

import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

/**
 * 通用计数模块（不受到时间模块控制）
 * 
 * 计数在Redis中采用String类型数据结构保存，称为通用String类型
 * 
 * 
 * @note 由于INCR参数只能是长整型，所以通用计数器最多只能存储长整型
 * @note Redis中的普通String类型可以存放任何类型 
 * 
 */
public class CounterService{
	
	/**
	 * The single shared instance; every method reaches Redis through the RedisService taken in the
	 * constructor.
	 */
	private static CounterService instance = null;
	private  RedisService redisService = null;
	
	/**
	 * 获取类实例
	 */
	public static CounterService getInstance(){
		// The instance is created lazily on the first call.
		if (instance == null)
			instance = new CounterService();
		return instance;
	}
	
	/**
	 * 私有构造函数
	 */
	private CounterService(){
		redisService = RedisService.getInstance();	
	}
	
	/**
     * 检测通用计数器是否存在
     * @param counterName 通用计数器名
     * @return 若是,返回true;否则返回false; 
     */
	public boolean exist(String counterName){
		// Any exception is rethrown, unlike the other methods, which turn failures into sentinel
		// return values.
		String key = getKey(counterName);
		Jedis conn = null;
		
		try{
			conn = redisService.getConnection();
			return conn.exists(key);
		}
		catch (Exception e){
			throw e;
		}
		finally{
			// The connection is returned on every path, including after an exception.
			redisService.closeConnection(conn);
		}
	}
	
	/**
     * 获取计数器的计数值
     * @param counterName 计数器名
     * @return 若是存在该计数器,则为存在的值; 若不存在,则返回0;若异常,则返回Long.MIN_VALUE(即-9223372036854775808) 
     */
	public long getValue(String counterName){
		
		String key = getKey(counterName);
		String value = null;
		Jedis conn = null;
		
		try{
			conn = redisService.getConnection();
			value = conn.get(key);
			// A missing key reads as 0. A stored value that is not a long, or a Redis failure,
			// yields Long.MIN_VALUE instead.
			if (value != null)
				return Long.parseLong(value);
			else
				return 0;		
		}
		catch(Exception e){
			
		}
		finally{
			redisService.closeConnection(conn);
		}
		
		return Long.MIN_VALUE;
	}
	

	/**
	 * 增加计数器的计数值,若计数器不存在,则自动创建并设置其生命期
	 * 计数器默认的生命期为RedisConfigLoader.GEN_COUNTER_EXPIRE_TIME_IN_SECOND指定
	 * 
	 * @param counterName 通用计数器名 
	 * @param increaseBy  增加的值
	 * @return 若成功,则返回最新的计数器大小;若异常,返回-1 
	 */
	public long increaseCounter(String counterName, long increaseBy){
		// The -1 lifetime is never used, because modifyExpireTime is false.
		return increaseCounter(counterName, increaseBy, false, -1);	
	}
	
	/**
	 * 增加计数器的计数值,若计数器不存在,则自动创建并设置其生命期（有modifyExpireTime指定）
	 * 
	 * @param counterName 通用计数器名 
	 * @param increaseBy   增加的值
	 * @param modifyExpireTime  是否修改计数器的生命期
	 * @param newExpireTimeInSecond 修改后的计数器生命期（秒）
	 * @return 若成功,则返回最新的计数器大小;若异常,返回-1 
	 */
	public long increaseCounter(String counterName, long increaseBy, boolean modifyExpireTime, int newExpireTimeInSecond){
		
		String key = getKey(counterName);
		Jedis conn = null;
		
		try{
			conn = redisService.getConnection();
			// Existence is read before INCRBY so that the default lifetime is set only when this
			// call creates the counter. INCRBY on a missing key starts from 0, so adding 5 to a
			// new counter returns 5.
			boolean isExist = conn.exists(key);
			long value = conn.incrBy(key, increaseBy);
			
			if (!isExist){
                // 若之前没有计数器，则默认创建计数器并设定生命期
				if ( modifyExpireTime )
					conn.expire(key, newExpireTimeInSecond);
				else
					conn.expire(key, RedisConfigLoader.GEN_COUNTER_EXPIRE_TIME_IN_SECOND);
			}
			else {// 若之前已经存在计数器, 则根据参数情况修改计数器的生命期
				// With modifyExpireTime false, an existing counter keeps its current lifetime.
				if ( modifyExpireTime )
					conn.expire(key, newExpireTimeInSecond);
			}
			
			return value;
		}
		catch(Exception e){

		}
		finally{
			redisService.closeConnection(conn);
		}
		
		// -1 is returned on any failure, including a stored value that INCRBY rejects as not an
		// integer.
		return -1;
	}
	
	/**
	 * 清除计数器
	 * @param  counterName 要清楚的计数器名
	 * @return 若成功，则返回删除的计数器数量；若失败,则返回-1
	 */
	public long clearCounter(String counterName){
		String key = getKey(counterName);
		Jedis conn = null;
		try{
			conn = redisService.getConnection();
			// DEL returns 1 when the counter was removed and 0 when it did not exist.
			return conn.del(key);
			
		}
		catch(Exception e){
			
		}
		finally{
			redisService.closeConnection(conn);
		}
		
		return -1;
	}
	
	/**
	 * 按模式清除匹配计数器,可使用通配符
	 * @param counterNamePattern 要清除的计数器名模式
	 * @return 若成功，则返回删除的计数器数量；若失败,则返回-1
	 */
	public long clearCounterByPattern(String counterNamePattern){
		String pattern = getKey(counterNamePattern);
		Jedis conn = null;
		Set<String> keys = null;
		
		try{
			conn = redisService.getConnection();
			// The pattern gets the "gc:" prefix too, so "a*" matches keys "gc:a*". A set with no
			// keys returns 0 without calling DEL, which Redis rejects when given no keys.
			keys = conn.keys(pattern);
			if ( keys != null && keys.size() != 0)
			   return conn.del(keys.toArray(new String[0]));	
			else
			   return 0;	
		}
		catch(Exception e){
			
		}
		finally{
			redisService.closeConnection(conn);
		}
		
		return -1;
	}
	
	/**
	 * 设置计数器的值
	 * 
     * @param counterName 计数器名 
	 * @param value 要设置的计数器值 
	 * @param modifyExpireTime  若为true, 表示同时修改其生命期;否则,保持生命期不变
	 * @param newExpireTimeInSecond 当modifierExpireTime为true时有效, 表示计数器新的生命期
	 * @return 若成功,返回true，否则,返回false
	 */
	public boolean setCounter(String counterName, long value, boolean modifyExpireTime, int newExpireTimeInSecond){
		// With modifyExpireTime true, both the value and the lifetime are always overwritten.
		if ( modifyExpireTime)
			return setCounterWithExpireTime(counterName, value,  newExpireTimeInSecond);
		
		String key = getKey(counterName);
		Jedis conn = null;
		
		try{
			conn = redisService.getConnection();
			// A missing counter goes through the default-lifetime path, so a counter created here
			// always gets an expiry.
			if (conn.exists(key)){
				// SET alone drops the expiry, so an existing lifetime is given again with the value.
				long ttl = conn.ttl(key);
				if (ttl > 0)
					conn.setex(key, (int) ttl, String.valueOf(value));
				else
					conn.set(key, String.valueOf(value));
			}
			else{  // 若不存在,则需要设置其生命期,因为之后不需要修改,所以生命期会很快被删除
				return setCounterWithDefaultExpireTime(counterName, value);
			}
			return true;
			
		}
		catch(Exception e){
			
		}
		finally{
			redisService.closeConnection(conn);
		}
		
		return false;
		
	}
	
	/**
	 * 设置计数器的值和默认的生命期
	 * @param counterName  计数器名 
	 * @param value  要设置的计数器值 
	 * @return 若成功,返回true，否则,返回false
	 */
	public boolean setCounterWithDefaultExpireTime(String counterName, long value){
		return setCounterWithExpireTime(counterName, value, RedisConfigLoader.GEN_COUNTER_EXPIRE_TIME_IN_SECOND);
	}
	
	/**
	 * 设置计数器的值和生命期
	 * 
	 * @param counterName   计数器名 
	 * @param value  要设置的计数器值 
	 * @param expireTimeInSecond 计数器的生命期(秒)
	 * @return 若成功,返回true，否则,返回false
	 */
	public boolean setCounterWithExpireTime(String counterName, long value, int expireTimeInSecond){
		
		String key = getKey(counterName);
		Jedis conn = null;
		
		try{
			conn = redisService.getConnection();
			// SET and EXPIRE run in one MULTI/EXEC, so they are applied together. The replies are
			// not inspected: true means only that EXEC returned.
			Transaction tran = conn.multi();
			tran.set(key, String.valueOf(value));
			tran.expire(key, expireTimeInSecond);
			tran.exec();
			
			return true;
			
		}
		catch(Exception e){
			
		}
		finally{
			redisService.closeConnection(conn);
		}
		
		return false;
		
	}
	
	/**
	 * 获取计数器的Redis键值
	 * @param counterName  计数器名
	 * @return 实际存放的redis键
	 */
	private String getKey(String counterName){
		// Every counter key is the name prefixed with "gc:". For example, "views" is stored as
		// "gc:views".
		StringBuilder sb = new StringBuilder();
		sb.append("gc:");
		sb.append(counterName);

		return sb.toString();
	}
	
	
	public static void main(String[] args) {
		CounterService service = getInstance();
		
		System.out.println(service.clearCounterByPattern("test:*"));
	}
	
	
}
