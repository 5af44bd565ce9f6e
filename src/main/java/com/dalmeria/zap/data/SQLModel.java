package com.dalmeria.zap.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalmeria.zap.Global;
import com.dalmeria.zap.RemoteContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

abstract public class SQLModel {
	abstract protected void setup ();
	protected String db;
	private String dbPath;
	protected String dbBase = "/data/data/";
	protected Integer version;
	public String table;
	protected String truncateCondition = "";
	protected String[] columns;
	protected String order = "`id` DESC";
	protected HashMap<String, String> columnDefinition = new HashMap<String, String>();
	public Record data = new Record();
	public SQLModel(Context classContext, Record values){
		data = values;
		context = classContext;
		// Class.toString() gives "class com.example.Foo". The last space-separated part, then its
		// last dotted part, leaves "Foo".
		String[] namespaced_model_name = this.getClass().toString().split(" ");
		name = namespaced_model_name[namespaced_model_name.length-1];
		namespaced_model_name = name.split("\\.");
		name = namespaced_model_name[namespaced_model_name.length-1];
		
		// Get database informations and table name
		setup();
		
		// setup() runs first, so a subclass may change dbBase there. Example: "/data/data/" with
		// package com.example gives "/data/data//com.example/databases/".
		dbPath = dbBase+"/"+context.getPackageName()+"/databases/";
		
		if(db==null){
			Log.e("SQLModel", "Required member 'db' not defined in AppModel.");
			System.exit(1);
		}
		if(version==null){
			Log.e("SQLModel", "Required member 'version' not defined in AppModel.");
			System.exit(1);
		}
		// A class named AppModel skips the table, order and columns checks and gets no column
		// definitions.
		if(name.equals("AppModel")==false){
			// Check if table is set
			if(table==null){
				Log.e("SQLModel", "Required member 'table' not defined in model.");
				System.exit(1);
			}
			
			// Check if table order is set
			if(order==null){
				Log.e("SQLModel", "Required member 'order' not defined in model.");
				System.exit(1);
			}
			
			// Check if columns are set
			if(columns==null){
				Log.e("SQLModel", "Required member 'columns' not defined in model.");
				System.exit(1);
			}
			
			// id is put before the loop and modified/created after it. A declared modified or
			// created is therefore replaced, while a declared id replaces the default.
			columnDefinition.put("id", "INTEGER PRIMARY KEY");
			for (String column : columns) {
				try {
					// Each entry is "name definition", e.g. "title VARCHAR(255)" gives title →
					// VARCHAR(255). An entry without a space throws in substring and is skipped
					// after a stack trace.
					Integer column_definition_separator = column.indexOf(" ");
					String column_name = column.substring(0,column_definition_separator);
					String column_definition = column.substring(column_definition_separator+1);
					columnDefinition.put(column_name, column_definition);
				} catch (Exception e) {e.printStackTrace();}
			}
			columnDefinition.put("modified", "DATETIME(20)");
			columnDefinition.put("created", "VARCHAR(20)");
		}
		// helper is static, so each new model replaces the shared helper. The last model built
		// decides which file and version openHandle opens.
		helper = new LocalOpenHelper(this, context, dbPath+db, version);
	}
	public SQLModel(Context classContext){
		this(classContext,new Record());
	}
	
	/**
	 * Delete a record from database.
	 * @param record_id Integer ID of the record which should be deleted.
	 */
	public void delete (Integer record_id){
		String sql = "DELETE FROM `"+table+"` WHERE `id` = "+record_id;
		query(sql);
	}
	
	/**
	 * Read a field from current record as string.
	 * @param field
	 */
	public String read(String field) {
		String value = data.get(field);
		String text;
		try {
			text = value.toString();
		} catch (Exception e) {
			Log.e("SQLModel","Field `"+field+"` not found.");
			e.printStackTrace();
			// A missing field is logged and read as "".
			text = "";
		}
		return text;
	}
	
