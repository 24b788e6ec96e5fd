/*
 * Wraps a JRE version string, and compares, orders and hashes versions by that string alone.
 */
package com.cisco.ctc.core;

public final class JreVersion implements IJreVersion
{

   public static String trimRevisionNumber( String str )
   {
      // Null or blank input gives an empty string; otherwise the text is cut at the first '_' past
      // index 0, or failing that the first '-', so "1.5.0_06" becomes "1.5.0".
      if ( str == null || str.trim().length() == 0 )
         return "";
      if ( str.indexOf( '_' ) > 0 )
         return str.substring( 0, str.indexOf( '_' ) );
      if ( str.indexOf( '-' ) > 0 )
         return str.substring( 0, str.indexOf( '-' ) );
      return str;
   }

   public JreVersion( String version )
   {
      this.version = version;
   }
   public JreVersion( IJreVersion src )
   {
      this( src.getVersion() );
   }

   public String getVersion()
   {
      return version;
   }

   public int hashCode()
   {
      return 13 * 7 + this.getVersion().hashCode();
   }

   public boolean equals( Object rhs )
   {
      boolean ret = false;
      if ( rhs instanceof JreVersion )
      {
         JreVersion anotherJre = ( JreVersion ) rhs;
         String anotherJreString = anotherJre.getVersion();
         return getVersion().equals( anotherJreString );
      }
      return ret;
   }

   public int compareTo( Object o )
   {
      // The same reference gives 0; any IJreVersion is compared by String.compareTo of the two
      // version strings, so "1.5" sorts before "1.5.0_06" as its prefix; any other object gives
      // -1.
      int ret = this == o ? 0 : - 1;
      if ( ret == 0 )
         return ret; // equality to begin with makes the rest irrelevant

      if ( o instanceof IJreVersion )
      {
         IJreVersion jreVersion = ( IJreVersion ) o;
         String targetVersion = jreVersion.getVersion();
         String myVersion = getVersion();
         ret = myVersion.compareTo( targetVersion );
      }
      return ret;

   }

   public String toString()
   {
      return this.getVersion();
   }

   private String version;

   public static final JreVersion JRE_14 = new JreVersion( "1.4.2" );
   public static final JreVersion JRE_5 = new JreVersion( "1.5" );
   public static final JreVersion JRE_6 = new JreVersion( "1.6" );
   /**
    * Read from the java.version system property when the class is initialized.
    */
   public static final JreVersion USER_VERSION = new JreVersion( System
      .getProperty( "java.version" ) );
}
