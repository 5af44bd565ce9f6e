package com.dalmeria.zap;

import java.util.HashMap;

/**
 * The cache is a static object, Singleton pattern.
 * 
 * Used for sharing content between activities. 
 *
 */
public class Cache {
	
	private static Cache instance = null;
	
	private HashMap<String, Object> cache = new HashMap<String, Object>();
	
	/**
	 * Lazily created on first use with no locking, so first access from two threads at once could
	 * build two instances.
	 */
	public static Cache getInstance() {
		if (instance == null) instance = new Cache();
		return instance;
	}
	
	/**
	 * Null keys and values are accepted; get() returns null both for a missing key and a stored
	 * null.
	 */
	public static void put(String key, Object object) {
		getInstance().cache.put(key, object);
	}
	
	public static Object get(String key) {
		return getInstance().cache.get(key);
	}
	
	public static void del(String key) {
		getInstance().cache.remove(key);
	}
}
