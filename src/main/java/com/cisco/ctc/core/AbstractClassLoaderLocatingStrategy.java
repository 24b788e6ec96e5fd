package com.cisco.ctc.core;

import sellatix.launcher.CmsClassLoader;
import sellatix.util.IDebugDiag;
import sellatix.util.KDebug;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * AbstractClassLoaderLocatingStrategy, derived from {@link CacheLocator}. This
 * class serves as the base class for the strategies used to configure class
 * loaders at runtime. It keeps the map of created class loaders, checks the
 * system class loader, and applies custom and standard classpath extenders
 * (including extender preferences and CLURL configs).
 */

public abstract class AbstractClassLoaderLocatingStrategy extends CacheLocator implements IDebugDiag {

	/**
	 * Name of the static debug channel declared at the bottom of this class.
	 */
	private static final String staticDbName = "CLLStrategy";

	protected AbstractClassLoaderLocatingStrategy(KDebug debug) {
        super(debug);
    }

    /**
     * The map associating unique, i.e. "extended" class loaders. Each class
     * loader is associated/accessed via its ClassLoader "key" -- so
     * both the classloader name (via its CLEnum) and its version are taken
     * into account when attempting to retrieve a class loader.
     */
	protected HashMap<ClassLoaderKey,ClassLoader> clmap = new HashMap<ClassLoaderKey,ClassLoader>();
	
	/**
	 * Keys of the class loaders currently being created. Used to serialize the
	 * creation of a single CL while different CL's may be created in parallel.
 	 */
	protected HashSet<ClassLoaderKey> clCreationLocks = new HashSet<ClassLoaderKey>();
	
	
	/**
	 * Acquires a lock for a given CL/NE, to be held while loading/extending
	 * a CL. If the lock is acquired, the key is returned indicating to the
	 * caller a "green light" to proceed. Note that it is the responsibility of
	 * the caller to release the lock when it is no longer needed via the
	 * {@link #releaseLock(ClassLoaderKey)} method.
	 * 
	 * @param clKey The classloader key 
	 * @return The lock if the lock was acquired, otherwise <code>null</code>
	 * if someone else already holds the lock.
	 */
	protected final ClassLoaderKey acquireLock(ClassLoaderKey clKey) {
		// The containment test and the add run under one monitor, so only one caller can get a
		// non-null key for a given key. The lock is not reentrant: the same thread asking again
		// also gets null.
		ClassLoaderKey lock = null;
		if (clKey == null) {
			throw new IllegalArgumentException("acquireLock() requires a non-null key");
		}
		
		synchronized (clCreationLocks) {
			if (!clCreationLocks.contains(clKey)) {
				lock = clKey;
				clCreationLocks.add(clKey);
			}
		}
 		return lock;
	}
	
	
	/**
	 * Releases the lock for a given CL/NE, associated ONLY with CL's currently
	 * under extension
	 * 
	 * @param clKey the CL key to be unlocked
	 * @return <code>true</code> if there was a lock and it was removed,
	 * otherwise <code>false</code> if the caller does not already have a lock
	 * acquired
	 */
 	protected final boolean releaseLock(ClassLoaderKey clKey) {
		boolean removed = false;
		if (clKey == null) {
			throw new IllegalArgumentException("acquireLock() requires a non-null key");
		}
		
		synchronized (clCreationLocks) {
			// An unheld key is only logged, never thrown, so a release after a failed acquire does
			// not fail.
			removed = clCreationLocks.remove(clKey);
			if (!removed) {
				db.println("for lock: " + clKey 
					+ " remove() returned false. The caller did not have the lock acquired in the first place");
			}
		}
				
		return removed;
	}
   
	
    /**
     * Looks up a named ClassLoader via the ClassLoaderEnum/ClassLoader version
     * @param clEnum
     * @param clVersion
     * @return the ClassLoader, or <code>null</code> if not found
     */
    protected ClassLoader findClassLoader(ClassLoaderEnum clEnum, Comparable clVersion) {
    	ClassLoader cl = null;
    	// Lookup needs a key equal to the one used at registration, i.e. the same enum and
    	// version.
    	ClassLoaderKey key = new ClassLoaderKey(clEnum, clVersion);
    	
    	synchronized (clmap) {
    		cl = clmap.get(key);
    	}
    	
    	return cl;
    }
    
