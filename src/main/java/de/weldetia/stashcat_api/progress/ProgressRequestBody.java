package de.weldetia.stashcat_api.progress;

import c.ad;
import c.v;

import d.c_2;
import d.e_2;
import d.i;
import d.n;
import d.u;

/**
 * Eine Implementierung des Bodys, die den Lesefortschritt meldet
 */
public class ProgressRequestBody extends ad
{
   /**
    * Aktuelles Abhören der Pipe, um Fortschritt anzuzeigen
    */
   private e_2 bufferedSource;
   /**
    * Ursprünglicher Body, an den weitergereicht wird
    */
   private final ad delegate;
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

   public ProgressRequestBody(ad delegate, ProgressListener listener)
   {
      this.delegate = delegate;
      this.listener = listener;
   }

   /**
    * Überwacht den Stream und gibt Auskunft über seinen Fortschritt
    *
    * @param source Daten Eingang
    */
   private u wrapSource(u source)
   {
      return new i(source)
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
         public long a(c_2 sink, long byteCount)
         {
            long bytesRead = super.a(sink, byteCount);
            // read() returns the number of bytes read, or -1 if this source is exhausted.
            totalBytesRead += bytesRead != -1 ? bytesRead : 0;
            listener.onProgress(totalBytesRead, ProgressRequestBody.this.delegate.b(),
                  bytesRead == -1);
            return bytesRead;
         }
      };
   }

   @Override
   public v a()
   {
      return this.delegate.a();
   }

   @Override
   public long b()
   {
      return this.delegate.b();
   }

   @Override
   public e_2 c()
   {
      if(bufferedSource == null)
      {
         bufferedSource = n.a(wrapSource(this.delegate.c()));
      }
      return bufferedSource;
   }
}
