/*
 * Base slot built from a storage bucket, holding its time, its device offset from GMT and its
 * location; createWithBucket picks the activity or sleep subclass.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSlot;
import com.telnonex.activitystorage.ActivityBucket;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.Bucket;
import com.telnonex.activitystorage.SleepBucket;
import com.telnonex.bandito.ABUtils;

public class ABSlotImpl implements ABSlot {
		private final int _timeGMT;
		public int timeGMTSecs() {
			return _timeGMT;
		}

		private final int _gmtOffsetToDeviceLocal;
		public int gmtOffsetToDeviceLocal() {
			return _gmtOffsetToDeviceLocal;
		}

		private final ActivityLocation _location;
		public ABDefs.ABLocation location() {
			// Converted through ABUtils on each call rather than stored in converted form.
			return ABUtils.makeABLocationFromActivityLocation(_location);
		}

		
		public static ABSlotImpl createWithBucket(Bucket bucket){
			// Any bucket that is not an ActivityBucket is cast to SleepBucket, so another Bucket
			// type throws ClassCastException.
			return bucket instanceof ActivityBucket ? 	new ABActivitySlotImpl((ActivityBucket)bucket) : 
														new ABSleepSlotImpl((SleepBucket)bucket); 
		}
		
		ABSlotImpl(Bucket bucket){
			this._timeGMT = (int)bucket.timestamp;
			this._gmtOffsetToDeviceLocal = bucket.offsetFromGmtSecs;
			this._location = bucket.location;
		}
		
		

}
