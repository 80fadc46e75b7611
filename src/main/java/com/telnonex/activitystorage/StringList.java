/*
 * A named list type for strings, an ArrayList of String with no added behaviour.
 */
package com.telnonex.activitystorage;

import java.util.ArrayList;

class StringList extends ArrayList<String> {
}