	/**
	 * Read a field from current record as integer.
	 * @param field
	 */
	public Integer readAsInt(String field) {
		Integer number;
		try {
			number = Integer.parseInt(read(field));
		} catch (Exception e) {
			Log.e("SQLModel","Error parsing field `"+field+"` as integer.");
			e.printStackTrace();
			// A missing or non-numeric field reads as 0.
			number = 0;
		}
		return number;
	}
	
	/**
	 * Read a field from current record as float.
	 * @param field
	 */
	public Float readAsFloat(String field) {
		Float number;
		try {
			number = Float.parseFloat(read(field));
		} catch (Exception e) {
			Log.e("SQLModel","Error parsing field `"+field+"` as float.");
			e.printStackTrace();
			number = 0F;
		}
		return number;
	}
	
	/**
	 * Set data to hold current record.
	 * @param values
	 */
	public void set(Record values) {
		data = values;
	}
	
	/**
	 * Read a field from current record.
	 * @param key
	 */
	public String get(String key) {
		return data.get(key);
	}
	
	/** 
	 * Read a field from current record as integer. 
	 * @param key 
	 */
   public Integer getInt(String key) {
      return data.getInt(key);
   }
   
   
   /**
    * Get value without conversion.
    * @param key
    */
   public Object getObject(String key) {
      return data.getObject(key);
   }
   
   /** 
	 * Read a field from current record as float. 
	 * @param key 
	 */
   public float getFloat(String key) {
      return data.getFloat(key);
   }
   
   /**
    * Returns a Record associated with the field used as parameter. 
    * @param key field or records to work with.
    */
   public Record getRecord(String key){
      return data.getRecord(key);
   }
   
   /**
    * Returns a RecordSet associated with the field used as parameter. 
    * @param key field or record set to work with.
    */
   public RecordSet getRecordSet(String key){
      return data.getRecordSet(key);
   }
   
   
   /**
	 * Set data to hold current record and save current record to database.
	 * @param values
	 * @return Integer. Always 0.
	 * @throws Exception 
	 */
	public Integer save(Record values) throws Exception {
		Integer record_id;
		HashMap<String, Object> result = recordToContentValues(values, Global.getDateAndTime());
		ContentValues contentValues = (ContentValues) result.get("contentValues");
		openHandle();
		// recordToContentValues keys fields with backquotes, hence "`id`" rather than "id".
		record_id = contentValues.getAsInteger("`id`");
		// A missing id, or an id with no row, leads to an insert. The new row id is then written
		// back into values.
		if(record_id != null && exists(record_id)){
			handle.update(table, contentValues, "`id` = '"+record_id+"'", null);
		} else {
			contentValues.put("created", Global.getDateAndTime());
			handle.insertOrThrow(table, null, contentValues);
			values.put("id", getLastInsertId());
		}
		data = values;
		closeHandle();
		return 0;
	}
	
