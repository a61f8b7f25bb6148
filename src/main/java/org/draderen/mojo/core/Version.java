package org.draderen.mojo.core;

public class Version {

    /**
     * Written into the public header of each new wallet file.
     */
    public static final String VERSION = "2.4-0 beta";

}
