/*
 * Holds a queue message and converts it to and from JSON with keys id, opt, arg and t. The flag
 * field is kept only in memory and never written to JSON, so it records how this copy was
 * produced.
 */
package com.brimemex.redis.msgqueue.bean;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class PWRDMessage implements Serializable{
	private static Logger logger_error = Logger.getLogger("msgerror");//$NON-NLS-1$
	private static final long serialVersionUID = -9200983135835684602L;
	
	private long msgId = -1;
	private String opt = "";
	private String arg = "";
	private long createTime = -1;
	/**
	 * Starts as MSG_FLAG_UNSAVED; MsgQueueService and failed JSON conversions change it.
	 */
	private int flag = PWRDMessageConstants.MSG_FLAG_DEFAULT;

	public PWRDMessage(){
		super();
		this.createTime = Calendar.getInstance().getTimeInMillis();
	}
	
	public PWRDMessage(String opt, String arg){
		super();
		this.opt = opt;
		this.arg = arg;
		this.createTime = Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Unlike the other constructors, createTime is not taken from the clock here; it stays -1
	 * unless "t" is read.
	 */
	public PWRDMessage(JSONObject jobj){
		try{
			this.msgId = jobj.getLong("id");
			this.opt = jobj.getString("opt");
			this.arg = jobj.getString("arg");
			this.createTime = jobj.getLong("t");
		}catch(Exception e){
			// Fields read before the failure keep their values: {"id":5,"opt":"x"} yields msgId 5,
			// opt "x", arg "", createTime -1 and flag 99.
			this.flag = PWRDMessageConstants.MSG_FLAG_UNKNOWN_MSG;
			logger_error.error(new StringBuilder(
					"Format Json to PWRDMessage Error: ").append(
							e.getMessage()).toString());
		}
	}

	@Override
	public String toString() {
		JSONObject jobj = new JSONObject();
		try{
			jobj.put("id", this.msgId)
				.put("opt", this.opt)
				.put("arg", this.arg)
				.put("t", this.createTime);
		}catch(JSONException e){
			// Serializing also sets the flag on this object when a put fails, and whatever keys
			// were added are still returned.
			this.flag = PWRDMessageConstants.MSG_FLAG_UNKNOWN_MSG;
			logger_error.error(new StringBuilder(
					"Format PWRDMessage to Json Error: ").append(
							e.getMessage()).toString());
		}
		return jobj.toString();
	}

	public String getOpt() {
		return opt;
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}

	public String getArg() {
		return arg;
	}

	public void setArg(String arg) {
		this.arg = arg;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
