/*
 * Holds the build id, display string and product version as public constants.
 */
package com.altero.pugpig.util;

public class Version {

	public static final String build = "a451445";
	public static final String displayVersion = "Pugpig 2.7.2 (a451445)";
	public static final String productVersion = "2.7.2";

}
