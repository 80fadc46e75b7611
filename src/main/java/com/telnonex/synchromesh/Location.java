/*
 * Plain holder of a latitude and longitude as shorts and an altitude as a byte.
 */
package com.telnonex.synchromesh;

class Location
{
	short latCentiDegs;
	short lonCentiDegs;
	byte altDecaMeters;
};
