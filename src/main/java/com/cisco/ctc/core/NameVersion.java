/*
 * Holds an immutable name with an optional version, license info and presence type, and
 * precomputes the name_version string used by toString and equalsEither. Every constructor chains
 * to the four-argument one, which validates the name. Equality and hashing use only name and
 * version, so license info and presence type never affect set or map lookups.
 */
package com.cisco.ctc.core;

/**
 * Name version value pair as lightweight as possible.
 */
public class NameVersion implements INameVersion
{
    /**
     * Name
     */
    public final String name;

    /**
     * Version, note: may be null
     */
    public final String version;

    /**
     * pre-computed value
     */
    public final String nameVersion;

    /**
     * License information. May be null.
     */
    public final String licenseInfo;

    /**
     * Presence type
     */
    public final int presenceType;

    public NameVersion(String name, String version, String licenseInfo, int presenceType)
    {
        // A ".jar" suffix is refused because equalsEither strips that suffix from targets before
        // matching.
        if (name == null || name.endsWith(".jar"))
            throw new IllegalArgumentException("name: " + name + " must be non-null and not end with .jar");

        this.name = name;
        this.version = version;
        // For example, ("foo", "1.2") gives "foo_1.2", while a null version gives just "foo".
        this.nameVersion = (version == null) ? this.name : this.name + "_" + version;
        this.licenseInfo = licenseInfo;
        this.presenceType = presenceType;
    }

    public NameVersion(String name, String version, String licenseInfo)
    {
        // When not given, presence type defaults to 0.
        this(name, version, licenseInfo, 0);
    }

    public NameVersion(String name, String version)
    {
        this(name, version, null);
    }

    public NameVersion(String name)
    {
        this(name, null, null);
    }

    public NameVersion(INameVersion nameVersion)
    {
        // Copies all four values from another INameVersion.
        this(nameVersion.getName(), nameVersion.getVersion(), nameVersion.getLicenseInfo(), nameVersion
            .getPresenceType());
    }

    /**
     * Generic empty template - type view.
     */
    public static final INameVersion[] NameVersionTemplate = new INameVersion[0];

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public String getLicenseInfo()
    {
        return licenseInfo;
    }

    public int getPresenceType()
    {
        return presenceType;
    }

    public boolean equalsEither(String target)
    {
        boolean result = (target != null);

        if (result)
        {
            final boolean ends_jar = target.endsWith(".jar");

            // The end index is where ".jar" starts, or the full length otherwise. Target
            // "foo_1.2.jar" gives end 7, matching nameVersion "foo_1.2". Target "foo.jar" matches
            // the bare name "foo". Target "foobar" fails, since 6 is not 3.
            final int end = ends_jar ? target.lastIndexOf(".jar") : target.length();

            result = target.startsWith(nameVersion) && end == nameVersion.length()
                    || target.startsWith(name) && end == name.length();
        }

        return result;
    }

    public boolean equals(Object target)
    {
        boolean result = (this == target);

        if (!result && target instanceof INameVersion)
        {
            final INameVersion targetNameVersion = (INameVersion)target;
            // Names must match, and versions must both be null or be equal strings.
            result = this.name.equals(targetNameVersion.getName());

            if (result)
                if (this.version == null)
                {
                    result = (targetNameVersion.getVersion() == null);
                }
                else
                {
                    result = this.version.equals(targetNameVersion.getVersion());
                }
        }

        return result;
    }

    public int hashCode()
    {
        // Consistent with equals; a null version adds 0.
        return 13 * name.hashCode() + (version == null ? 0 : version.hashCode());
    }

    public String toString()
    {
        return nameVersion;
    }
}