	/**
	 * Gets the class loaders for a given enum type
	 * @param clEnum The enum type associated with the class, or
	 * <code>null</code> for all class loaders
	 * @return the array of matching class loaders
	 */
	protected final ClassLoader[] getClassLoaders(ClassLoaderEnum clEnum) {
		int found = 0;
		ClassLoader[] loaders;

		// Both passes run under the same clmap monitor, so the count from the first pass always
		// matches the entries filled in the second. A null enum matches every key.
		synchronized (clmap) {

			Set<ClassLoaderKey> keys = clmap.keySet();
			for (ClassLoaderKey key : keys) {
				if (key.getClassLoaderEnum() == clEnum || clEnum == null) {
					++found;
				}
			}
			loaders = new ClassLoader[found];

			int i = 0;
			for (ClassLoaderKey key : keys) {
				if (key.getClassLoaderEnum() == clEnum || clEnum == null) {
					loaders[i++] = clmap.get(key);
				}
			}
		}
		return loaders;
	}
	
	/**
	 * Gets all of the created class loaders
	 * 
	 * @return the array of created class loaders
	 */
	public ClassLoader[] getClassLoaders() {
		ClassLoader[] loaders;

		synchronized (clmap) {
			loaders = clmap.values().toArray(CoreConstants.ClassLoaderArrayTemplate);
		}
		return loaders;
	}

 
	protected ClassLoader findClassLoader(ClassLoaderEnum clEnum) {
		return findClassLoader(clEnum, null);
	}
    
	
	
    /**
     * Adds a class loader to the map for future retrieval, keyed by its
     * ClassLoaderKey. Extensions are applied to the class loader.
     * @param rs
     * 
     * @param cl
     * @return the class loader already in the map for the key, otherwise the
     * given one
     * @throws ClassLoaderException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IOException
     */
    protected ClassLoader addClassLoader(RequestState rs, ClassLoader cl) throws ClassNotFoundException,
        IOException, InstantiationException, IllegalAccessException, NoSuchMethodException,
        InvocationTargetException, ClassLoaderException {
    	return addClassLoader(rs, cl, true);
    }
    
    
    /**
     * Adds a class loader to the map for future retrieval, keyed by its
     * ClassLoaderKey.
     * @param rs
     * 
     * @param cl
     * @param applyExtensions if false, the constructed CMSCLassLoader has already
     * been created in its final state
     * @return the class loader already in the map for the key, otherwise the
     * given one
     * @throws ClassLoaderException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IOException
     */
    protected ClassLoader addClassLoader(RequestState rs, ClassLoader cl, boolean applyExtensions)
    	throws ClassNotFoundException, IOException, InstantiationException, IllegalAccessException,
    	NoSuchMethodException, InvocationTargetException, ClassLoaderException {
    	ClassLoader oldcl = null;
    	// A CmsClassLoader supplies its own key. Any other loader, such as the SCL, is keyed by
    	// the request's enum and NE software version.
    	ClassLoaderKey clkey = (cl instanceof CmsClassLoader) ? 
                 ((CmsClassLoader)cl).getClassLoaderKey() :
    		new ClassLoaderKey(rs.clEnum, rs.neSwVersion);
    	
     	// Extension, compatibility check and put all happen under clmap, so only the first loader
     	// for a key is registered. If extension or the check throws, nothing is put.
     	synchronized (clmap) {
    		ClassLoader _cl = clmap.get(clkey);
    		if (_cl == null) {
    			oldcl = cl;
        		if (applyExtensions) {
        			applyExtensions(rs, cl);
        		}
        		
        		checkCreatedClassLoader(rs, cl);
        		
    			if (db.on()) {
    				db.println(this.toString() + " adding CL w/ key: " + clkey + " CL: " + cl);
    			}
    			clmap.put(clkey, cl);
    			
 				// Wakes threads blocked in waitToRetry so they can look the new loader up.
 				clmap.notifyAll();
    		} else {
    			// The existing entry wins and the caller's loader is discarded.
    			oldcl = _cl;
    	 	}
    	}
    	// Observers hear only about a newly registered loader, and they are called outside the
    	// clmap monitor.
    	if (oldcl == cl) {
    		setChanged();
    		notifyObservers(cl);
    	}
    			
    	if (db.isFinestEnabled() && cl instanceof URLClassLoader) {
    	 	db.println("*** ClassLoader " + cl + " initialized with urls:");
    		URLClassLoader ucl = (URLClassLoader) cl;
    		for (URL url : ucl.getURLs()) {
    			db.println("  " + url);
     		}
    	}
    	
    	return oldcl;
    }
    
    
    protected void checkCreatedClassLoader(RequestState rs, ClassLoader cl) 
    	throws ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, 
    	NoSuchMethodException, ClassLoaderException, IOException {
     	ClassLoader parentCL;
	       
		// The SCL is never checked. parentCL is assigned only when the first test passes. A parent
		// that is not the SCL must be a CmsClassLoader, or the message cast below throws
		// ClassCastException.
		ClassLoader curCl = cl;
        if  (!isSystemClassLoader(curCl) && 
        	 !isCompatible(parentCL = curCl.getParent(), curCl, rs.clEnum)) {
        	boolean parisSCL = isSystemClassLoader(parentCL); 
        	cvu.throwIncompatibleException("child CL: " + curCl + " is incompatible with parent CL: " + parentCL
        		+ ": " + (parisSCL ? getSystemSwVersion() : ((CmsClassLoader) parentCL).getSwVersion()));
        	
        }
     }


