/*
 * Parses dotted version strings into major, minor and patch numbers and compares them.
 * compareVersionStrings parses both strings and passes them to compareVersions, which returns 1
 * when the first version is lower, -1 when higher and 0 when equal, the reverse of the Comparator
 * sign convention.
 */
package com.obnomex.util;

public class VersionComparator {

    public static class Version {
        int major;
        int minor;
        int patch;
    }

    /**
     * Fields are compared in the order major, minor, patch, deciding at the first difference:
     * 1.2.3 against 1.3.0 differs at minor 2 < 3 and returns 1.
     */
    public static int compareVersions(Version version1, Version version2) {

        // 1 == version1 is lower than version2
        // 0 == same version
        // -1 == version1 is higher than version2

        if (version1.major==version2.major && version1.minor==version2.minor && version1.patch==version2.patch){
            return 0;
        } else if (version1.major > version2.major) {
            return -1;
        } else if (version1.major < version2.major) {
            return 1;
        } else if (version1.major==version2.major && version1.minor > version2.minor) {
            return -1;
        } else if (version1.major==version2.major && version1.minor < version2.minor) {
            return 1;
        } else if (version1.major==version2.major && version1.minor==version2.minor && version1.patch > version2.patch) {
            return -1;
        } else if (version1.major==version2.major && version1.minor==version2.minor && version1.patch < version2.patch) {
            return 1;
        }

        return 0;
    }

    public static int compareVersionStrings(String version1, String version2) {
        Version v1 = parseVersion(version1);
        Version v2 = parseVersion(version2);

        return compareVersions(v1, v2);
    }

    public static Version parseVersion(String versionString) {
        Version parsedVersion = new Version();

        // split drops trailing empty strings, so a string made only of dots gives an empty array,
        // while an empty string gives one empty part that fails to parse and becomes 0.
        String[] versionStringParts = versionString.split("\\.");

        if (versionStringParts.length>0) {

            for (int i=0; i<versionStringParts.length; i++) {
                if (i==0) {
                    try {
                        int major = Integer.parseInt(versionStringParts[i]);
                        parsedVersion.major = major;
                    } catch (Exception e) {
                        parsedVersion.major = 0;
                    }

                } else if (i==1) {
                    try {
                        int minor = Integer.parseInt(versionStringParts[i]);
                        parsedVersion.minor = minor;
                    } catch (Exception e) {
                        parsedVersion.minor = 0;
                    }

                } else if (i==2) {
                    try {
                        int patch = Integer.parseInt(versionStringParts[i]);
                        parsedVersion.patch = patch;
                    } catch (Exception e) {
                        parsedVersion.patch = 0;
                    }
                }
            }

        } else {

            //version string consisted only of dots
            //set defaults all zero
            parsedVersion.major = 0;
            parsedVersion.minor = 0;
            parsedVersion.patch = 0;
        }

        return parsedVersion;
    }
}
