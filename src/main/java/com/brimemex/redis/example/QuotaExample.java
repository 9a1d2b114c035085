/*
 * Starts the quota timers and waits five seconds. It then requests quota for ten users of one
 * module and prints what each call returns. The timers are stopped in finally because the Timer's
 * thread would otherwise keep the JVM running.
 */
package com.brimemex.redis.example;

import com.brimemex.redis.init.Init;
import com.brimemex.redis.quota.QuotaService;
import com.brimemex.redis.quota.bean.NoSuchModuleException;

public class QuotaExample {
	private static QuotaService service = QuotaService.getInstance();
	
	public static void example01(){
		String moduleName = "sns:smgmb:postgmb";
		
		try{			
			Init.initAll();
			Thread.sleep(5000);
			for (int i = 0; i <10;i++){
				String userId = "user:"+i;
				long quotaResume = service.requestQuota(moduleName, userId);
				System.out.println("Module: "+moduleName+", User: "+userId+", Resume: "+quotaResume);
			}	
		}
		catch (NoSuchModuleException e){
			e.printStackTrace();
		}
		catch (Exception e){
			e.printStackTrace();		
		}
		finally{
			Init.stopAll();
		}
	}
	
	public static void main(String[] args) {
		example01();
	}

}
