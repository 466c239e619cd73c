/*
 * One class implements many small callback and factory interfaces, and each shared instance fills
 * one role, picked by the type code passed to the constructor. Its roles include opening and
 * closing ParcelFileDescriptors, copying and wrapping byte arrays, creating MessageDigest or
 * KeyFactory objects, and supplying a single-thread executor. Other roles read and write
 * SessionConfig as JSON for a persistent store and cache CipherSuite objects by name. Only
 * getType, createInstance and build read the type code, so every instance behaves the same for the
 * remaining methods.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MultiTypeHandler implements DescriptorOpener, ByteArrayConverter, StoreSerializer, LoaderFactory, BytesCopier, DecodeListener, SuccessContinuation, InstanceFactory, ExecutorSupplier, ComponentCreator, ResultListener, CleanupHandler {
   public static final MultiTypeHandler PARCEL_FILE = new MultiTypeHandler(1);
   public static final MultiTypeHandler BUFFER = new MultiTypeHandler(2);
   public static final MultiTypeHandler DIGEST = new MultiTypeHandler(4);
   public static final MultiTypeHandler KEY_FACTORY = new MultiTypeHandler(5);
   public static final MultiTypeHandler VOID_HANDLER = new MultiTypeHandler(6);
   public static final MultiTypeHandler FILE_OPENER = new MultiTypeHandler(7);
   public static final MultiTypeHandler EXECUTOR = new MultiTypeHandler(8);
   /**
    * getDefaultValue returns this all-null config for every instance.
    */
   public static final SessionConfig DEFAULT_CONFIG = new SessionConfig(null, null, null, null, null);
   public static final MultiTypeHandler SESSION_CONFIG = new MultiTypeHandler(9);
   public static final MultiTypeHandler BYTE_BUFFER = new MultiTypeHandler(10);
   /**
    * getType returns ByteBuffer only for 13, createInstance uses KeyFactory only for 25, and build
    * returns NoOpLoader only for 9; every other code takes the default branch.
    */
   public final int type;

   public MultiTypeHandler(int type) {
      this.type = type;
   }

   public Class getType() {
      switch (this.type) {
         case 13:
            return ByteBuffer.class;
         default:
            return ParcelFileDescriptor.class;
      }
   }

   public void close(Object descriptor) throws IOException {
      ((ParcelFileDescriptor) descriptor).close();
   }

   /**
    * A zero length gives an empty array, and a range past the end of source makes arraycopy throw.
    * For example, copyFrom({1,2,3,4}, 1, 2) returns {2,3}.
    */
   public byte[] copyFrom(byte[] source, int offset, int length) {
      byte[] copy = new byte[length];
      System.arraycopy(source, offset, copy, 0, length);
      return copy;
   }

   public Object createInstance(String algorithm, Provider provider) {
      try {
         switch (this.type) {
         case 25:
            // A null provider leaves the choice of provider to the platform; otherwise only the
            // given provider is asked.
            return provider == null ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
         default:
            return provider == null ? MessageDigest.getInstance(algorithm) : MessageDigest.getInstance(algorithm, provider);
         }
      } catch (Throwable thrown) {
         // checked lookup failures are passed on unchanged
         throw rethrow(thrown);
      }
   }

   public void teardown() {
   }

   public Object open(File file) throws FileNotFoundException {
      return ParcelFileDescriptor.open(file, 268435456);
   }

   public Object get() {
      // Each call creates a new single-thread executor, so separate callers never share one.
      return new QueuedExecutor(Executors.newSingleThreadExecutor(), 1);
   }

   public Object getDefaultValue() {
      return DEFAULT_CONFIG;
   }

   public Object create(DependencyContainer container) {
      // Looks up the Executor registered under ExecutorQualifier; the getClass call throws
      // NullPointerException if the container returns null.
      Object executor = container.get(new QualifiedType(ExecutorQualifier.class, Executor.class));
      executor.getClass();
      return Utils.asDispatcher((Executor) executor);
   }

   public void onResult(Object result) {
   }

   /**
    * synchronized serialises the lookups and inserts made through this method on the shared static
    * map CipherSuite.d.
    */
   public synchronized CipherSuite cipherSuiteFor(String javaName) {
      javaName.getClass();
      LinkedHashMap suites = CipherSuite.d;
      CipherSuite suite = (CipherSuite) suites.get(javaName);
      if (suite == null) {
         // fall back to the suite registered under the other protocol prefix
         suite = (CipherSuite) suites.get(StringUtil.startsWith(javaName, "TLS_", false) ? "SSL_".concat(javaName.substring(4)) : (StringUtil.startsWith(javaName, "SSL_", false) ? "TLS_".concat(javaName.substring(4)) : javaName));
         // For example, for an uncached "TLS_X", an existing "SSL_X" suite is reused, or else a
         // new suite is made. Either way it is cached under "TLS_X", so the next call succeeds on
         // the first lookup. A name with neither prefix is simply looked up again unchanged.
         if (suite == null) {
            suite = new CipherSuite(javaName);
         }

         suites.put(javaName, suite);
      }

      return suite;
   }

   public void onBitmapDecoded(BitmapCache cache, Bitmap bitmap) {
   }

   public Object decode(byte[] bytes) {
      return ByteBuffer.wrap(bytes);
   }

   public Object readFrom(InputStream stream, CoroutineContinuation continuation) throws StoreCorruptedException {
      try {
         JsonFormat json = JsonFormat.DEFAULT;
         // The stream is cast to FileInputStream inside the try, so any other stream type is
         // reported as StoreCorruptedException, just like a parse error.
         byte[] bytes = StreamUtil.readBytes((FileInputStream) stream);
         String text = new String(bytes, CharsetUtil.DEFAULT_CHARSET);
         json.getClass();
         return (SessionConfig) json.parse(SessionConfig.Companion.serializer(), text);
      } catch (Exception e) {
         throw new StoreCorruptedException("Cannot parse session configs", e);
      }
   }

   public Task then(Object result) {
      // Ignores the result and returns a completed Task holding TRUE.
      return Tasks.forResult(Boolean.TRUE);
   }

   public DataLoader build(LoaderRegistry registry) {
      switch (this.type) {
         case 9:
            return NoOpLoader.INSTANCE;
         default:
            return new ConvertingLoader(new LoaderConverter(13), 0);
      }
   }

   public Object writeTo(Object value, OutputStream stream, CoroutineContinuation continuation) throws IOException {
      SessionConfig config = (SessionConfig) value;
      byte[] bytes = JsonFormat.DEFAULT.stringify(SessionConfig.Companion.serializer(), config).getBytes(CharsetUtil.DEFAULT_CHARSET);
      ((WrappedOutputStream) stream).delegate.write(bytes);
      return UnitValue.INSTANCE;
   }

   public static final CipherSuite createCipherSuite(MultiTypeHandler handler, String javaName) {
      // Unlike cipherSuiteFor, this always creates a new suite and replaces any entry already
      // cached under that name.
      CipherSuite suite = new CipherSuite(javaName);
      CipherSuite.d.put(javaName, suite);
      return suite;
   }

   public static PersistentStore createRetrofitChain(StoreSerializer client, StoreScope callFactory, FileProducer options) {
      client.getClass();
      // Builds the store over file-backed storage that uses the given serializer and file
      // producer, with a single migration step over an empty migration list.
      FileBackedStorage storage = new FileBackedStorage(client, StorageDefaults.COORDINATOR, options);
      StoreCallback callback = new StoreCallback(10);
      List list = Utils.listOf(new MigrationStep(MigrationList.EMPTY, null, 3));
      return new PersistentStore(storage, list, callback, callFactory);
   }

   /**
    * Casting to the inferred type parameter lets a checked Throwable leave a method that declares
    * none. The original object is thrown unchanged, and the RuntimeException return type only lets
    * callers write "throw rethrow(...)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
