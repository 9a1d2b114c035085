/*
 * When a Timer runs it, this task lifts the module's ban and all its user bans, then deletes the
 * module counter and the per-user counters.
 */
package com.brimemex.redis.quota;

import java.util.TimerTask;

public class QuotaTask extends TimerTask {

	private QuotaService quotaService = QuotaService.getInstance();
	private String moduleName = "";

	public QuotaTask(String moduleName) {
		this.moduleName = moduleName;
	}

	@Override
	public void run() {
		quotaService.unbanModule(moduleName);
		quotaService.unbanAllUserInModule(moduleName);
		quotaService.clearModuleCounter(moduleName);
		quotaService.clearAllUserCounterInModule(moduleName);
	}

}
