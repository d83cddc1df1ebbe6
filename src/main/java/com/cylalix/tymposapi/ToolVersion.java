/*
 * Holds the tool version as a static constant, readable without creating an instance.
 */
package com.cylalix.tymposapi;

public class ToolVersion {
    public static final String TOOL_VERSION = "V1.00.00.R6120";
}
