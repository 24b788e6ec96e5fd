/*
 * Filters the name-versions that class path extenders return against the jar file names already on
 * a parent URLClassLoader, and gives subclasses helpers for splitting semicolon lists and reading
 * system properties and preferences inside privileged actions. getUniqueClassPath collects the
 * parent URLs and hands the matching to filterUnique, which appends the surviving prefixes and
 * then the surviving extensions to the list it is given.
 */
package com.cisco.ctc.core;

import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

/**
 * AbstractClassPathExtender implements the core interface IClassPathExtender
 * and provides helpers for filtering class path extensions against the
 * class path of a parent class loader.
 * 
 */
public abstract class AbstractClassPathExtender implements IClassPathExtender {
	protected final static String[] StringArrayTemplate = new String[0];
	protected final static INameVersion[] NVArrayTemplate = new NameVersion[0];
	protected final static String SEP = ";";
 	protected final static Preferences prefs = Preferences.instance();
  	protected final static ICoreVersionUtil  cvu     = CoreVersionUtil.instance();

	protected static String[] split(String s) {
		// A null input yields the shared empty array; String.split drops trailing empty entries,
		// so "a;b;" gives two elements.
		return (s == null) ? StringArrayTemplate : s.split(SEP);
	}
	
	
	protected INameVersion[] getUniqueClassPath(ClassLoader parentCL, INameVersion[] extensions, INameVersion... prefixes) {
    	int n = (extensions == null) ? 0 : extensions.length;
    	if (n == 0) {
    		// With no extensions, the prefixes come back unfiltered, even if the parent already
    		// has them; a null prefixes array makes this return the extensions value instead.
    		return (prefixes != null) ? prefixes : extensions;
    	}
		// A parent that is not a URLClassLoader contributes no URLs, so every entry survives the
		// filter.
		URL[] parentCP = (parentCL instanceof URLClassLoader) ? ((URLClassLoader) parentCL).getURLs() : new URL[0];
    	ArrayList nvList = new ArrayList(n);
    	
       	if (db.on()) {
    		String nm = getClass().getName();
    		String short_name = nm.substring(nm.lastIndexOf(".")+1);
    		db.println("CP extender: " + short_name + ":");
    	}
 
    	filterUnique(nvList, parentCP, extensions, prefixes);

    	return (INameVersion[]) nvList.toArray(NVArrayTemplate);
    	
     }
	
	
	protected final void filterUnique(List<INameVersion> returnList, URL[] parentCP, INameVersion[] specifiedExtensions,
		INameVersion... prefixes) {
    		
   		if(specifiedExtensions == null || specifiedExtensions.length == 0){
 			return;
    	}
 		
  		URL curUrl;

 	  	int n = specifiedExtensions.length;
 	  	
 	  	int k = (prefixes == null) ? 0 : prefixes.length;
  	  		 
 		boolean matched[] = new boolean[n];
  		boolean pmatched[] = new boolean[k];
  		// Each non-directory parent entry, compared by file name only, can mark at most one prefix
  		// and at most one extension because of the breaks. For example, if the parent holds one
  		// matching jar and the extensions list it twice, the second copy is still added.
  		for (int i = 0, s = parentCP.length; i < s; i++) {
 			curUrl = parentCP[i];
 			File f = new File(curUrl.getFile());
 			if(f.isDirectory()){
 				continue;
 	    	}
 			
   			final String eName = f.getName();
   		
  			for (int j = 0; j < k; j++) {
 				
 				if(!pmatched[j] && (prefixes[j].equalsEither(eName))){
 					pmatched[j] = true;
 					break;
 				}
   			}

  			for (int j = 0; j < n; j++) {
 				if(!matched[j] && specifiedExtensions[j].equalsEither(eName)){
 					matched[j] = true;
 					break;
 				}
 			}
  		}
  		
  		// Unmatched prefixes go first, then unmatched extensions, each kept in its given order.
  		for (int i0 = 0; i0 < k; i0++) {
  			if(!pmatched[i0]){
 	    		if(db.on()){
 	    			db.println("  adding prefix NV: " + prefixes[i0] + " to the CP");
 	        	}
  	    		returnList.add(prefixes[i0]);
  			}
  		}
   		
  		for (int i0 = 0; i0 < n; i0++) {
  			if(!matched[i0]){
 	    		if(db.on()){
 	    			db.println("  adding NV: " + specifiedExtensions[i0] + " to the CP");
 	        	}
  	    		returnList.add(specifiedExtensions[i0]);
  			}
  		}
   	}
    	
 	
	public abstract INameVersion[] getClassPath(ClassLoader cl);
	

	protected static boolean getBoolean(final String propertyName) {
	    	// Boolean.getBoolean is true only when the system property equals "true", ignoring
	    	// case.
	    	Boolean bool = (Boolean) AccessController.doPrivileged( 
	    			new PrivilegedAction() { public Object run() { return Boolean.getBoolean(propertyName); }}); 
	       	return (bool == null) ? false : bool.booleanValue();
	    }
	
	protected static String getProperty(String tag, String property, String defaultValue){
	    
		String defval = (String) AccessController.doPrivileged(
		    	new PrivilegedAction() {
		    		public Object run() {
		    				return prefs.getProperty(tag, property, defaultValue);
		    		}
		    	}
		    );
	    	        
	    	return defval;
	    	        

	}
  
	protected final static KDebug db = new KDebug("ClassPathExtender");

}
