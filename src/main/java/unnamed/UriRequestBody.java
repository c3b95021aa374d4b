/*
 * Streams the content behind a content Uri as an OkHttp request body, taking its media type from
 * the content provider's mime_type column. contentType returns null when the provider gives no
 * type, and writeTo opens the stream afresh on every call, so the body can be written more than
 * once.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class UriRequestBody extends RequestBody {
    private Context context;
    private Uri uri;

    public UriRequestBody(Context context, Uri uri) {
        // Only the application context is kept, so the body holds no Activity.
        this.context = context.getApplicationContext();
        this.uri = uri;
    }

    @Override
    public MediaType contentType() {
        String mimeType = getMimeType();
        return mimeType == null ? null : MediaType.get(mimeType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[65536];
            int read;
            // Copies in chunks of up to 64 KiB straight to the sink, never loading the whole
            // content into memory.
            while ((read = input.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private String getMimeType() {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"mime_type"}, null, null, null);
        if (cursor == null) {
            return null;
        }
        // A null cursor, an empty cursor or a missing column all mean no known type; every path
        // that got a cursor closes it.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        int mimeTypeIndex = cursor.getColumnIndex("mime_type");
        if (mimeTypeIndex == -1) {
            cursor.close();
            return null;
        }
        String mimeType = cursor.getString(mimeTypeIndex);
        cursor.close();
        return mimeType;
    }
}
