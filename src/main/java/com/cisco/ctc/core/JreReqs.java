/*
 * Holds a JRE requirement as minimum, maximum and recommended JreVersion bounds, and checks a
 * given version against them using JreVersion.compareTo, which compares the version strings
 * character by character. isTested requires both meetsReqs and not isUntested.
 */
package com.cisco.ctc.core;

public final class JreReqs implements IJreReqs
{
   public JreReqs( IJreReqs src )
   {
      // Each bound of the source is rebuilt as a new JreVersion from its version string.
      this( new JreVersion( src.getMinimum() ), new JreVersion( src.getMaximum() ),
         new JreVersion( src.getRecommended() ) );
   }

   public JreReqs( JreVersion min, JreVersion max, JreVersion rec )
   {
      MINIMUM_VERSION = min;
      MAXIMUM_VERSION = max;
      RECOMMENDED_VERSION = rec;
   }
   public IJreVersion getMinimum()
   {
      return MINIMUM_VERSION;
   }
   public IJreVersion getMaximum()
   {
      return MAXIMUM_VERSION;
   }
   public IJreVersion getRecommended()
   {
      return RECOMMENDED_VERSION;
   }

   public boolean meetsReqs( IJreVersion aJreVersion )
   {
      return ( MINIMUM_VERSION.compareTo( aJreVersion ) <= 0 );
   }

   public boolean isUntested( IJreVersion aJreVersion )
   {
      // A version equal to the maximum already counts as untested, so under CURRENT "1.6" is
      // untested, while "1.5.0_06" both meets the requirements and is tested.
      return ( MAXIMUM_VERSION.compareTo( aJreVersion ) <= 0 );
   }

   public boolean isTested( IJreVersion aJreVersion )
   {
      return ( meetsReqs( aJreVersion ) && !isUntested( aJreVersion ) );
   }
   public String toString()
   {
      return "MIN=" + MINIMUM_VERSION + " REC=" + RECOMMENDED_VERSION + " MAX=" + MAXIMUM_VERSION;
   }

   public static final JreReqs JRE_5_ONLY = new JreReqs( JreVersion.JRE_5,
      JreVersion.JRE_6, JreVersion.JRE_5 );
   public static final JreReqs CURRENT=JRE_5_ONLY;

   public final JreVersion MINIMUM_VERSION;
   public final JreVersion MAXIMUM_VERSION;
   public final JreVersion RECOMMENDED_VERSION;
}
