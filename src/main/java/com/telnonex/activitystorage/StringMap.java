package com.telnonex.activitystorage;

import java.util.HashMap;

/**
 * Map from strings to strings. Takes the place of <String, String>.
 */
class StringMap extends HashMap<String, String> {
}
