/*
 * Wraps another RequestBody so that its bytes flow through a counting sink while being written.
 * After each chunk it reports the share sent so far, as a whole percent, to an UploadListener.
 */
package ru.quavorio.sovalite.attachments.pending;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
	protected RequestBody mDelegate;
	protected Uploader.UploadListener mListener;
	protected CountingSink mCountingSink;

	public ProgressRequestBody(RequestBody delegate, Uploader.UploadListener listener) {
		mDelegate = delegate;
		mListener = listener;
	}

	@Override
	public MediaType contentType() {
		return mDelegate.contentType();
	}

	@Override
	public long contentLength() {
		// When the delegate cannot tell its length, the error is printed and -1 is returned.
		try {
			return mDelegate.contentLength();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return -1;
	}

	@Override
	public void writeTo(@NonNull BufferedSink sink) throws IOException {
		// A fresh counting sink per writeTo makes the count start at zero each time the body is
		// written.
		mCountingSink = new CountingSink(sink);
		BufferedSink bufferedSink = Okio.buffer(mCountingSink);

		mDelegate.writeTo(bufferedSink);
		// Flushing pushes any bytes still held in the buffer through the counting sink, so the
		// final progress is reported.
		bufferedSink.flush();
	}

	protected final class CountingSink extends ForwardingSink {
		private long bytesWritten = 0;

		public CountingSink(Sink delegate) {
			super(delegate);
		}

		@Override
		public void write(@NonNull Buffer source, long byteCount) throws IOException {
			super.write(source, byteCount);

			bytesWritten += byteCount;
			// The ratio is computed in float and truncated: 2500 of 10000 bytes gives 25.
			mListener.onProgress((int) (100F * bytesWritten / contentLength()));
		}
	}
}