	/**
	 * The full version string of the SCL ngrp, lazily initialized.
	 */
	protected static String sclFullSwVersion = null;
	
	/**
	 * The ngrp section of the match SCL
	 */
	protected static INgrp sclNgrp = null;
	
	
    final String getSystemSwVersion() {
		// Lazily cached in a static, so the value is shared by every strategy instance.
		if (sclFullSwVersion == null) {
			sclFullSwVersion = getSystemNgrp().getFullVersionFormat();
		}
		
		return sclFullSwVersion;
	}

	final INgrp getSystemNgrp() {
		if (sclNgrp == null) {
			sclNgrp = cvu.getCTCBootstrapNgrp(CoreConstants.scl, ClassLoaderEnum.SYSTEM);
		}		
		return sclNgrp;
	}
    
    
    /**
     * Checks the compatibility of a child class loader with its parent via
     * the core version utility.
     * 
     * @param parent the parent CL
     * @param child the child CL
     * @param eType the enum type of the child CL
     * @return true if the class loaders are compatible
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws ClassNotFoundException
     */
    protected boolean isCompatible(ClassLoader parent, ClassLoader child, ClassLoaderEnum eType)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException,
        NoSuchMethodException {
    	
     	return cvu.isCompatible(parent, child, eType);
     }
    
    
	protected boolean isSystemClassLoader(ClassLoader curCl) {
		// A null loader is never the SCL.
		return CoreConstants.scl.equals(curCl);
	}
    
    
    /**
     * Gets the pre-padded (pretty) manifest tag for a given CL, either SCL or
     * CMSCLassLoader
     * 
     * @param cl
     * @return the tag, if available, or null
     */
	protected final Comparable getManifestComparable(ClassLoader cl) {
        Comparable tag = null;
        if (isSystemClassLoader(cl)) {
        	tag = getManifestComparable(getSystemSwVersion()); 
        } else if (cl instanceof CmsClassLoader) {
            tag = getManifestComparable(((CmsClassLoader) cl).getSwVersion());  
        }
        return tag;
    }
    
