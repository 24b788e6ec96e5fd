package sellatix.version;

/**
 * Type-safe enumeration: the int codes and the shared instances below map one to one, and from_int
 * and toString must be kept in step with them.
 */
public final class VersionFormatEnum {

    // values for the int corresponding to this enum type
     
    /**
     * version format that represents an internal version layer
     */
    public static final int     _INTERNAL = 0;

    /**
     * NE version format
     */
    public static final int     _NE = 1;

    /**
     * ELE version format (for use in the ELE jar file).
     */
    public static final int     _ELEJAR = 2;

    /**
     * ELE jar version that is stored as part of the caching property
     */
    public static final int     _ELEJAR_CACHING_PROPERTY = 3;

    /**
     * ELE jar version that is stored as part of CLURL property
     */
    public static final int     _ELE_MULTI_CLASSPATH_PROPERTY = 4;
    
    /**
     * dotted version format
     */
    public static final int     _DOTTED = 5;

    /**
     * full version format
     */
    public static final int     _FULL_VERSION = 6;

    /**
     * version format of the manifest's Specification-Version
     */
    public static final int     _MANIFEST_FULL_VERSION = 7;

    /**
     * version format used in file names
     */
    public static final int     _FILE_NAME = 8;


    // Instances for the different version format Enumerations

    public static final VersionFormatEnum INTERNAL = new VersionFormatEnum(_INTERNAL);

    public static final VersionFormatEnum NE = new VersionFormatEnum(_NE);

    public static final VersionFormatEnum ELEJAR = new VersionFormatEnum(_ELEJAR);

    public static final VersionFormatEnum ELEJAR_CACHING_PROPERTY = new VersionFormatEnum(_ELEJAR_CACHING_PROPERTY);

    public static final VersionFormatEnum ELE_MULTI_CLASSPATH_PROPERTY = new VersionFormatEnum(_ELE_MULTI_CLASSPATH_PROPERTY);
        
    public static final VersionFormatEnum DOTTED = new VersionFormatEnum(_DOTTED);
        
    public static final VersionFormatEnum FULL_VERSION = new VersionFormatEnum(_FULL_VERSION);
        
    public static final VersionFormatEnum MANIFEST_FULL_VERSION = new VersionFormatEnum(_MANIFEST_FULL_VERSION);
        
    public static final VersionFormatEnum FILE_NAME = new VersionFormatEnum(_FILE_NAME);


    private int value;

    /**
     * Protected, so subclasses can build instances whose value is outside 0 to 8; toString reports
     * such values instead of failing.
     */
    protected VersionFormatEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }


    /**
     * Maps a stored code back to its shared instance, so comparing by identity works for any value
     * read this way. Codes outside 0 to 8 throw rather than return null.
     */
    public static VersionFormatEnum from_int(int i) throws VersionFormatException {
        switch (i) {
            case 0:
                return INTERNAL;
            case 1:
                return NE;
            case 2:
                return ELEJAR;
            case 3:
                return ELEJAR_CACHING_PROPERTY;
            case 4:
                return ELE_MULTI_CLASSPATH_PROPERTY;
            case 5:
                return DOTTED;
            case 6:
                return FULL_VERSION;
            case 7:
                return MANIFEST_FULL_VERSION;
            case 8:
                return FILE_NAME;
        }
        
        throw new VersionFormatException();
    }



    /**
     * Names match the constant names, except that ELE_MULTI_CLASSPATH_PROPERTY also shows its
     * CLURL property name. Text is for display only and is not parsed back.
     */
    public String toString() {

        String str;
        
        switch (value) {            
            case _INTERNAL:
                str = "INTERNAL";
                break;
                
            case _NE:
                str = "NE";
                break;

            case _ELEJAR:
                str = "ELEJAR";
                break;
                
            case _ELEJAR_CACHING_PROPERTY:
                str = "ELEJAR_CACHING_PROPERTY";
                break;
                
            case _ELE_MULTI_CLASSPATH_PROPERTY:
                str = "ELE_MULTI_CLASSPATH_PROPERTY (CLURL)";
                break;

            case _DOTTED:
                str = "DOTTED";
                break;
                
            case _FULL_VERSION:
                str = "FULL_VERSION";
                break;
                
            case _MANIFEST_FULL_VERSION:
                str = "MANIFEST_FULL_VERSION";
                break;
                
            case _FILE_NAME:
                str = "FILE_NAME";
                break;
                
            default:
                str = "unknown value: " + value;
        }
        
        return str;
    }

}
