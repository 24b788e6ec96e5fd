/*
 * Loads an IFutureProofer implementation from the file at the launcher path through a class loader
 * of its own, then forwards most interface calls to that loaded service. The ctcExecArgs overloads
 * chain downward, each one filling in a default, until the four-argument version adds environment
 * variables to the properties and delegates. writeFile is done locally as a privileged file write.
 * The loader lives as long as this object, so call dispose only once the delegate is no longer
 * used.
 */
package com.cisco.ctc.core;

import sellatix.util.DisposableURLClassLoader;
import sellatix.util.ExecArgs;
import sellatix.util.KDebug;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Properties;
import java.util.jar.Manifest;

//--------------------------------------------------------------------------------
// start class definition
//--------------------------------------------------------------------------------

public class ClientFutureProofer
         implements IFutureProofer
{

    /**
     * Passed to the constructor, and also used as the deletePaths default by the single-argument
     * ctcExecArgs.
     */
    private final String launcherPath;
    /**
     * Owned by this object: it is closed if the constructor fails and released by dispose.
     */
    private final DisposableURLClassLoader cl;
    /**
     * Loaded from cl, so its classes depend on that loader staying open.
     */
    private final IFutureProofer fpService;
    
    public ClientFutureProofer(String launcherPath)
            throws IOException, ClassNotFoundException, InstantiationException, InvocationTargetException
    {
        this.launcherPath = launcherPath;
        cl = getDummyCl(launcherPath);
        try
        {
            // If the lookup fails, no instance is returned, so the loader is closed here before
            // the exception is rethrown unchanged.
            fpService = BaseCoreReflectionUtil.getFutureProofer(cl);
        }
        catch (Exception e)
        {
            cl.close();
            throw e;
        }
    }

    private static DisposableURLClassLoader getDummyCl(String path)
        throws IOException
    {
        File f = new File(path);
        // The canonical path makes the URL absolute, so a relative path such as "lib/x.jar"
        // resolves against the working directory at this moment.
        URL u = new URL("file", "", f.getCanonicalPath());
        // The loader is built with a single URL and a null parent.
        return new DisposableURLClassLoader(new URL[] {u} , null);
    }

    public String getLauncherPath()
    {
        return launcherPath;
    }

    // implementation of IFutureProofer method
    public String isCoreSoftwareUpgradePossible(Comparable cmp)
    {
        return fpService.isCoreSoftwareUpgradePossible(cmp);
    }

    // implementation of IFutureProofer method
    public IJreReqs getJreReqs()
    {
        return fpService.getJreReqs();
    }


    // implementation of IFutureProofer method
    public ArrayList ctcExecArgs(ArrayList prevArgs,
            String deletePaths,
            Properties props,
            IFutureProofer futureProofer) throws IOException
    {
        // Adds to the caller's Properties object in place before delegating.
        ExecArgs.addPertinentEnvVariables(props);
        return fpService.ctcExecArgs(prevArgs, deletePaths, props, futureProofer);
    }

    // implementation of IFutureProofer method
    public ArrayList ctcExecArgs(ArrayList prevArgs, String deletePaths, Properties props) throws IOException
    {
        // Passes this wrapper as the future proofer argument.
        return ctcExecArgs(prevArgs, deletePaths, props, this);
    }
    
    // implementation of IFutureProofer method
    public ArrayList ctcExecArgs(ArrayList prevArgs, String deletePaths) throws IOException
    {
        // System.getProperties returns the live system properties, so the step above adds
        // environment variables to them.
        return ctcExecArgs(prevArgs, deletePaths, System.getProperties());
    }

    // implementation of IFutureProofer method
    public ArrayList ctcExecArgs(ArrayList prevArgs) throws IOException
    {
        // The launcher path given at construction doubles as deletePaths.
        return ctcExecArgs(prevArgs, getLauncherPath());
    }

    // implementation of IFutureProofer method
    public String getDownloadAreaPreferenceName(String s)
    {
        return fpService.getDownloadAreaPreferenceName(s);
    }

    // implementation of IFutureProofer method
    public String getLauncherPath(String programName)
    {
        return fpService.getLauncherPath(programName);
    }

    // implementation of IFutureProofer method
    public String getCtcCoreFileListUri()
    {
        return fpService.getCtcCoreFileListUri();
    }

    // implementation of IFutureProofer method
    public IDownloadItem[] readCtcCoreFileList(File tmpDir, InputStream in) throws IOException
    {
        return fpService.readCtcCoreFileList(tmpDir, in);
    }

    // implementation of IFutureProofer method
    public void writeCtcCoreFileList(IDownloadItem[] items, OutputStream out) throws IOException
    {
        fpService.writeCtcCoreFileList(items, out);
    }
    
    // implementation of IFutureProofer method
    public INgrp getNgrp(Manifest manifest, String releaseCookie) throws CoreException
    {
        return fpService.getNgrp(manifest, releaseCookie);
    }
    
    // implementation of IFutureProofer method
    public void writeFile(final File file, final String contents) throws IOException
    {
        try
        {
            // The write runs under doPrivileged, so only exceptions thrown inside run come back
            // wrapped in PrivilegedActionException.
            AccessController.doPrivileged( new PrivilegedExceptionAction()
            {
                public Object run() throws IOException
                {
                    FileWriter fw = null;
                    try
                    {
                        fw = new FileWriter(file);
                        fw.write(contents);
                        fw.flush();
                    }
                    finally
                    {
                        // An error on close is ignored, so the outcome of write and flush decides
                        // whether the call fails.
                        if(fw != null)
                            try {fw.close(); } catch (IOException ex) {}
                    }
                    return null;
                }
            } );
        }
        catch (PrivilegedActionException ex)
        {
            // Unwraps the cause so that callers see the original IOException or RuntimeException
            // rather than the wrapper.
            Throwable cause = ex.getCause();
            if( cause instanceof IOException)
                throw (IOException) cause;
            if( cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            // Any other checked cause is wrapped, because this method declares only IOException.
            throw new RuntimeException( cause);
        }
    }
    
    public void dispose() throws NoSuchFieldException,IllegalAccessException
    {
        // Releases the loader; calls that delegate to fpService should not be made after this.
        cl.dispose();
    }
    
    //--------------------------------------------------------------------------------
    // start class data
    //--------------------------------------------------------------------------------

    private static final KDebug db = new KDebug("ClientFutureProofer");

}
