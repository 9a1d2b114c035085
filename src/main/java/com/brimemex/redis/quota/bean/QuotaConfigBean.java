/*
 * Holds one module's quota limits and period; QuotaService bans the module or a user once a
 * counter reaches its limit.
 */
package com.brimemex.redis.quota.bean;

public class QuotaConfigBean {

	private String moduleName;
	private long overallQuota;
	/**
	 * requestQuota returns this minus the user's count: with 5, the first request gets 4 and the
	 * fifth gets 0 and bans the user.
	 */
	private long userQuota;
	private int periodInSecond;

	public QuotaConfigBean() {
	}

	public QuotaConfigBean(String moduleName, long overallQuota, long userQuota, int period) {
		this.moduleName = moduleName;
		this.overallQuota = overallQuota;
		this.userQuota = userQuota;
		this.periodInSecond = period;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public long getOverallQuota() {
		return overallQuota;
	}

	public void setOverallQuota(long overallQuota) {
		this.overallQuota = overallQuota;
	}

	public long getUserQuota() {
		return userQuota;
	}

	public void setUserQuota(long userQuota) {
		this.userQuota = userQuota;
	}

	public int getPeriodInSecond() {
		return periodInSecond;
	}

	public void setPeriodInSecond(int period) {
		this.periodInSecond = period;
	}

}
