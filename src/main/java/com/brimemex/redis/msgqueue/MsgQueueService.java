/*
 * Runs a Redis-backed message queue that pairs pub/sub with stored fallback. publish numbers each
 * message with INCR and sends it on msg:channel:<name>; when no subscriber receives it, saveMsg
 * stores the JSON body under msg:detail:<id> with an expiry and appends the id to that channel's
 * list. Subscribers listen on SubscribeThread instances and, through MsgQueueSubscriber, drain
 * those stored ids in FIFO order with popMessageByChannelKey. Each public method either borrows a
 * connection from RedisService and returns it in a finally block, or works on a connection the
 * caller passes in.
 */
package com.brimemex.redis.msgqueue;

import com.brimemex.redis.RedisConfigLoader;
import com.brimemex.redis.RedisService;
import com.brimemex.redis.msgqueue.bean.PWRDMessage;
import com.brimemex.redis.msgqueue.bean.PWRDMessageConstants;
import com.brimemex.redis.msgqueue.intf.PWRDMessageHandler;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

public class MsgQueueService {
	public static final String KEY_MSG_ID_GENERATOR = "msg:id:gen";// 消息ID生成计数器
	public static final String KEY_MSG_CHANNEL_ALL_SET = "msg:channel_all"; // 当前所有的channel列表，用set类型，元素为PUB/SUB通道
	public static final String KEY_STEM_MSG_CHANNEL = "msg:channel"; // PUB/SUB模式的通道名：msg:channel:<名称>
	/**
	 * Message bodies live under this stem plus the id, so message 42 is stored at msg:detail:42.
	 */
	public static final String KEY_STEM_MSG_DETAIL = "msg:detail";

	/**
	 * Only gates the info logging; setDebug flips it for the whole shared instance.
	 */
	private boolean DEBUG = false;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static MsgQueueService instance = new MsgQueueService();
	private static Logger logger_error = Logger.getLogger("msgerror");//$NON-NLS-1$
	private static Logger logger_info = Logger.getLogger("msginfo");//$NON-NLS-1$
	
	private RedisService redisService = RedisService.getInstance();


	private MsgQueueService() {
	}

	public static MsgQueueService getInstance() {
		return instance;
	}

	/**
	 * 获取全部channel名
	 * 
	 * @return channel名列表
	 */
	public Set<String> getAllChannels() {
		Jedis conn = null;
		Set<String> set = null;
		try {
			conn = redisService.getConnection();
			// saveMsg adds full channel keys such as msg:channel:orders to this set, not bare
			// channel names.
			set = conn.smembers(KEY_MSG_CHANNEL_ALL_SET);
			if (DEBUG)
				logger_info.info(new StringBuilder("[R]Get all channels: num=")
						.append(set.size()).toString());
		} finally {
			redisService.closeConnection(conn);
		}
		return set;
	}

	/**
	 * 将channel存到总的channel列表中
	 * 
	 * @param channel
	 *            channel名
	 * @return 1-成功
	 */
	private long addChannel(String channel, Jedis connection) {
		// SADD returns 1 when the member is new and 0 when it was already in the set.
		long nAdded = connection.sadd(KEY_MSG_CHANNEL_ALL_SET, channel);
		if (DEBUG)
			logger_info.info(new StringBuilder("[W]Channel Added: name=")
					.append(channel).append(", nAdded=").append(nAdded)
					.toString());
		return nAdded;
	}

