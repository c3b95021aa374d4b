/*
 * Streams the content behind an Android content Uri as an OkHttp request body. The MIME type is
 * read from the ContentResolver's mime_type column when the provider reports one; otherwise the
 * content type is left null.
 */
package ru.quavorio.sovalite.utils.okhttp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Okhttp RequestBody for android resource Uris
 */
public class AndroidUriRequestBody extends RequestBody
{
	private Context mContext;
	private Uri mUri;

	public AndroidUriRequestBody(Context context, Uri uri)
	{
		// Only the application context is kept, so the body does not hold on to the caller's
		// activity or service.
		this.mContext = context.getApplicationContext();
		this.mUri = uri;
	}

	@Override
	public @Nullable
	MediaType contentType()
	{
		String contentType = getContentTypeFromUri();
		if (contentType == null) return null;
		return MediaType.get(contentType);
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException
	{
		// Each call reopens the stream. A null stream, or any other failure, reaches OkHttp as an
		// IOException that wraps the cause.
		try (InputStream is = mContext.getContentResolver().openInputStream(mUri))
		{
			byte[] buffer = new byte[65536];
			int read;
			while ((read = is.read(buffer)) != -1)
				sink.write(buffer, 0, read);
		} catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	private String getContentTypeFromUri()
	{
		final String COLUMN_MIME_TYPE = "mime_type";
		Cursor c = mContext.getContentResolver().query(mUri, new String[]{COLUMN_MIME_TYPE}, null, null, null);
		if (c == null) return null;
		if (!c.moveToFirst())
		{
			c.close();
			return null;
		}
		int column = c.getColumnIndex(COLUMN_MIME_TYPE);
		if (column == -1)
		{
			c.close();
			return null;
		}
		String contentType = c.getString(column);
		c.close();
		return contentType;
	}
}
