/*
 * Binds a RecordSet to an Android list or grid, inflating one layout per row and filling it from
 * the record's fields. The constructor can look up the target ListView or GridView by id, attach
 * itself and register it for a context menu. getView reuses or inflates the row and fills views
 * tagged "db_" plus the field name through the activity's applyDataOnView. It then routes clicks
 * on the child with id item to the overridable onClick and onLongClick hooks before calling
 * each().
 */
package com.dalmeria.zap.data;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.dalmeria.meteos.R;
import com.dalmeria.zap.DalmeriaActivity;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RecordSetAdapter extends ArrayAdapter<Object> {

	protected DalmeriaActivity activity;
	protected Integer resource;
	protected RecordSet records;
	protected boolean contextMenu;
	/**
	 * Set by the constructor to the bound ListView or GridView; stays null when no id was given or
	 * none matched.
	 */
	public View listView;
	protected Animation animation;
	
	public RecordSetAdapter(DalmeriaActivity activity, RecordSet records, int resource) {
		this(activity, records, resource, -1, false);
	}

	public RecordSetAdapter(DalmeriaActivity activity, RecordSet records, int resource, int listView) {
		this(activity, records, resource, listView, false);
	}
	
	public RecordSetAdapter(DalmeriaActivity activity, RecordSet records, int resource, int listView, boolean contextMenu) {
		// The base adapter receives an array copy, so its item count is fixed at construction
		// while getView reads rows from the records field by position.
		super(activity, resource, records.toArray());
		this.records = records;
		this.resource = resource;
		this.activity = activity;
		this.contextMenu = contextMenu;
		
		// An id of -1 means no view binding. If the id names neither a GridView nor a ListView,
		// the thrown exception is printed and no context menu is registered.
		if (listView != -1)
		{
			try {
				if (this.activity.findViewById(listView) instanceof GridView) {
					this.listView = this.activity.findViewById(listView);
					((GridView) this.listView).setAdapter(this);
				}
				else
					if (this.activity.findViewById(listView) instanceof ListView) {
						this.listView = this.activity.findViewById(listView);
						((ListView) this.listView).setAdapter(this);
					}
				
				if (this.listView == null)
					throw new Exception("ListView cound not be found.");

				if (contextMenu)
					this.activity.registerForContextMenu(this.listView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected View inflate(Integer pos, View viewHandle) {
		
		// A non-null handle is a recycled row and is reused without inflating the layout again.
		if (viewHandle == null) {
			LayoutInflater li = LayoutInflater.from(activity);
			viewHandle = li.inflate(resource, null);
		}
		return viewHandle;
	}
	
	@Override
	public View getView(final int position, View viewHandle, final ViewGroup parent) {
		Record record = records.get(position);
		
		if (record != null) {
			
			viewHandle = inflate(resource,viewHandle);
			
			// Rows without a child of id item are returned unpopulated and with no listeners.
			final View listItemView = viewHandle.findViewById(R.id.item);
			
			if (listItemView == null)
				Log.d("RecordSetAdapter", "Cound not found View with id @+id/item.");
			else {
				
				autoPopulateView(viewHandle,record);
				
				final View vh = viewHandle;
				final RecordSetAdapter adapter = this;
				final Record r = record;
				listItemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						adapter.onClick(r, position, listItemView, vh);
					}
				});
				
				listItemView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						return adapter.onLongClick(r, position, listItemView, vh);
					}
				});
	
				each(record, position, listItemView, viewHandle);
			}
		}
		
		return viewHandle;
	}

	private void autoPopulateView(View viewHandle, Record r) {
		Set<Map.Entry<String, Object>> entrySet = r.entrySet();
		
		for (Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator(); iterator
				.hasNext();) {
			Map.Entry<String, Object> fieldPair = iterator.next();
			
			String field = fieldPair.getKey();
			Object data = fieldPair.getValue();
			
			// Nested records fill views in the same row, so a nested field "city" fills the view
			// tagged "db_city"; the nested Record itself is also applied if some view carries its
			// own key's tag.
			if (data instanceof Record)
				autoPopulateView(viewHandle, (Record) data);
			
			try {
				View view = viewHandle.findViewWithTag("db_"+field);
				
				if (view != null)
					activity.applyDataOnView(view, data, activity.imageListAnimation);
			
			} catch (Exception e) {
				Log.w("RecordSetAdapter", "On field `"+field+"` - "+e.toString()+": "+e.getMessage());
			}
		}
	}
	
	public View each(Record record, Integer position, View viewHandle, View parent) {
		return parent;
	}
	
	public View onClick(Record record, Integer position, View viewHandle, View parent) {
		return parent;
	}
	
	/**
	 * Returning true consumes the long press after opening the context menu on the item view.
	 */
	public boolean onLongClick(Record record, Integer position, View viewHandle, View parent) {
		if (contextMenu)
		{
			activity.openContextMenu(viewHandle);
			return true;
		}
		
		return false;
	}
	
	public void setAnimation(LayoutAnimationController animation) {
		try {
			((ViewGroup)listView).setLayoutAnimation(animation);
		}
		catch(Exception e){
			Log.d("RecordSetAdapter", "Error applying animation to the list.");
			e.printStackTrace();
		}
		
	}
}
