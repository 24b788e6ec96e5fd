/*
 * Hands out class loaders by delegating to two shared locating strategies, one for core loaders
 * and one for ELE loaders, behind a singleton built in the static initializer. getClassLoader asks
 * the chosen strategy in a loop, waiting and retrying after each RetryableException, and turns
 * other failures into ClassLoaderException, IOException or ClassNotFoundException. Removal,
 * observers and listing go to both strategies, core first. The ELE strategy is linked to the core
 * strategy during static initialization, before the singleton is created.
 */
package com.cisco.ctc.core;

import sellatix.util.IDebugDiag;
import sellatix.util.KDebug;

import java.io.IOException;
import java.util.Observer;

/**
 * This class manages all of the class loaders and provides a way to locate a particular class loader.
 */
public class ClassLoaderManager implements IClassLoaderManager {
   public static final CoreClassLoaderLocatingStrategy defaultCcll = CoreClassLoaderLocatingStrategy.instance();

   /**
    * this is made static and then set so during static initialization of this class, the 1st singleton
    * EleClassLoaderLocatingStrategy instance is created and has the 1st defaultCcll reference, which is the static
    * defaultCcll reference
    */
   public static final EleClassLoaderLocatingStrategy defaultEcll = EleClassLoaderLocatingStrategy.instance();
   /**
    * Exists only so initEcll runs during static initialization; static initializers run in textual
    * order, so this must stay below both default strategy declarations or setCoreCllStrategy would
    * receive null.
    */
   private static boolean dontCare = initEcll();

   protected CoreClassLoaderLocatingStrategy ccll;
   protected EleClassLoaderLocatingStrategy ecll;

   private static boolean initEcll() {
      defaultEcll.setCoreCllStrategy(defaultCcll);
      return true;
   }

   /**
    * Milliseconds to wait between locating attempts, read from the "ctc" preference
    * "classloading.retrytime", or 1000 when that is not set.
    */
   private static final long RETRY_MSEC_TIME = CoreConstants.prefs.getInt("ctc",
         "classloading.retrytime", 1000);

   public static class Debug extends KDebug implements IDebugDiag {
      public Debug(String ctx) {
         super(ctx);
      }

      public final void dumpDiag() {
         defaultCcll.dumpDiag();
         defaultEcll.dumpDiag();
      }
   }

   private static Debug db = new Debug(ClassLoaderManager.class.getSimpleName());

   protected ClassLoaderManager() throws IOException {
      this.ccll = defaultCcll;
      this.ecll = defaultEcll;
   }

   /**
    * singleton instance
    */
   private static ClassLoaderManager instance;
   static {
      // A failure here is logged and rethrown unchecked, so the class fails to initialize and no
      // instance is ever published.
      try {
         instance = new ClassLoaderManager();
      } catch (IOException io) {
         db.println("ClassLoaderManager creation failed:");
         db.printStackTrace(io);
         throw new RuntimeException(io);
      } catch (RuntimeException rt) {
         db.println("ClassLoaderManager creation failed:");
         db.printStackTrace(rt);
         throw rt;
      }
   }

   public static IClassLoaderManager instance() {
      return instance;
   }