	/**
	 * 发布消息
	 * 
	 * @param channelName
	 *            channel名称
	 * @param msg
	 *            消息内容
	 * @param expiredTimeInSecond
	 *            缓存过期时间，单位：s
	 * @return 接收到消息的订阅者数量
	 */
	public long publish(String channelName, PWRDMessage msg,
			int expiredTimeInSecond) {

		String channelKey = getChannelKey(channelName);
		Jedis conn = null;

		long nClient = -1;
		try {
			conn = redisService.getConnection();
			// 生成msgId
			long msgId = generateMsgId(conn);
			// The id is set before publishing, so the delivered JSON and any stored copy carry the
			// same id.
			msg.setMsgId(msgId);
			
			// 先尝试通过订阅发送消息
			nClient = conn.publish(channelKey, msg.toString());
			
			// 如果没有订阅者，则保存到缓存
			if (nClient <= 0) {
				// Receives the bare channel name because saveMsg builds the msg:channel: key
				// itself; a return of 0 or less from PUBLISH means nobody was listening at that
				// moment.
				saveMsg(msg, channelName, expiredTimeInSecond, conn);
			}

			if (DEBUG)
				logger_info.info(new StringBuilder("[W]Publish Msg: msgId=")
						.append(msg.getMsgId()).append(", nClient=")
						.append(nClient).toString());
		} finally {
			redisService.closeConnection(conn);
		}
		// A count of 0 tells the caller the message was stored rather than delivered live.
		return nClient;
	}

	public long publish(String channelName, PWRDMessage msg) {
		return publish(channelName, msg,
				RedisConfigLoader.MSG_EXPIRE_TIME_IN_SECOND);
	}

	/**
	 * 创建订阅对象
	 * 
	 * @param handler
	 *            消息处理对象
	 * @return JedisPubSub 订阅对象
	 */
	public MsgQueueSubscriber createSubscribe(PWRDMessageHandler handler) {
		return new MsgQueueSubscriber(handler);
	}

	/**
	 * 订阅Channel
	 * 
	 * @param sub
	 *            订阅对象
	 * @param channelName
	 *            将被订阅的Channel名称
	 * @return 利用该返回值，可以在未来将订阅取消（即停止侦听）
	 */
	public SubscribeThread subscribe(MsgQueueSubscriber sub, String channelName) {
		// Prefixing the name here keeps subscribers on the same key that publish uses, e.g.
		// "orders" becomes msg:channel:orders.
		String channelKey = getChannelKey(channelName);
		SubscribeThread subThread = new SubscribeThread(sub, channelKey);
		// The subscription opens on the new thread, so it may not be active yet when this method
		// returns.
		subThread.start();
		if (DEBUG)
			logger_info.info(new StringBuilder("[R]Subscribe Channel: channel=")
					.append(channelName).toString());
		return subThread;
	}

	/**
	 * 取消订阅，使线程停止侦听
	 * 
	 * @param subThread
	 */
	public void unSubscribe(SubscribeThread subThread) {
		// A null thread is ignored; the debug log is still written.
		if (subThread != null)
			subThread.stopSubscribe();
		if (DEBUG)
			logger_info.info("[R]Unsubscribe");
	}

	/**
	 * 生成递增的消息ID
	 * 
	 * @return msg_id
	 */
	private long generateMsgId(Jedis jedis) {
		// INCR treats a missing key as 0, so the first id is 1 and ids keep rising across all
		// channels.
		return jedis.incr(KEY_MSG_ID_GENERATOR);
	}

	/**
	 * 缓存消息
	 * 
	 * @param msg
	 *            消息内容
	 * @param channelName
	 *            channel名称
	 * @param expiredTimeInSecond
	 *            缓存过期时间，单位：s
	 * @return 事务提交结果
	 */
	private List<Object> saveMsg(PWRDMessage msg, String channelName,
			int expiredTimeInSecond, Jedis jedis) {

		long msgId = msg.getMsgId();
		// The flag is set on the caller's object only; toString does not write flag into the JSON.
		msg.setFlag(PWRDMessageConstants.MSG_FLAG_SAVED);
		String channelKey = new StringBuilder().append(KEY_STEM_MSG_CHANNEL)
				.append(":").append(channelName).toString();
		String msgKey = new StringBuilder().append(KEY_STEM_MSG_DETAIL)
				.append(":").append(msgId).toString();
		// The four commands are queued and run together at exec, so the id is never pushed to the
		// list without its body being written.
		Transaction tran = jedis.multi();
		tran.sadd(KEY_MSG_CHANNEL_ALL_SET, channelKey);
		tran.rpush(channelKey, String.valueOf(msgId));
		tran.set(msgKey, msg.toString());
		// Only the body expires; the id stays in the channel list, so a late pop finds the id with
		// no body and returns the EXPIRED placeholder.
		tran.expire(msgKey, expiredTimeInSecond);
		List<Object> list = tran.exec();
		if (DEBUG)
			logger_info.info(new StringBuilder("[RW]Save Msg: msg=")
					.append(msg.toString()).toString());
		return list;
	}

