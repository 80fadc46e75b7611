/*
 * Reports build identity: main prints a banner with the version name followed by fullString(),
 * which joins seven labelled, tab-separated lines built from the constants below.
 */
package com.telnonex.activeband;

public class Version {
    public static void main(String[] args) {
        System.out.println("MotionX Active Engine Library");
        System.out.println("Version: " + getVersionString());
        System.out.println("Copyright 2014");
        System.out.println(fullString());
    }

    /**
     * Returns only the version name, not the code or revision.
     */
    public static String getVersionString() {
        return VERSION_NAME;
    }

    public static String fullString() {
        String project = "Project name:\t"    + PROJECT_NAME;
        String manifest= "Manifest project:\t" + MANIFEST_PROJECT;
        String version = "Version name:\t"   + VERSION_NAME;
        String code    = "Version code:\t"   + VERSION_CODE;
        String svn     = "SVN Revision:\t"   + SVN_REVISION;
        String time    = "Build time:\t"     + BUILD_TIME;
        String build   = "Build type:\t"     + BUILD_TYPE;

        // Each line ends with a newline, including the last, so the result ends in a line break.
        String versions = project   +"\n"+
                          manifest  +"\n"+
                          version   +"\n"+
                          code      +"\n"+
                          svn       +"\n"+
                          time      +"\n"+
                          build     +"\n";
        return versions;
    }

    /**
     * Fixed string constants; both getVersionString() and fullString() read them, so changing a
     * value here changes every report.
     */
    public static final String SVN_REVISION = "114558";
    public static final String VERSION_NAME = "5.2.12";
    public static final String VERSION_CODE = "1";
    public static final String PROJECT_NAME = "MotionX Active Engine Library";
    public static final String MANIFEST_PROJECT = "com.telnonex.activeband";
    public static final String BUILD_TIME   = "Mon Feb  1 12:25:36 2016";
    public static final String BUILD_TYPE   = "RELEASE";
}
