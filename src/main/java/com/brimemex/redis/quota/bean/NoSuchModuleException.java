/*
 * Thrown by requestQuota when no quota config exists for the module.
 */
package com.brimemex.redis.quota.bean;

public class NoSuchModuleException extends Exception {

	private static final long serialVersionUID = 3983827052149345519L;

	public NoSuchModuleException(String msg) {
		super(msg);
	}

}
