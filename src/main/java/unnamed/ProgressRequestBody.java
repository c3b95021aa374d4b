/*
 * Wraps an OkHttp request body so that each chunk written out is counted and reported to an
 * UploadCallback as a percentage of the body's length.
 */
package unnamed;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    protected RequestBody body;
    protected AttachmentUploader.UploadCallback progressListener;

    public ProgressRequestBody(RequestBody body, AttachmentUploader.UploadCallback progressListener) {
        this.body = body;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        try {
            return body.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
            // A length that cannot be read is reported as -1, which OkHttp treats as unknown.
            return -1;
        }
    }

    protected CountingSink sink;

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        this.sink = new CountingSink(sink);
        // The wrapped body writes into a buffer over the counting sink. The flush pushes the last
        // buffered bytes through it; without it they would be neither counted nor sent. Each call
        // makes a new CountingSink, so a repeated write counts again from zero.
        sink = Okio.buffer(this.sink);
        body.writeTo(sink);
        sink.flush();
    }

    protected final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;

        public CountingSink(Sink sink) {
            super(sink);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // The percentage is bytes written over the total: 512 of 2048 bytes gives 25.
            progressListener.onProgress((int)(100F * bytesWritten / contentLength()));
        }
    }
}