	/**
	 * Takes Record and converts it into ContentValues object.
	 * @param values
	 * @return HashMap holding the ContentValues under "contentValues" and the column list under "ListOfColumns".
	 */
   private HashMap<String, Object> recordToContentValues(Record values, String modified_at) throws Exception {
      HashMap<String, Object> result = new HashMap<String, Object>();
      ContentValues contentValues = new ContentValues();
      String field_definition;
      for (String k : values.keySet()) {
         field_definition = columnDefinition.get(k);
         if(field_definition == null){
            // Every key must be a known column, including id, modified and created. One unknown
            // key aborts the whole save before any write.
            throw new Exception("Field `"+k+"` not found in table `"+table+"`");
         }
         if(field_definition.equals("BLOB")){
            String v = values.get(k);
            // A BLOB value given as an ftp, http or https URL is replaced by the content fetched
            // from it.
            if(v != null && v.matches("^(ftp|https?)://.*")){
               contentValues.put(k, RemoteContent.readBinary(v));
            }
         }
      }
      
      String column_name;
      ArrayList<String> ListOfColumns = new ArrayList<String>();
      for(Map.Entry<String, Object> e : values.entrySet()){
         // Keys already filled in the first loop are skipped. These are BLOB columns given a URL,
         // stored under their plain name, so the fetched bytes are not overwritten by the URL
         // text.
         if(contentValues.containsKey(e.getKey()) == false){
            column_name = "`"+e.getKey()+"`";
            if(e.getValue() instanceof Integer){
               contentValues.put(column_name, (Integer) e.getValue());
            } else if(e.getValue() instanceof Float){
               contentValues.put(column_name, (Float) e.getValue());
            } else if(e.getValue() == null){
               contentValues.putNull(column_name);
            } else {
               contentValues.put(column_name, String.valueOf(e.getValue()));
            }
            if(ListOfColumns.contains(column_name) == false){
               ListOfColumns.add(column_name);
            }
            // modified is only set when at least one plain field is present. A record made only of
            // BLOB URLs gets none.
            contentValues.put("modified", modified_at);
            if(ListOfColumns.contains("modified") == false){
               ListOfColumns.add("modified");
            }
         }
      }
      
      result.put("contentValues", contentValues);
      result.put("ListOfColumns", ListOfColumns);
      return result;
   }
   
   
   public void saveAll(RecordSet r) throws Exception {
		String INSERT_sql = "";
		String columns_string = "";
		ArrayList<String> ListOfColumns = new ArrayList<String>();
		StringBuilder builder = new StringBuilder(INSERT_sql);
		HashMap<String, ContentValues> UPDATE_values = new HashMap<String, ContentValues>();
		ContentValues contentValues;
		
		String modified_at = Global.getDateAndTime();
		
		openHandle();
		int updates = 0;
		for(Record map : r){
			HashMap<String, Object> result = recordToContentValues(map, modified_at);
			contentValues = (ContentValues) result.get("contentValues");
			ListOfColumns = (ArrayList<String>) result.get("ListOfColumns");
			
			Integer record_id = contentValues.getAsInteger("`id`");
			// A null id gives "id = null", which matches no row, so the record is inserted.
			if(exists(record_id)){
				// Keyed by id string, so a later record with the same id replaces an earlier one.
				// Updates run before the insert.
				UPDATE_values.put(""+record_id, contentValues);
			} else {
				int l = 0;
				
				builder.append(" SELECT ");				
				contentValues.put("created", modified_at);
				if(ListOfColumns.contains("created") == false){
					ListOfColumns.add("created");
				}
				// Taken from an inserted record, since an updated one has no "created" column.
				columns_string = ListOfColumns.toString().substring(1, ListOfColumns.toString().length()-1);
				for (String k : ListOfColumns) {
					l++;
					Object value = contentValues.get(k);
					if(value != null){
						try {
							// Values that parse as integers go in bare. Everything else is quoted
							// with sqlEscapeString, and null becomes the SQL null literal.
							Integer.parseInt(value.toString());
							builder.append(value);
						} catch (Exception e) {
							builder.append(DatabaseUtils.sqlEscapeString(value.toString()));
						}
					} else {
						builder.append("null");
					}
					// Same as l != size: a comma follows every value but the last.
					if (ListOfColumns.size()-1 != l-1) {
						builder.append(" ,");
					}
				}
				// Here updates counts inserted records only. Records sent to UPDATE never advance
				// it, so a UNION can trail the last SELECT; it is cut off below.
				if (r.size()-1 != updates) {
					updates++;
					builder.append(" UNION ");
				}
			}
		}
		INSERT_sql = builder.toString();
		int update_count = UPDATE_values.size();
		if(update_count>0){
			for(Map.Entry<String, ContentValues> m : UPDATE_values.entrySet())
    		{
				handle.update(table, m.getValue(), "`id` = "+m.getKey(), null);
    		}
		}
		
		if(INSERT_sql.equals("") == false){
			// Drop the trailing UNION left after the last inserted record
			if(INSERT_sql.substring(INSERT_sql.length()-7).equals(" UNION ")){
				INSERT_sql = INSERT_sql.substring(0, INSERT_sql.length()-7);
			}
			// One INSERT ... SELECT ... UNION SELECT ... statement adds all new records. The
			// column list comes from the last inserted record, so every new record in the set must
			// carry the same fields. UNION drops identical rows, so duplicate new records are
			// inserted once.
			INSERT_sql = "INSERT INTO '"+table+"' ("+columns_string+")  "+INSERT_sql;
			queryRaw(INSERT_sql);
		}
		closeHandle();
	}
   
   
   /**
    * Does not open the handle itself; call only between openHandle and closeHandle.
    */
   private RecordSet queryRaw(String sql) throws NullPointerException {
      if (debug) Log.v("SQLModel", "Executing query: " + sql);
      Cursor cursor = handle.rawQuery(sql, null);
      RecordSet record_set = extract(cursor);
      cursor.close();
      return record_set;
   }
	
