package sellatix.version;

import com.cisco.ctc.core.INgrp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Next Generation Revision Parameters.
 */
public final class Ngrp implements INgrp {
    /** SimpleDateFormat object for use in parsing dates. */
    protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private String majorReleaseNumber = null;
    private String maintenanceReleaseNumber = null;
    /**
     * The specification version up to its first '-', e.g. "01.05.08-SP1" gives "01.05.08"; null
     * when there is no '-' or no specification version.
     */
    private String majorMaintenanceFormat = null;
    
    
    /** This is the Ngrp Comparable ordinal version for use in manifests files. */
    public Comparable versionOrdinal = null;
    private String interimVersionNumber = null;
    private String specificationVersionNumber = null;
    private String specificationTitle = null;
    private String majorRebuildDesignator = null;
    private String technologyReleaseDesignator = null;
    private String rebuildDesignator = null;
    /**
     * Kept as text; getRebuildDateAsDate parses it with the sdf pattern.
     */
    private String rebuildDate = null;
    private String manifestClassPath;
    private String mainClass;
    private String implementationTitle;

    /**
     * Creates an NGRP with only the release and designator fields set.
     *
     * @param majorReleaseNumber          the major release number
     * @param maintenanceReleaseNumber    the maintenance release number
     * @param interimVersionNumber        the interim version number
     * @param majorRebuildDesignator      the major rebuild designator
     * @param technologyReleaseDesignator the technology release designator
     * @param rebuildDesignator           the rebuild designator
     */
    public Ngrp(String majorReleaseNumber,
                String maintenanceReleaseNumber,
                String interimVersionNumber,
                String majorRebuildDesignator,
                String technologyReleaseDesignator,
                String rebuildDesignator) {
        // Leaves the date, specification, class path and main class null, so versionOrdinal and
        // majorMaintenanceFormat stay null too.
        this(majorReleaseNumber, maintenanceReleaseNumber, interimVersionNumber,
             majorRebuildDesignator, technologyReleaseDesignator, rebuildDesignator,
             null, null, null, null, null);
    }

    /**
     * Same as the full constructor, with no implementation title.
     */
    public Ngrp(String majorReleaseNumber,
                String maintenanceReleaseNumber,
                String interimVersionNumber,
                String majorRebuildDesignator,
                String technologyReleaseDesignator,
                String rebuildDesignator,
                String rebuildDate,
                String specificationVersionNumber,
                String specificationTitle,
                String manifestClassPath,
                String mainClass) {
        this(majorReleaseNumber, maintenanceReleaseNumber, interimVersionNumber,
             majorRebuildDesignator, technologyReleaseDesignator, rebuildDesignator,
             rebuildDate, specificationVersionNumber, specificationTitle,
             manifestClassPath, mainClass, null);
            }
    /**
     * Stores every field as given, then derives majorMaintenanceFormat and versionOrdinal from the
     * specification version. Throws when that version cannot be parsed, unless the major release
     * number marks the release as unknown.
     */
    public Ngrp(String majorReleaseNumber,
                String maintenanceReleaseNumber,
                String interimVersionNumber,
                String majorRebuildDesignator,
                String technologyReleaseDesignator,
                String rebuildDesignator,
                String rebuildDate,
                String specificationVersionNumber,
                String specificationTitle,
                String manifestClassPath,
                String mainClass,
                String implementationTitle) {
        
        this.majorReleaseNumber = majorReleaseNumber;
        this.maintenanceReleaseNumber = maintenanceReleaseNumber;
        this.interimVersionNumber = interimVersionNumber;
        this.majorRebuildDesignator = majorRebuildDesignator;
        this.technologyReleaseDesignator = technologyReleaseDesignator;
        this.rebuildDesignator = rebuildDesignator;
        this.rebuildDate = rebuildDate;
        this.manifestClassPath = manifestClassPath;
        this.mainClass = mainClass;
        this.specificationVersionNumber  = specificationVersionNumber;
        this.specificationTitle = specificationTitle;
        this.implementationTitle = implementationTitle;
        
        // A null specification version counts as having no '-'.
        int i = specificationVersionNumber == null ? -1 : specificationVersionNumber.indexOf("-");

        if (i >= 0) {
            majorMaintenanceFormat = specificationVersionNumber.substring(0, i);
        }
        
        // On a tolerated parse failure versionOrdinal stays null, and compareTo places it before
        // every parsed version. Unknown means a null or empty major release number, or one
        // starting with '?'.
        try {
            this.versionOrdinal = (specificationVersionNumber == null) ? null : 
                 ComparableFactory.createManifestComparable(specificationVersionNumber);    

        } catch (NumberFormatException nfe) {

            // an unparsable version is tolerated only when the major release is unknown
            if ((this.majorReleaseNumber != null) 
                && (this.majorReleaseNumber.length() > 0) 
                && (this.majorReleaseNumber.charAt(0) != '?')) {

                    throw (nfe);
            }

        } catch (IllegalArgumentException iae) {

            // an unparsable version is tolerated only when the major release is unknown
            if ((this.majorReleaseNumber != null) 
                    && (this.majorReleaseNumber.length() > 0) 
                    && (this.majorReleaseNumber.charAt(0) != '?')) {

                        throw (iae);
            }

        }
        
    }
    
