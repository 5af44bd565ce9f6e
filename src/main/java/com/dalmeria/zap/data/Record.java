/*
 * Stores one row of data as a string-keyed map whose values may be scalars, nested Record objects
 * or lists of them. Typed getters read a key, convert the value (scalars through its string form),
 * and on failure log the error plus a debug() dump and return null instead of throwing.
 * getRecordSet wraps a single nested Record or converts a plain list of maps into a RecordSet, so
 * callers can treat one or many rows the same way.
 */
package com.dalmeria.zap.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Record extends HashMap<String, Object> {
	
	private static final long serialVersionUID = 1L;

	public Record() {
	}
	
	/**
	 * Copies every entry of a HashMap argument; any other argument, including null, leaves the
	 * record empty. A single-argument call such as new Record(map) resolves here rather than to
	 * the varargs constructor.
	 */
	@SuppressWarnings("unchecked")
	public Record(Object hashMapObject) {
		
		if (hashMapObject instanceof HashMap)
		{
			HashMap<String,Object> hashMap = (HashMap<String,Object>) hashMapObject;			
			
			for (String key : hashMap.keySet()) {
				put(key, hashMap.get(key));
			}
		}
	}
	
	/**
	 * This constructor is often used to initialize a record on-the-fly
	 * Syntax: new Record(key1,value1,key2,value2,key3,value3...keyN,valueN)
	 * 
	 * @param key_value
	 * @throws IllegalArgumentException throws this Exception of the number of arguments is not even an the hashmap cannot be instantiated.
	 */
	public Record(Object... key_value) throws IllegalArgumentException {

		// Arguments are key/value pairs, so an odd count is rejected; pairs with a null key are
		// skipped and keys are stored by their toString, e.g. new Record("a", 1, "b", 2) gives
		// {a=1, b=2}.
		if (key_value.length % 2 != 0)
			throw new IllegalArgumentException();
		else {
			for (int i = 0; i < key_value.length; i += 2) {
				if (key_value[i] != null)
					put(key_value[i].toString(), key_value[i + 1]);
			}
		}
	}

	/**
	 * Returns the value's string form, so the numeric getters parse text rather than cast.
	 */
	public String get(String key) {
		Object o = super.get(key);

		if (o != null)
			return o.toString();
		return null;
	}

	public Object getObject(String key) {
		return super.get(key);
	}

	public Record getRecord(String key) {
		Record record = null;

		try {
			record = (Record) super.get(key);
		} catch (Exception e) {
			debug();
			Log.e("SQLRecord", "Field `" + key
					+ "` could not be casted as Record.");
		}

		return record;
	}
	
	public RecordSet getRecordSet(String key) {
		RecordSet recordSet = null;
		
		try {
			recordSet = new RecordSet();
			
			// A missing key yields null here; the final cast of null then succeeds and the method
			// returns null.
			Object recordsetObject = super.get(key);
			
			// If this property is a Record, add it to a newly created RecordSet, otherwise, cast it
			if (recordsetObject instanceof Record)
				recordSet.add((Record) recordsetObject);
			
			else if (recordsetObject instanceof ArrayList<?>)
			{
				if (recordsetObject instanceof RecordSet)
					recordSet = (RecordSet) recordsetObject;
				else
					recordSet = new RecordSet(recordsetObject);
			}
			else
				recordSet = (RecordSet) recordsetObject;
			
		} catch (Exception e) {
			debug();
			Log.e("SQLRecord",
					"Field `" + key + "` could not be casted as RecordSet.");
			e.printStackTrace();
		}

		return recordSet;
	}

	public Integer getInt(String key) {
		Integer i = null;

		try {
			// Parses the string form, so a stored 3.0 becomes "3.0" and fails, returning null; a
			// missing key fails the same way.
			i = Integer.parseInt(get(key));
		} catch (Exception e) {
			debug();
			Log.e("SQLRecord", "Field `" + key + "` could not be casted as int.");
			e.printStackTrace();
		}

		return i;
	}

	public Float getFloat(String key) {
		Float f = null;
		
		try {
			f = Float.valueOf(get(key));
		} catch (Exception e) {
			debug();
			Log.e("SQLRecord", "Field `" + key + "` could not be casted as float.");
			e.printStackTrace();
		}

		return f;
	}

	public void debug() {
		Log.d("RECORD", "Pair debug [" + size() + "]:");
		
		for (Map.Entry<String, Object> entry : this.entrySet()) {
			Object Key = entry.getKey();
			
			String k;
			
			if (Key != null)
				k = Key.toString();
			else
				k = " - NULL - ";			
			
			Object Value = entry.getValue();
			
			String v;
			
			if (Value != null)
				v = Value.toString();
			else
				v = " - NULL - ";
			
			Log.d("RECORD", "\t" + k + ": " + v);
		}
		
		Log.d("RECORD", "-------------------");
	}
	
	@Override
	public String toString() {
		String output = "Count: " + this.size() + "\n";
		
		for (Map.Entry<String, Object> entry : this.entrySet()) {
			Object Key = entry.getKey();
			
			String k;
			
			if (Key != null)
				k = Key.toString();
			else
				k = " - NULL - ";			
			
			Object Value = entry.getValue();
			
			String v;
			
			if (Value != null)
				v = Value.toString();
			else
				v = " - NULL - ";
			
			output += "\t" + k + ": " + v + "\n";
		}
		
		return output;
	}
}
