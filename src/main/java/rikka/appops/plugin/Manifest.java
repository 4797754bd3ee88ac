/*
 * Declares the plugin permission name as a string constant for code.
 */
package rikka.appops.plugin;

public final class Manifest {
public static final class permission {
public static final String PLUGIN="rikka.appops.permission.PLUGIN";
}
}
