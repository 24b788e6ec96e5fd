/*
 * Finds, checks and formats versions of layered jars and class loaders. Build manifests (INgrp)
 * are read through AbstractJarBuildInformation, and ComparableFactory turns version strings into
 * comparable ordinals. Compatibility is decided by interface-version objects loaded reflectively
 * from a candidate loader; when none are found, the manifest full version is compared with the NE
 * software version fetched through CtcHttpRetriever. getBestELEClassLoader and getBestELEJars
 * filter candidates by NE type and compatibility, then sort the survivors highest first. Bootstrap
 * jar names are parsed into enum, NE type and version, and the single shared instance keeps no
 * per-call state.
 */
package com.cisco.ctc.core;

import sellatix.launcher.CmsClassLoader;
import sellatix.launcher.CtcHttpRetriever;
import sellatix.util.DisposableURLClassLoader;
import sellatix.util.KDebug;
import sellatix.version.AbstractInterfaceVersion;
import sellatix.version.AbstractJarBuildInformation;
import sellatix.version.ComparableFactory;
import sellatix.version.IncompatibleException;
import sellatix.version.InternalLayerVersion;
import sellatix.version.VersionFormatEnum;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class CoreVersionUtil implements ICoreVersionUtil {

	/**
	 * Returns the shared instance built by the static initialiser at the end of the class.
	 */
	public static ICoreVersionUtil instance() {
		return instance;
	}

	/**
	 * A null version gives false instead of throwing; otherwise the result is true at or above
	 * OLDEST_UNIFIED_ELE_VERSION.
	 */
	public boolean isUnifiedEle(Comparable v) {
		boolean result = false;
		if (v != null) {
			result = v.compareTo(InternalLayerVersion.OLDEST_UNIFIED_ELE_VERSION) >= 0;
		}
		return result;
	}

	/**
	 * Passes no enum, so getCTCBootstrapNgrp must work out the enum from a CmsClassLoader key or
	 * from classpath file names; when no manifest is found, null is returned after logging.
	 */
	public String getCTCBootstrapManifestFullVersion(ClassLoader cl) {
		if (cl == null) throw new IllegalArgumentException("cl must be non-null");

		String result = null;
		final INgrp ngrp = getCTCBootstrapNgrp(cl, null);

		if (ngrp != null) {
			result = ngrp.getFullVersionFormat();
		}
		else {
			db.println("CTC manifest not found for: " + cl);
		}

		return result;
	}

	/**
	 * Unlike the one-argument form, this does not require a URLClassLoader; a null cle skips the
	 * lookup, so the result is null and the miss is logged.
	 */
	public String getCTCBootstrapManifestFullVersion(ClassLoader cl, ClassLoaderEnum cle) {
		INgrp ngrp = null;

		if (cle != null) {
			if (db.on()) {
				db.println("looked-up CL enum: " + cle + " based on CL: " + cl);
			}
			AbstractJarBuildInformation bi =
			    new AbstractJarBuildInformation(cle.manifestPrefix, cl, true, cle) {};
			ngrp = bi.getNgrp();
		}

		String result = null;

		if (ngrp != null) {
			result = ngrp.getFullVersionFormat();
		}
		else {
			db.println("CTC manifest not found for: " + cl);
		}

		return result;
	}

	/**
	 * Non-URLClassLoader loaders (and null) give null. The enum is resolved from the explicit cle
	 * first, then from a CmsClassLoader key, and only then by scanning the classpath URLs.
	 */
	public INgrp getCTCBootstrapNgrp(ClassLoader cl, ClassLoaderEnum cle) {
		INgrp ngrp = null;

		if (cl instanceof URLClassLoader) {
			URLClassLoader ucl = (URLClassLoader)cl;

			if (db.isFinestEnabled()) {
				db.finest("entering getCTCBootstrapNgrp(" + cl + ")");
			}

			ClassLoaderEnum tmp = cle;

			if (tmp == null && cl instanceof CmsClassLoader) {
				tmp = ((CmsClassLoader)cl).getClassLoaderKey().getClassLoaderEnum();
			}

			if (tmp != null) {
				AbstractJarBuildInformation bi =
				    new AbstractJarBuildInformation(tmp.manifestPrefix, cl, true, cle) {};
				ngrp = bi.getNgrp();
			}
			else {
				// Each classpath entry's file name is mapped to an enum, and the first entry whose
				// enum yields a manifest wins; later entries are not read. For
				// "file:/x/lib/a.jar", getFile gives "/x/lib/a.jar" and the lookup gets "a.jar".
				URL[] cp = ucl.getURLs();

				for (URL u : cp) {
					if (db.isFinestEnabled()) {
						db.finest("considering CP url: " + u);
					}

					if (u != null) {
						ClassLoaderEnum cle2 = getClassLoaderEnum(u.getFile());

						if (cle2 != null) {
							if (db.on()) {
								db.println("looked-up CL enum: " + cle2 + " based on URL: " + u);
							}
							AbstractJarBuildInformation bi =
							    new AbstractJarBuildInformation(cle2.manifestPrefix, cl, true, cle) {};
							ngrp = bi.getNgrp();

							if (ngrp != null) {
								break;
							}
						}
					}
				}
			}
		}

		return ngrp;
	}

	/**
	 * Keeps only the part after the last slash; a path without a slash is used whole. path must be
	 * non-null.
	 */
	private static ClassLoaderEnum getClassLoaderEnum(String path) {
		int i = path.lastIndexOf("/");
		if (i>=0){
			path=path.substring(i+1);
		}
		return(ClassLoaderEnum.getClassLoaderEnum(path));
	}

	Class loadInterfaceVersionClass(ClassLoader cl, ClassLoaderEnum cle) throws ClassNotFoundException {
		return (CoreReflectionUtil.loadCLClass(CORE_PACKAGE, cl, cle, INTERFACE_VERSION_CLASS));
	}

	/**
	 * Throws ClassNotFoundException when the loader lacks the NE proxy class; the callers below
	 * swallow it and continue with null.
	 */
	Class loadNeInterfaceVersionClass(ClassLoader cl) throws ClassNotFoundException {
		return (cl.loadClass(NE_IV_CLASS));
	}

	/**
	 * A null loader yields null rather than an exception; otherwise the class is created through
	 * its public no-argument constructor.
	 */
	Object getInterfaceVersion(ClassLoader cl, ClassLoaderEnum classloaderenum) throws ClassNotFoundException,
	    InstantiationException, IllegalAccessException {
		Object result = null;

		if (cl != null) {
			Class clazz = loadInterfaceVersionClass(cl, classloaderenum);
			result = clazz.newInstance();
		}

		return (result);
	}

	/**
	 * childCle must be non-null, because its parent is read first. The parent's interface version
	 * is loaded with the child's parent enum, then the child's. Load failures are logged with both
	 * loaders and rethrown.
	 */
	public boolean isCompatible(ClassLoader parent, ClassLoader child, ClassLoaderEnum childCle) throws ClassNotFoundException,
	    InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		ClassLoaderEnum tmp = childCle.parent;
		Object v = null, childIv = null;
		
		try {
			v = getInterfaceVersion(parent, tmp);
			try {
				childIv = getInterfaceVersion(child, childCle);
			} catch (ClassNotFoundException cnfe) {
				//the cle here could be a core. For some reason at startup of the ne
				//the core jars might be loaded by a separate cl than the cl which has
				//the  app jar. In this case we will get a cnfe. So we will handle this
				//case by returning true.
				if (childCle.equals(ClassLoaderEnum.ELE)) {
					return true;
				}
			}
		} catch (ClassNotFoundException e) {
			db.println("parent CL: " + parent + "; child CL: " + child);
			db.printStackTrace(e);
			throw e;
		} catch (InstantiationException e) {
			db.println("parent CL: " + parent + "; child CL: " + child);
			db.printStackTrace(e);
			throw e;
		} catch (IllegalAccessException e) {
			db.println("parent CL: " + parent + "; child CL: " + child);
			db.printStackTrace(e);
			throw e;
		}

		// v is null only when the parent loader is null, and that case counts as compatible.
		return (v == null ? (true) : isCompatibleWith(v, childIv));
	}
	
	/**
	 * True only when the manifest full version and the NE software version give ordinals that
	 * compare equal. Null arguments give false.
	 */
	private boolean isCompatibleWith(INgrp pngrp, String neVersionFormat) {
		boolean b = false;
	
		if (pngrp != null && neVersionFormat != null) {
			String manifestVersionFormat = pngrp.getFullVersionFormat();			

			String swVersion = null;
			try {
				// An IOException while fetching the software version is logged and reported as
				// incompatible instead of propagating.
				swVersion = CtcHttpRetriever.getSwVersion(neVersionFormat);
			} catch (IOException e) {
				db.printStackTrace(e);
				return b;
			}

			Comparable pOrdinal = createManifestFullVersionOrdinal(
					manifestVersionFormat);
			Comparable neOrdinal = createNeVersionOrdinal(swVersion);

			int i = pOrdinal.compareTo(neOrdinal);
			b = i == 0;
		} 
		return b;
	}
	
	/**
	 * Objects whose class comes from another class loader fail instanceof against this loader's
	 * AbstractInterfaceVersion. In that case the comparison is handed to CoreReflectionUtil with
	 * the class as reference.
	 */
	static boolean isCompatibleWith(Object ivThis, Object ivOther) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
		return ivThis instanceof AbstractInterfaceVersion
						&& ivOther instanceof AbstractInterfaceVersion ? 
							((AbstractInterfaceVersion)ivThis).isCompatibleWith((AbstractInterfaceVersion)ivOther) 
							: CoreReflectionUtil.isCompatibleWith(AbstractInterfaceVersion.class, ivThis, ivOther);
	}
	
	/**
	 * Tries the constructor shapes newest first: (String, Comparable), then (String), then the
	 * no-argument constructor followed by setHost(String). A null class returns null, and when all
	 * three are missing the last NoSuchMethodException propagates.
	 */
	private static Object getNeIv(Class clazz, String neVersion, Comparable neUjarVersion) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Object neIv = null;
		if (clazz != null) {
			Constructor c = null;
			try {
				c = clazz.getConstructor(NE_PROXY_CTOR_ARGS);
				neIv = c.newInstance(neVersion, neUjarVersion);
			}
			catch (NoSuchMethodException nsme) {
				try {
					c = clazz.getConstructor(OLD_NE_PROXY_CTOR_ARGS);
					neIv = c.newInstance(neVersion);
				}
				catch (NoSuchMethodException nsme2) {
					c = clazz.getConstructor(OLD_OLD_NE_PROXY_CTOR_ARGS);
					neIv = c.newInstance();

					Method m =
					    clazz.getMethod(SET_HOST_METHOD, SET_HOST_METHOD_ARG_TYPES);
					m.invoke(neIv, neVersion);
				}
			}
		}
		
		return neIv;
	}

	/**
	 * Negates the natural ordering, so Arrays.sort puts the highest element first. Elements must
	 * implement Comparable, or compare throws ClassCastException.
	 */
	private static class ReverseComparator implements Comparator {
		private static ReverseComparator instance = new ReverseComparator();
		public static Comparator instance() {
			return instance;
		}
		public int compare(Object o1, Object o2) {
			Comparable c1 = (Comparable)o1;
			return -c1.compareTo(o2);
		}
	}

	// returns the compatible ELE class loaders, best first
	public ClassLoader[] getBestELEClassLoader(Comparable uJarVersion,
	    NETypeEnum nete, String neVersionFormat, ClassLoader[] eleClassLoaders) throws ClassNotFoundException,
	    NoSuchMethodException, InstantiationException, IllegalAccessException,
	    InvocationTargetException {
		// A null or empty input returns the shared empty template without further work.
		int n = eleClassLoaders == null ? 0 : eleClassLoaders.length;
	
		if (n == 0) {
			return CoreConstants.ClassLoaderArrayTemplate;
		}
		
		ArrayList al = new ArrayList(n);
		
		// The NE type filter is off when nete is null or NE_DONT_CARE.
		final boolean neDontCare =
		    nete == null || nete == NETypeEnum.NE_DONT_CARE;
		
		for (final ClassLoader candidate : eleClassLoaders) {		
			if (db.isFinestEnabled()) {
				db.finest("considering compat of candidate: " + candidate);
			}

			// Only CmsClassLoader candidates carry an NE type, so other loaders skip this filter
			// and go straight to the compatibility check.
			if (!neDontCare && candidate instanceof CmsClassLoader
			    && NETypeEnum.compare(((CmsClassLoader)candidate).getClassLoaderKey().getNeType(), nete) != 0) { // NETypeEnum check.
				if (db.isFinestEnabled()) {
					db.finest("incompat CL " + candidate + " vs. " + nete + " for " + neVersionFormat);
				}
			}
			else {
				Object v = null;
				Class clazz = null;

				try {
					v = getInterfaceVersion(candidate, ClassLoaderEnum.ELE);
				}
				catch (ClassNotFoundException cnfe) {
					// classrealm candidate maybe something else and innocent
				}
				
				try {
					clazz = loadNeInterfaceVersionClass(candidate);
				}
				catch (ClassNotFoundException cnfe) {
					// classrealm candidate maybe something else and innocent
				}

				// getNeIv returns null when the proxy class was not found, so loaders without it
				// reach the manifest path below.
				final Object neIv = getNeIv(clazz, neVersionFormat, uJarVersion);

				// without interface versions the candidate is checked by its manifest
				final boolean eleJar = v == null && neIv == null;

				// Every candidate must be a URLClassLoader; any other type throws
				// ClassCastException here.
				URLClassLoader ucl = (URLClassLoader)candidate;
				INgrp ngrp = getNgrp(ucl, null);

				// A candidate needs a manifest. With neither interface version present, the
				// manifest is checked against the NE version. If only one is present, the pair
				// check receives a null for the other.
				if (ngrp != null
				    && ((eleJar && isCompatibleWith(ngrp, neVersionFormat)) || (!eleJar && isCompatibleWith(v, neIv)))) {
					al.add(candidate);
				}
			}
		}
		
		ClassLoader[] bestEleLL =
		    (ClassLoader[]) al.toArray(CoreConstants.ClassLoaderArrayTemplate);
		
		// The result is sorted highest first by the candidates' own ordering, as ReverseComparator
		// reverses it.
		Arrays.sort(bestEleLL, ReverseComparator.instance());
		return bestEleLL;
	}

	/**
	 * Same selection without the NE type filter.
	 */
	public ClassLoader[] getBestELEClassLoader(Comparable uJarVersion,
	    String neVersion, ClassLoader[] eleClassLoaders) throws ClassNotFoundException,
	    NoSuchMethodException, InstantiationException, IllegalAccessException,
	    InvocationTargetException {
		return getBestELEClassLoader(uJarVersion, NETypeEnum.NE_DONT_CARE, neVersion,
		    eleClassLoaders);
	}

	public INgrp getNgrp(URL jarURL) {
		return getNgrp(jarURL, null);
	}

	/**
	 * Reads the manifest through a throwaway loader whose parent is null, so lookups do not go
	 * through the application class path. The finally block disposes it even when reading throws,
	 * and logs dispose failures instead of rethrowing them.
	 */
	public INgrp getNgrp(URL jarURL, ClassLoaderEnum cle) {
		DisposableURLClassLoader dURLcl = null;

		try {
			final URL[] tmpURL = new URL[] { jarURL };
			dURLcl = new DisposableURLClassLoader(tmpURL, null); // no parent class loader

			AbstractJarBuildInformation bi=new AbstractJarBuildInformation(null, dURLcl, true, cle) {};
			return(bi.getNgrp());
		}
		finally {
			if (dURLcl != null) {
				try {
					dURLcl.dispose();
				}
				catch (NoSuchFieldException e) {
					db.printStackTrace(e);
				}
				catch (IllegalAccessException e) {
					db.printStackTrace(e);
				}
			}
		}
	}

	public INgrp getNgrp(URLClassLoader cl, ClassLoaderEnum cle) {
		AbstractJarBuildInformation bi = new AbstractJarBuildInformation(null, cl, true, cle) {};
		return(bi.getNgrp());
	}

	public Comparable createCLURLVersionOrdinal(String version) {
		return (ComparableFactory.createComparable(version, VersionFormatEnum.ELE_MULTI_CLASSPATH_PROPERTY, version));
	}

	protected static final NgrpAndURL[] NgrpAndURLArrayTemplate = new NgrpAndURL[0];

	/**
	 * A null array gives an empty result; a null element would throw NullPointerException.
	 */
	protected final static URL[] toURLs(NgrpAndURL[] nu) {
		final int n = nu == null ? 0 : nu.length;
		URL[] result = new URL[n];

		for (int i = 0; i < n; i++) {
			result[i] = nu[i].url;
		}

		return (result);
	}

	// returns the compatible ELE jars with their manifests, best first
	public NgrpAndURL[] getBestELEJars(ClassLoader baseCL, Comparable coreUJarVersion, Comparable eleUJarVersion, NETypeEnum nete, String neVersionFormat, URL[] eleUrls) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		// A null or empty URL array returns the shared empty template.
		final int n = eleUrls == null ? 0 : eleUrls.length;

		if (n == 0) {
			return NgrpAndURLArrayTemplate;
		}

		ArrayList al = new ArrayList(n);
		
		final boolean neDontCare =
		    nete == null || nete == NETypeEnum.NE_DONT_CARE;
		
		for (final URL candidate : eleUrls) {
			// Each jar gets its own loader with baseCL as parent, so interface-version classes
			// resolve from the jar or the base loader.
			URLClassLoader ucl = new URLClassLoader(new URL[] { candidate }, baseCL);

			Object v = null;
			Class clazz = null;

			try {
				v = getInterfaceVersion(ucl, ClassLoaderEnum.ELE);
			}
			catch (ClassNotFoundException cnfe) {
				// classrealm candidate maybe something else and innocent
			}

			try {
				clazz = loadNeInterfaceVersionClass(ucl);
			}
			catch (ClassNotFoundException cnfe) {
				// classrealm candidate maybe something else and innocent
			}

			final Object neIv = getNeIv(clazz, neVersionFormat, coreUJarVersion);

			// The manifest is read separately from the URL alone, through getNgrp's disposable
			// loader.
			INgrp ngrp = getNgrp(candidate, null);

			if (ngrp != null) {
				if (db.isFinestEnabled()) {
					db.finest("considering compat of jar candidate: " + candidate);
				}
				
				// The NE type comes from the manifest Implementation-Title. A mismatch skips the
				// jar before any compatibility check.
				if (!neDontCare) {
					final String implTitle = ngrp.getImplementationTitle();										
					final NETypeEnum neType = NETypeEnum .getNeTypeFromManifest(implTitle);					
					if (NETypeEnum.compare(neType, nete) != 0) {
						if (db.isFinestEnabled()) {
							db.finest("incompat JAR '" + implTitle + "' vs. " + nete + " for " + neVersionFormat);
						}
						continue;
					}
				}
				
				// Same rule as for class loaders: the manifest is checked when both interface
				// versions are missing, and the pair check is used otherwise.
				if (v == null && neIv == null) { // no interface versions: check the manifest
					if (isCompatibleWith(ngrp, neVersionFormat)) {
						al.add(new NgrpAndURL(ngrp, candidate));
					}	
				}
				else if (isCompatibleWith(v, neIv)) {
					al.add(new NgrpAndURL(ngrp, candidate));
				}
			}
		}

		final NgrpAndURL[] bestEleURL =
		    (NgrpAndURL[]) al.toArray(NgrpAndURLArrayTemplate);
		// Sorted highest first using NgrpAndURL's own ordering, reversed.
		Arrays.sort(bestEleURL, ReverseComparator.instance());

		return bestEleURL;
	}

	public NgrpAndURL[] getBestELEJars(ClassLoader baseCL, Comparable coreUJarVersion, Comparable eleUJarVersion, String neVersionFormat, URL[] eleUrls) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		return getBestELEJars(baseCL, coreUJarVersion, eleUJarVersion, NETypeEnum.NE_DONT_CARE, neVersionFormat, eleUrls);
	}
	
	/**
	 * Null gives null. InternalLayerVersion is read directly, and any other type is asked for
	 * getLayerVersionString by reflection. Any failure there, including a non-String result,
	 * becomes IllegalArgumentException.
	 */
	public String toString(Comparable vo) {
		String result = null;

		if (vo != null) {
			if (vo instanceof InternalLayerVersion) {
				final InternalLayerVersion ul = (InternalLayerVersion)vo;
				result = ul.getLayerVersionString();
			}
			else {
				try {
					Method m =
					    vo.getClass().getMethod("getLayerVersionString", null);
					result = (String)m.invoke(vo);
				}
				catch (Exception e) {
					throw new IllegalArgumentException("unsupported type: " + vo.getClass().getName());
				}
			}
		}

		return (result);
	}

	/**
	 * Parses the layer string as an int and scales values above 10000 down by 10000. For example,
	 * "90100" becomes 9.01f and prints "9.01", and 100000 prints "10.0". Values up to 10000 stay
	 * as plain digits, and non-numeric strings throw NumberFormatException.
	 */
	public String prettyDottedString(Comparable vo) {
		String result = null;

		if (vo == null) {
			result = "null";
		}
		else {
			result = toString(vo);

			if (result != null) {
				int log = Integer.parseInt(result);

				if (log > 10000) {
					float tmp = log / 10000.0F;
					result = Float.toString(tmp).trim();

					if (result.endsWith(".")) {
						result = result + "0";
					}
				}
			}
		}

		return result;
	}

	/**
	 * Inserts a second dot two characters after the first when more characters follow. "9.01"
	 * becomes "9.0.1", while "10.0" and "9.1" stay unchanged. Without a dot, indexOf gives -1, so
	 * "9000" becomes "9.000".
	 */
	public String prettyDottedMajorMinorMaintString(Comparable vo) {
		String result = null;

		if (vo == null) {
			result = "null";
		}
		else {
			result = prettyDottedString(vo);
			int i = result.indexOf(".");

			if (i + 2 < result.length()) {
				i += 2;
				result = result.substring(0, i) + "." + result.substring(i);
			}
		}

		return result;
	}

	// VERY PRIMITIVE TYPEDEF MECHANISM
	public Comparable createVersionOrdinal(ClassLoaderEnum cle, Comparable ul) {
		Comparable result = null;
		String typename = cle.voName;

	    if (ul instanceof String) {
			result = createVersionOrdinal(typename, (String)ul);
		}
		else {
			result = ComparableFactory.createComparable(typename, ul);
		}

		return (result);
	}

	/**
	 * Everything from the first dot is dropped. What is left must begin with a jar prefix (first
	 * match in enum order), may then carry an NE type name (non-core only), and may end with "_"
	 * and a version of at least four characters. A name made of jarPrefix, fifteenType, "_12345"
	 * and ".jar" gives that enum, that type and version 12345.
	 */
	public CtcBootstrapJar parseBootstrapJarName(String jarname) {
		if (db.isFinestEnabled()) {
			db.println("Parsing CtcBootstrapJar file name:" + jarname);
		}

		int i = jarname.indexOf('.');

		if (i >= 0) {
			jarname = jarname.substring(0, i);
		}

		ClassLoaderEnum cle = null;
		Comparable uJarVersion = null;
		NETypeEnum nete = NETypeEnum.NE_DONT_CARE;

		for (ClassLoaderEnum cle2 : CL_ENUMS) {
			if (jarname.startsWith(cle2.jarPrefix)) {
				cle = cle2;
				jarname = jarname.substring(cle.jarPrefix.length());
				break;
			}
		}

		// Names matching no jar prefix are not bootstrap jars.
		if (cle == null) {
			return (null);
		}

		if (jarname.length() > 0) {
			if (jarname.charAt(0) != '_') {
				// has an NE Type name field, which needs to match an allowed value,
				// or its not a ctc
				// bootstrap jar
				if (cle.isCore) {
					db.finest("Core bjar cannot have a ne-type-name field");
					return null;
				}

				// The first type name in enum order that prefixes the text wins. If none matches,
				// nete stays NE_DONT_CARE and the text does not start with '_', so the check below
				// rejects it.
				for (NETypeEnum n : NETYPE_ENUMS) {
					if (jarname.startsWith(n.fifteenType)) {
						nete = n;
						jarname = jarname.substring(n.fifteenType.length());
						break;
					}
				}

				if (nete == null) {
					if (db.isFinestEnabled()) {
						db.println("Ne Type name mismatch:" + jarname);
					}

					return null;
				}
			}

			if (jarname.length() > 0) {
				if (jarname.charAt(0) != '_') {
					if (db.isFinestEnabled()) {
						db.println("Underscore missing:" + jarname);
					}

					return null;
				}

				String uJarVersionStr = jarname.substring(1);
				// For example, "_901" leaves "901", which is too short and is rejected.
				if (uJarVersionStr.length() < 4) {
					if (db.isFinestEnabled()) {
						db.println("Version length too short:" + uJarVersionStr);
					}
					return null;
				}
				try {
					// A version the factory cannot parse makes the whole name invalid. A name
					// ending right after its prefix or type keeps a null version.
					uJarVersion = ComparableFactory.createComparable(cle.voName,
					    VersionFormatEnum.INTERNAL, uJarVersionStr);
				}
				catch (NumberFormatException nfe) {
					if (db.isFinestEnabled()) {
						db.println("Version field format error:" + uJarVersionStr);
					}
					return null;
				}
			}
		}

		final CtcBootstrapJar nameObj =
		    new CtcBootstrapJar(cle, nete, uJarVersion);

		if (db.isFinestEnabled()) {
			db.println("Result=" + nameObj);
		}

		return nameObj;
	}

	public void throwIncompatibleException(String msg) throws ClassLoaderException {
		throw new ClassLoaderException(new IncompatibleException(msg));
	}

	/**
	 * A null neUbVersion skips the check. Equal versions always pass, and for ELE a parent newer
	 * than the NE (cmp > 0) also passes. Any other difference throws, for example cmp = -1 with
	 * isELE true, or cmp = 1 with isELE false.
	 */
	public void checkParentClassLoaderAgainstNe(ClassLoader parentLL, Comparable neUbVersion, boolean isELE) throws ClassLoaderException { 
		final String parentManifestValue = getCTCBootstrapManifestFullVersion(parentLL);
		final Comparable parentOrdinal = createManifestFullVersionOrdinal(parentManifestValue);
		
		final int cmp = neUbVersion == null ? 0 : parentOrdinal.compareTo(neUbVersion);
		
		if (cmp != 0 && ( ! isELE || cmp < 0)) {
			throw new ClassLoaderException("parent CL " + parentLL + " manifest: " + parentManifestValue + " does not compare to NE vo: " + neUbVersion);
		}			
	}
	
	/**
	 * JreReqs and JreVersion are loaded from the jar's own loader, so their instances cannot be
	 * cast to local types. The static CURRENT object's three fields are therefore read by
	 * reflection and carried across as strings from getVersion, then rebuilt locally. The loader
	 * is disposed in finally if it is disposable.
	 */
	public JreReqs getJreReqs(URL ujarUrl) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Class clazz = CoreReflectionUtil.loadClass(ujarUrl, JreReqs.class.getName());
		
		final ClassLoader cl = clazz.getClassLoader();
		try {
			final Class jreVersionClass = cl.loadClass(JreVersion.class.getName());
			final Method versionMethod = jreVersionClass.getMethod(GET_VERSION_ACCESSOR);
			//Must be static constant
			Object JreRecs_Constant_Obj = null;
			JreRecs_Constant_Obj = clazz.getField("CURRENT").get(null);

			String minVersion = (String)versionMethod.invoke(clazz.getField("MINIMUM_VERSION").get(JreRecs_Constant_Obj));
			String recVersion = (String)versionMethod.invoke(clazz.getField("RECOMMENDED_VERSION").get(JreRecs_Constant_Obj));
			String maxVersion = (String)versionMethod.invoke(clazz.getField("MAXIMUM_VERSION").get(JreRecs_Constant_Obj));

			// The local constructor takes minimum, maximum, then recommended, which differs from
			// the order the fields are read.
			return new JreReqs(new JreVersion(minVersion), new JreVersion(maxVersion), new JreVersion(recVersion));
		} finally {
			if (cl instanceof DisposableURLClassLoader) {
				((DisposableURLClassLoader)cl).dispose();
			}
		}
	}
	
	/**
	 * True when v is at or after CONQUEROR_OBJ.
	 */
	public boolean isUnifiedCore(Comparable v) {
		return (InternalLayerVersion.CONQUEROR_OBJ.compareTo(v)) <= 0;
	}
	
	public INgrp getSystemNgrp(String path) {
		return AbstractJarBuildInformation.getSystemNgrp(path);
	}
	
	/**
	 * Types other than InternalLayerVersion give null.
	 */
	public String getOriginalVersionStr(Comparable v) {
		String result = null;
		
		if (v instanceof InternalLayerVersion) {
			final InternalLayerVersion ul = (InternalLayerVersion)v;
			result = ul.getOriginalVersionStr();
		}
		
		return result;
	}
	
	/**
	 * Whether the version is marked as unavailable.
	 */
	public boolean isUnavailable(Comparable v) {
		return v != null && v instanceof InternalLayerVersion ? ((InternalLayerVersion)v).isUnavailable() : false;
	}
	
	/**
	 * Cached values() arrays; their declaration order decides which prefix or type name matches
	 * first in parseBootstrapJarName.
	 */
	private static final ClassLoaderEnum[] CL_ENUMS = ClassLoaderEnum.values();
	
	private static final NETypeEnum[] NETYPE_ENUMS = NETypeEnum.values();

	public Comparable createNeVersionOrdinal(String neVersion) {
		return ComparableFactory.createNeComparable(neVersion);
	}

	protected Comparable createVersionOrdinal(String typename, String sversion) throws NumberFormatException {
		return ComparableFactory.createComparable(typename, VersionFormatEnum.INTERNAL, sversion);	        
	}
	
	public Comparable createManifestFullVersionOrdinal(String fullVersionFormat) {
		return ComparableFactory.createManifestComparable(fullVersionFormat);
	}
	
	/**
	 * Formats as "<full version> - <rebuild date>". Returns null when getCTCBootstrapNgrp finds no
	 * manifest, including for non-URLClassLoader loaders.
	 */
	public String getBuildInfo(ClassLoader cl) {
		INgrp ngrp = getCTCBootstrapNgrp(cl, null);
		if (ngrp == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(ngrp.getFullVersionFormat());
		builder.append(" - ").append(ngrp.getRebuildDate());
		return builder.toString();
	}

	/**
	 * The constructor shapes getNeIv tries, in that order; the null array stands for the
	 * no-argument constructor.
	 */
	private static final Class[] NE_PROXY_CTOR_ARGS = new Class[]{ String.class, Comparable.class };
	private static final Class[] OLD_NE_PROXY_CTOR_ARGS = new Class[]{ String.class };
	private static final Class[] OLD_OLD_NE_PROXY_CTOR_ARGS = null;
	private static final String SET_HOST_METHOD = "setHost";
	private static final Class[] SET_HOST_METHOD_ARG_TYPES = new Class[]{ String.class };
	private static final String INTERFACE_VERSION_CLASS = "InterfaceVersion";
	private static final String NE_IV_CLASS = "sellatix.version.NeProxyInterfaceVersion";
	private static final String GET_VERSION_ACCESSOR = "getVersion";
	private static final String CORE_PACKAGE = "sellatix.version";
	private static CoreVersionUtil instance = new CoreVersionUtil();	
	private static final KDebug db = new KDebug("CoreVersionUtil");
}
