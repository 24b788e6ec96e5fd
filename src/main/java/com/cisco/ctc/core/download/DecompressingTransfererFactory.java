/*
 * Builds decompressing transferers on request, keyed by download type. A single shared instance
 * holds one creator per JarTransferEnum.Type, and the static block fills it. createDecompressor
 * looks up a type and lets its creator pick one of four transferer classes: gzip or plain, stream
 * or Pack200. The chosen class is built through reflection, using the public constructor that
 * matches the arguments' runtime types, and any failure along the way is logged and returns null
 * instead of throwing.
 */
package com.cisco.ctc.core.download;

import sellatix.util.KDebug;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumMap;
import java.util.zip.GZIPInputStream;

public class DecompressingTransfererFactory {

  private static DecompressingTransfererFactory instance = new DecompressingTransfererFactory();

  /**
   * The EnumMap holds at most one creator per type; a later registration replaces the earlier one.
   */
  private EnumMap<JarTransferEnum.Type, ITransfererFactory> creators;

  private DecompressingTransfererFactory() {
    creators = new EnumMap<JarTransferEnum.Type, ITransfererFactory>(JarTransferEnum.Type.class);
  }

  public static DecompressingTransfererFactory instance() {
    return instance;
  }

  protected void log(String msg) {
    db.println(msg);
  }

  protected void finer(String msg) {
    db.finer(msg);
  }

  /**
   * The replaced creator is only reported in the log, and only when debugging is on; the caller is
   * not told.
   */
  void registerTransfererFactory(final JarTransferEnum.Type type, final ITransfererFactory creator) {
    ITransfererFactory prevFactory = creators.put(type, creator);
    if (prevFactory != null && db.on()) {
      log("overwriting existing transferer factory: " + prevFactory + " with" + creator + " for: " + type);
    }
  }

  /**
   * Null comes back in two ways: no creator is registered for type, or the creator's reflective
   * construction failed, which is logged inside newInstance.
   */
  public AbstractTransferer createDecompressor(final JarTransferEnum.Type type, Object... args) {
    ITransfererFactory factory = creators.get(type);
    AbstractTransferer transferer = null;

    if (factory != null) {
      transferer = factory.createTransferer(args);
      if (db.isFinerEnabled()) {
        finer(factory + " created: " + transferer);
      }
    } else {
      log("error: no factory exists for: " + type);
    }
    return transferer;
  }

  /**
   * Maps a stream class onto a type: null picks NONE, GZIPInputStream or any subclass picks
   * GZIP_ONLY, and every other class returns null without a log line.
   */
  @SuppressWarnings({"RefusedBequest"})
  public AbstractTransferer createDecompressor(final Class type, Object... args) {
    AbstractTransferer at = null;

    if (type == null) {
      at = createDecompressor(JarTransferEnum.Type.NONE, args);
    } else if (GZIPInputStream.class.isAssignableFrom(type)) {
      at = createDecompressor(JarTransferEnum.Type.GZIP_ONLY, args);
    }

    return at;
  }

  /**
   * the transferer classes instantiated reflectively by the factories
   */
  private static Class GZIPStreamDecompressorClass = GZIPStreamDecompressor.class, StreamDecompressorClass = StreamDecompressor.class, Pack200UnpackerClass = FilePack200Unpacker.class,
          GZIPPack200UnpackerClass = GZIPFilePack200Unpacker.class;

  /**
   * isGZIP only selects the class; the arguments go to its constructor unchanged, and a failed
   * construction gives null, which the cast passes through.
   */
  private static StreamDecompressor createStreamDecompressor(final boolean isGZIP, Object... args) {
    final Class streamDecompressorClass = (isGZIP) ? GZIPStreamDecompressorClass : StreamDecompressorClass;
    return (StreamDecompressor) newInstance(streamDecompressorClass, args);
  }

  private static FilePack200Unpacker createPack200Unpacker(final boolean isGZIP, Object... args) {
    final Class p200UnpackerClass = (isGZIP) ? GZIPPack200UnpackerClass : Pack200UnpackerClass;
    return (FilePack200Unpacker) newInstance(p200UnpackerClass, args);
  }

