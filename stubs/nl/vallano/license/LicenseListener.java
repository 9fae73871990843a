/*
 * Stand-in for the maker's licence library, which is not part of this project: the listener
 * that its LicenseManager tells of a changed licence.
 */
package nl.vallano.license;

public interface LicenseListener {
	void onLicenseChanged (String result);
}
