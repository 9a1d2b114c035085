/*
 * Demonstrates publish/subscribe on one channel in phases that main runs in order. First 100
 * messages are published with no listener, then a subscriber with a printing handler is started.
 * Another 100 messages are published while it listens, and finally the subscriber is stopped. The
 * static field t carries the subscribe thread from example02 to example03.
 */
package com.brimemex.redis.example;

import com.brimemex.redis.msgqueue.MsgQueueService;
import com.brimemex.redis.msgqueue.MsgQueueSubscriber;
import com.brimemex.redis.msgqueue.SubscribeThread;
import com.brimemex.redis.msgqueue.bean.PWRDMessage;
import com.brimemex.redis.msgqueue.intf.PWRDMessageHandler;

public class MsgQueueExample {
	private static MsgQueueService msgQueService = MsgQueueService.getInstance();
	/**
	 * Stays null until example02 stores the thread returned by subscribe, so example03 must run
	 * after example02.
	 */
	private static SubscribeThread t = null;
	
	public static void example01(){
		
		final int NUM_PUB = 100;
		final String channelName = "testChannel_01";
		
		final String opt = "myOpt";
		final String arg = "myArg";
		
		System.out.print("Sending...");
		// Each iteration builds a new message with the same opt and arg, so the channel receives
		// 100 identical messages.
		for(int i=0 ;i <NUM_PUB ;i++)
			msgQueService.publish(channelName, new PWRDMessage(opt, arg));
		
		System.out.println("Complete");
	}
	
	public static void example02(){
		
		String channelName = "testChannel_01";
		// The handler is run for each message delivered on the channel and only prints it; its
		// exceptions are caught there and printed.
		MsgQueueSubscriber sub = msgQueService.createSubscribe(
				new PWRDMessageHandler(){
					@Override
					public void handleMessage(PWRDMessage msg) {
						try {
							System.out.print("Msg Arrived! "+msg.toString()+"...sleep");
							System.out.println("...wakeup");
							
						} catch (Exception e) {
							e.printStackTrace();
						}				
					}				
				}
				);
		
		System.out.print("Start subscribing...");
		t = msgQueService.subscribe(sub, channelName);
		System.out.println("Subscriber started!");
	}
	
	public static void example03(){
		
		System.out.print("Stoping subscribing...");
		msgQueService.unSubscribe(t);
		System.out.println("Subscriber Stoped!");
	}
	
	
	
	public static void main(String[] args) {
		try{
			System.out.println("在无监听者的情况下发布消息");
			example01();
			// These pauses give the publishes and the subscriber thread time to act before the
			// next phase starts.
			Thread.sleep(5000);
			
			System.out.println("开启监听者");
			example02();
			Thread.sleep(10000);
			
			System.out.println("在有监听者的情况下发布消息");
			example01();
			Thread.sleep(10000);
			
			System.out.println("取消监听");
			example03();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
