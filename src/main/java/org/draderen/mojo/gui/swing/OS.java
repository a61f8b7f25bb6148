/*
 * Lists three operating system families plus Unknown.
 */
package org.draderen.mojo.gui.swing;

public enum OS {

	Windows,

	Linux,

	Mac,

	Unknown

}