 	/**
     * Gets the manifest ngrp of the SCL or of a CmsClassLoader.
     * 
     * @param cl
     * @return the ngrp, or null for any other class loader
     */
 	protected final INgrp getManifestNgrp(ClassLoader cl) {
        INgrp ngrp = null;
        if (isSystemClassLoader(cl)) {
            // Before the cache is set, the SCL's file: URLs are scanned and the first one yielding
            // an ngrp is cached. If none yields one, the bootstrap lookup in getSystemNgrp fills
            // the cache.
            if(sclNgrp == null){
                for(URL u: CoreConstants.scl.getURLs()){
                    if (u.getProtocol().equals("file")) {
                        String fileName = u.getPath();
                        INgrp mngrp = cvu.getSystemNgrp(fileName);
                        if(mngrp != null){
                            sclNgrp = mngrp; //cache it
                            return sclNgrp;
                        }
                    }
                }
            }

            ngrp = getSystemNgrp();
  		} else if (cl instanceof CmsClassLoader) {
            ngrp = cvu.getCTCBootstrapNgrp(cl, null);    
        }
        return ngrp;
    }
	
	protected final Comparable getManifestComparable(String fullSwVersion) {
		// A null version passes through unchanged instead of being converted.
		return (fullSwVersion == null) ? fullSwVersion : cvu.createManifestFullVersionOrdinal(fullSwVersion);
	}
    
    
    /**
     * Stores the SCL launcher classpath into the cache, or downloads the
     * launcher if it is missing or is a ctclauncher jar.
     * @param rs
     * @return the SCL ngrp, or null if the launcher was just stored
     * @throws IOException
     * @throws ClassLoaderException
     */
    private INgrp checkSystemClassLoaderCache(RequestState rs) throws IOException,
	    ClassLoaderException {
    	
	
	  	// The SCL manifest ngrp is dereferenced right away, so it must be available.
	  	INgrp scl = getManifestNgrp(CoreConstants.scl);
    	Comparable sclTag  = scl.getManifestVersionOrdinal();
    	// An existing systemVo on the request is kept; the manifest ordinal is only a default.
    	if (rs.systemVo == null) {
    		rs.systemVo = sclTag;
    	}
    				    	    	
    	String sclcp = scl.getManifestClassPath();
        File downloaded = new File(sclcp);
        boolean missing = !downloaded.exists();
	     	
	  	boolean isDirectory = downloaded.isDirectory();
	    // A directory classpath returns before the download-area mapping, the download and the
	    // cache store.
	    if (isDirectory) {
	    	//  Exit w/ our dev/ngrp "set"
	      	return scl;
   		}
    		
	    // Lower-casing under Locale.ENGLISH keeps the "ctclauncher" test independent of the
	    // default locale. For example, Turkish lower-cases 'I' to a dotless i.
	    boolean doDownload = missing || (!isDirectory
	    	&& downloaded.getName().toLowerCase(Locale.ENGLISH).startsWith("ctclauncher"));
	    
	  	DownloadArea da = rs.da;
	    if(da != null){
	        // The SCL tag is mapped to the request's download area before any download or store.
	        das.addCoreMapping(sclTag, da);
	    }
  	    
   	    if (doDownload) {
   	    	downloadLauncherIfNeeded(rs);
   		} else {
   			// The launcher file is stored only when nothing is cached yet under the SCL tag. Only
   			// that path returns null.
   			Object cacheFile = cm.retrieve(NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, sclTag);
   			if (cacheFile == null) {
	   	    	if (db.on()) {
	    	    	db.println("storing CP LAUNCHER: " + sclcp + " into cache");	    		
	    	    }
	   			cm.store(downloaded, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, sclTag, false);
	   			scl = null;    	    	   	    
	   		}
   		}
        
     	return scl;
    }
    
    
    protected final void checkSystemClassLoader(RequestState rs) throws IOException, ClassLoaderException {
    
    	// Called for its effects of setting rs.systemVo and filling the cache; the return value is
    	// not used.
    	checkSystemClassLoaderCache(rs);
      	
    	String fullSw = getSystemSwVersion();
    	
        String neFullSwVersion = rs.neFullSwVersion;
        INgrp sclngrp = getManifestNgrp(CoreConstants.scl);
        Comparable tmpManifestComparable = sclngrp.getManifestVersionOrdinal();
        // Warns when no full NE version is given and the manifest ordinal differs from the NE
        // version. It also warns when a full NE version is given and differs from the SCL full
        // version. A mismatch is only recorded as a system warning, never thrown.
        if ((tmpManifestComparable != null && rs.neSwVersion != null && tmpManifestComparable.compareTo(rs.neSwVersion) != 0
        		&& neFullSwVersion == null)
        	|| (neFullSwVersion != null && !neFullSwVersion.equals(fullSw))) { 
            	String warning = 
            		"warning: NE " + rs.getActualHostName()
                    + " (API/SW vo:" + cvu.prettyDottedString(rs.neSwVersion)
                    + ") full version: " + neFullSwVersion + " mismatches SCL/LAUNCHER (" + CoreConstants.scl + "/vo:"
                    + cvu.prettyDottedString(tmpManifestComparable) + ") full version: "
                    + fullSw;

				db.println(warning);
   				 CmsClassLoader.setSystemWarning(new ClassLoaderException(warning));
        }
    }
    
    
    protected final URL[] downloadLauncherIfNeeded(RequestState rs) throws IOException, ClassLoaderException {
		// The cache is consulted first; the bootstrap jar is added only on a miss.
		URL u = getBootstrapJarURLFromCache(rs.netype, rs.clEnum, rs.systemVo);
		
		if (u == null) {			
			u = addBootstrapJarToCache(rs);
		}

		return new URL[] { u };
	}
    
 	
    protected final String getExtenderPreference(ClassLoader cl) {
    	// A CmsClassLoader uses its own enum and the SCL maps to SYSTEM. Any other loader gets
    	// IllegalArgumentException.
    	ClassLoaderEnum clEnum = (cl instanceof CmsClassLoader) ? 
    		((CmsClassLoader) cl).getClassLoaderEnum() : ((isSystemClassLoader(cl)) ?
    		ClassLoaderEnum.SYSTEM : null);
  	
    	if (clEnum == null) {
    		throw new IllegalArgumentException("clEnum was null for CL: " + cl);
    	}
    	
      	return clEnum.extenderPref;
    }
    
    
    protected final URL[] getCustomExtensionClasspaths(RequestState rs, ClassLoader cl)
	throws ClassNotFoundException, IOException, InstantiationException, IllegalAccessException, ClassLoaderException {
    	if (db.isFinerEnabled()) {
    		db.finer("entering getCustomExtensionClasspaths() for: " + cl);
    	}
    	
    	URL urls[] = null;
    	Class extenderClass = null;
    	
    	// First, any preference based extension override
    	String pref = getExtenderPreference(cl);
    	// The per-enum preference is tried first. If it is unset or its class cannot be loaded,
    	// the global "classpath.extender" preference is used.
    	String extensionClassName = CoreConstants.prefs.getProperty("ctc", pref, null);
    	
    	if (extensionClassName != null) {
    		if (db.on()) {
    			db.println("Custom extender class specified for " + rs.clEnum + ": " + extensionClassName);
    		}
    		try {
    	    	// The extender is loaded through the target loader itself, so it must be visible
    	    	// on that loader's classpath.
    	    	extenderClass = cl.loadClass(extensionClassName);
     	    	
    		} catch(ClassNotFoundException cnfe) {
     			// A missing custom extender is logged only, so the fallback below still runs.
     			db.println("Warning: could not load custom extender class: " + extensionClassName);
 			}
     	}
    	
    	if (extenderClass == null) {
    		
    		String extensionPackage = CoreConstants.prefs.getProperty("ctc", "classpath.extender", null);
    		if (extensionPackage != null) {
    			extensionClassName = extensionPackage;
      			try {
    				extenderClass = cl.loadClass(extensionClassName);
     		    	
    			} catch(ClassNotFoundException cnfe) {
    				// A load failure here is printed and swallowed; the method then returns null,
    				// meaning no custom URLs.
    				KDebug.printStackTrace(cnfe);
     			}
    		}
      	}
    	
		   	
    	if (extenderClass != null) {
    		IClassPathExtender extender = CoreReflectionUtil.getExtender(extenderClass);
    		INameVersion[] xns =extender.getClassPath(cl);
     		
       		urls = toURLs(rs, xns);
 		}
			
   		return urls;
	}
    
    
	/**
	 * Gets the extension name versions for the given ClassLoader.
	 * 
	 * @param cl
	 * @param clEnum
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassLoaderException
	 */
	public final INameVersion[] getStandardExtensionNameVersions(ClassLoader cl, ClassLoaderEnum clEnum)
			throws ClassNotFoundException, IOException, InstantiationException, IllegalAccessException,
			ClassLoaderException {
		if (db.isFinerEnabled()) {
			db.finer("entering getStandardExtensionNameVersions() for: " + cl);
		}

		INameVersion[] xns = null;
		// With no standard extender class, the result is null, which toURLs receives unchanged.
		Class extenderClass = CoreReflectionUtil.loadStandardExtenderClass(cl, clEnum);

		if (extenderClass != null) {
			IClassPathExtender extender = CoreReflectionUtil.getExtender(extenderClass);
			
			if (db.isFinestEnabled()) {
				db.finest("about to call getClassPath for extender: " + extender.getClass().getName());
			}
			xns = extender.getClassPath(cl);

			if (db.isFinestEnabled()) {
				db.finest("getClassPath() returned: " + xns.length + " NVs");
 			}
		} 
 			
		return xns;
	}
    
    
	protected final URL[] getStandardExtensionClasspaths(RequestState rs, ClassLoader cl) throws ClassNotFoundException,
			IOException, InstantiationException, IllegalAccessException, ClassLoaderException {
		if (db.isFinerEnabled()) {
			db.finer("entering getStandardExtensionClasspaths() for: " + cl);
 		}
			    	
    	INameVersion[] xns = getStandardExtensionNameVersions(cl, rs.clEnum);
    		
  		return toURLs(rs, xns);
  	}
    
    
    protected final void applyExtensions(RequestState rs, ClassLoader cl) throws ClassNotFoundException,
        IOException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException,
        ClassLoaderException {
    	// Custom URLs are added before standard ones. A ClassNotFoundException from the custom
    	// step is always tolerated. From the standard step it is tolerated for every loader except
    	// the SCL.
    	if (cl instanceof URLClassLoader) {
    		URLClassLoader ucl = (URLClassLoader) cl;
    		 		
    		try {
    	    	addURLs(ucl, getCustomExtensionClasspaths(rs, cl));
             } catch(ClassNotFoundException cnfe) {
     	        if(db.on()){
  	            	db.println("no CUSTOM CP extension class found for: " + cl);
  	            }
   			}
             
     		try {
     			addURLs(ucl, getStandardExtensionClasspaths(rs, cl));
    		} catch(ClassNotFoundException cnfe) {
    			
    			
     			if (isSystemClassLoader(cl)) {
    				db.println("The SCL " + cl + 
    					" must have a CP extension class even if it does nothing"); 
    				throw cnfe;
      			} else {
     				if(db.on()){
                		db.println("no STANDARD CP extension class found for: " + cl);
               		}
    			}
   			}
       	} else {
    		// Null and non-URL loaders are rejected, because URLs can only be appended to a
    		// URLClassLoader.
    		throw new IllegalArgumentException("cannot handle non-URLClassLoader: " +
    			(cl == null ? "null" : cl.getClass().getName()));
     	}    
    }
    
    
    private static void addURLs(URLClassLoader ucl, URL[] urls) throws NoSuchMethodException,
    	IllegalAccessException, InvocationTargetException {
    	// A null array or null entries are skipped, so extenders may return null for "nothing to
    	// add".
    	if (urls != null) {
    		for (URL u : urls) {
    			if (u != null) {
    				CmsClassLoader.addURL(ucl, u);
    			}
    		}
    	}
    }
    
