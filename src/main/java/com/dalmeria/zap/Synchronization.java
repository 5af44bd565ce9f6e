package com.dalmeria.zap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalmeria.zap.data.Record;
import com.dalmeria.zap.data.SQLModel;
import com.dalmeria.zap.data.XMLNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base for one pull-sync run. Subclasses set URL and register models in setup(), which runs from
 * the constructor. Call execute() first, then postExecute() to dispatch callbacks.
 */
abstract public class Synchronization extends XMLNode
{
	public static final String storage = "auto_sync";

	/**
	 * 14 digits, as required by the check in execute.
	 */
	public String defTime = "19700101000000";
	public String forceTime = null;
	private Exception exception;
	private String postTrigger;
	public String URL;
	public Integer appVersion;
	public DalmeriaActivity context;
	private XMLNode root, meta, appversion;
	private int totalRecords;
	private String message;
	private boolean manual;
	protected HashMap<String, SQLModel> tableModels = new HashMap<String, SQLModel>();
	protected ArrayList<SynchronizationTable> tables = new ArrayList<Synchronization.SynchronizationTable>();
	/**
	 * Cleared if the version cannot be read or setup() leaves URL null. execute then reports an
	 * UnknownException.
	 */
	private boolean validConfiguration = true;

	abstract protected void setup();
	abstract protected void onSuccess( DalmeriaActivity context, boolean manual, String message, Integer records );
	abstract protected void onNetworkError();
	abstract protected void onUnknownException( DalmeriaActivity context, boolean manual, Exception exception );
	abstract protected void onMetaError( DalmeriaActivity context, boolean manual, Integer errorCode, Exception exception );
	abstract protected void onAppversionMissmatch( DalmeriaActivity context, boolean manual, Integer version, String message, boolean mandatory, Exception exception );
	abstract public boolean sync( boolean manual, CallbackListener listener );

	// Read tag or sub-tag
	public String getMeta( String path )
	{
		return meta.read( path );
	}

	/**
	 * setup() runs before this constructor's remaining lines and before any subclass field
	 * initialisers, so those fields are not yet set when it runs.
	 */
	public Synchronization( DalmeriaActivity context )
	{
		// Read current version code from package manager
		try {
			appVersion = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionCode;
		} catch( PackageManager.NameNotFoundException e ) {
			Log.e( "Synchronization", "Error reading application version from package manager" );
			e.printStackTrace();
			validConfiguration = false;
		}

		// Assign context
		this.context = context;

		// Execute local setup : apply member configurations
		this.setup();

		// Throw error if URL is not given
		if( this.URL == null )
		{
			validConfiguration = false;
			Log.e( "Synchronization", "Required member 'URL' not defined." );
		}
	}

