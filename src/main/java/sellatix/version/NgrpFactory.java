/*
 * Builds Ngrp revision records from jar manifest attributes. createNgrp reads the "Build-version"
 * section and the main attributes and hands both to getNgrpFromAttr, which pulls each NGRP field
 * through getAttribute and may replace a "1.0" Specification-Version with one derived from
 * Implementation-Version. getAttribute returns UNKNOWN for a missing section but throws
 * AttrNotPresentException for a missing key inside a present section.
 */
package sellatix.version;

import com.cisco.ctc.core.CoreException;
import com.cisco.ctc.core.INgrp;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * This class supports functions for parsing NGRPs.
 */
public class NgrpFactory {

    static final String JAR_BUILD_INFORMATION_SECTION = "Build-version";
    static final String JAR_BUILD_INFORMATION_VERSION = "Implementation-version";
    static final String NGRP_MAJOR_RLS = "NGRP-Major-Release";
    static final String NGRP_MAINT_RLS = "NGRP-Maintenance-Release";
    static final String NGRP_INTERIM_VER = "NGRP-Interim-Version-Number";
    static final String NGRP_MAJOR_REBUILD_DES = "NGRP-Major-Rebuild-Designator";
    static final String NGRP_MAJOR_TECH_RLS_DES  = "NGRP-Technology-Release-Designator";
    static final String NGRP_REBUILD_DES = "NGRP-Rebuild-Designator";
    
    /**
     * Starts with '?', which the Ngrp constructor checks so that an unparsable specification
     * version is tolerated when the major release is unknown.
     */
    static final String UNKNOWN = "???";

    private NgrpFactory() {
    }

    public static class AttrNotPresentException extends CoreException {
        AttrNotPresentException() {
            this(UNKNOWN);
        }
        AttrNotPresentException(String attr) {
            super(new StringBuffer("The attribute ").append(attr).append(" was not found in the manifest.").toString());
        }
    }
    
    /**
     * Create an NGRP object for a manifest.
     *
     * @param manifest the manifest being used for NGRP creation
     * @param manifestClassPath the manifest class path to store in the NGRP
     * @return NGRP object for the given manifest
     */
    public static INgrp createNgrp(Manifest manifest, String manifestClassPath) throws CoreException {

        // Manifest.getAttributes returns null when the section is absent, so every NGRP field then
        // becomes UNKNOWN instead of failing.
        Attributes jarDate  = manifest.getAttributes(JAR_BUILD_INFORMATION_SECTION);
        Attributes mainAttr = manifest.getMainAttributes();
        
        return getNgrpFromAttr(mainAttr.getValue(Attributes.Name.SPECIFICATION_TITLE), jarDate, mainAttr, mainAttr.getValue(Attributes.Name.IMPLEMENTATION_VERSION), manifestClassPath);
    }

    public static  Ngrp getNgrpFromAttr(String specificationTitle, Attributes a, Attributes mainAttr, String ipv, String manifestClassPath)
         throws AttrNotPresentException {
        String majorRelease            = getAttribute(a, NGRP_MAJOR_RLS);
        String maintenanceRelease      = getAttribute(a, NGRP_MAINT_RLS);
        String interimVersion          = getAttribute(a, NGRP_INTERIM_VER);
        String majorRebuildDesignator  = getAttribute(a, NGRP_MAJOR_REBUILD_DES);
        String technologyReleaseDesig  = getAttribute(a, NGRP_MAJOR_TECH_RLS_DES);
        String rebuildDesignator       = getAttribute(a, NGRP_REBUILD_DES);
        String specificationVersion    = mainAttr.getValue(Attributes.Name.SPECIFICATION_VERSION);
        
        // A "1.0" specification version is replaced by the text after the first dash of
        // Implementation-Version plus a fixed suffix, e.g. "abc-1234" gives index 3 and
        // "1234-XXXX-00.00".
        if ((specificationVersion != null) && specificationVersion.equals("1.0")) {
           specificationVersion = mainAttr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
           
           int i = (specificationVersion == null) ? -1 : specificationVersion.indexOf("-");
           
           // With no dash or a leading dash, the raw Implementation-Version (possibly null) is
           // kept unchanged.
           if (i > 0) {
                specificationVersion = specificationVersion.substring(i+1) + "-XXXX-00.00";
           }
        }
        
        final String mainClass = mainAttr.getValue(Attributes.Name.MAIN_CLASS);
        
        final String implementationTitle  = mainAttr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);

        // ipv lands in the rebuildDate slot, so getRebuildDateAsDate later parses it, stripping
        // any text from "(" onward first.
        return new Ngrp(majorRelease, maintenanceRelease, interimVersion,
                        majorRebuildDesignator, technologyReleaseDesig,
                        rebuildDesignator, ipv,
                        specificationVersion, specificationTitle, manifestClassPath, mainClass, implementationTitle);
    }


    public static String getAttribute(Attributes a, String name) throws AttrNotPresentException {
        String s;
        if (a == null) {
            s = UNKNOWN; 
        } else {
            // Attributes keys are Attributes.Name, which match names case-insensitively, so a
            // plain String key would never be found.
            Attributes.Name n = new Attributes.Name(name);
            if ( !a.containsKey(n)) {
                throw new AttrNotPresentException(name);
            }
            s = a.getValue(n);
        }
        return s;
    }
}