  /**
   * getConstructor finds only public constructors whose parameter types equal the computed types
   * exactly. So a constructor that declares a supertype of an argument's class, other than
   * InputStream, is not found.
   */
  private static Object newInstance(final Class clazz, Object... args) {
    Object newInstanceRef = null;
    ReflectiveOperationException roe = null;

    try {
      newInstanceRef = (clazz.getConstructor(getArgTypes(args))).newInstance(args);
    } catch (InvocationTargetException te) {
      roe = te;
    } catch (NoSuchMethodException ne) {
      roe = ne;
    } catch (InstantiationException ie) {
      roe = ie;
    } catch (IllegalAccessException ia) {
      roe = ia;
    }

    // Checked reflection failures end here: the exception is printed and null goes back to the
    // creator.
    if (roe != null) {
      db.printStackTrace(roe);
    }

    return newInstanceRef;
  }

  // constructor lookup types; any input stream argument is matched as InputStream
  private static Class[] getArgTypes(Object... args) {
    // For (a FileInputStream, a File) the lookup types are (InputStream, File). A null args gives
    // an empty array, which selects a no-argument constructor, and a null element becomes Object.
    int len = (args == null) ? 0 : args.length;
    Class[] clazzArr = new Class[len];
    for (int i = 0; i < len; i++) {
      Object o = args[i];
      clazzArr[i] = (o == null) ? Object.class : o.getClass();

      if (InputStream.class.isAssignableFrom(clazzArr[i])) {
        clazzArr[i] = InputStream.class;
      }
    }

    return clazzArr;
  }

  static {
    // The local shadows the static field but is the same object, which is already set because its
    // initializer appears above this block.
    DecompressingTransfererFactory instance = DecompressingTransfererFactory.instance();

    // db is assigned after this block, so each type must be registered only once here; an
    // overwrite would call db.on() while db is still null.
    instance.registerTransfererFactory(JarTransferEnum.Type.NONE, new ITransfererFactory() {
      @SuppressWarnings({"RefusedBequest", "MethodMayBeStatic"})
      public AbstractTransferer createTransferer(Object... args) {
        return createStreamDecompressor(false, args);
      }
    });

    // JAR and JAR_NO_NETYPE build the same non-gzip stream class as NONE.
    instance.registerTransfererFactory(JarTransferEnum.Type.JAR, new ITransfererFactory() {
      @SuppressWarnings({"RefusedBequest", "MethodMayBeStatic"})
      public AbstractTransferer createTransferer(Object... args) {
        return createStreamDecompressor(false, args);
      }
    });

    instance.registerTransfererFactory(JarTransferEnum.Type.JAR_NO_NETYPE, new ITransfererFactory() {
      @SuppressWarnings({"RefusedBequest", "MethodMayBeStatic"})
      public AbstractTransferer createTransferer(Object... args) {
        return createStreamDecompressor(false, args);
      }
    });

    instance.registerTransfererFactory(JarTransferEnum.Type.GZIP_ONLY, new ITransfererFactory() {
      @SuppressWarnings({"RefusedBequest", "MethodMayBeStatic", "RefusedBequest"})
      public AbstractTransferer createTransferer(Object... args) {
        return createStreamDecompressor(true, args);
      }

      // This text appears in the log messages of registerTransfererFactory and createDecompressor.
      public String toString() {
        return "GZIP-only stream decompressor factory";
      }
    });

    instance.registerTransfererFactory(JarTransferEnum.Type.GZIP_ONLY_WITH_NE_TYPE, new ITransfererFactory() {
      @SuppressWarnings({"RefusedBequest", "MethodMayBeStatic", "RefusedBequest"})
      public AbstractTransferer createTransferer(Object... args) {
        return createStreamDecompressor(true, args);
      }

      public String toString() {
        return "GZIP-only (with NE type) stream decompressor factory";
      }
    });

    // Both Pack200 types build a FilePack200Unpacker; PACK200_AND_GZIP takes the gzip class
    // instead.
    instance.registerTransfererFactory(JarTransferEnum.Type.PACK200_ONLY, new ITransfererFactory() {
      @SuppressWarnings({"RefusedBequest", "MethodMayBeStatic"})
      public AbstractTransferer createTransferer(Object... args) {
        return createPack200Unpacker(false, args);
      }
    });

    instance.registerTransfererFactory(JarTransferEnum.Type.PACK200_AND_GZIP, new ITransfererFactory() {
      @SuppressWarnings({"RefusedBequest", "MethodMayBeStatic"})
      public AbstractTransferer createTransferer(Object... args) {
        return createPack200Unpacker(true, args);
      }
    });
  }

  static KDebug db = new KDebug("DecompressingTransfererFactory");
}
