/*
 * Empty interface with no members, usable only as a marker type.
 */
package com.telnonex.types.band;

public interface IBandStats {
}