	/**
	 * Check if record exists
	 * @param id
	 */
	public boolean exists(Integer id) {
		String sqlSelect = "SELECT 1 FROM " + table + " WHERE id = "+id+" LIMIT 1";
		RecordSet exist = query(sqlSelect);
		return exist.size() > 0;
	}
	
	/**
	 * Get last inserted id
	 * @return Integer
	 */
	public int getLastInsertId(){
		// last_insert_rowid() is per connection, so this must run while the caller still holds the
		// shared handle open, as save does before closeHandle. FROM the table yields one identical
		// row per record; only the first is read.
		RecordSet rs = query("SELECT last_insert_rowid() AS `id` FROM `"+table+"`");
		if(rs == null){
			return 0;
		}
		return rs.get(0).getInt("id");
	}
	
	/**
	 * Run a SQL string.
	 * @param sql String. SQL query to be executed. The handle is opened and closed around the query.
	 * @return RecordSet
	 */
	public RecordSet query(String sql){
		// Errors are logged and swallowed; the result is then null, not an empty set.
		RecordSet record_set = null;
		openHandle();
		try {
			if (debug) Log.v("SQLModel", "Executing query: " + sql);
			Cursor cursor = handle.rawQuery(sql, null);
			record_set = extract(cursor);
			cursor.close();
		} catch (Exception e) {
			Log.e("SQLModel", e.toString()+": "+e.getMessage());
			e.printStackTrace();
		}
		closeHandle();
		return record_set;
	}

	/**
	 * Removes all records from table. Using DELETE FROM, and not TRUNCATE TABLE because of SQLite.
	 */
	public void truncate() {
		String sql = "DELETE FROM `"+table+"`";
		query(sql);
	}
	
	/**
	 * Select all ids from table and delete all records not inside selection.  Using DELETE FROM, and not TRUNCATE TABLE because of SQLite.
	 */
	public void truncateCache(Integer cacheLimit) {
		Log.v("SQLModel", "Truncating table `"+table+"` to "+cacheLimit+" records");
		String where = "";
		if(truncateCondition != ""){
			where = "WHERE "+truncateCondition+" ";
			Log.v("SQLModel", "\tTruncate condition: "+truncateCondition);
		} else {
			Log.v("SQLModel", "\tNo truncate codition set");
		}
		// SQLite reads "LIMIT a, b" as offset a, count b. With cacheLimit 50, the first 50 rows in
		// table order are kept and up to 100000 after them are selected for deletion. Rows outside
		// truncateCondition are never touched.
		String sql_select = "SELECT `id` FROM `" + table + "` "+where+" ORDER BY " + order + " LIMIT " + cacheLimit + ", 100000";
		RecordSet list = query(sql_select);
		if(list.size() > 0){
			String otherRecordIds = "";
			for (Record item : list) {
				otherRecordIds += "," + item.get("id");
			}
			// Leading comma removed: ",3,7" becomes "3,7".
			String sql_delete = "DELETE FROM `"+table+"` WHERE `id` IN("+otherRecordIds.substring(1)+")";
			query(sql_delete);
			Log.v("SQLModel", "\tDeleted " + list.size() + " records from `" + table + "` with: " + sql_delete);
		} else {
			Log.v("SQLModel", "\tNothing to truncate for table `" + table + "`");
		}
		Log.v("XMLNode", "-------------------");
	}

