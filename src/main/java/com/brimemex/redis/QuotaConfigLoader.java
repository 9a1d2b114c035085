/*
 * Builds a shared map of per-module quota settings from quota_conf.xml once, when the class is
 * first initialized; getQuotaConfig then only reads that map.
 */
package com.brimemex.redis;

import com.brimemex.redis.quota.bean.QuotaConfigBean;
import com.tortatix.sns.util.ConfigLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * Loads quota configuration from a config file
 */
public class QuotaConfigLoader {
	/**
	 * Keyed by module name, so a later quota entry with the same name replaces an earlier one.
	 */
	public static Map<String, QuotaConfigBean> quotaConfigs = new HashMap<String, QuotaConfigBean>();
	
	static {
		try {
			// Look in the working directory first, then fall back to the app config directory
			String confFileName = "quota_conf.xml";
			File file = new File(confFileName);
			if(!file.exists())
			{
				File dir = ConfigLoader.getAppConfigDir();
				confFileName = dir.getAbsolutePath() + File.separatorChar + "quota_conf.xml";
			}
			XMLConfiguration config = new XMLConfiguration(confFileName);
			List quotas = config.configurationsAt("quota");
			Iterator iter = quotas.iterator();
			while(iter.hasNext()) 
			{
				HierarchicalConfiguration subConf = (HierarchicalConfiguration)iter.next();
				// An entry without module_name is stored under the empty string, and a missing
				// overall_quota or user_quota becomes -1.
				String moduleName = subConf.getString("module_name", "");
				long overallQuota = subConf.getLong("overall_quota", -1);
				long userQuota = subConf.getLong("user_quota", -1);
				// Entries without a valid period are skipped
				int periodInSecond = subConf.getInt("period_in_second", -1);
				if(periodInSecond<0)
					continue;

				quotaConfigs.put(moduleName, new QuotaConfigBean(moduleName, overallQuota, userQuota, periodInSecond));
			}
			
		} catch (Exception e) {
			// Any failure, such as a missing or malformed file, is only printed, and entries
			// stored before the failure stay in the map.
			e.printStackTrace();
		}
	}
	
	public static QuotaConfigBean getQuotaConfig(String moduleName)
	{
		// Returns null for a module that has no entry with a non-negative period.
		return quotaConfigs.get(moduleName);
	}
}
