package com.cisco.ctc.core.cache;

import sellatix.util.IDebugDiag;
import sellatix.util.KDebug;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.ClientFutureProofer;
import com.cisco.ctc.core.CoreConstants;
import com.cisco.ctc.core.CoreException;
import com.cisco.ctc.core.CoreVersionUtil;
import com.cisco.ctc.core.CtcBootstrapJar;
import com.cisco.ctc.core.FileNotWriteableException;
import com.cisco.ctc.core.ICoreVersionUtil;
import com.cisco.ctc.core.IFutureProofer;
import com.cisco.ctc.core.INgrp;
import com.cisco.ctc.core.NETypeEnum;
import com.cisco.ctc.core.NameVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Observable;
import java.util.jar.JarFile;

/**
 * Utility used to keep the jar cache contents coherent.
 * Maintains lists of cached jars in the map indexed by bootstrap jar.
 */
public class CacheManager
extends Observable
implements ICacheManager
{
	/**
	 * The singleton instance of the class.
	 * (this implementation of the CacheManager is a singleton)
	 */
	private static final CacheManager instance = new CacheManager();
	/**
	 * Accepts names ending ".jar" in any case, and names starting "cache.", so the clean-up marker
	 * is listed too.
	 */
	private static final JarFileFilter JAR_FILTER = new JarFileFilter();
	/**
	 * Left in the write directory when deleteCache could not remove everything; the next refresh
	 * that finds it retries the clean-up.
	 */
	private static final String CLEAN_ME_FILE = "cache.cleanme";

	private static final ICoreVersionUtil cvu = CoreVersionUtil.instance();

	/**
	 * NGRP of each core bootstrap jar, keyed by cached file path
	 */
	private HashMap<String, INgrp> ngrpMap;

	/** internal debug utility */
	private CmDebug db;

	/**
	 * Cache directories (canonical paths) and their last modification dates.
	 */
	private String[] originalCacheDirList;
	/**
	 * Parallel to originalCacheDirList; doesNeedRefresh compares against them.
	 */
	private long[] originalLastModDates;

	/**
	 * Where to write new jar files in the cache, and its index in the directory list
	 */
	private String writeDir;
	private int storeDirIndex;

	/**
	 * Complete list of all CtcCachedFiles: bootstrap, external, invalid, etc
	 */
	private LinkedList<CtcCachedFile> allCachedFiles;

	/**
	 * Map of valid bootstrap jar files keyed by CtcBootstrapJar.
	 */
	private HashMap<CtcBootstrapJar, CtcCachedFile> bjarMap;

	/**
	 * Map of external (non-bootstrap) jars keyed by file name without
	 * extension.
	 */
	private HashMap<String, CtcCachedFile> externalMap;

	/**
	 * Guards the maps, the list and the directory fields. Observers are notified outside it.
	 */
	private Object maplock;

	private static boolean refreshedOnce = false;

	/**
	 * CacheManager is a singleton, private constructor cannot be instantiated.
	 */
	private CacheManager()
	{
		super();
		maplock = new Object();
		ngrpMap = new HashMap<String, INgrp>();
		db = new CmDebug();
		allCachedFiles = new LinkedList<CtcCachedFile> ();
		bjarMap = new HashMap<CtcBootstrapJar, CtcCachedFile> ();
		externalMap = new HashMap<String, CtcCachedFile> ();
	}

	/**
	 * {@inheritDoc}
	 */
	public void refresh(String[] cacheDirList)
	throws IOException
	{
		// New jars go to the first directory.
		refresh(cacheDirList, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public void refresh(String[] cacheDirList, int storeDirIndex)
	throws IOException
	{
		// At least one directory is required, and the store index must lie within the list.
		if (cacheDirList == null || cacheDirList.length == 0)
			throw new IOException ("The cache directory list is empty.");

		if (storeDirIndex < 0 || storeDirIndex >= cacheDirList.length)
			throw new IOException ("Write directory index: "+storeDirIndex
					+ " is out of bounds");

		if (db.on())
		{
			db.println("Directories passed are:");
			for (String d: cacheDirList)
			{
				db.println("   "+d);
			}
		}

		// Times are taken before listing, so a change made during the scan makes doesNeedRefresh
		// report true.
		long[] lastModDates = new long[cacheDirList.length];
		// verify all cache directories exist
		// also, we are using the canonical path as our key, this accounts for
		// traversal cases such as ../ etc, these will be consolidated so we can
		// ensure that core clashes are handled properly
		for (int i = 0; i < cacheDirList.length; i++)
		{
			String d = cacheDirList[i];
			File f = new File(d);
			if (!f.exists())
			{
				throw new IOException ("The cache directory " + d
						+ " does not exist.");
			}
			lastModDates[i] = f.lastModified();
			if (f.isFile())
				throw new IOException (d + " is not a directory."); 
			// Rewrites the caller's array in place, which is then kept as originalCacheDirList.
			// "a/../cache" and "cache" both become the same canonical path.
			cacheDirList[i] = f.getCanonicalPath();
		}

		boolean needToClean = false;
		File cleanMe = null;
		synchronized (maplock)
		{
    		// Readers take maplock, so they wait for the whole rebuild and never see half-filled
    		// maps.
    		refreshedOnce = true;
    		// we want to make sure we don't keep any previous entries
    		ngrpMap.clear();
    		allCachedFiles.clear();
    		externalMap.clear();
    		bjarMap.clear();
    
    		originalCacheDirList = cacheDirList;
    		originalLastModDates = lastModDates;
    		writeDir = originalCacheDirList[storeDirIndex];
    		this.storeDirIndex = storeDirIndex;
    
    		for (String dn : cacheDirList)
    		{
    			File d = new File(dn);
    			String[] jars = d.list(JAR_FILTER);
    			if (db.on())
    			{
    				db.println("Jar files found in " + d + " (" + jars.length
    						+ "):");
    				for (String j : jars)
    					db.println(j);
    			}
    			for (String jarName : jars)
    			{
                    // The marker is honoured only when downloading is permitted; only the first
                    // one found is kept.
                    if (CoreConstants.isDownloadingPermitted)
                        {
                        if (!needToClean) {
                                if (jarName.equals(CLEAN_ME_FILE)) {
                                    needToClean = true;
                                    cleanMe = new File (d, jarName);
                                }
                        }
                        }
    				try
                    {
        				CtcCachedFile c = check(dn, jarName);
        				if (c.state == CtcCachedFile.State.EXTERNAL)
        				{
            				// The filter guarantees a '.' in each name, so p is never -1.
            				// "foo_1.2.jar" is keyed as "foo_1.2".
            				int p = jarName.lastIndexOf('.');
            				String nm = jarName.substring(0, p);
            				// Directories earlier in the list win; a later duplicate is marked
            				// ECLIPSED and kept only in allCachedFiles.
            				if (externalMap.containsKey(nm))
            				{
            					db.warning("warning: duplicate external "
            							+ "jar for the "
            							+ externalMap.get(nm).file
            							+ " (file eclipsed was: "
            							+ c.file + ")");
            					c.state = CtcCachedFile.State.ECLIPSED;
            				}
            				else
            					externalMap.put(nm, c);
        				}
        				else
        				{
            				// Bootstrap keys match by layer, NE type and version order, so a later
            				// jar naming the same version is eclipsed.
            				if (bjarMap.containsKey(c.bootstrapJar))
            				{
            					db.warning("warning: duplicate "
            							+ "bootstrap cache jar "
            							+ "for the "
            							+ c.bootstrapJar.getClEnum()
            							+ " Classloader is: "
            							+ bjarMap.get(c.bootstrapJar).file
            							+ " (file eclipsed was: "
            							+ c.file + ")");
            					c.state = CtcCachedFile.State.ECLIPSED;
            				}
            				// Only VALID jars enter bjarMap; INVALID and ECLIPSED ones are logged
            				// and stay only in the list.
            				if (c.state == CtcCachedFile.State.VALID)
            					bjarMap.put(c.bootstrapJar, c);
            				else
    							db.severe(c.state.toString() + ":"
            							+ c.getPath());
        				}
        				// Every file, whatever its state, is listed so that deleteCache can remove
        				// it.
        				allCachedFiles.addLast(c);
                    }
                    catch (RuntimeException ex)
                    {
                        db.println("error encountered on cache dir jar: "+jarName);
                        db.printStackTrace(ex);
                        // The refresh stops here with the maps partly filled and no observer
                        // notified.
                        throw ex;
                    }
    			}
    		}
		}	//	maplock

		// Runs after maplock is released, so observers are called without it.
		setChanged();
		notifyObservers();

		if (db.isFinestEnabled())
		    db.dumpDiag();
		// we want to attempt to clean the cache if we can, this file would be present only if
		// a previous request to clean and restart did not go through as expected
		if (needToClean)
		    {
		    db.println("Startup cache cleanup running");
		    // deleteCache clears only the write directory. The marker may sit in any listed
		    // directory and is removed only when every deletion succeeded.
		    if (!deleteCache())
		        {
		        db.println("Startup cache cleanup was not successful");
		        db.println("Check for a rogue CTC/java process holding onto 1/more of the cached jar files");
		        }
		    else
		        cleanMe.delete();
		    try {
		        // Preferences are stored whether or not the clean-up succeeded.
		        CoreConstants.prefs.store();
		        } catch (IOException iex) {db.printStackTrace(iex);}
		    }  // needtoclean
	}

	/**
	 * {@inheritDoc}
	 */
	public void refresh()
	throws IOException
	{
		// Before any refresh(String[]) the list is null, and the IOException for an empty list is
		// thrown.
		refresh(originalCacheDirList, storeDirIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean doesNeedRefresh()
	throws IOException
	{
		boolean ret = false;
		synchronized (maplock)
		{
    		// Must follow a refresh; the lists are null until then.
    		for (int i = 0; i < originalCacheDirList.length && !ret; i++)
    		{
    			String d = originalCacheDirList[i];
    			File f = new File(d);
    			// lastModified is 0 for a missing directory, so a removed directory counts as
    			// changed.
    			ret = originalLastModDates[i] != f.lastModified();
    		}
		}
		return ret;
	}

	/**
	 * Checks the jar file to see whether it is either one of our bootstrap
	 * jars (with a valid manifest) or if it is an external jar (such as the MD
	 * jars).
	 * @param path path to the cache store
	 * @param file name of the jar file in the cache store
	 * @return created <code>CtcCachedFile</code>
	 */
	private CtcCachedFile check(String path, String file)
	{
		File f = new File(path, file);
		if (db.on())
			db.println("Checking "+f);
		INgrp ngrp = null;
		CtcCachedFile.State state = CtcCachedFile.State.INVALID;
		CtcBootstrapJar bj = cvu.parseBootstrapJarName(file);
		if (bj == null)
		{
			// not a bootstrap jar name: record it as a plain cached file
			return new CtcCachedFile(f);
		}
		ClassLoaderEnum cl = bj.getClEnum();
		try
        {
            URL u = f.toURI().toURL();
            // non-core class loaders are looked up as IF
            ClassLoaderEnum clXref = cl.isCore ? cl : ClassLoaderEnum.IF;
            ngrp = cvu.getNgrp(u, clXref);
        }
        catch (MalformedURLException e)
        {
            db.printStackTrace(e);
        }
        catch (java.lang.UnsupportedClassVersionError cve) {
            if (db.on())
                db.printStackTrace(cve);
        }
        // fall back to reading the NGRP from the manifest for the system loader
        if (ngrp == null && cl.equals(ClassLoaderEnum.SYSTEM))
        {
            JarFile jf = null;
            try
            {
                String path2 = f.getCanonicalPath();
                IFutureProofer pf = new ClientFutureProofer(path2);
                jf = new JarFile(f);
                ngrp = pf.getNgrp(jf.getManifest(), path2);
            }
            catch (ClassNotFoundException e)
            {
                if (db.on())
                    db.printStackTrace(e);
            }
            catch (InstantiationException e)
            {
                if (db.on())
                    db.printStackTrace(e);
            }
            catch (InvocationTargetException e)
            {
                if (db.on())
                    db.printStackTrace(e);
            }
            catch (IOException e)
            {
                if (db.on())
                    db.printStackTrace(e);
            }
            catch (CoreException e)
            {
                if (db.on())
                    db.printStackTrace(e);
            }
            finally
            {
                // The jar is closed whatever happened; a failed close is ignored.
                if (jf != null)
                    try
                    {
                        jf.close();
                    }
                    catch (IOException e) {
                        // not much we can do here
                    }
            }
        }   // null one
		boolean isCore = false;
		if (ngrp != null && !ngrp.isEmpty())
		{
			Comparable c = ngrp.getManifestVersionOrdinal();
			if (c == null)
				db.println("Comparable(VO) missing in the manifest:" + f );
			else
				if (bj.getVersion() == null)
				{
					bj.setVersion(c);
					state = CtcCachedFile.State.VALID;
				}
				else
					if (c.compareTo(bj.getVersion()) == 0)
						state = CtcCachedFile.State.VALID;
			// Set whenever a non-empty NGRP was read, valid or not, so ngrpMap also holds invalid
			// core jars.
			if (cl.isCore)
				isCore = true;
		}
		else
			db.println("NGRP missing in the manifest:" + f );
		CtcCachedFile c = new CtcCachedFile(f, state, bj);
		// remember the NGRP of core jars
		if (isCore)
			ngrpMap.put(c.getPath(), ngrp);
		return c;
	}

	/**
	 * {@inheritDoc}
	 */
	public CtcCachedFile store(File f, NETypeEnum net, ClassLoaderEnum cl,
			Comparable ordinal, boolean deleteSrc)
	throws IOException
	{
		// A null NE type becomes NE_DONT_CARE.
		return store(f, new CtcBootstrapJar(cl, net, ordinal), deleteSrc);
	}

	/**
	 * {@inheritDoc}
	 */
	public CtcCachedFile store(File f, CtcBootstrapJar cbj, boolean deleteSrc)
	throws IOException
	{
    	CtcCachedFile ccf;
    	synchronized (maplock)
    	{
        	// When the key is already cached, the existing entry is returned and the new file is
        	// dropped, deleted only if deleteSrc.
        	ccf = bjarMap.get(cbj);
        	if (ccf == null)
        	{
            	// Moved before the maps change, so a failed move leaves them untouched. The target
            	// is cbj.toString() plus ".jar" in writeDir.
            	f = move(f, cbj.toString(), deleteSrc);
            	ccf = new CtcCachedFile(f, CtcCachedFile.State.VALID, cbj);
            	bjarMap.put(cbj, ccf);
            	// Stored entries go to the front; scanned ones were appended at the back.
            	allCachedFiles.addFirst(ccf);
            	setChanged();
        	}
        	else
        	{
        		if (deleteSrc)
        			f.delete();
        		if (db.on())
        			db.println("Store bootstrap jar already in cache. File " +
        					"deleted:"+f.toString());
        	}
    	}	//	maplock

		if (db.on())
			db.println("Store bootstrap jar " + cbj + " cached file=" + ccf);
		// Observable notifies only if setChanged ran, so a store that found an existing entry
		// notifies no one.
		notifyObservers();
		return ccf;
	}
	
	public CtcCachedFile store(File srcFile, CtcBootstrapJar bootstrapJar)
		throws IOException
	{
		// This form always removes the source.
		return store(srcFile, bootstrapJar, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public CtcCachedFile store(File f, NameVersion nv)
	throws IOException
	{
    	// Stored under "name_version" and replaces a plain "name" entry, e.g. "foo_1.2" replacing
    	// "foo".
    	return store(f, nv.toString(), nv.name);
	}

	/**
	 * {@inheritDoc}
	 */
	public CtcCachedFile store(File f, String name)
	throws IOException
	{
		return store(f, name, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public CtcCachedFile store(File f, String name, String name2)
	throws IOException
	{
	    CtcCachedFile ccf;
	    synchronized (maplock)
	    {
    	    // name2 is an older key to replace; its entry leaves the maps, but its file is kept.
    	    // With a null f, that file is moved under the new name: store(null, "foo_1.2", "foo")
    	    // renames foo.jar to foo_1.2.jar.
    	    if (name2 != null && !name2.equals(name))
    	    {
    	        // we should assume user is trying to eclipse an existing entry
                CtcCachedFile eclipsedCcf = externalMap.get(name2);
                if (eclipsedCcf != null)
                {
                    // proactively delete this ccf
                    _delete(eclipsedCcf);
                    if (f == null)
                    {
                        f = eclipsedCcf.file;
                    }
                }
    	    }
            // A null file with nothing to take over stores nothing.
            if (f == null) {
                return null;
            }
            ccf = externalMap.get(name);
            if (ccf == null) {
                f = move(f, name, true);
                ccf = new CtcCachedFile(f);
                externalMap.put(name, ccf);
                allCachedFiles.addFirst(ccf);
                setChanged();
            } else {
                    // The existing entry is kept; the new file is deleted, or deleted at exit when
                    // that fails.
                    if (!f.delete())
                        f.deleteOnExit();
                if (db.on())
                    db.println("Store external jar name already in cache. File "
                            + "deleted:" + f.toString());
            }
	    }   // mutex

		if (db.on())
			db.println("Store external jar name " + name + " cached file="
					+ ccf);
		notifyObservers();
		return ccf;
	}

	/**
	 * Moves the file to the cache store. This serf relies on the correctness
	 * of the given parameters and does not do any extra processing.
	 * 
	 * @param f file to be stored in the cache
	 * @param name cache key that is also used in the file name for the
	 * destination
	 * @return newly created file in the cache
	 * @throws IOException if unalbe to move
	 */
	private File move(File f, String name, boolean deleteOriginal)
			throws IOException
	{
        // The source must exist.
        if (!f.exists())
            throw new FileNotFoundException(f.toString());

		File ret = new File(writeDir, name + ".jar");
        // File.equals compares paths: a file already at its target is left as is.
        if (f.equals(ret)) {
            return ret;
        }
        // The old target is removed first; renameTo onto an existing file fails on some platforms.
        if (ret.exists())
            ret.delete();
        boolean done = false;
        if (deleteOriginal) {
            // Renaming is tried only when the source may go; it can fail across file systems, and
            // copying then takes over.
            done = f.renameTo(ret);
        }
        if (!done) {
            copy(f, ret, deleteOriginal);
        }
		return ret;
	}

	/**
	 * Handles the copying if the file was not renamed into place.
	 * @param sourceFile file we are copying in
	 * @param outputFile where we are copying that file to
	 * @throws IOException if the file cannot be read or written to
	 */
	private void copy(File sourceFile, File outputFile, boolean deleteSrc) throws IOException
	{
	    FileInputStream inputStream = null;
	    FileOutputStream outputStream = null;
	    int read = -1;
	    byte[] array = new byte[8192];  
	        
	    //first, try getting a file output stream for the destination
	    try
	    {
	        // Failing to open the target is reported as FileNotWriteableException; read errors
	        // pass through as plain IOException.
	        outputStream = new FileOutputStream (outputFile);
	    }
	    catch (IOException e)
	    {
	        throw new FileNotWriteableException (e, outputFile);
	    }
	    
	    try
	    {
	        inputStream = new FileInputStream (sourceFile);
	        while ((read = inputStream.read (array)) > -1)
	        {
	            try
	            {
	                outputStream.write (array, 0, read);
	            }
	            catch (IOException e)
	            {
	                throw new FileNotWriteableException (e, outputFile);
	            }
	        }
	    }

	    finally
	    {
	        if (inputStream  != null)
	        {
	            inputStream.close ();
	        }
	        if (outputStream != null)
	        {
	            outputStream.close ();
	        }
	    }
	    // The source is deleted only after both streams closed without error.
	    if (deleteSrc)
	        sourceFile.delete();
	    if (db.on()) {
	    if (inputStream != null && outputStream != null)
	        db.println("Input file " + sourceFile + "Was copied from the input file system to" +
	                    "output files system as" + outputFile + ".  Input file deleted");
	    else
	        db.println("Input file " + sourceFile + "could not be copied from the input file system to" +
                        "output files system as" + outputFile + ".  Input file not deleted");        
	    }
	}

	/**
	 * {@inheritDoc}
	 */
	public CtcCachedFile retrieve(NETypeEnum net, ClassLoaderEnum cl,
			Comparable ordinal)
	{
		return retrieve(new CtcBootstrapJar(cl, net, ordinal));
	}

	/**
	 * {@inheritDoc}
	 */
	public CtcCachedFile retrieve(CtcBootstrapJar cbj)
	{
		CtcCachedFile ccf;
		synchronized (maplock)
		{
    		ccf = bjarMap.get(cbj);
		}
		if (db.on())
			db.println("retrieve "+cbj.toString()+"="+ccf);
		return ccf;
	}

	/**
	 * {@inheritDoc}
	 */
	public CtcCachedFile retrieve(String name)
	{
		CtcCachedFile ccf;
		synchronized (maplock)
		{
    		ccf = externalMap.get(name);
		}
		if (db.on())
			db.println("retrieve "+name+"="+ccf);
		return ccf;
	}

	/**
	 * Helper method that looks up the entry by NameVersion and, unless
	 * versionOnly is set, falls back to the basic name.
	 * 
	 * @param nv NameVersion object to compare with
	 * @param versionOnly if true, do not fall back to the name without version
	 */
	public CtcCachedFile retrieve(NameVersion nv, boolean versionOnly)
	{
		// Tries "name_version", then "name": foo/1.2 looks up "foo_1.2", then "foo". With a null
		// version both lookups are the same.
		CtcCachedFile ccf = retrieve(nv.toString());
		if (ccf == null && !versionOnly)
			ccf = retrieve(nv.name);
		return ccf;
	}

	/**
	 * Looks up the entry in the cache based on NameVersion returns null if
	 * nothing is found.
	 * 
	 * @param nv NameVersion object to compare with
	 * @return the CtcCachedFile found in cache indexed by name and version
	 */
	public CtcCachedFile retrieve(NameVersion nv)
	{
		return retrieve(nv, false);
	}

    /**
	 * {@inheritDoc}
	 */
	public CtcCachedFile[] retrieve(NETypeEnum net, ClassLoaderEnum cl)
	{
		LinkedList<CtcCachedFile> l = new LinkedList<CtcCachedFile>();
		// Types match exactly: NE_DONT_CARE jars are not returned for a real type. Result order is
		// unspecified.
		if (net == null)
			net = NETypeEnum.NE_DONT_CARE;
		synchronized (maplock)
		{
    		for (CtcBootstrapJar cbj : bjarMap.keySet())
    		{
    			if (cbj.getClEnum() == cl && cbj.getNeType() == net)
    				l.add(bjarMap.get(cbj));
    		}
		}
		return l.toArray (new CtcCachedFile[0]);
	}

	/**
	 * {@inheritDoc}
	 */
	public CtcCachedFile[] retrieveAll()
	{
		CtcCachedFile[] cf;
		synchronized (maplock)
		{
    		cf = allCachedFiles.toArray (new CtcCachedFile[0]);
		}
		return cf;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getCacheDirList ()
	{
		// Returns the stored array itself; it is null before the first refresh.
		return originalCacheDirList;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean delete(CtcCachedFile c)
	{
		return delete(c, true);
	}

	/**
	 * Removes the entry from the cache maps and deletes its file.
	 * @return whether the file is gone
	 */
	private boolean delete(CtcCachedFile c, boolean notify)
	{
		boolean ret = false;
		synchronized (maplock)
		{
    		// The maps change under the lock; the file is deleted outside it.
    		ret = _delete(c);
		}
		// Open handles held by unreachable objects can block deletion on some platforms, so a
		// collection is requested first.
		System.gc();
		boolean del = true;
		// A file already gone counts as deleted.
		if (c.file.exists())
			del = c.file.delete();
		if (db.on())
			db.println("Del " + c.file + " res=" + del);
		// Observers are told only if the entry was listed.
		if (ret)
		{
    		setChanged();
    		if (notify)
    			notifyObservers();
		}
		// Reports whether the file is gone, not whether the entry was known.
		return del;
	}
    
    /**
     * Callers hold maplock. ECLIPSED entries are only in the list, so the map entry that won over
     * them stays.
     */
    private boolean _delete(CtcCachedFile c)
    {
        boolean ret = false;
        if (c.state == CtcCachedFile.State.VALID)
        {
            if (c.bootstrapJar != null)
            {
                if (db.on())
                    db.println("Deleting bootstrap jar: "+c.bootstrapJar);
                bjarMap.remove(c.bootstrapJar);
            }
        }
        else if (c.state == CtcCachedFile.State.EXTERNAL)
        {
            String name = c.file.getName();
            int p = name.lastIndexOf('.');
            // Same key rule as refresh: the file name without its last extension.
            name = name.substring(0, p);
            if (db.on())
                db.println("Deleting external jar: "+name);
            externalMap.remove(name);
        }
        else
        {
            // this jar is mal-formed -- get rid of it anyway
            db.println("Deleting invalid bootstrap jar: "
                    + c.bootstrapJar + " ST=" + c.state);
        }
        ret = allCachedFiles.remove(c);
        return ret;
    }

	/**
	 * {@inheritDoc}
	 */
	public boolean deleteCache()
	{
		if (db.on())
			db.println("Deleting cache");
		// Only files directly in the write directory are removed; other cache directories are left
		// alone.
		File cd = new File(writeDir);
		LinkedList<CtcCachedFile> flist;
		flist = new LinkedList<CtcCachedFile>();
		synchronized (maplock)
		{
			for (CtcCachedFile tmp : allCachedFiles)
			{
				// Paths built from canonical directories compare equal to writeDir by File.equals.
				if (cd.equals(tmp.file.getParentFile()))
					flist.add(tmp);
			}
		}
        boolean res = true;
        for (CtcCachedFile f : flist)
        {
            if (db.on())
                db.println("Deleting "+f.getPath());
            // Continues after a failure; observers are notified once after the loop.
            res &= delete(f, false);
        }
		notifyObservers();
		if (!res)
		    db.println("Cache cleanup was NOT successful");
        File cleanMe = new File (writeDir, CLEAN_ME_FILE);
        boolean cleanMeExists = cleanMe.exists();
        // should only be cleaning this file if option is enabled
        if (CoreConstants.isDownloadingPermitted)
                {
                // With downloading permitted, a failed clean-up leaves the marker for the next
                // refresh, and success removes it.
                if (!res)
                    {
            	if (!cleanMeExists)
            	    {
            	    try 
            	    	{
            	    	cleanMe.createNewFile();
            	    	db.println("Requested cache cleanup was not successful");
            	    	db.println("Will attempt remaining cache cleanup at next CTC launcher startup");
            	    	} catch (IOException iex) {db.println("Requested cache cleanup on restart failed");
            	    	}
            	    }
                    }
                else if (cleanMeExists) cleanMe.delete();
            	}
                              
		return res;
	}

    
    /**
     * Return the NGRP associated with the given cached file.
     */
    public INgrp getNgrp(CtcCachedFile cf)
    {
        INgrp toRet = null;
        synchronized (maplock)
        {
            // Null for jars not scanned as core jars, including jars stored since the last
            // refresh.
            toRet = ngrpMap.get(cf.getPath());
        }
        return toRet;
    }
    
    /**
     * @return the singleton instance of the CacheManager object.
     */
    public static CacheManager instance()
    {
        return instance;
    }
    
    private static class JarFileFilter implements FilenameFilter {

        public boolean accept(File dir, String name) {
            // A fixed locale keeps the case mapping independent of the default locale, so "X.Jar"
            // and "cache.cleanme" both pass.
            String name2 = name.toUpperCase(Locale.ENGLISH);
            return name2.endsWith(".JAR") || name2.startsWith("CACHE.");
        }

    }

    /**
     * Debug output and diagnostic dump of the cache manager state.
     */
    public class CmDebug
    extends KDebug
    implements IDebugDiag
    {

        public CmDebug()
        {
            super("CacheManager");
        }

        public final void showAll ()
        {
            println("--- Global List:");
            synchronized (maplock)
            {
                for (CtcCachedFile tc : allCachedFiles)
                    println("   "+tc.toString());
                println("--- Write directory:"+writeDir);
            }
        }

        public final void showExternal ()
        {
            println("--- External Map:");
            synchronized (maplock)
            {
                for (CtcCachedFile tc2 : externalMap.values())
                    println("   "+tc2.toString());
            }
        }

        public final void showBjar ()
        {
            println("--- Bootstrap Map:");
            synchronized (maplock)
            {
                for (CtcCachedFile tc2 : bjarMap.values())
                    println("   "+tc2.toString());
            }
        }

        public final void showNgrp ()
        {
            println("--- NGRP Map:");
            synchronized (maplock)
            {
                for (String p : ngrpMap.keySet())
                {
                    INgrp ngrp = ngrpMap.get(p);
                    println("   "+p+" -> "+ngrp);
                }
            }
        }

        /**
         * refresh calls this only at the finest debug level; each part takes maplock while
         * printing.
         */
        public final void dumpDiag ()
        {
            showAll();
            showExternal();
            showBjar();
            showNgrp();
        }

    }

}
