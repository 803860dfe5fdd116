/*
 * Streams one upload from a FileUploadParams on the AsyncTask worker thread: doInBackground splits
 * the stream into chunks, reads each with readChunk and posts it with sendChunk, reporting
 * progress to the static chunkListener. sendChunk verifies the signature with isSigned before it
 * reads the status. Any failure is recorded in the fields error, quotaExceeded, quota and
 * quotaSize instead of being thrown. onPostExecute then reads those fields on the main thread to
 * choose the callback, so the background and main-thread halves share state only through them.
 */
package de.weldetia.stashcat_api.network;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.d.files.FileUploadParams;
import de.weldetia.stashcat_api.endpoints.FileApi;
import de.weldetia.stashcat_api.model.a.ApiErrorCode;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.d.ApiStatus;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.utils.CryptoUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one file in chunks of CHUNK_SIZE bytes, one multipart POST per chunk, each after the
 * previous one was answered. Every answer must carry a valid signature. The answer to the last
 * chunk holds the new file. Exactly one listener hears the outcome, on the main thread.
 */
public class FileChunkUploadTask extends AsyncTask<FileUploadParams, Void, File>
{
    /**
     * 1024 * 1024 = 1048576 bytes, so every chunk except possibly the last has exactly this
     * length.
     */
    public static final int CHUNK_SIZE = 1024 * 1024;

    public interface ChunkErrorListener
    {
        void onError(ContentInfo error);
    }

    public interface UploadCallback
    {
        /**
         * @param quota free space in bytes
         * @param size  size of the file in bytes
         */
        void onQuotaExceeded(long quota, long size);
    }

    public interface ChunkProgressListener
    {
        void onChunkStarted(ChunkKey key);

        void onChunkUploaded(ChunkKey key, long uploaded, long total, boolean done);
    }

    /**
     * Names one upload in the progress callbacks.
     */
    public static final class ChunkKey
    {
        private final String uploadId;
        private final String name;

        ChunkKey(String uploadId, String name)
        {
            this.uploadId = uploadId;
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name + " (" + uploadId + ")";
        }
    }

    /**
     * Static, so one listener serves every task at a time; it is called from doInBackground on the
     * worker thread, not the main thread.
     */
    private static ChunkProgressListener chunkListener;

    private final String tag = getClass().getSimpleName();
    private final String url;
    private final FileApi.OnUploadListener listener;
    private final ChunkErrorListener errorListener;
    @Nullable
    private final UploadCallback callback;
    private final boolean encrypted;

    /**
     * These four are written only on the worker thread and read in onPostExecute, relying on
     * AsyncTask's ordering between the two.
     */
    private ContentInfo error = null;
    private boolean quotaExceeded = false;
    private long quota;
    private long quotaSize;

    public FileChunkUploadTask(String url, FileApi.OnUploadListener listener, ChunkErrorListener errorListener,
                               @Nullable UploadCallback callback, boolean encrypted)
    {
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
        this.callback = callback;
        this.encrypted = encrypted;
    }

    public static void setChunkListener(ChunkProgressListener listener)
    {
        chunkListener = listener;
    }

    @Override
    protected File doInBackground(FileUploadParams... params)
    {
        final FileUploadParams data = params[0];
        // A 32-character hex id, the same for every chunk of this upload, sent as upload_id so the
        // parts belong together.
        final String uploadId = UUID.randomUUID().toString().replace("-", "");
        final ChunkKey key = new ChunkKey(uploadId, data.getName());
        final long size = data.getSize();
        // Ceiling division with at least one chunk: a 2621440-byte file gives (2621440 + 1048575)
        // / 1048576 = 3 chunks, and a 0-byte file still sends one empty chunk.
        final long chunks = Math.max(1, (size + CHUNK_SIZE - 1) / CHUNK_SIZE);
        long uploaded = 0;

        if (chunkListener != null) {chunkListener.onChunkStarted(key);}
        try {
            for (long chunk = 0; chunk < chunks; chunk++) {
                // The cast cannot overflow because the value is at most CHUNK_SIZE; for the third
                // chunk above, 2621440 - 2097152 = 524288 bytes are read.
                byte[] bytes = readChunk(data.getStream(), (int) Math.min(CHUNK_SIZE, size - uploaded));
                JSONObject payload = sendChunk(data, uploadId, chunk, chunks, bytes);
                if (payload == null) {
                    // sendChunk has already set error or the quota fields, so leaving the loop
                    // falls through to the final progress call and a null result.
                    break;
                }
                // Counts the bytes actually read, which can be fewer than asked if the stream
                // ended early.
                uploaded += bytes.length;
                if (chunk == chunks - 1) {
                    if (chunkListener != null) {chunkListener.onChunkUploaded(key, uploaded, size, true);}
                    // Only the last chunk's answer carries the file, taken from the "file" object
                    // of its payload.
                    return new File(payload.optJSONObject("file"));
                }
                if (chunkListener != null) {chunkListener.onChunkUploaded(key, uploaded, size, false);}
            }
        } catch (IOException e) {
            // Reaches here for stream read failures and for network failures from execute; JSON
            // failures are handled inside sendChunk instead.
            StashLog.e(tag, "upload of %s failed", e, data.getName());
            error = new ContentInfo(ApiErrorCode.IO_ERROR, "IO-Fehler",
                                    "Beim verarbeiten der Daten ist ein unerwarteter Fehler aufgetreten.", url);
        }
        // A failed upload ends its progress too.
        if (chunkListener != null) {chunkListener.onChunkUploaded(key, uploaded, size, true);}
        return null;
    }

