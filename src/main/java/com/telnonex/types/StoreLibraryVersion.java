/*
 * Setter callbacks receiving major, minor and incremental version numbers; REQUEST_SIZE 4.
 */
package com.telnonex.types;

public interface StoreLibraryVersion {
	public static final int REQUEST_SIZE = 4;

	public void setMajorVersion(int i);
	public void setMinorVersion(int i);
	public void setIncrementalVersion(int i);
}