	/**
	 * Returns true only when the run completed and the feed reported more than zero changes.
	 * Errors are stored for postExecute rather than thrown.
	 */
	public boolean execute( boolean manual )
	{
		boolean success = false;
		this.manual = manual;

    	// If auto-sync is disabled and this is not given a manual execution then
		if(
				!manual &&
				!PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( Synchronization.storage, true )
		) {
			// End here, with no callback from postExecute
			postTrigger = "AutoSyncDisabled";
			return false;
		}

		// The preference defaults to true, so auto-sync is on unless it has been explicitly turned
		// off.
		try
		{
			// Test configuration
			if( !this.validConfiguration )
				throw new Exception( "Configuration is not valid, please set all following members: URL, defTime and appVersion" );

			// If the test connection fails
			if( !testNetworkConnection( manual ) ) {
				postTrigger = "NetworkError";
				return false;
			}

			// Try to fetch the parameter time
			String time = this.forceTime;
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( context );

			// forceTime overrides the stored time without replacing it. The stored value is still
			// updated after a successful run.
			if( time == null )
				time = settings.getString( "sync_time", this.defTime );

			// Clean the time
			time = time.replaceAll( "[^0-9]", "" );

			// Validate the parameter time
			if( !time.matches( "^[0-9]{14}" ) )
				throw new Exception( "Supplied time is not in the valid format" );

			// Read the sync XML
			String url = this.URL + "/time:" + time;
			// A null result makes readBasic throw a NullPointerException, which is reported as
			// UnknownException.
			XMLNode info = RemoteContent.readXML( url );

	    	Log.v( "Synchronization", "Reading synchronization info" );

	    	// Read the common parts and test the app version
	    	if( this.readBasic( info ) )
	    	{
	    		// Read the time of the synchronization
	    		time = root.read( "sync/time" );
		    	Log.v( "Synchronization", "\tSynchronized at: " + time );

		    	// Read total changes and message
	    		totalRecords = root.readAsInt( "sync/changes" );

	    		Log.v( "Synchronization", "\tTotal records: " + totalRecords );

	    		message = root.read( "message" );

	    		if( message != null && !message.equals( "" ) )
		    		Log.v( "Synchronization", "\tMessage: " + message );
	    		else
			    	Log.v( "Synchronization", "\tNo message from the feed" );

		    	// The tables list is never cleared, so executing the same instance again adds
		    	// duplicate tables.
		    	ArrayList<XMLNode> tables = root.getChildren( "sync/data/table" );
		        for( XMLNode table : tables )
		        {
		        	this.tables.add(
		    		    new SynchronizationTable(
		    		    	table.read( "name" ),
		    		    	table.readAsInt( "cache" ),
		    		    	table.getChildren( "records/record" )
		    		    )
		    		);
		        }

		        Log.v( "Synchronization", "-------------------" );

		        // The time is saved only after apply returns. A failure earlier leaves the old
		        // time, so the next run asks for the same changes again.
		        this.apply();

		    	// Save the time
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString( "sync_time", time );
		        editor.commit();

	    		success = this.totalRecords > 0;
	    	}
		} catch( MetaErrorException e ) {
			this.exception = e;
			this.postTrigger = "MetaErrorException";
		} catch( AppVersionException e ) {
			this.postTrigger = "AppVersionException";
			this.exception = e;
		} catch( Exception e ) {
			this.exception = e;
			this.postTrigger = "UnknownException";
			Log.e( "Synchronization", e.toString() + ": " + e.getMessage() );
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * This function reads the basic information that is needed in every row.
	 *
	 * @param XMLNode info
	 * @return boolean
	 * @throws NullPointerException
	 * @throws MetaErrorException
	 * @throws AppVersionException
	 */
	private boolean readBasic( XMLNode info ) throws NullPointerException, MetaErrorException, AppVersionException
	{
		root = info.getChild( "root" );
		meta = root.getChild( "meta" );

		// If the application key is not valid then the reply will have an error code
		if( meta.read( "error" ) != null )
			throw new MetaErrorException( meta.readAsInt( "error" ) );

		appversion = this.root.getChild( "appversion" );

		// Check if the app package has a new version
		if( appversion.readAsInt( "number" ) > this.appVersion )
		{
			// Parse the force parameter to boolean
			boolean force = appversion.readAsInt( "force" ) > 0;

			// If the update is obligatory
			if( force )
				throw new AppVersionException( appversion.readAsInt( "number" ), appversion.read( "message" ) );
			else // Otherwise let the run move on and notify end-user after it has ended
				postTrigger = "AppVersionException";
		}

		return true;
	}

	public void addTableModel( SQLModel model )
	{
		this.tableModels.put( model.table, model );
	}

	private class AppVersionException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * Neither constructor stores its arguments. postExecute reads the values from the meta and
		 * appversion nodes again.
		 */
		public AppVersionException( Integer number, String message ) {}
	}

	private class MetaErrorException extends Exception {
		private static final long serialVersionUID = 1L;

		public MetaErrorException( Integer error ) {}
	}

	/**
	 * Method to check if the connection is valid.
	 *
	 * Method will return true when
	 * - There's a connection and manual is enforced OR
	 * - The connection level is 2 or higher
	 *
	 * @param boolean manual
	 * @return boolean
	 */
	private boolean testNetworkConnection( boolean manual )
	{
    	Integer connection = Global.getNetworkConnection();

    	// If this is an manual execution and there is no internet connection
    	if( manual && connection == Global.NETWORK_NONE )
    	{
    		Log.v( "Synchronization", "No internet connection for manual synchronization" );
    		// Only manual runs report a missing network; automatic runs fail silently.
    		onNetworkError();
    	}

    	// Allow manual execution on any connection, normal execution only on connection level 2 or higher
    	return
    		( manual && connection > Global.NETWORK_NONE ) ||
    		connection >= Global.NETWORK_WIFI;
	}

	/**
	 * In this function we apply the synchronization changes.
	 */
	private void apply()
	{
		// Get the size of the tabels
        int size = this.tables.size();

        // For every table
        for( int t = 0; t < size; t++ )
        {
            SynchronizationTable syncedTable = this.tables.get( t );

            // Fetch the table name
            String tableName = syncedTable.getName();

            // Get the table model
            SQLModel model = this.tableModels.get( tableName );

            // If the model for this table was defined
            if( model != null )
            {
            	// Apply the table change
            	Integer recordCount = syncedTable.synchronize( model );

        		Log.v( "Synchronization", "Table `" + tableName + "` synchronized a total of " + recordCount + " records." );
            } else {
        		Log.w( "Synchronization", "Model handler for table `" + tableName + "` not found." );
            }
        }
	}

	/**
	 * Returns true only when no trigger was set. A non-forced version notice therefore suppresses
	 * onSuccess even if the data was applied.
	 */
	public boolean postExecute()
	{
		// No error during synchronization
		if( postTrigger == null ) {
	        this.onSuccess( this.context, this.manual, this.message, this.totalRecords );
			return true;
		}

		// If the trigger is an unknown exception
		if( postTrigger.equals( "UnknownException" ) )
			this.onUnknownException( this.context, this.manual, this.exception );

		// If the trigger is a meta error
		if( postTrigger.equals( "MetaErrorException" ) )
			this.onMetaError( this.context, this.manual, this.meta.readAsInt( "error" ), this.exception );

		// If the trigger is an app version mismatch
		if( postTrigger.equals( "AppVersionException" ) )
			this.onAppversionMissmatch( this.context, this.manual, appversion.readAsInt( "number" ), appversion.read( "message" ), ( appversion.readAsInt( "force" ) > 0 ), this.exception );

		return false;
	}

	public String getMessage()
	{
		return this.message != null ? this.message : "";
	}

	public class SynchronizationTable
	{
		private final ArrayList<SynchronizationRecord> records = new ArrayList<SynchronizationRecord>();
		private final String name;
		private final Integer cache;

		public SynchronizationTable( String name, Integer cache, ArrayList<XMLNode> nodes )
		{
			this.name = name;
			this.cache = cache;

			for( XMLNode node : nodes )
			{
				this.records.add(
    				new SynchronizationRecord(
    					node.readAsInt( "id" ),
    					node.read( "type" ),
			    	    node.getChild( "fields" )
			    	)
    		    );
			}
		}

		/**
		 * Method executes all the synchronization records in the records ArrayList.
		 *
		 * @param SQLModel model
		 * @return number of records, or -1 if the model is missing
		 */
		public Integer synchronize( SQLModel model )
		{
			// Get the size of the arraylist with records
			Integer recordCount = this.records.size();

			// If the model is connected
			if( model != null )
			{
				// For every record
		        for( int r = 0; r < recordCount; r++ )
		        {
		        	// Fetch the record
		        	SynchronizationRecord syncedRecord = this.records.get( r );

		    		// Execute this record
		    		syncedRecord.execute( model );
		        }

		        // Zero disables cache truncation. A missing "cache" tag depends on what readAsInt
		        // returns, and a null here would throw.
		        if( this.cache != 0 )
				 	model.truncateCache( this.cache );
			} else {
				Log.e( "Synchronization", "Error in model while synchronizing table " + name + "." );
				recordCount = -1;
			}

			return recordCount;
		}

		public String getName() {
			return name;
		}

		public Integer getCache() {
			return cache;
		}

		public ArrayList<SynchronizationRecord> getRecords() {
			return records;
		}
	}

	public class SynchronizationRecord
	{
		/**
		 * Instance fields, not static constants. The switch in execute uses the literals 1 to 3
		 * that these values match.
		 */
		public final Integer INSERT = 1;
		public final Integer UPDATE = 2;
		public final Integer DELETE = 3;

		private final Integer id;
		private final Integer type;
		private final Record fields;

		public SynchronizationRecord( Integer id, String type, XMLNode fields )
		{
			// Unrecognised type strings are treated as UPDATE, and a null type throws.
			Integer intType = UPDATE;

			if( type.equals( "INSERT" ) )
				intType = INSERT;
			else if( type.equals( "UPDATE" ) )
				intType = UPDATE;
			else if( type.equals( "DELETE" ) )
				intType = DELETE;

			this.id = id;
			this.type = intType;
			this.fields = loadFields( fields );
		}

		/**
		 * Method to process the XML data to key-value pairs
		 *
		 * @param XMLNode input
		 * @return Record
		 */
		private Record loadFields( XMLNode input )
		{
			// Read the input data as a record
			Record fields = input.toRecord();

			// Update the id parameter to match with input
			fields.put( "id", "" + this.id );

			return fields;
		}

		/**
		 * Method executes this one particular record.
		 *
		 * @param model SQLModel
		 */
		public void execute( SQLModel model )
		{
			if( model != null )
			{
	    		try {
					// INSERT and UPDATE both go through save. Errors are logged per record, so one
					// bad record does not stop the rest.
					switch( this.type )
					{
						case 1:
						case 2:
							model.save( this.fields );
							break;
						case 3:
							model.delete( this.id );
							break;
					}
				} catch( Exception e ) {
					Log.e( "Synchronization", e.toString() + ": " + e.getMessage() );
					e.printStackTrace();
				}
			}
		}

		public Integer getId() {
			return id;
		}

		public Integer getType() {
			return type;
		}

		public Record getFields() {
			return fields;
		}
	}

	public ArrayList<SynchronizationTable> getTables() {
		return tables;
	}

	/**
	 * Reset preference setting "sync_time" that indicates the last time when the user
	 * was synchronized.
	 *
	 * @param ctx
	 */
	static public void resetTime( Context ctx )
	{
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	    SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
	    sharedPrefsEditor.remove( "sync_time" );
	    sharedPrefsEditor.commit();
	}
}