	/**
	 * Runs a SQL query to select columns and return results.
	 * @param fields String[]. Array of fields to be selected. 
	 * @param conditions String. Condition string in format: "id = 1 AND name LIKE '%New York%'". 
	 * @param order (optional) String. Order by string in format: `fieldName` DESC
	 * @param limit (optional) Integer. Number of records to take.
	 * @return RecordSet
	 */
	public RecordSet find (String[] fields, String conditions, String order, Integer limit, Integer offset){
		RecordSet result;
		// No fields gives null instead of a result set.
		if(fields.length == 0){
			Log.e("SQLModel", "No fields specified in for the find.");
			result = null;
		} else {
			String sql = "";
			sql += buildSelect(fields);
			sql += " FROM `"+table+"`";
			sql += buildConditions(conditions);
			sql += buildOrderBy(order);
			sql += buildLimit(limit,offset);
			result = query(sql);
		}
		return result;
	}
	public RecordSet find (String[] fields){
		return find(fields, null, null, null, null);
	}
	public RecordSet find (String[] fields, String conditions){
		return find(fields, conditions, null, null, null);
	}
	
	public RecordSet find1 (String[] fields, String conditions){
		// The most recently modified record that meets the conditions.
		return find(fields, conditions, "`modified` DESC", 1, null);
	}
	public Record read (String[] fields, String conditions){
		Record result = null;
		RecordSet result_set = find(fields, conditions, null, 1, null);
		if(result_set != null && result_set.size() == 1){
			// Only this overload stores the row in data. Both overloads need exactly one row.
			data = result_set.get(0);
			result = data;
		}
		return result;
	}
	
	public Record read (String[] fields, Integer id){
		RecordSet record_set = find(fields, ""+id, null, 1, null);
		return (record_set != null && record_set.size() == 1) ? record_set.get(0) : null;
	}
	
	/**
	 * Create record set from SQLiteDatabase cursor object.
	 * @param cursor Cursor. Cursor objecy of extracted data.
	 * @return RecordSet.
	 */
	protected RecordSet extract(Cursor cursor){
		RecordSet records = new RecordSet();
		try {
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					Record record = new Record();
					// Adding columns from row to record
					for (int k = 0; k < cursor.getColumnCount(); k++) {
						String columnName = cursor.getColumnName(k);
						try {
							// getString throws SQLiteException on a BLOB column, so the raw bytes
							// are stored instead.
							String value = cursor.getString(k);
							record.put(columnName, value);
						} catch (SQLiteException e) {
							byte[] value = cursor.getBlob(k);
							record.put(columnName, value);
						}
					}
					records.add(record);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Rows read before a failure are kept, and the partial set is returned.
			Log.e("SQLModel", "Error while extracting from query. "+e.toString()+": "+e.getMessage());
		}

		return records;
	}
	
	
	/**
	 * Opens the shared handle if it is not open yet and increases the nesting level.
	 */
	public static void openHandle(){
		try {
			if (handle == null || !handle.isOpen()) {
				handle = helper.getWritableDatabase();
			}
			handleLevel++;
		} catch (Exception e) {
			Log.e("SQLModel", e.toString()+": "+e.getMessage());
			e.printStackTrace();
		}
	}
	public static void closeHandle(){
		// Every openHandle must be matched by one closeHandle. Only the call that brings the level
		// back to zero closes the shared connection, so nested calls such as exists inside save
		// reuse it.
		if ((--handleLevel) == 0) {
			if (handle.isOpen()) {
				handle.close();
			} else {
				Log.w("SQLModel","Attepmted to close unopened handle");
			}
		}
	}
	
	/**
	 * Locale used to select localized columns (`field__locale`).
	 * @return String. Locale to display database results.
	 */
	protected String getLocale(){
		// Subclasses override this; null disables localized columns and the is_translated filter.
		return "sr";
	}
	
