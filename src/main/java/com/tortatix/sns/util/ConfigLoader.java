package com.tortatix.sns.util;

import java.io.File;

/**
 * Where the application's settings files live.
 */
public class ConfigLoader {

	/**
	 * The folder "conf" under the working directory.
	 */
	public static File getAppConfigDir() {
		return new File("conf");
	}
}
