package sellatix.version;

import sellatix.util.ComparisonUtil;
import sellatix.util.KDebug;

import java.text.DecimalFormat;

/**
* This class represents the base layer version. The Comparable can
* either have the major version * 100 or full precision.
*/
public final class InternalLayerVersion implements Comparable
{
    private static final KDebug db = new KDebug("InternalLayerVersion");
    private static final String MY_NAME = InternalLayerVersion.class.getName();
    private static DecimalFormat sixDigitFormat =
        new DecimalFormat("000000");
    private String name;
    /**
     * Set only during construction, and psequence always equals it.
     */
    private int sequence;

    /**
	 * This is the original string used to create this BuildID.  It may be null.  
	 */
    private String originalVersionStr;

    /**
     * Public copy of the sequence, read reflectively by compareTo when the
     * other instance comes from a different class loader.
     */
    public final int psequence;

    /**
     * The constructor leaves this unscaled, since it is not above -1.
     */
    public static final int UNAVAILABLE = -1; /* not known, not applicable */
    /**
     * These ints are major versions, and constructing from them scales by 100, so HAWK_OBJ has
     * sequence 40000.
     */
    public static final int MMX = 330;
    public static final int HAWK = 400;
    public static final InternalLayerVersion HAWK_OBJ = new InternalLayerVersion("hawk", HAWK);
    public static final int EURO = 410;
    public static final InternalLayerVersion EURO_OBJ = new InternalLayerVersion("euro", EURO);
    public static final int BLUESTEEL = 430;
    public static final int CHIEF = 450;
    public static final int PATRIOT = 460;
    public static final int CHIEF2 = 470;

    public static final int MAVERICK = 500;
    public static final InternalLayerVersion MAVERICK_OBJ = new InternalLayerVersion("maverick", MAVERICK);
    public static final int SHILLING = 502;
    public static final int RUBLE = 505;

    public static final InternalLayerVersion OLDEST_UNIFIED_ELE_VERSION = new InternalLayerVersion("chief2", CHIEF2);

    public static final int MARINER = 700;
    public static final InternalLayerVersion MARINER_OBJ = new InternalLayerVersion("mariner", MARINER);
    public static final int CONQUEROR = 800;
    public static final InternalLayerVersion CONQUEROR_OBJ = new InternalLayerVersion("conqueror", CONQUEROR);
    public static final int CUNCTATOR = 850;
    public static final InternalLayerVersion CUNCTATOR_OBJ = new InternalLayerVersion("cunctator", CUNCTATOR);

    /* Core Java Layers */
    public static final String IF  = "if";
    public static final String NET = "net";
    public static final String ELE = "ele";
    public static final String ORB = "orb";
	public static final String LAUNCHER = "launcher";
    public static final String COMPAT = "compat";
	
    public static final String NE  = "ne"; /* may be used for a full NE */

    // The minimum number for ERNs
    public final static int ERN_MIN = 10000;

    /* Constructor. */
    public InternalLayerVersion(String layerName, int version) {
        this(layerName, version, null);
    }

    /**
	 * Returns the string that was originally passed in to the constructor.  It may be null.
	 * @return String the originalVersionStr
	 */
	public String getOriginalVersionStr() {
		return originalVersionStr;
	}

    public boolean isUnavailable() {
        return sequence == UNAVAILABLE;
    }
    
    public InternalLayerVersion(String layerName, int version, String originalVersionStr) {

        this.originalVersionStr = originalVersionStr;
        // versions below 10000 are major versions and are scaled by 100
        if (version < 10000 && version > -1) {
            version *= 100;
        }

        // Maximum version number of 9999 -> 999900
        if (version > 999900) {
            version = 999900;
        }

        // A null name becomes empty so that hashCode and equals can use it directly.
        name = (layerName == null) ? "" : layerName;
        sequence = version;
        psequence = sequence;

    }

    /**
     * The sequence is UNAVAILABLE, and the name is stored as given, null included.
     */
    public InternalLayerVersion(String name) {
        this.name = name;
        this.sequence = UNAVAILABLE;
        this.psequence = UNAVAILABLE;
    }
    
    
    /**
     * Construct an ILV using an <code>IBuildInformation</code> to take the ILV values from.
     *
     * @param layerName the name of this layer
     * @param buildInformation the build information to use to create an ILV for this layer.
     */
    public InternalLayerVersion(String layerName, IBuildInformation buildInformation) {

        // getNgrp must return non-null here. For example, a combined "09.20" becomes "0920"; fewer
        // than three characters throws StringIndexOutOfBoundsException.
        String version = buildInformation.getNgrp().getMajorReleaseNumber() +
                         buildInformation.getNgrp().getMaintenanceReleaseNumber();

        // drop the third character of the combined version
        String modVersion = version.substring(0, 2) + version.substring(3);

        // Parse failures propagate as IllegalArgumentException or NumberFormatException.
        Comparable comparable = ComparableFactory.createComparable(layerName,
                                                                   VersionFormatEnum.INTERNAL,
                                                                   modVersion);

        if (comparable instanceof InternalLayerVersion) {
            copyState((InternalLayerVersion) comparable);

        } else {

            throw new IllegalStateException("this implementation of ILV requires "
                                            + "the Comparable be an instanceof InternalLayerVersion, "
                                            + "not: " + comparable.getClass().getName());
            
        }

        this.psequence = sequence;                                                                   
    }
    
    public InternalLayerVersion(String name, String version) {

        // Parsed as a manifest full version; parse failures propagate unchanged.
        Comparable comparable =
            ComparableFactory.createComparable(name, VersionFormatEnum.MANIFEST_FULL_VERSION, version);

        if (comparable instanceof InternalLayerVersion) {
            copyState((InternalLayerVersion) comparable);

        } else {
            throw new IllegalStateException("this implementation of ILV requires "
                                            + "the Comparable be an instanceof InternalLayerVersion, "
                                            + "not: " + comparable.getClass().getName());
        }

        this.psequence = sequence;
    }

