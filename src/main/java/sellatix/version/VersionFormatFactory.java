package sellatix.version;

import sellatix.util.KDebug;

/**
 * Maps version strings of several source formats to six-character sequences; it has static methods
 * only.
 */
public class VersionFormatFactory
{
   private VersionFormatFactory()
   {
   }
   
   /**
    * An IllegalArgumentException from a parser is logged and rethrown; INTERNAL and FILE_NAME
    * failures propagate unlogged. An unknown format yields "", and a null or empty result is
    * returned as is.
    */
   public static String parseIntoString( VersionFormatEnum formatEnum, String versionString )
   {
      if ( db.on() )
         db.println( "parseIntoString: enumerator=" + formatEnum.value() + "   str=" + versionString );
      String seq = "";
      int v = formatEnum.value(); 
      switch ( v )
      {
         case VersionFormatEnum._INTERNAL:
            seq = getInternalVersionString( versionString );
            break;   

         case VersionFormatEnum._NE:
            try
            {
               seq = getNeVersionString( versionString );
            }
            catch ( IllegalArgumentException ex )
            {
               printException( v, versionString );
               throw ex;
            }
            break;   

         case VersionFormatEnum._ELEJAR:
            try
            {
               seq = getEleVersionString( versionString );
            }
            catch (IllegalArgumentException ex )
            {
               printException( v, versionString );
               throw ex;
            }
            break;   

         case VersionFormatEnum._ELEJAR_CACHING_PROPERTY:
            try
            {
               seq = getCachingVersionString( versionString );
            }
            catch ( IllegalArgumentException ex )
            {
               printException( v, versionString );
               throw ex;
            }
            break;   

         case VersionFormatEnum._ELE_MULTI_CLASSPATH_PROPERTY:
            try
            {
               seq = getClassPathVersionString( versionString );
            }
            catch ( IllegalArgumentException ex )
            {
               printException( v, versionString );
               throw ex;
            }
            break;   

         case VersionFormatEnum._DOTTED:
            try
            {
               seq = getDottedVersionString( versionString );
            }
            catch ( IllegalArgumentException ex )
            {
               printException( v, versionString );
               throw ex;
            }
            break;   

         case VersionFormatEnum._FULL_VERSION:
            try
            {
               seq = getFullVersionString( versionString );
            }
            catch ( IllegalArgumentException ex )
            {
               printException( v, versionString );
               throw ex;
            }
            break;   

         // A manifest full version is read exactly like an NE version.
         case VersionFormatEnum._MANIFEST_FULL_VERSION:
            try
            {
               seq = getNeVersionString( versionString );
            }
            catch ( IllegalArgumentException ex )
            {
               printException( v, versionString );
               throw ex;
            }
            break;   

         case VersionFormatEnum._FILE_NAME:
            seq = getFileNameVersionString( versionString );
            break;   

         default:
            break;   
      } // switch 

      if ( db.on() )
         db.println( "parseIntoString: seq=" + seq );

      if ( seq == null || seq.length() == 0 ) 
         return seq;

      if ( seq != null && seq.length() != 0 )
      {
         // Non-empty results become exactly six characters: "0920" pads to "092000", and "0105081"
         // is cut to "010508".
         if ( seq.length() > 6 )
            seq = seq.substring( 0, 6 );
         else if ( seq.length() < 6 )
            while ( seq.length() < 6 ) 
               seq += "0";

         if ( db.on() )
            db.println( "parseIntoString: after trim/pad, seq=" + seq );
      }
   
      return seq;
   }
   
   /**
    * Appends a '0' if ver is only one character.
    * Assumes ver is not null
    */
   private static String getInternalVersionString( String ver )
   {
      String retVal = ver;
      // Only a single character is widened: "9" gives "09", while "1.2.6" stays as is.
      if ( retVal.length() == 1 )
         retVal = "0" + retVal;
      
      return retVal;
   }

   /**
    * Determines the NE's version when given a full NE version such as
    * 01.05.08-SP1
    */
   private static String getNeVersionString( String ver ) throws IllegalArgumentException
   {
      int verLength = ver == null ? 0 : ver.length();
      
      int sp = ver == null ? -1 : ver.indexOf( "-" );
      if ( sp < 0 )
         sp = verLength;

      // The part before '-' may hold at most 8 characters, as in "01.05.08"; a null string fails
      // the same way.
      if ( sp > 8 || ver == null ) 
      {
         throw new IllegalArgumentException(
               "The NE's full version string of '" + ver  + "' is null or contains too many characters." );
      }

      // Remove things like the '-SP1' part
      ver = ver.substring( 0, sp );

      // Every dot goes: "01.05.08-SP1" gives "0105.08" and then "010508".
      return( getDottedVersionString( ver ).replace( ".", "" ) );
   }
   
