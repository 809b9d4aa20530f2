/*
 * Opens an asset's slice of its file descriptor in a MediaMetadataRetriever, hands the retriever
 * to readTags together with the file's title tag, and in finally releases the retriever and closes
 * the descriptor.
 */
package com.ValraDex.moallemAymeen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file packaged in the app's assets: its title (as the stream title),
 * artist, album and year. The descriptor is closed when done. Null when the file can't be read.
 */
public class MetadataTask extends TrackInfoTask<AssetFileDescriptor>
{
	public MetadataTask (Listener listener)
	{
		super(listener);
	}

	@Override
	protected TrackData doInBackground (AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The offset and length matter because an asset descriptor can point into the packaged
			// APK file rather than at a file of its own.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());

			// extractMetadata gives null for the title when the file carries no title tag.
			return readTags(retriever, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		}
		catch (RuntimeException e)
		{
			// setDataSource throws IllegalArgumentException or RuntimeException for a file it
			// can't read.
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				// release() declares IOException on newer platforms.
				retriever.release();
				file.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
