/*
 * Runs one demo against the shared CacheService. It does a plain put and get, then loads the
 * integers 0 to 9 into a list and pushes the string "100" twice with opposite flags. After each
 * step it prints the list's length and several index ranges, so the output shows how each call
 * changed the list.
 */
package com.brimemex.redis.example;

import com.brimemex.redis.cache.CacheService;

import java.util.ArrayList;
import java.util.List;

public class CacheExample {
	private static CacheService service = CacheService.getInstance();

	
	
	
	public static void example01(){
		// put
		String key1 = "mykey";
		service.put(key1, "myValue");
		System.out.println(service.get(key1));
		
		// list
		String key2 = "mylist";	
		
		//load
		List<Integer> list = new ArrayList<Integer>();
		for (int i=0;i<10;i++){
			list.add(i);
		}
		service.listLoadInt(key2, list, true);
		System.out.println(service.listGetLength(key2));
		System.out.println(service.listGetRange(key2, -5, -2));
		
		// push
		service.listPush(key2, "100", true);
		System.out.println(service.listGetLength(key2));
		System.out.println(service.listGetRange(key2, 1, -2));
		
		// insert
		service.listPush(key2, "100", false);
		System.out.println(service.listGetLength(key2));
		// Both calls pass a start index after the end index, so they show what the range lookup
		// returns for reversed bounds.
		System.out.println(service.listGetRange(key2, -2, -5));
		System.out.println(service.listGetRange(key2, 5, 2));
		
		// exist
		System.out.println(service.isExist(key2));
	}
	
	

	/**
	 * Any exception from the demo is printed here instead of ending main with an uncaught error.
	 */
	public static void main(String[] args) {
		try{
			example01();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

}