   protected ClassLoader getClassLoader(AbstractClassLoaderLocatingStrategy cll, String nodeIpAddress,
         NETypeEnum netype, ClassLoaderEnum clEnum, Comparable neSwVersion) throws ClassLoaderException, IOException,
         ClassNotFoundException {
      ClassLoader cl = null;

      if (db.isFinerEnabled()) {
         db.finer("entering getClassLoader(" + CoreConstants.GetActualAddress(nodeIpAddress) + ", " + netype + ", "
               + clEnum + ", " + neSwVersion + ")");
      }

      // No retry limit: the loop ends only on success or a non-retryable throwable, so a strategy
      // that keeps throwing RetryableException keeps the caller here, logging retry #1, #2 and so
      // on.
      for (int i = 0; true; i++) {
         try {
            Comparable swVersion = null;
            // Every loader except SYSTEM is located with the system NGRP manifest version as
            // swVersion; for SYSTEM it stays null.
            if (!clEnum.equals(ClassLoaderEnum.SYSTEM)) {
               INgrp systemNgrp = getSystemNgrp();
               swVersion = systemNgrp.getManifestVersionOrdinal();
            }
            cl = cll.locateClassLoader(nodeIpAddress, netype, clEnum, neSwVersion, swVersion);
            break;
         } catch (RetryableException re) {
            if (db.on()) {
               db.println("starting retry #" + (i + 1) + " CL locating...");
               db.printStackTrace(re);
            }
            try {
               cll.waitToRetry(RETRY_MSEC_TIME);
            } catch (InterruptedException ie) {
               db.printStackTrace(ie);
               // The interrupt flag is restored before giving up so code further up the stack can
               // still see the interrupt.
               Thread.currentThread().interrupt();
               throw new ClassLoaderException(ie);
            }
            continue;
         } catch (RuntimeException re) {
            db.printStackTrace(re);
            throw re;
         } catch (Throwable t) {
            if (db.on()) {
               db.printStackTrace(t);
            }
            if (t instanceof ClassLoaderException) {
               throw (ClassLoaderException) t;
            }
            if (t instanceof IOException) {
               throw (IOException) t;
            }
            // ClassNotFoundException escapes as itself only for ELE; for any other clEnum it is
            // wrapped in ClassLoaderException.
            if ((t instanceof ClassNotFoundException) && (clEnum == ClassLoaderEnum.ELE)) {
               throw (ClassNotFoundException) t;
            }
            throw new ClassLoaderException(t);
         }
      }
      return cl;
   }

   public ClassLoader getCoreClassLoader(String nodeIpAddress, NETypeEnum netype, ClassLoaderEnum clEnum,
         Comparable neSwVersion) throws ClassLoaderException, IOException {
      ClassLoader cl = null;
      try {
         cl = getClassLoader(ccll, nodeIpAddress, netype, clEnum, neSwVersion);
      } catch (ClassNotFoundException cnfe) {
         throw new ClassLoaderException(cnfe);
      }
      return cl;
   }

   public ClassLoader getEleClassLoader(String nodeIpAddress, NETypeEnum netype, Comparable neSwVersion)
         throws ClassLoaderException, IOException, ClassNotFoundException {
      return getClassLoader(ecll, nodeIpAddress, netype, ClassLoaderEnum.ELE, neSwVersion);
   }

   public boolean removeClassLoader(ClassLoader cl) {
      // The ELE strategy is asked only when the core strategy did not hold the loader; the result
      // is true if either removed it.
      boolean found = ccll.removeClassLoader(cl);
      if (!found) {
         found = ecll.removeClassLoader(cl);
      }
      return found;
   }

   public String getSystemSwVersion() {
      return ccll.getSystemSwVersion();
   }

   public INgrp getSystemNgrp() {
      return ccll.getSystemNgrp();
   }

   public void addObserver(Observer o) {
      ccll.addObserver(o);
      ecll.addObserver(o);
   }

   public void deleteObserver(Observer o) {
      ccll.deleteObserver(o);
      ecll.deleteObserver(o);
   }

   public ClassLoader[] getClassLoaders() {
      ClassLoader[] coreClassLoaders = ccll.getClassLoaders();
      ClassLoader[] eleClassLoaders = ecll.getClassLoaders();
      // Core loaders come first, then ELE loaders; for example, 2 core and 3 ELE loaders give
      // length 5 with the ELE loaders at indices 2 to 4.
      ClassLoader[] cls = new ClassLoader[coreClassLoaders.length + eleClassLoaders.length];

      System.arraycopy(coreClassLoaders, 0, cls, 0, coreClassLoaders.length);
      System.arraycopy(eleClassLoaders, 0, cls, coreClassLoaders.length, eleClassLoaders.length);
      return cls;
   }
}
