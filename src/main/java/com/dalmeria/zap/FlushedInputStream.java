package com.dalmeria.zap;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream whose skip() goes on until n bytes are skipped or the stream ends, since
 * BitmapFactory takes a short skip from a network stream for the end of the image.
 */
public class FlushedInputStream extends FilterInputStream
{
	public FlushedInputStream( InputStream inputStream )
	{
		super( inputStream );
	}

	@Override
	public long skip( long n ) throws IOException
	{
		// Returns less than n only when the stream ends; n of zero or less returns 0 at once.
		long totalSkipped = 0;

		while( totalSkipped < n ) {
			long skipped = in.skip( n - totalSkipped );

			// A skip of 0 is not yet the end: one byte read tells whether any are left.
			if( skipped == 0 ) {
				if( read() < 0 )
					break;
				// The byte read above counts as skipped.
				skipped = 1;
			}
			totalSkipped += skipped;
		}

		return totalSkipped;
	}
}
