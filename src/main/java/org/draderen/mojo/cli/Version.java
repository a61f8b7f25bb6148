package org.draderen.mojo.cli;

public class Version {
    /**
     * The --version output of every command reports this string.
     */
    public static final String VERSION = "2.4-0 beta";
}