    public InternalLayerVersion(Comparable comparable) {
        if (comparable instanceof InternalLayerVersion) {
            copyState((InternalLayerVersion) comparable);

        } else {
            // only supports the ILV implementation
            throw new IllegalStateException("this implementation of ILV requires "
                                            + "the Comparable be an instanceof InternalLayerVersion, "
                                            + "not: " + comparable.getClass().getName());
        }

        this.psequence = sequence;
    }

    /**
    *  ILV constructor that creates a new ILV with the given name and the version of the supplied Comparable.
    */
    public InternalLayerVersion(String str, Comparable comparable) {
        if (comparable instanceof InternalLayerVersion) {
            copyState((InternalLayerVersion) comparable);

        } else {
            // only supports the ILV implementation
            throw new IllegalStateException("this implementation of ILV requires "
                                            + "the Comparable be an instanceof InternalLayerVersion, "
                                            + "not: " + comparable.getClass().getName());
        }

        this.psequence = sequence;
        // Set after copyState, which would otherwise overwrite it with the source's name.
        this.name = str;
    }


    /**
    *  Copies the values from the LayerVersion that passed in
    */
    private void copyState(InternalLayerVersion lv) {
        // psequence is final, so it cannot be set here; every copying constructor assigns it after
        // this call.
        name = lv.name;
        sequence = lv.sequence;
        originalVersionStr = lv.originalVersionStr;
    }

    /**
    *  Compares the sequences of two ILVs.
    */
    public int compareTo(Object obj) {
        int isGreater = 0;

        // The same instance compares equal without reading any field.
        if (obj != this) {

            int sequence;

            if (obj instanceof InternalLayerVersion) {
                sequence = ((InternalLayerVersion) obj).sequence;

            } else if (obj == null) {
                //a null ILV is always less than a non-null one
                return 1;

            } else {
                // an ILV from another class loader: read its sequence reflectively
                Class clazz = obj.getClass();

                // Only a same-named class from another loader is read reflectively; any other type
                // ranks this one lower (-1).
                if (!clazz.getName().equals(MY_NAME)) {
                    db.severe("ILV: unsupported compare type: " + obj.getClass().getName());
                    return -1;
                }

                try {

                    // Field.get boxes the public int psequence as an Integer.
                    Integer val = (Integer) clazz.getField("psequence").get(obj);

                    sequence = val.intValue();

                } catch (ClassCastException ce) {

                    if (db.on()) {
                        KDebug.printStackTrace(ce);
                    }
                    // Any reflection failure ranks this one lower, the same as an unknown type.
                    return -1;
                } catch (NoSuchFieldException nse) {

                    if (db.on()) {
                        KDebug.printStackTrace(nse);
                    }
                    return -1;
                } catch (IllegalAccessException iae) {

                    if (db.on()) {
                        KDebug.printStackTrace(iae);
                    }
                    return -1;
                }
            }

            // Compares sequences only and ignores names, so ILVs of different layers can compare
            // 0.
            isGreater = ComparisonUtil.compare(this.sequence, sequence);
        }

        return isGreater;
    }

    /**
    *  getter for the layer name
    */
    public String getLayerName() {
        return name;
    }

    /**
    *  getter for the layer version, sequence div 100
    */
    public int getLayerVersion() {
        // 4700 gives 47; a full-precision 92050 gives 920.
        return sequence / 100;
    }

    /**
    *  getter for the layer version in string form
    */
    public String getLayerVersionString() {
        // Zero-padded to six digits, so 4700 gives "004700" and UNAVAILABLE gives "-000001".
        return (sixDigitFormat.format(sequence)).toString();
    }

    /**
    *  getter for the comparable version
    */
    public Comparable getLayerComparable() {
        return this;
    }

    /**
	 *  Hash code.
	 */
	@Override
    public int hashCode() {
        int hashCode = 7;

        // Uses the same fields as equals: name and sequence.
        hashCode = 13 * hashCode + name.hashCode();

        hashCode = 13 * hashCode + sequence;

        return hashCode;
    }


    /**
    *  Equals method
    */
    @Override
    public boolean equals(Object obj) {
        boolean result = (this == obj);

        if (!result && obj instanceof InternalLayerVersion) {
            InternalLayerVersion layerVersion = (InternalLayerVersion) obj;

            // Unlike compareTo, equals also requires the same name.
            result = getLayerName().equals(layerVersion.getLayerName()) &&
                     (getLayerComparable().compareTo(layerVersion.getLayerComparable()) == 0);
        }

        return result;
    }


    /**
    *  Whether this layer is one of the core jar layers (orb, launcher, if, net).
    */
    public boolean isCoreJarFile() {
        boolean isCoreJar = false;
        if ( name.equals(ORB) ||
             name.equals(LAUNCHER) ||
             name.equals(IF) ||
             name.equals(NET)
             ) {
            isCoreJar = true;
        }
        return isCoreJar;
    }

    @Override
    public String toString() {

        String lName = this.getLayerName();

        String string = "";
        if (lName != null && lName.length() > 0) {
            // For example, name "orb" with sequence 4700 prints "ORB.v.4700", and an empty name
            // prints the sequence alone.
            string = lName.toUpperCase() + ".v.";
        }

        string += this.sequence;

        return string;
    } // toString().


    private void printData() {

        if (db.on()) {
            db.println(prettyString());
        }

    }

    //to return a string representation of the object
    public String prettyString() {

        String s = "ILV: " +
                   "name=" + this.name + "  " +
                   "sequence=" + this.sequence;
        return s;

    }
}