	/**
	 * 缓存消息
	 * 
	 * @param msg
	 *            消息内容
	 * @param channelName
	 *            channel名称
	 * @return 事务提交结果
	 */
	private List<Object> saveMsg(PWRDMessage msg, String channelName, Jedis jedis) {
		return saveMsg(msg, channelName,
				RedisConfigLoader.MSG_EXPIRE_TIME_IN_SECOND, jedis);
	}

	/**
	 * 从缓存队列中弹出消息（排队弹出）
	 * 
	 * @param channelKey
	 *            channel名称
	 * @return 弹出的消息，不存在则为null，超时则msg为“EXPIRED”，其flag标记为：MSG_FLAG_EXPIRED
	 */
	public PWRDMessage popMessageByChannelKey(String channelKey, Jedis connection) {
		// 从队列中弹出消息ID
		String msgId = connection.lpop(channelKey);

		// 如果channel列表中没有消息ID，则直接退出
		if (msgId == null)
			return null;

		// 获取消息内容
		String msgKey = new StringBuilder().append(KEY_STEM_MSG_DETAIL)
				.append(":").append(msgId).toString();
		String msgStr = connection.get(msgKey);

		// 删除消息，即使是null值
		connection.del(msgKey);

		// The body key is deleted before it is parsed, so a body that fails to parse is dropped
		// rather than retried.
		if (DEBUG)
			logger_info.info(new StringBuilder(
					"[RW]Pop Saved Message: msgId=").append(msgId).toString());

		// 将json格式消息还原为PWRDMessage
		try {
			PWRDMessage msg = null;
			// Example: id 7 is still listed but msg:detail:7 has expired, so this yields opt
			// "EXPIRED", arg "EXPIRED", msgId 7 and the expired flag.
			if (msgStr == null) { // 超时
				msg = new PWRDMessage("EXPIRED", "EXPIRED");
				msg.setMsgId(Long.parseLong(msgId));
				msg.setFlag(PWRDMessageConstants.MSG_FLAG_EXPIRED);
			} else {
				msg = new PWRDMessage(new JSONObject(msgStr));
				msg.setFlag(PWRDMessageConstants.MSG_FLAG_SAVED);
			}

			return msg;
		} catch (JSONException e) {
			// A body that is not valid JSON is logged here and the method falls through to return
			// null.
			logger_error
					.error(new StringBuilder(
							"Format Json to PWRDMessage Error: ").append(
							e.getMessage()).toString());
		}

		return null;
	}

	/**
	 * 通过channel name从缓存队列中弹出消息（排队弹出）
	 * 
	 * @param channelName
	 *            channel名称
	 * @return 弹出的消息，不存在则为null，超时则msg为“EXPIRED”，其flag标记为：MSG_FLAG_EXPIRED
	 */
	public PWRDMessage popMessageByChannelName(String channelName, Jedis connection) {
		String channelKey = getChannelKey(channelName);
		return popMessageByChannelKey(channelKey, connection);
	}

	/**
	 * 通过channel name生成Redis Key
	 * 
	 * @param channelName
	 *            channel名称
	 * @return channel Key
	 */
	public String getChannelKey(String channelName) {
		return new StringBuilder().append(KEY_STEM_MSG_CHANNEL)
				.append(":").append(channelName).toString();
	}

	/**
	 * 通过channel Key解析channel name
	 * 
	 * @param channelKey
	 *            channel的redis key
	 * @return channel名称
	 */
	public String getChannelName(String channelKey) {
		// replace removes every occurrence of the stem and colon, so msg:channel:orders gives back
		// "orders".
		return channelKey.replace(KEY_STEM_MSG_CHANNEL + ":", "");
	}

	public boolean isDebug() {
		return DEBUG;
	}

	public void setDebug(boolean debug) {
		DEBUG = debug;
	}
}
