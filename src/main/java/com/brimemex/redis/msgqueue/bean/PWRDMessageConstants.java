/*
 * Lists the integer values stored in PWRDMessage's flag, which marks whether a message was saved,
 * expired, or could not be converted.
 */
package com.brimemex.redis.msgqueue.bean;

import java.io.Serializable;

public class PWRDMessageConstants  implements Serializable{

	private static final long serialVersionUID = 4453306009781093612L;
	
	public static final int MSG_FLAG_UNSAVED = 0;
	/**
	 * Set when a message went to Redis storage because no subscriber received it.
	 */
	public static final int MSG_FLAG_SAVED = 1;
	public static final int MSG_FLAG_EXPIRED = 2;
	/**
	 * Set when JSON conversion of a message failed.
	 */
	public static final int MSG_FLAG_UNKNOWN_MSG = 99;
	public static final int MSG_FLAG_DEFAULT = MSG_FLAG_UNSAVED;
	
}