    protected final boolean isCoreClassLoader(ClassLoader cl) {
    	if (cl instanceof CmsClassLoader || isSystemClassLoader(cl)) {
    		return true;
        }
        return false;
    }
    
    protected final ClassLoader lookupParent(ClassLoaderEnum clEnum, Comparable neSwVersion) throws ClassLoaderException {
    	// The parent's version ordinal is derived from the child's NE version. The parent must
    	// already be registered, so parents have to be created before their children.
    	ClassLoaderEnum parentEnum = clEnum.parent;
		Comparable parVo = cvu.createVersionOrdinal(parentEnum, neSwVersion);
		ClassLoader curPar = findClassLoader(parentEnum, parVo);
		if (curPar == null) {
    		throw new ClassLoaderException("Could not find parent CL: " + parentEnum + " (vo: " + parVo + ")" +
    			" for requested CL: " + clEnum);
		}
		return curPar;
    }
    
    
    /**
     * 
     * Convenience method for checking parent CL <--> NE version
     * @param clEnum
     * @param neVo
     * @throws ClassLoaderException
     */
    protected final void checkParentClassLoaderAgainstNe(ClassLoaderEnum clEnum, Comparable neVo, boolean remapVo)
    	throws ClassLoaderException {
    	// SYSTEM is the root and has no parent to check.
    	if (clEnum == ClassLoaderEnum.SYSTEM) {
    		return;
    	}
    	ClassLoader parentCL = lookupParent(clEnum, neVo);
		cvu.checkParentClassLoaderAgainstNe(parentCL, neVo, remapVo);
	}
    
