package com.cisco.ctc.core;

/**
 * This class encapsulates information on finding the class loader for a given ClassLoaderEnum
 */
public class CLURL implements Comparable {
   public static final String[] NO_CLASSPATHS = new String[0];

   private ClassLoaderKey clKey;

   /**
    * the netype used to locate the class loader
    */
   private NETypeEnum netype;

   /**
    * array of class paths in the order they should appear in the class path
    */
   private String[] classPaths;

   /**
    * @param classPaths -
    *           NO_CLASSPATHS, if null
    */
   public CLURL(ClassLoaderEnum clEnum, NETypeEnum netype, Comparable neSwVersion, String[] classPaths) {
      clKey = new ClassLoaderKey(clEnum, neSwVersion);
      this.netype = netype;
      // A null array becomes the shared empty array, so getClassPaths never returns null.
      this.classPaths = classPaths == null ? NO_CLASSPATHS : classPaths;
   }

   /**
    * Constructor which internally sets classPaths to an empty array.
    */
   public CLURL(ClassLoaderEnum clEnum, NETypeEnum netype, Comparable neSwVersion) {
      this(clEnum, netype, neSwVersion, null);
   }

   public ClassLoaderEnum getClassLoaderEnum() {
      return clKey.getClassLoaderEnum();
   }

   public Comparable getNeSwVersion() {
      return clKey.getNeSwVersion();
   }

   public NETypeEnum getNetype() {
      return netype;
   }

   public String[] getClassPaths() {
      return classPaths;
   }

   public boolean equals(Object o) {
      return compareTo(o) == 0;
   }

   public int hashCode() {
      // Hashes on clKey alone, matching what compareTo and equals use.
      return clKey.hashCode();
   }

   /**
    * Compares on clKey.
    */
   public int compareTo(Object o) {
      // Identity gives 0. Anything that is not a CLURL, including null, stays at -1, so equals
      // returns false for it.
      int compValue = (this == o) ? 0 : -1;

      if ((compValue != 0) && (o instanceof CLURL)) {
         CLURL rhs = (CLURL) o;
         // Only clKey decides order and equality; netype and classPaths are ignored, so two CLURLs
         // with different class paths compare as equal.
         compValue = clKey.compareTo(rhs.clKey);
      }
      return compValue;
   }

   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("clKey: " + clKey);
      sb.append("; netype: " + netype);
      int len = classPaths == null ? 0 : classPaths.length;
      for (int i = 0; i < len; i++) {
         sb.append("; classPaths[" + i + "]: " + classPaths[i]);
      }
      return sb.toString();
   }
}