	/**
	 * Builds the SELECT ... part of SQL query.
	 * @param fields
	 */
	protected String buildSelect (String[] fields){
		String fieldsList		= "";
		String locale 		= getLocale();
		String locale_string 	= "";
		
		for (String fieldName : fields){
			// A localized column field__locale wins over field and is aliased back to field, e.g.
			// title → `title__sr` AS `title`.
			if(locale != null && columnDefinition.containsKey(fieldName+"__"+locale)){
				fieldsList += "`"+fieldName+"__"+locale+"` AS `"+fieldName+"`, ";
			} else if(columnDefinition.containsKey(fieldName)){
				fieldsList += "`"+fieldName+"`, ";
			} else if(fieldName.equals("*")){
				fieldsList = "*, ";
				break;
			} else {
				locale_string = (locale != null) ? " nor field `"+fieldName+"__"+locale+"`" : "";
				Log.e("SQLModel", "Table `"+table+"` does not have field `"+fieldName+"`"+locale_string+".");
			}
		}
		// Strips the trailing ", ". With no usable field the SELECT part is empty.
		if(fieldsList.length() > 2){
			return "SELECT "+fieldsList.substring(0, fieldsList.length()-2);
		} else {
			return "";
		}
	}
	
	/**
	 * Build condition part of SQL query.
	 * @param conditions
	 */
	protected String buildConditions (String conditions){
		String locale 		= getLocale();
		String sql 		= "";
		
		// Check for special usage when accepting "1" as condition. This will add condition id=1
		if(conditions != null && conditions.matches("^[0-9]+$")){
			// A bare number is taken as an id: "12" becomes `id` = 12.
			conditions = "`id` = "+conditions;
		}
		
		// If model has a translation flag for the locale, select only translated records
		if(locale != null && columnDefinition.containsKey("is_translated__"+locale)){
			String is_translated_condition = "`is_translated__"+locale+"` = 1";
			if(conditions != null){
				// The caller's conditions are parenthesized so an OR inside them cannot bypass the
				// translation filter.
				conditions = is_translated_condition + " AND (" + conditions + ")";
			} else {
				conditions = is_translated_condition;
			}
		}
		if(conditions != null){
			sql += " WHERE "+conditions;
		}
		return sql;
	}

	/**
	 * Same as conditions, just in SQL format is order by. If not supplied default table order will be used.
	 * Example: `fieldName` DESC
	 * @param order
	 */
	protected String buildOrderBy (String order){
		String sql 			= "";
		
		// null selects the model's default order.
		if(order == null){
			order = this.order;
		}
		if(order != null && order != ""){
			sql += " ORDER BY "+order;
		}
		return sql;
	}
	
	/**
	 * Limit part of SQL query
	 * @param limit
	 */
	protected String buildLimit (Integer limit, Integer offset){
		String sql 				= "";
		// SQLite "LIMIT offset,count": limit 10, offset 20 gives " LIMIT 20,10". An offset without
		// a limit is ignored.
		final String offset_str = (offset != null) ? offset+",":"";
		
		if(limit != null){
			sql += " LIMIT "+offset_str+limit;
		}
		
		return sql;
	}
	protected String buildLimit(Integer limit) {
		return buildLimit(limit, null);
	}
	
	/**
	 * Should return array of Model
	 */
	protected abstract SQLModel[] registredModels();
	
	/**
	 * Returnes string with sql statement for creating model.
	 * @return String. SQL syntax needed to create model.
	 */
	protected String createSyntax(){
		String columns_syntax = "";
		for(Map.Entry<String, String> column : columnDefinition.entrySet())
		{
			columns_syntax += "\t`" + column.getKey() + "` " + column.getValue() + ", \n";
		}
		// Removes the last ", \n". Column order follows the HashMap, not the declaration. With no
		// column definitions this substring throws.
		columns_syntax = columns_syntax.substring(0, columns_syntax.length()-3);
		String table_syntax;
		// onCreate splits on ";", so column definitions must not contain a semicolon.
		table_syntax = "DROP TABLE IF EXISTS `"+table+"`;"; 
		table_syntax += "\n";
		table_syntax += "CREATE TABLE `"+table+"` (\n";
		table_syntax += columns_syntax;
		table_syntax += "\n" + ")\n\n";
		return table_syntax;
	}
	
	
	