    protected void checkParentClassLoaderAgainstNe(ClassLoaderEnum clEnum, Comparable neVo) 
    	throws ClassLoaderException {
    	checkParentClassLoaderAgainstNe(clEnum, neVo, false); 	
    }

    protected ClassLoader lookupClassLoader(RequestState rs) throws ClassNotFoundException, NoSuchMethodException,
            InstantiationException, IllegalAccessException, InvocationTargetException {
        ClassLoader cl = findClassLoader(rs.clEnum, rs.neSwVersion);
        if (cl != null) {
            if(db.on()){
            db.println(this.toString() + " found CL: " + cl + " in the map");
            }
        }
        return cl;
    }
  
    public ClassLoader locateClassLoader(String hostName, NETypeEnum netype, ClassLoaderEnum clEnum, Comparable neVoTag)
	throws ClassNotFoundException, IOException, InstantiationException, IllegalAccessException,
	NoSuchMethodException, InvocationTargetException, ClassLoaderException, RetryableException {
          return locateClassLoader(hostName, netype, clEnum, neVoTag,null);
        }

    public ClassLoader locateClassLoader(String hostName, NETypeEnum netype, ClassLoaderEnum clEnum,
      Comparable neVoTag,Comparable baseVoTag) throws ClassNotFoundException, IOException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, ClassLoaderException, RetryableException {

		if (testmode && db.on()) {
			db.println("CLL strategy testmode is on");
 
		}
	       	
		if (db.isFinerEnabled()) {
			db.finer("entering locateClassLoader()");
 		}

    	  	
    	RequestState rs = createRequestState(hostName, netype, clEnum, neVoTag,baseVoTag);
    	
    	// The fast path takes no creation lock; an existing loader is returned at once.
    	ClassLoader cl = lookupClassLoader(rs);
    	if (cl != null) { 
    		return cl;
    	}  
    	// A second caller for the same key is not blocked. It gets RetryableException and may call
    	// waitToRetry before trying again.
    	ClassLoaderKey lock = acquireLock(new ClassLoaderKey(clEnum, neVoTag, netype));
    	if (lock == null) {
    		throw new RetryableException("another thread is creating the " + clEnum + " CL for " + rs);
    	}
    	try {
    		return createClassLoader(rs, netype, clEnum, neVoTag);
    	} finally {
    		// Always released, even when creation throws, so a failure cannot leave the key
    		// locked.
    		releaseLock(lock);
    	}
    }

