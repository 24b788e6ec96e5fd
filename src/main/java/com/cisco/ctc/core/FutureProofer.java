package com.cisco.ctc.core;

import sellatix.util.ExecArgs;
import sellatix.version.NgrpFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.jar.Manifest;

/**
 * This launcher version's IFutureProofer, a singleton reached through instance().
 */
public class FutureProofer implements IFutureProofer
{
   public static IFutureProofer instance()
   {
      return instance;
   }
   
   private FutureProofer()
   {
   }
   
   /**
    * Returns null for every target version; null means no upgrade is refused.
    */
   public String isCoreSoftwareUpgradePossible(Comparable targetVer)
   {
      // everything is possible for now.
      return null; 
   }
   
   public IJreReqs getJreReqs()
   {
      return JreReqs.CURRENT;
   }
   
   public ArrayList ctcExecArgs(ArrayList args, String serverName,
         Properties javaProperties, IFutureProofer proofer) throws java.io.IOException
   {
      return new ExecArgs().execArgs( args, serverName, false, javaProperties, proofer );
   }
   
   /**
    * Creates a class loader, without a parent, for the given directory.
    * @param baseCoreDir
    * @return
    * @throws java.io.IOException
    */
   private static URLClassLoader getDummyCl(String baseCoreDir) throws java.io.IOException
   {
      File BaseCoreDir = new File( baseCoreDir );
      // For an existing directory, toURI ends the URL with '/', which URLClassLoader needs to
      // treat it as a directory rather than a jar. The canonical form resolves ".." and links
      // first.
      URL url = BaseCoreDir.getCanonicalFile().toURI().toURL();
      return new URLClassLoader( new URL[] {url}, null );
   }   

   /**
    * Reads JreReqs.CURRENT as loaded from the given directory, not this loader's copy.
    */
   private Object getJreReqsSingleton(String baseCoreDir)
      throws MalformedURLException, ClassNotFoundException, 
      NoSuchFieldException, IllegalAccessException, IOException     
   {
      URLClassLoader dummyCl = getDummyCl(baseCoreDir); 
      return BaseCoreReflectionUtil.getStaticFieldValue( dummyCl, "sellatix.version.JreReqs", "CURRENT" );
   }
   
	public String getDownloadAreaPreferenceName(String suffix)
   {
   	return DownloadAreaConstants.getDownloadAreaPreferenceName(suffix);
   }

	public String getLauncherPath(String downloadAreaName)
   {
   	return DownloadAreaConstants.getLauncherPath(downloadAreaName);
   }
   
   /**
	 * Return the URI of the URL to get the CTC core file list.
	 * @return the URI of the URL to get the CTC core file list
	 */
	public String getCtcCoreFileListUri()
	{
		// Relative URI requested from the server for the core file list.
		return "getCtcFiles";
	}

	/**
	 * Parses the given input stream as the CTC core file list, assumed to be relative
	 * to the given root directory.
	 * @param rootDirectory the root directory of the given input stream's data
	 * @param inputStream the input stream of the file list data
	 * @return the download items contained within the given input stream
	 * @throws java.io.IOException if there was an error reading from the input stream
	 * @see IDownloadItem
	 */
	public IDownloadItem[] readCtcCoreFileList(File rootDirectory, InputStream inputStream)
		throws java.io.IOException
	{
		return BaseDownloadItem.readDownloadItems(rootDirectory, inputStream);
	}

	/**
	 * Write the given download items out to the given output stream.
	 * @param downloadItems the download items to write
	 * @param outputStream the output stream to write to
	 * @throws java.io.IOException if there is a problem writing to the output stream
	 * @see IDownloadItem
	 */
	public void writeCtcCoreFileList(IDownloadItem[] downloadItems, OutputStream outputStream)
		throws java.io.IOException
	{
		BaseDownloadItem.writeDownloadItems(downloadItems, outputStream);
	}

	public INgrp getNgrp(Manifest ngrpManifest, String ngrpText)
			throws CoreException
	{
		return NgrpFactory.createNgrp(ngrpManifest, ngrpText);
	}
   
   /**
    * Not supported by this version; always throws IllegalStateException.
    */
   public void writeFile(File theFile, String realXmlData) throws IOException
   {
      // Not supported in this direction.
      throw new IllegalStateException( "you cannot call from past->future this method" );
   }

   /**
    * Returns the parameter count of the one public instance method with this name, or -1 when
    * there is none or when it is overloaded.
    */
   private static int checkMethod( String methodName )
   {
	 //   collect the methods
      Method[] methods = BaseCoreReflectionUtil.getPublicInstanceMethods
         ( ME, methodName );
      if ( methods.length > 1 )
      {
         // too many methods
         return -1;
      }
      
      if ( methods.length == 0 )
     	 // no method found...   this would not be good
         return -1;
      
      Class[] argTypes = methods[ 0 ].getParameterTypes();
      return argTypes.length;
   }
   private static final int MAX_NUM_STRING_ARG_TYPES = 6;
   /**
    * StringArgTypes[n] holds n String.class entries for n from 0 to 6, so StringArgTypes[2] is
    * {String, String}. MAX_NUM_STRING_ARG_TYPES is a compile-time constant, so it is already set
    * when these methods run.
    */
   private static final Class[][] StringArgTypes
   = FutureProofer.initStringArgTypes();
   private static Class[][] initStringArgTypes()
   {
      Class[][] aret = new Class[ MAX_NUM_STRING_ARG_TYPES + 1 ][];
      for ( int i = 0; i <= MAX_NUM_STRING_ARG_TYPES; i++ )
         aret[ i ] = FutureProofer.initStringArgType( i );
      return aret;
   }

   private static Class[] initStringArgType( int count )
   {
      Class[] aret = new Class[ count ];
      for ( int i = 0; i < count; i++ )
         aret[ i ] = String.class;
      return aret;
   }
 
   /**
    * Static fields initialize in textual order: ME and the fields below are still unset while this
    * constructor runs, so the constructor must not use them.
    */
   static private FutureProofer instance = new FutureProofer();
   
   private static final Class ME = FutureProofer.class;
      
   
   private static final String CTC = "ctc";
  
   private static final String _FUTURE_PROOFER = "futureproofer";
   private static final String _FUTURE_PROOFER_DB =
      _FUTURE_PROOFER + ".db";
   /**
    * Yields "ctc.futureproofer.db"; the two names below follow the same pattern, e.g.
    * "ctc.futureproofer.waitatexit".
    */
   private static final String FUTURE_PROOFER_DB =
      CTC + "." + _FUTURE_PROOFER_DB;
   private static File defaultFile = null;
   private static final String _FUTURE_PROOFER_WAIT_AT_EXIT =
      _FUTURE_PROOFER + ".waitatexit";
   private static final String FUTURE_PROOFER_WAIT_AT_EXIT =
      CTC + "." + _FUTURE_PROOFER_WAIT_AT_EXIT;
   private static boolean waitAtExit = false;
   private static final String _FUTURE_PROOFER_DUMMY_EXCEPTION =
      _FUTURE_PROOFER + ".dummyexception";
   private static final String FUTURE_PROOFER_DUMMY_EXCEPTION =
      CTC + "." + _FUTURE_PROOFER_DUMMY_EXCEPTION;
   private static boolean doDummyException = false;
}