    boolean isEmpty = false;
    
    public boolean isEmpty() {
        return isEmpty;
    }

    /**
     * Gets the external customer visible format of the NGRP.
     * @return Returns a String representing the customer visible format
     * of the NGRP.
     */
    public String getExternalCustomerVisibleFormat() {
        // Builds major(maintenance[.interim][majorRebuild])[technology][rebuild]; for example "9",
        // "2", "1" and rebuild "a" give "9(2.1)a". A null major or maintenance number is appended
        // as the text "null".
        StringBuffer sb = new StringBuffer();
	sb.append(majorReleaseNumber);
	sb.append("(");
	sb.append(maintenanceReleaseNumber);
	sb.append((interimVersionNumber != null) ? ("." + interimVersionNumber) : "");
	sb.append((majorRebuildDesignator != null) ? majorRebuildDesignator : "");
	sb.append(")");
	sb.append((technologyReleaseDesignator != null) ? technologyReleaseDesignator : "");
	sb.append((rebuildDesignator != null) ? rebuildDesignator : "");
        
        return sb.toString();
    }

    public String getMajorMaintenanceFormat() {
        return majorMaintenanceFormat;
    }

    /**
     * Null when there is no specification version or when its parse failure was tolerated.
     */
    public Comparable getManifestVersionOrdinal() {
        return versionOrdinal;
    }

    /**
     * The raw specification version, suffix included.
     */
    public String getFullVersionFormat() {
        return specificationVersionNumber;
    }

    public String getSpecificationTitle() {
        return specificationTitle;
    }

    /**
     * There is no separate developer format: this is the same text as the customer format.
     */
    public String getInternalDeveloperVisibleFormat() {
        return this.getExternalCustomerVisibleFormat();
    }

    /**
     * To String.
     */
    public String toString() {
        return this.getExternalCustomerVisibleFormat();
    }

    /**
     * @return Returns majorReleaseNumber.
     */
    public String getMajorReleaseNumber() {
        return majorReleaseNumber;
    }

    /**
     * @return Returns maintenanceReleaseNumber.
     */
    public String getMaintenanceReleaseNumber() {
        return maintenanceReleaseNumber;
    }

    /**
     * @return Returns interimVersionNumber.
     */
    public String getInterimVersionNumber() {
        return interimVersionNumber;
    }

    /**
     * @return Returns majorRebuildDesignator.
     */
    public String getMajorRebuildDesignator() {
        return majorRebuildDesignator;
    }

    /**
     * @return Returns technologyReleaseDesignator.
     */
    public String getTechnologyReleaseDesignator() {
        return technologyReleaseDesignator;
    }

    /**
     * @return Returns rebuildDesignator.
     */
    public String getRebuildDesignator() {
        return rebuildDesignator;
    }

    /**
     * @return Returns rebuildDate.
     */
    public String getRebuildDate() {
        return rebuildDate;
    }

    /**
     * Parses the rebuild date; returns the current date if it cannot be parsed.
     * @return Returns rebuildDate as a Date.
     */
    public Date getRebuildDateAsDate() {
        //
        // first clean up the date format.  If it contains a comment
        // strip it out before parsing it.
        //

	String rebuildDate = getRebuildDate();
	// A missing date yields the current time rather than null, as an unparsable one does.
	if (rebuildDate == null) {
	    return new Date();  // now
	}
	// Text from the first '(' on is a comment; "yyyy/MM/dd HH:mm:ss (note)" keeps a trailing
	// space, which is harmless because DateFormat.parse(String) need not consume the whole string.
	int i = rebuildDate.indexOf("(");
	if (i >= 0) {
	    rebuildDate = rebuildDate.substring(0, i);
        }
        Date dt;
        try {
	    // SimpleDateFormat is not thread-safe and sdf is one shared instance, so every use of it
	    // must lock on it as this one does.
	    synchronized (sdf) {
	        dt = sdf.parse(rebuildDate);
	    }

        } catch (ParseException e) {
            dt = new Date();  // now
        }
        return dt;
    }

