/*
 * Shows the exclusive lock service. example01 takes a named lock once, holds it five seconds and
 * releases it. example02 starts ten threads that contend for the same lock name with a ten-second
 * wait, and each winner holds the lock two seconds. Release is in finally so a held lock is given
 * back even if the sleep throws.
 */
package com.brimemex.redis.example;

import com.brimemex.redis.lock.XALockService;

public class XALockExample {
	private static XALockService service = XALockService.getInstance();

	
	public static void example01() throws Exception{
		String lockName = "mylock";
		int getlockTimeOutInSecond = 10;
		
		System.out.println("Attemping to get lock...");
		int lock = service.getXALock(lockName, getlockTimeOutInSecond);
		// 1: lock acquired
		if (lock == 1){
			try {
				System.out.println("Get the lock!");
				Thread.sleep(5000);
			} finally {
				service.releaseXALock(lockName);
			}
			System.out.println("Release the lock!");
			
		}
		else
			System.out.println("I cannot get the lock. Someone is using it!");
	}
	
	public static void example02() throws Exception{
		int nThread = 10;
		Thread[] t = new Thread[nThread];
		
		System.out.println("====Starting test....");
		for (int i=0;i<t.length;i++){
			// Each thread tries the same lock name. With two-second holds and a ten-second wait,
			// later threads can reach the 0 (timed out) branch instead of getting the lock.
			t[i] = new Thread(){
				String lockName = "mylock";
				int getlockTimeOutInSecond = 10;
				public void run(){
					int lock = service.getXALock(lockName, getlockTimeOutInSecond);
					
					// 1: lock acquired, 0: timed out waiting, otherwise: error
					if (lock == 1){
						System.out.println("I have got the lock!");
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally{
							service.releaseXALock(lockName);
						}
						System.out.println("I have released the lock!");
					}
					else if (lock == 0)
						System.out.println("I cannot get the lock. I have waited enough time, no retry will be attempted");
					else 
						System.out.println("Ophs, an exception just happened!");
					
				}
			};
		}
		for (int i=0;i<t.length;i++){
			t[i].start();
		}
		// main waits for every thread to end before printing that the test finished.
		for (int i=0;i<t.length;i++){
			t[i].join();
		}
		System.out.println("====Test finished....");
	
	}
	
	

	public static void main(String[] args) {
		try{
			example02();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
}
