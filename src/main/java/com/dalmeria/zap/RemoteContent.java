package com.dalmeria.zap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.dalmeria.meteos.R;
import com.dalmeria.zap.data.XMLNode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;

/**
 * Static helpers for blocking network reads. Every method except the ImageView overload does its
 * I/O on the calling thread.
 */
public class RemoteContent
{
	/**
	 * Logging level. Above 0 logs each URL that is read, and above 1 also logs the raw POST
	 * response body.
	 */
	private static int debug = 2;

	/**
	 * Parses data from the given url and returns it as plain text.
	 * If reading data fails this function will return "".
	 * 
	 * 
	 * @param String url
	 * @return String
	 */
	public static String readText( String url )
	{
		String result = "";

		// The URL is rewritten before use. Log lines and requests below use the rewritten form.
		url = Global.validURL( url );

		if( debug > 0 )
			Log.v( "RemoteContent", "Reading content from: " + url );

		try {
			// Open a stream to the given address
			URL address = new URL( url );
			// The reader is closed once read, or once a read fails.
			BufferedReader in = new BufferedReader( new InputStreamReader( address.openStream() ) );

			try {
				// Read lines from the response
				String inputLine;
				while( ( inputLine = in.readLine()) != null ) {
					// Line breaks are normalised to "\n", and a trailing "\n" is always added, even
					// after the last line.
					result += inputLine + "\n";
				}
			} finally {
				in.close();
			}
		} catch( Exception e ) {
			e.printStackTrace();
			// Any failure returns "" rather than partial text. Callers cannot tell an empty body
			// from an error.
			return "";
		}

		return result;
	}

	/**
	 * Parses data from given url and returns the XML structure as an XMLNode.
	 * If the XML cannot be read this function will return null.
	 * 
	 * @param String url
	 * @return XMLNode
	 */
	public static XMLNode readXML( String url ) {
		// Passing null for key and data selects the plain GET path of the overload below.
		return readXML( url, null, null, null );
	}

	/**
	 * Method to read an XML feed using HTTP POST request.
	 * 
	 * 
	 * @param url		url where the XML is
	 * @param key		security key for verifying the request
	 * @param data		data to post
	 * @param activity	activity where the android id is fetched
	 * @return the parsed XML or null on failure
	 */
	public static XMLNode readXML( String url, String key, String data, Context activity )
	{
		XMLNode xml = null;

		url = Global.validURL( url );

		// A null URL skips all work and returns null.
		if( url != null ) {
			if( debug > 0 )
				Log.v( "RemoteContent", "Reading XML from: " + url );
			try {
				XMLNode owner = new XMLNode();
				XMLNode.PullHandler handler = owner.new PullHandler();

				// Posting happens only when both key and data are non-null. If only one is given,
				// the POST path is taken anyway and a null data or activity throws there; that
				// exception is caught and null is returned.
				if( key == null && data == null ) {
					xml = handler.parse(new InputSource( new URL( url ).openStream() ).getByteStream() );
				} else {
					// Initialize the variables
					List<NameValuePair> nvp = new ArrayList<NameValuePair>( 2 );
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost( url );

					// The device id is both sent as a field and used as the first part of the
					// token input.
					String deviceID = android.provider.Settings.Secure.getString( activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID );
					nvp.add( new BasicNameValuePair( "android_id", deviceID ) );

					// Create hash key in the right order
					String[] parts = data.split( "&" );

					String md5 = deviceID;

					// Each data pair must contain "="; a bare name makes split[1] throw, which
					// aborts the request and returns null. Values are hashed in the order they
					// appear in data. For example, data "a=1&b=2" makes the hash input deviceID +
					// "1" + "2".
					for( String part : parts ) {
						String[] split = part.split( "=" );

						md5 += split[1];

						nvp.add( new BasicNameValuePair( split[0], split[1] ) );
					}

					// Complete the hash with key and IP
					md5 += key;
					// The same URL is first fetched with a plain GET to learn the IP from
					// root/meta/ip. That IP goes last in the token input after the key, so this
					// takes two extra requests per call.
					XMLNode meta = readXML( url ).getChild( "root" ).getChild( "meta" );
					md5 += meta.read( "ip" );

					// Add the hash to the request
					nvp.add( new BasicNameValuePair( "token", Global.md5( md5 ) ) );

					// The form entity carries android_id, the data pairs and token, in that order.
					post.setEntity( new UrlEncodedFormEntity( nvp ) );

					// Execute the POST request
					HttpResponse response = client.execute( post );
					// The POST response is only logged. The returned XML comes from a separate GET
					// that runs afterwards.
					String str = EntityUtils.toString( response.getEntity() );

					if( debug > 1 )
						Log.d( "REMOTECONTENT", str );

					// Read the XML from the address again
					xml = handler.parse( new InputSource( new URL( url ).openStream() ).getByteStream() );
				}

			} catch( Exception e ) {
				// All failures, including a missing root or meta node, end up here and return
				// null.
				e.printStackTrace();
			}
		}

		return xml;
	}

