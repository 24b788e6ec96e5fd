package com.cisco.ctc.core;

import sellatix.util.ComparisonUtil;

/**
 * Represents a unique ranking of a class loader stored in ClassLoaderManager. This ranking is used to determine which
 * class loader is most appropriate to load a particular class from. The complexity of this logic uses the
 * ClassLoaderEnum (CLENUM), NGRP or NE software version (which should be compatible with the ELE classloaded classes'
 * version), and optionally the NEType (in that order). CNTLR and SYSTEM classloaders which are compatible with the
 * current CTC version, have no version associated with them. For ELE classloaders, the NEType and SW version is used to
 * determine which class loader gets an associated class loaded with it. If it is null, then CLENUM comparison is used to
 * pick the lowest clEnum with the specified version and optinally the same NeType.
 */
public class ClassLoaderKey implements Comparable {
   private ClassLoaderEnum clEnum;

   // ignored if clEnum is a core classloader
   private Comparable neSwVersion;

   // ignored if clEnum is a core classloader
   private NETypeEnum neType;

   public ClassLoaderKey(final ClassLoaderEnum clEnum, final Comparable neSwVersion) {
      super();
      this.clEnum = clEnum;
      this.neSwVersion = neSwVersion;
   }

   public ClassLoaderKey(final ClassLoaderEnum clEnum, final Comparable neSwVersion, NETypeEnum neType) {
      super();
      this.clEnum = clEnum;
      this.neSwVersion = neSwVersion;
      // NE_DONT_CARE is stored as null. A key built with it therefore equals one from the
      // two-argument constructor with the same enum and version.
      this.neType = (neType == NETypeEnum.NE_DONT_CARE) ? null : neType;
   }

   /**
    * @return CLASSLOADER_ENUM of associated URL
    */
   public ClassLoaderEnum getClassLoaderEnum() {
      return clEnum;
   }

   /**
    * @return NGRP or NE software version (which should be compatible with the ELE classloaded classes' version) if
    *         clEnum is an ELE classloader.
    */
   public Comparable getNeSwVersion() {
      return neSwVersion;
   }

   /**
    * @return NEType if one was given; null if none was given or it was NE_DONT_CARE.
    */
   public NETypeEnum getNeType() {
      return neType;
   }

   public boolean equals(Object o) {
      return compareTo(o) == 0;
   }

   private static int hash(Object o) {
      return (o == null) ? 0 : o.hashCode();
   }

   /**
    * Core keys hash on the ordinal alone. This matches compareTo, which ignores version and NE
    * type for core loaders, so equal keys give equal hashes.
    */
   public int hashCode() {
      int h = clEnum.ordinal();
      if (!clEnum.isCore) {
         h = (h * 13) + hash(neSwVersion) + hash(neType);
      }
      return h;
   }

   public int compareTo(Object o) {
      // The same object compares as 0. Anything that is not a ClassLoaderKey compares as -1.
      int compValue = (this == o) ? 0 : -1;

      if ((compValue != 0) && (o instanceof ClassLoaderKey)) {
         ClassLoaderKey rhs = (ClassLoaderKey) o;
         compValue = ComparisonUtil.compare(clEnum.ordinal(), rhs.clEnum.ordinal());
         if ((compValue == 0) && !clEnum.isCore) {
            if (neSwVersion == null) {
               compValue = (rhs.neSwVersion == null) ? 0 : -1; // assume null is before everything else and not in
                                                               // middle
            } else if (rhs.neSwVersion == null) {
               compValue = 1;
            } else {
               compValue = neSwVersion.compareTo(rhs.neSwVersion);
            }
            // NE type breaks ties only after the enum and the version agree. A null type is passed
            // on to NETypeEnum.compare as it is.
            if (compValue == 0) {
               compValue = NETypeEnum.compare(neType, rhs.neType);
            }
         }
      }
      return compValue;
   }

   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("clEnum: ");
      sb.append(clEnum);
      sb.append("; neSwVersion: ");
      sb.append(neSwVersion);
      if (neType != null) {
         sb.append("; neType: ");
         sb.append(neType);
      }
      return sb.toString();
   }
}
