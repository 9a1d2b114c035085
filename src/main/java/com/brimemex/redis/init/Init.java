/*
 * Schedules one repeating QuotaTask per configured quota module on a single shared Timer.
 * initQuotaService reads QuotaConfigLoader.quotaConfigs, starts each task at once and repeats it
 * every periodInSecond seconds. It logs each module's settings to stdout and the logger. stopAll
 * and destroyAll both cancel that timer, and a cancelled Timer accepts no new tasks.
 */
package com.brimemex.redis.init;

import com.brimemex.redis.QuotaConfigLoader;
import com.brimemex.redis.quota.QuotaTask;
import com.brimemex.redis.quota.bean.QuotaConfigBean;
import com.tortatix.sns.util.LogUtil;

import java.util.Date;
import java.util.Timer;

public class Init {
	private static Timer timer = new Timer();
	
	public static void initAll(){
		initQuotaService();
	
	}
	
	public static void stopAll(){
		timer.cancel();
	}
	
	public static void destroyAll(){
		stopAll();
	}
	
	public static void initQuotaService(){
		
		// One timestamp is taken before the loop so every task gets the same first run time.
		Date now = new Date();
		try{
			for (QuotaConfigBean config :QuotaConfigLoader.quotaConfigs.values()){
				String moduleName = config.getModuleName();
				int periodInSecond = config.getPeriodInSecond();
				QuotaTask task = new QuotaTask(moduleName);
				
				// 1000L keeps the product in long arithmetic; for example, 86400 s gives a period
				// of 86,400,000 ms.
				timer.scheduleAtFixedRate(task, now, 1000L * periodInSecond);
				
				StringBuilder logSb = new StringBuilder();
				logSb.append("Starting listening quota: ");
				logSb.append("module=").append(moduleName).append(", ");
				logSb.append("period=").append(periodInSecond).append(" s, ");
				logSb.append("overall_quota=").append(config.getOverallQuota()).append(", ");
				logSb.append("user_quota=").append(config.getUserQuota());
				
				String log = logSb.toString();
				System.out.println(log);
				LogUtil.logger.info(log);
				}
		}
		catch (Exception e){
			// An exception here stops scheduling of the remaining modules, while tasks already
			// scheduled keep running.
			e.printStackTrace();			
		}
	}

}
