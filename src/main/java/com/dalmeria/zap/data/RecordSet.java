/*
 * Holds an ordered list of Record rows, built from varargs records or from a raw list of maps,
 * with appending, per-row debug output and an in-place sort by one field.
 */
package com.dalmeria.zap.data;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordSet extends ArrayList<Record> {
	
	private static final long serialVersionUID = 1L;
	
	public RecordSet() {
	}
	
	/**
	 * Constructor that takes a list of Record objects as the parameter
	 * 
	 * @param records
	 */
	public RecordSet(Record... records) {
		for (Record r : records)
			add(r);
	}

	@SuppressWarnings({ "unchecked" })
	public RecordSet(Object arrayList) {
		
		if (arrayList != null)
		{			
			// Assumes every element is a HashMap; each one is copied into a new Record.
			ArrayList<HashMap<String,Object>> hashArrayList = (ArrayList<HashMap<String,Object>>) arrayList;

			for (HashMap<String,Object> hashMap : hashArrayList) {
				Record r = new Record(hashMap);
				
				add(r);
			}
			
		}
	}

	public void merge(RecordSet recordSet) {
		for (Record r : recordSet){
			add(r);			
		}
	}

	public void debug() {
		for (Record r : this)
			r.debug();
	}

	public void sort(String field) {
		// Bubble-style passes swap adjacent rows when the earlier string is greater or equal,
		// comparing text, so "10" sorts before "9". Rows whose later value is null stay put, and
		// an exception is printed with that pair left as is.
		for (int i = 0; i < size(); i++) {
			for (int j = 1; j < size() - i; j++) {
				try {
					if (get(j).get(field) != null)
						if (get(j - 1).get(field).compareTo(get(j).get(field)) >= 0) {
							Record temp = get(j - 1);
							remove(j - 1);
							add(j, temp);
						}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