    /**
     * Uses exactly the six fields that equals compares, so equal objects get equal hashes; dates,
     * titles and the specification version are left out.
     */
    public int hashCode() {
        int hashCode = 13;
	hashCode = (17 * hashCode) +
                   ((majorReleaseNumber == null) ? 0 : majorReleaseNumber.hashCode());
	hashCode = (17 * hashCode) +
                   ((maintenanceReleaseNumber == null) ? 0 : maintenanceReleaseNumber.hashCode());
	hashCode = (17 * hashCode) +
                   ((interimVersionNumber == null) ? 0 : interimVersionNumber.hashCode());
	hashCode = (17 * hashCode) +
                   ((majorRebuildDesignator == null) ? 0 : majorRebuildDesignator.hashCode());
	hashCode = (17 *  hashCode) +
                   ((technologyReleaseDesignator == null) ? 0 : technologyReleaseDesignator.hashCode());
	hashCode = (17 * hashCode) +
                   ((rebuildDesignator == null) ? 0 : rebuildDesignator.hashCode());
        return hashCode;
    }

    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (obj instanceof Ngrp) {

           Ngrp temp = (Ngrp) obj;

            // Null-safe, field-by-field match of the release and designator fields. compareTo
            // orders by versionOrdinal, which is not among them, so equal objects can still
            // compare non-zero.
            isEqual = (majorReleaseNumber == null ? majorReleaseNumber == temp.getMajorReleaseNumber() : majorReleaseNumber.equals(temp.getMajorReleaseNumber())) &&
                          (maintenanceReleaseNumber == null ? maintenanceReleaseNumber == temp.getMaintenanceReleaseNumber() : maintenanceReleaseNumber.equals(temp.getMaintenanceReleaseNumber())) &&
                          (interimVersionNumber == null ? interimVersionNumber == temp.getInterimVersionNumber() : interimVersionNumber.equals(temp.getInterimVersionNumber())) &&
                          (majorRebuildDesignator == null ? majorRebuildDesignator == temp.getMajorRebuildDesignator() : majorRebuildDesignator.equals(temp.getMajorRebuildDesignator())) &&
                          (technologyReleaseDesignator == null ? technologyReleaseDesignator == temp.getTechnologyReleaseDesignator() : technologyReleaseDesignator.equals(temp.getTechnologyReleaseDesignator())) &&
                          (rebuildDesignator == null ? rebuildDesignator == temp.getRebuildDesignator() : rebuildDesignator.equals(temp.getRebuildDesignator())) ;
        }
        return isEqual;
    }

    /**
     * Compares the manifest version ordinal of this Ngrp to that of
     * another Ngrp object.
     * @param obj The Object to be compared.
     * @return the comparison of the version ordinals, 0 for the same object,
     * -1 for an object that is not an Ngrp
     * @see Comparable#compareTo(Object)
     */
    public int compareTo(Object obj) {
        // Stays -1 for anything that is not an Ngrp, including null.
        int comparison = -1;
        if (this == obj) {
            return 0;
        }

        if (comparison != 0) {
            if (obj instanceof Ngrp){
                Ngrp rev = (Ngrp) obj;
                // Nulls are ordered here rather than being passed to the ordinal's compareTo; two
                // nulls are equal.
                if (versionOrdinal == null || rev.versionOrdinal == null) {
                    // a null version is before everything else
                    comparison = (versionOrdinal == rev.versionOrdinal) ? 0 : (versionOrdinal == null) ? -1 : 1;
                } else {
                    comparison = versionOrdinal.compareTo(rev.versionOrdinal);
                }

            }
        }
        return comparison;
    }

    public String getManifestClassPath() {
        return manifestClassPath;
    }

    public String getMainClass() {
        return mainClass;
    }

    public String getImplementationTitle() {
        return implementationTitle;
    }
}
