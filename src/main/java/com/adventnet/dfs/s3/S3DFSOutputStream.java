/*
 * Buffers written bytes in one fixed in-memory array and sends them to S3. If the stream is closed
 * before the array ever fills, close() stores everything with a single put. Once the array fills,
 * a multipart upload is created and every full array is sent as one part; close() then sends
 * whatever remains and completes the upload from the collected part list. The buffer, its
 * position, uploadId and the part list are shared state across write, close and cancel. After
 * close() or cancel(), every write or flush throws IllegalStateException.
 */
package com.adventnet.dfs.s3;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;

public class S3DFSOutputStream extends OutputStream {

    /**
     * Size of each part in bytes. Every part except the last has exactly this size, because a part
     * is sent only when the buffer is full.
     */
    protected static final int BUFFER_SIZE = 5248000;
    private final String bucket;
    private final String path;
    private final byte[]    buf;
    private int             position;
    private final S3Client s3Client;
    /**
     * Stays null until the first full buffer is flushed. Whether it is set decides if close()
     * completes a multipart upload or sends a single put.
     */
    private String          uploadId;
    /**
     * Its size supplies the part numbers: the next part is numbered etags.size() + 1, so the first
     * part is 1.
     */
    private final List<String> etags;

    /**
     * Parts in upload order; close() passes this list as-is to complete the multipart upload.
     */
    private List<CompletedPart> parts;
    /**
     * Counts every byte accepted by any write method, including bytes already sent as parts.
     */
    private long            bytesReceived;
    /**
     * Cleared by close() and cancel(); assertOpen checks it.
     */
    private boolean open;
    public static final Log LOG = LogFactory.getLog("com.adventnet.dfs.s3.S3OutputStream1");

    public S3DFSOutputStream(S3Client s3Client, String bucket, String path) {
        this.s3Client = s3Client;
        this.bucket = bucket;
        this.path = path;

        buf = new byte[BUFFER_SIZE];
        position = 0;
        etags = new ArrayList<>();
        this.open = true;
        this.parts = new ArrayList<>();
        this.bytesReceived = 0;
    }

    @Override
    public void write(final byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(final byte[] byteArray, final int offset, final int length) throws IOException {
        assertOpen();
        int ofs = offset;
        int len = length;
        int size;
        while (len > (size = this.buf.length - position)) {
            System.arraycopy(byteArray, ofs, this.buf, this.position, size);
            position += size;
            bytesReceived += size;
            flushBufferAndRewind();
            ofs += size;
            len -= size;
        }
        System.arraycopy(byteArray, ofs, this.buf, this.position, len);
        this.position += len;
        bytesReceived += len;
    }

    @Override
    public synchronized void flush() {
        assertOpen();
    }

    /**
     * Creates the multipart upload on the first full buffer only, sends the buffer as the next
     * part, then rewinds so the same array is reused.
     */
    protected void flushBufferAndRewind() throws IOException {

        if (uploadId == null) {
            final CreateMultipartUploadRequest request = CreateMultipartUploadRequest.builder().bucket(this.bucket).key(this.path).build();
            final CreateMultipartUploadResponse response = s3Client.createMultipartUpload(request);

            uploadId = response.uploadId();
        }

        uploadPart();
        position = 0;
    }

    /**
     * Sends buf[0, position) as the next numbered part. On an S3Exception it aborts the whole
     * upload through cancel(), which also marks the stream closed, and rethrows as an IOException.
     */
    protected void uploadPart() throws IOException {
        try {
            UploadPartRequest request = UploadPartRequest.builder().bucket(bucket).key(path).uploadId(uploadId).
                    partNumber(etags.size() + 1).build();
            String etag = s3Client.uploadPart(request, RequestBody.fromByteBuffer(ByteBuffer.wrap(buf, 0, position))).eTag();
            // The part number is computed again before the etag is added, so it matches the number
            // used in the request.
            CompletedPart part = CompletedPart.builder().partNumber(etags.size() + 1).eTag(etag).build();
            etags.add(etag);
            parts.add(part);
        }catch(S3Exception s3Exception){
            cancel();
            throw new IOException("Unable to upload the file - uploadPart error:" ,s3Exception);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            if (this.open) {
                // Cleared before any upload, so a second close(), or one after a failed part, does
                // nothing.
                this.open = false;
                if (uploadId != null) {
                    // Skips an empty trailing part when the last write exactly filled a buffer
                    // that was already sent.
                    if (position > 0) {
                        uploadPart();
                    }
                    CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload.builder().parts(parts).build();
                    // Complete the multipart upload.
                    CompleteMultipartUploadRequest request = CompleteMultipartUploadRequest.builder().bucket(bucket).key(path).uploadId(uploadId).multipartUpload(completedMultipartUpload).build();
                  s3Client.completeMultipartUpload(request);
                } else {

                    // No multipart upload was started, so all the data fits in one buffer and goes
                    // up in a single put. If nothing was written, this is a zero-length put.
                    PutObjectRequest request = PutObjectRequest.builder().bucket(bucket).key(path).contentLength((long)position).build();
                    s3Client.putObject(request, RequestBody.fromByteBuffer(ByteBuffer.wrap(buf, 0, position)));

                }
            }
        }catch(S3Exception s3e){
            // Rethrows as a new S3Exception with a generic message, keeping the original cause and
            // the AWS error details.
            throw S3Exception.builder().message("Unknown Exception during file close to s3, kindly check if bucketname,filename are valid.").cause(s3e.getCause()).awsErrorDetails(s3e.awsErrorDetails()).build();
        }
    }

    /**
     * Marks the stream closed and aborts any multipart upload already started. Bytes still in the
     * buffer are never sent.
     */
    public void cancel() {
        this.open = false;
        if (uploadId!=null) {
            s3Client.abortMultipartUpload(AbortMultipartUploadRequest.builder().bucket(this.bucket).key(this.path).uploadId(this.uploadId).build());
        }
    }

    @Override
    public void write(final int b) throws IOException {
        assertOpen();
        // Sends a buffer that a previous write left exactly full before storing the new byte.
        if (position >= buf.length) {
            flushBufferAndRewind();
        }
        buf[position++] = (byte)b;
        bytesReceived++;
    }

    private void assertOpen() {
        if (!this.open) {
            throw new IllegalStateException("OutputStream is Closed");
        }
    }


}
