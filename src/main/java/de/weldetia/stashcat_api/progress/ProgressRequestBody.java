package de.weldetia.stashcat_api.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Eine Implementierung des Bodys, die den Lesefortschritt meldet
 */
public class ProgressRequestBody extends ResponseBody
{
   /**
    * Aktuelles Abhören der Pipe, um Fortschritt anzuzeigen
    */
   private BufferedSource bufferedSource;
   /**
    * Ursprünglicher Body, an den weitergereicht wird
    */
   private final ResponseBody delegate;
   /**
    * Listener für die Fortschrittsmeldungen auswerten zu können
    */
   private final ProgressListener listener;

   public interface ProgressListener
   {
      /**
       * Fortschritt über die eigentlichen Bytes
       *
       * @param bytesRead     bereits gelesene Bytes
       * @param contentLength benötigte Bytes
       * @param done          abgeschlossen
       */
      void onProgress(long bytesRead, long contentLength, boolean done);
   }

   public ProgressRequestBody(ResponseBody delegate, ProgressListener listener)
   {
      this.delegate = delegate;
      this.listener = listener;
   }

   /**
    * Überwacht den Stream und gibt Auskunft über seinen Fortschritt
    *
    * @param source Daten Eingang
    */
   private Source wrapSource(Source source)
   {
      return new ForwardingSource(source)
      {
         /**
          * Bereits gelesene Bytes
          */
         long totalBytesRead = 0L;

         /**
          * Im Stream lesen
          *
          * @param sink      zu lesende Daten
          * @param byteCount Anzahl der zu lesenden Bytes
          */
         @Override
         public long read(Buffer sink, long byteCount) throws IOException
         {
            long bytesRead = super.read(sink, byteCount);
            // read() returns the number of bytes read, or -1 if this source is exhausted.
            totalBytesRead += bytesRead != -1 ? bytesRead : 0;
            listener.onProgress(totalBytesRead, ProgressRequestBody.this.delegate.contentLength(),
                  bytesRead == -1);
            return bytesRead;
         }
      };
   }

   @Override
   public MediaType contentType()
   {
      return this.delegate.contentType();
   }

   @Override
   public long contentLength()
   {
      return this.delegate.contentLength();
   }

   @Override
   public BufferedSource source()
   {
      if(bufferedSource == null)
      {
         bufferedSource = Okio.buffer(wrapSource(this.delegate.source()));
      }
      return bufferedSource;
   }
}
