/*
 * Holds the version from the app.version system property; initialization throws
 * IllegalArgumentException when the property is unset.
 */
package application.desktop.main

val applicationVersion: String = requireNotNull(System.getProperty("app.version")) {
  "System property app.version is not set!"
}