    private ClassLoader createClassLoader(RequestState rs, NETypeEnum netype, ClassLoaderEnum clEnum, Comparable neVoTag)
      throws ClassNotFoundException, IOException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, ClassLoaderException {
    	ClassLoader cl = null;
		// SYSTEM registers the shared SCL after validating and caching its launcher. Other enums
		// are built here only from a CLURL config and yield null when none is configured.
		if (clEnum.equals(ClassLoaderEnum.SYSTEM)) {
    		checkSystemClassLoader(rs);
    		
    	    return addClassLoader(rs, CoreConstants.scl);
    	    
		} else {
    		if (db.isFinerEnabled()) {
    			db.finer("trying CLURL prefs");
    		}
    		
    		CLURL clurl = new CLURL(clEnum, netype, neVoTag);
            
    	 	URL urls[]      = CLURLFactory.instance().getClassPaths(clurl);
    		if (urls != null && urls.length > 0) {
        		if(db.on()){
        			db.println("using clurl config to completely define the CP for: " + clEnum);
         		}
    			
    			ClassLoader parentCL = lookupParent(clEnum, neVoTag);
 		
       			cl = new CmsClassLoader(clEnum, neVoTag, urls, parentCL);
    	    	
    			// No extensions are applied because the CLURL config completely defines the
    			// classpath.
    			cl = addClassLoader(rs, cl, false);
    			
    		}
    	}
    	return cl;
    }
    
    
    