	protected ArrayList<String> createDbSyntax () {
		SQLModel[] models 				= registredModels();
		ArrayList<String> result = new ArrayList<String> () ;
		for (SQLModel model : models) {
			result.add(model.createSyntax());
		}
		return result;
	}
	
	private String name;
	static protected Context context;
	public static SQLiteDatabase handle;
	private static LocalOpenHelper helper;
	private static Integer handleLevel = 0;
	protected boolean debug = true;
	
	public class LocalOpenHelper extends SQLiteOpenHelper {
		protected SQLModel master;
		protected Context context;
		private final String db;
		private final String dbPath;
		public LocalOpenHelper(SQLModel master, Context context, String dbName,Integer version) {
			super(context, dbName, null, version);
			this.master = master;
			this.context = context;
			this.db = this.master.db;
			this.dbPath = this.master.dbPath;
		}
		/**
		 * Check if DB is inside assets
		 */
		private boolean inAssets(){
			boolean r = false;
			try {
				String[] files = context.getAssets().list("db");
				if(files.length > 0){
					r = true;
				}
			} catch (Exception e) {
				r = false;
			}
			return r;
		}
		
		@Override
		public void onCreate(SQLiteDatabase handle) {
			// Any file in the assets "db" folder means the database is expected to be copied in
			// with createDataBaseFromAssets, so no tables are created here.
			if(!inAssets()){
			ArrayList<String> sql = master.createDbSyntax();
			for (String query : sql) {
				String[] queries = query.split(";");
				for (String q : queries) {
					handle.execSQL(q);
				}
			}
			Log.i("SQLModel", "Database created with the query:\n " +sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase handle, int oldVersion, int newVersion) {
			try {
				// Recreating drops and rebuilds every registered table, so upgrading discards the
				// stored rows.
				onCreate(handle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void createDataBaseFromAssets(boolean overwrite) throws IOException{
			boolean dbExist = false;
			if(!overwrite){
		       try{
		    	   dbExist = checkDataBase();
		       }catch(SQLiteException e){}
			}
	       // overwrite replaces the file even when a readable database is already there.
	       if(overwrite || !dbExist){
	    	   try {
	    			copyDataBase();
	    			Log.i("SQLModel", "Database created from assets");
	    		} catch (IOException e) {
	    			Log.e("SQLModel", e.toString()+": "+e.getMessage());
	    			// Copy failures surface as Error, not IOException.
	    			throw new Error("Error copying database");
	    		}
	       }
		}
		
		private boolean checkDataBase(){
			SQLiteDatabase checkDB = null;
			try{
	    	   checkDB = SQLiteDatabase.openDatabase(dbPath+db, null, SQLiteDatabase.OPEN_READONLY);
	       }catch(SQLiteException e){}
			if(checkDB != null){
	    	   checkDB.close();
	       }
	       return checkDB != null;
		}
		 
		/**
		 * Copies the database parts from the assets "db" folder into the database file in the system folder, from where it can be accessed and handled.
		 * This is done by transfering bytestream.
		 **/
		private void copyDataBase() throws IOException{
			File newDb = new File(dbPath, db);
			AssetManager am = context.getAssets();
			newDb.getParentFile().mkdirs();
			newDb.createNewFile();
			OutputStream os = new FileOutputStream(newDb);
			byte[] buffer = new byte[1024];
			int i = 0, r;
			String files[] = am.list("db");
			// binarySearch needs a sorted array.
			Arrays.sort(files);
			// Parts db_part1, db_part2, ... are appended in number order until the first missing
			// one. At most 49 are read.
			for (i = 1; i < 50; i++) {
				String chunkName = db+"_part"+i;
				if(Arrays.binarySearch(files, chunkName) >= 0){
					InputStream is = am.open("db/"+chunkName);
					while((r = is.read(buffer)) != -1){
						os.write(buffer, 0, r);
					}
					is.close();
				} else {
					break;
				}
			}
			os.flush();
			os.close();
		}
	}
}
