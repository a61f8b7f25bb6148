package org.draderen.mojo.core;

public class Version {

    /**
     * Keep in step with the version string in the wots command annotation.
     */
    public static final String VERSION = "2.4-0 beta";

}