    /**
     * Waits on the <code>clmap</code> monitor for a CL to be added to or
     * removed from clmap, at most for the given timeout.
     * @param timeout
     */
    public final void waitToRetry(long timeout) throws InterruptedException {
   		// Returns on a notifyAll from add or remove, or on timeout, and may also wake spuriously.
   		// A timeout of 0 waits indefinitely, as with Object.wait. Callers must re-check the map.
   		synchronized(clmap) {
   			clmap.wait(timeout);
   		}
   	}
    
 
    public final boolean removeClassLoader(ClassLoader cl) {
      	// Only a CmsClassLoader can be removed; the SCL and other loaders return false.
      	boolean didRemoval = cl instanceof CmsClassLoader;
    	if (didRemoval) {
    		ClassLoaderKey key = ((CmsClassLoader) cl).getClassLoaderKey();
    	 	synchronized (clmap) {
    			didRemoval = clmap.remove(key) != null;
    			// Waiters are woken even when the key was absent.
    			clmap.notifyAll();
     		}
    	}
    	if (didRemoval) {
    		setChanged();
    		notifyObservers(cl);
    	}
    	return didRemoval;
    }
    
	public void dumpDiag() {
		
	  	synchronized (clmap) {
	    	// Sorting needs ClassLoaderKey to be mutually comparable; otherwise Collections.sort
	    	// throws ClassCastException.
	    	ArrayList<ClassLoaderKey> keyl = new ArrayList(clmap.keySet());
	    	Collections.sort(keyl);;
	    	for (int i = 0, s = keyl.size(); i < s; i++) {
	    		ClassLoaderKey ck = keyl.get(i);
	    		db.println(Integer.toString(i) + " - CL key: " + ck + " => " + clmap.get(ck));
	    	}
	  	}		
	}
    
	protected final static KDebug staticDb = new KDebug(staticDbName);
}