   /**
    * Given a version string that is part of a jar's file name, extract the version string.
    * 
    * @param ver version string as found in a jar file name.
    * @return the Dotted version string.
    * @throws IllegalArgumentException
    */
   private static String getFileNameVersionString( String ver ) throws IllegalArgumentException
   {
      int underscorePos = ver.lastIndexOf( '_' );
      int dotJarPos = ver.lastIndexOf( ".jar" );
      if ( dotJarPos < 0 )
         dotJarPos = ver.lastIndexOf( ".JAR" );
      
      // No underscore means the name carries no version: null, which parseIntoString returns
      // unpadded.
      if ( underscorePos < 0 )
         return null;

      // ".jar" (or ".JAR") must end the name and follow the underscore, and the underscore may not
      // be first.
      if ( underscorePos <= 0 || dotJarPos <= underscorePos || dotJarPos != ver.length() - 4 )
         throw new IllegalArgumentException();

      ver = ver.substring( underscorePos + 1, ver.length() - 4 );

      // Two characters then a dot, as in "x_09.20.jar", is read as dotted, giving "0920"; anything
      // else, such as "x_9.jar", gives "09".
      if ( ver.length() > 2 && ver.charAt( 2 ) == '.' )
         return getDottedVersionString( ver );
      else
         return getInternalVersionString( ver );
   }

   /**
    * Determines the ELE jar file's version when given an uri like this: .../ELE/ELE_1.2.6.jar
    */
   private static String getEleVersionString( String ver ) throws IllegalArgumentException
   {
      int underscorePos = ver.lastIndexOf( '_' );
      // The text must itself start with "ELE" and end in ".jar"; the version after the last '_'
      // keeps its dots.
      if ( underscorePos <= 0 || !ver.startsWith( "ELE" ) || !ver.endsWith( ".jar" ) )
         throw new IllegalArgumentException();

      ver = ver.substring( underscorePos + 1, ver.length() - 4 );

      return getInternalVersionString( ver );
   }

   /**
    * Determines the ELE jar file's version when given a caching directory Uri like this: .../ctc.launcher.ctc-jar-ele-1.2.6
    */
   private static String getCachingVersionString( String ver ) throws IllegalArgumentException
   {
      int prefixIndex = ver.lastIndexOf( '-' );
      // The prefix contains '-' itself, so the version is taken after the last one:
      // "ctc.launcher.ctc-jar-ele-09.20" gives "0920".
      if ( prefixIndex <= 0 || !ver.startsWith( "ctc.launcher.ctc-jar-ele" ) )
         throw new IllegalArgumentException();

      return getDottedVersionString( ver.substring( prefixIndex + 1, ver.length() ));
   }

   /**
    * Determines the ELE jar file's version when given a classpath URL unit like this: ctc.clurlELE-1.2.6
    */
   private static String getClassPathVersionString( String ver ) throws IllegalArgumentException
   {
      int prefixIndex = ver.lastIndexOf( '-' );
      if ( prefixIndex <= 0 || !ver.startsWith( "ctc.clurlELE" ) )
         throw new IllegalArgumentException();

      return getDottedVersionString( ver.substring( prefixIndex + 1, ver.length() ));

   }

   /**
    * Determines the ELE jar file's version when given a dotted ELE jar version: 01.02.06
    */
   private static String getDottedVersionString( String ver ) throws IllegalArgumentException
   {
      // Only the dot at index 2 is removed: "09.20" gives "0920" and "01.02.06" gives "0102.06",
      // while "1.2.6" fails.
      if ( ver.length() < 3 || ver.charAt( 2 ) != '.' )
         throw new IllegalArgumentException( 
               "A period was expected in the second position of the string '" + ver + "'." );
      
      return( ver.substring( 0, 2 ) + ver.substring( 3, ver.length() ) );
   }


   /**
    * Returns the current NG release and patch level portion of a full version string. Note that
    * we only care about the current version that could be in the directory structure as a single
    * entity. So, if there are multiple NG versions together, we just copy the first one.
    *    
    * Example: For the SP7PR1 string: "3.5.4-SP7PR1 (build: 30-NOV-2005)", returns "3.5.4-SP7PR1"
    * Example: For "3.3.3-SP1 (build: XXXXXXX, 3.5.4-SP7PR1 (build: 30-NOV-2005)", returns "3.3.3-SP1"
   */
    private static String getFullVersionString(String fullVersionNumber) throws IllegalArgumentException
   {
      int build = fullVersionNumber.indexOf('(');
      // '(' must exist and must not be the first character.
      if ( build < 1 )
         throw new IllegalArgumentException( "No build part in the full version string '" + fullVersionNumber + "'." );

      // Drops the character just before '(' along with the build part, then trims.
      return fullVersionNumber.substring( 0, build - 1 ).trim();
   }
   
   private static void printException( int value, String versionString ) 
   {
      if ( db.on() )
         db.println( "Invalid version format: (" + value + ", " + versionString + ")" );
   }

   private static final KDebug db = new KDebug( "VersionFormatFactory" );
}
