package com.tortatix.sns.util;

import org.apache.log4j.Logger;

/**
 * The application's shared log4j logger.
 */
public class LogUtil {

	public static Logger logger = Logger.getLogger(LogUtil.class);
}