	/**
	 * Reads a binary file from a remote address.
	 * If the address is malformed an empty byte[] is returned.
	 *
	 * @param String
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] readBinary( String url ) throws IOException
	{
		// Stays empty only when the URL is malformed. Other I/O errors propagate to the caller.
		byte[] output = {};

		url = Global.validURL( url );

		try {
			// Open a stream from the URL
			InputStream in = new BufferedInputStream( new URL( url ).openConnection().getInputStream(), 8192 );
			// Create buffer for storing the data
			ByteArrayBuffer buffer = new ByteArrayBuffer( 500 );
			// Variable for current char
			int current = 0;

			// Read each char and append it to the buffer, then close the stream
			try {
				while( ( current = in.read() ) != -1 ) {
					// Bytes are read one at a time from an 8 KB buffered stream.
					buffer.append( ( byte ) current );
				}
			} finally {
				in.close();
			}

			// Convert the buffer to byte array
			output = buffer.toByteArray();
		} catch( MalformedURLException ex ) {
			ex.printStackTrace();
		}

		return output;
	}

	/**
	 * Tries to download an image from a given url and returns it as bitmap.
	 *
	 * @param String url
	 * @return Bitmap
	 * @throws IOException
	 */
	public static Bitmap readImage( String url ) throws IOException
	{
		url = Global.validURL( url );

		if( debug > 0 )
			Log.v( "RemoteContent", "Reading image as bitmap from: " + url );

		// Read the binary as bitmap from given address, then close the stream
		InputStream in = new URL( url ).openStream();
		try {
			return BitmapFactory.decodeStream( in );
		} finally {
			in.close();
		}
	}

	/**
	 * Method for reading an image to an ImageView.
	 * The method can get the content either from cache or then with custom place holder.
	 * This method will put the image to cache after downloading is complete.
	 *
	 * @param IntelexActivity activity
	 * @param ImageView image
	 * @param String url
	 * @param Integer placeHolder
	 */
	public static void readImage( DalmeriaActivity activity, final ImageView image, final String url, Integer placeHolder, final Animation animation )
	{
		// Parse valid URL
		final String cleanURL = Global.validURL( url );

		// Try to fetch the image from cache
		Object o = Cache.get( "RemoteContent_drawable:" + url );

		// Check if the image was found in the Cache
		if( o != null ) {
			// Use the cached object
			Drawable d = ( Drawable ) o;

			// Cache hits are shown immediately and start no download. Lookups use the raw url, but
			// stores below use cleanURL, so a hit needs the two to match.
			image.setBackgroundDrawable( d );
		} else {
			// If the image was not found, set the placeHolder as content
			placeHolder = placeHolder == null ? R.drawable.ic_launcher : placeHolder;
			// The placeholder defaults to the launcher icon when null.
			image.setBackgroundResource( placeHolder );

			// Set the content description for comparing use in the handler
			image.setContentDescription( url );

			// If the clean URL is not given then there is no point in connecting to it
			if( cleanURL != "" )
			{
				// Initialize handler for changing the image
				final Handler handler = new Handler() {
					// Runs on the thread that created the handler, which must have a Looper,
					// normally the UI thread. The content description check drops results for a
					// view that has since been given a different url, for example a recycled list
					// row.
					@Override
					public void handleMessage( Message message )
					{
						// Check that this has not changed
						if( url.equals( image.getContentDescription() ) )
						{
							// Get the downloaded drawable
							Drawable d = ( Drawable ) message.obj;

							// Set the background image
							image.setBackgroundDrawable( d );

							// Put the image to cache (for later use)
							Cache.put( "RemoteContent_drawable:" + cleanURL, d );
						}
					}
				};

				// Get the data from server on new thread
				Thread thread = new Thread()
				{
					// A failed fetch sends no message, so the placeholder stays in place. A
					// decoded null drawable is still posted and applied.
					@Override
					public void run() {
						// Get content from given url
						InputStream content = fetch( cleanURL );

						// If get is succeeded
						if( content != null ) {
							// Get new message that will display the new background image
							Message message = handler.obtainMessage( 1, Drawable.createFromStream( content, "src" ) );
							try {
								content.close();
							} catch( IOException e ) {
								e.printStackTrace();
							}
							// Send message to handler
							handler.sendMessage( message );
						}
					}
				};

				// Call for the thread to start running
				thread.start();
			}
		}
	}

	/**
	 * This method does a simple get request to given address.
	 * If the request fails null is returned.
	 *
	 * @param String address
	 * @return InputStream
	 */
	public static InputStream fetch( String address )
	{
		// Null is returned on any failure, including a response without an entity.
		InputStream stream = null;

		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet( address );
			HttpResponse response = client.execute( request );
			// The stream is returned unread. The caller has to consume and close it.
			stream = response.getEntity().getContent();
		} catch( Exception e ) {
			e.printStackTrace();
		}

		return stream;
	}

	/**
	 * Shortcut method of reading an image with default loading icon.
	 * More information in {@link #readImage(activity, image, url, placeHolder)}
	 *
	 * @param DalmeriaActivity activity
	 * @param ImageView image
	 * @param String url
	 */
	public static void readImage( DalmeriaActivity activity, ImageView image, String url )
	{
		// Null placeholder means the launcher icon; null animation is never read.
		readImage( activity, image, url, null, null );
	}

	/**
	 * Shortcut method of reading an image with custom loading content.
	 * More information in {@link #readImage(activity, image, url, placeHolder)}
	 *
	 * @param DalmeriaActivity activity
	 * @param ImageView image
	 * @param String url
	 * @param int placeHolder
	 */
	public static void readImage( DalmeriaActivity activity, ImageView image, String url, Integer placeHolder )
	{
		readImage( activity, image, url, placeHolder, null );
	}

	/**
	 * Tries to download an image from a given url and returns it as bitmap.
	 *
	 * @param String url
	 * @return Bitmap
	 * @throws IOException
	 */
	public static Bitmap readImageManual( String url ) throws IOException
	{
		// Same as readImage(String) except that the stream is wrapped in FlushedInputStream before
		// decoding.
		url = Global.validURL( url );

		if( debug > 0 )
			Log.v( "RemoteContent", "Reading image as bitmap from: " + url );

		// Read the binary as bitmap from given address, then close the stream
		InputStream in = new URL( url ).openStream();
		try {
			return BitmapFactory.decodeStream( new FlushedInputStream( in ) );
		} finally {
			in.close();
		}
	}
}