    /**
     * Reads up to length bytes; fewer only when the stream ends first.
     */
    private static byte[] readChunk(InputStream stream, int length) throws IOException
    {
        // Math.max keeps the array length from going negative.
        byte[] buffer = new byte[Math.max(0, length)];
        int read = 0;
        // InputStream.read may return fewer bytes than requested, so it loops until the buffer is
        // full or the stream ends.
        while (read < buffer.length) {
            int n = stream.read(buffer, read, buffer.length - read);
            // At end of stream it returns a copy trimmed to what was read, so the chunk sent never
            // contains trailing zeros.
            if (n < 0) {
                byte[] shorter = new byte[read];
                System.arraycopy(buffer, 0, shorter, 0, read);
                return shorter;
            }
            read += n;
        }
        return buffer;
    }

    /**
     * @return the payload of an accepted chunk, or null with error (or the quota) set
     */
    @Nullable
    private JSONObject sendChunk(FileUploadParams data, String uploadId, long chunk, long chunks, byte[] bytes)
            throws IOException
    {
        // Every chunk repeats the full file metadata, adding its own index, the chunk count and
        // the shared upload id.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("client_key", data.getClientId())
                .addFormDataPart("device_id", data.getClientSecret())
                .addFormDataPart("type", data.getType().getText())
                .addFormDataPart("type_id", Long.toString(data.getTypeId()))
                .addFormDataPart("folder", Long.toString(data.getFolderId()))
                .addFormDataPart("name", data.getName())
                .addFormDataPart("size", Long.toString(data.getSize()))
                .addFormDataPart("modified", Long.toString(data.getModifiedAt()))
                .addFormDataPart("encrypted", encrypted ? "1" : "0")
                .addFormDataPart("chunk", Long.toString(chunk))
                .addFormDataPart("chunks", Long.toString(chunks))
                .addFormDataPart("upload_id", uploadId)
                .addFormDataPart("file", data.getName(),
                                 RequestBody.create(MediaType.parse("application/octet-stream"), bytes))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();

        // A synchronous call, which is acceptable here only because it runs on the worker thread.
        Response response = ApiSettings.getPrimaryClient().newCall(request).execute();
        try {
            // A non-2xx code or a missing body becomes an error built from the HTTP status code
            // alone.
            if (!response.isSuccessful() || response.body() == null) {
                error = new ContentInfo(response.code());
                return null;
            }
            // The raw text is kept because the signature check needs the exact string as received,
            // not the parsed object.
            String responseString = response.body().string();
            JSONObject json = new JSONObject(responseString);
            if (!isSigned(responseString, json)) {
                StashLog.error(tag, "failed to verify the signature");
                error = new ContentInfo(ApiErrorCode.INVALID_SIGNATURE_ERROR, "Ung\u00fcltige Signatur",
                                        "Die Signatur der Anfrage ist ung\u00fcltig, bitte versuch es sp\u00e4ter erneut.", url);
                return null;
            }
            ApiStatus status = new ApiStatus(json.getJSONObject("status"));
            // Only these two states count as failures; any other value, such as "OK", is accepted.
            if (status.getState().equals("FAILED") || status.getState().equals("ERROR")) {
                JSONObject payload = json.optJSONObject("payload");
                // The quota path needs a callback and a payload; otherwise it is reported as an
                // ordinary error. This guarantees callback is non-null when onPostExecute uses it.
                if (status.getCode().equals("quota_exceeded") && callback != null && payload != null) {
                    quotaExceeded = true;
                    quota = payload.optLong("quota");
                    quotaSize = payload.optLong("size");
                } else {
                    error = new ContentInfo(status.getCode(), status.getMessage(), url);
                }
                return null;
            }
            // Falls back to the whole response when it has no "payload" key.
            return json.has("payload") ? json.getJSONObject("payload") : json;
        } catch (JSONException e) {
            error = new ContentInfo(ApiErrorCode.JSON_ERROR, "JSON-Fehler",
                                    "Beim verarbeiten der Daten ist ein unerwarteter Fehler aufgetreten.", url);
            return null;
        } finally {
            // Runs on every return path, including the JSON failure, so each response is released.
            response.close();
        }
    }

    /**
     * The same check as SignedRequestTask: the signature is over the response re-serialised
     * without it, with the key of ApiSettings. A response without a signature fails.
     */
    private static boolean isSigned(String responseString, JSONObject json) throws JSONException
    {
        if (!json.has("signature")) {
            return false;
        }
        JSONObject unsigned = new JSONObject(responseString.replaceAll("\\\\u", "\\\\\\\\u"));
        String signature = unsigned.getString("signature");
        unsigned.remove("signature");
        return CryptoUtils.verifySignature(unsigned.toString().replaceAll("\\\\\\\\u", "\\\\u"), signature,
                                           (PublicKey) CryptoUtils.importKeyFromPem(ApiSettings.getServerKey(),
                                                                                    CryptoUtils.KeyType.publicKey));
    }

    @Override
    protected void onPostExecute(File file)
    {
        // The checks run in a fixed priority: a file first, then the quota, then the recorded
        // error.
        if (file != null) {
            if (listener != null) {listener.onResult(file);}
        } else if (quotaExceeded) {
            callback.onQuotaExceeded(quota, quotaSize);
        } else if (errorListener != null) {
            errorListener.onError(error);
        }
    }
}
