/*
 * Imports a JSON dump of the activity database into the local store by streaming it through a
 * JsonReader. importDB reads the top-level object and hands each named section (generators,
 * recordings, slots, user configuration) to its own importer, skipping names it does not know. One
 * DUImportValues instance travels through every importer. It carries the server generator that
 * imported rows are credited to, a DataAccessManager, the time range covered by imported slots,
 * and the current item type and count used for Listener progress calls. Its finish method stamps
 * that range with the server time and runs the end-of-sync chores. Slot and histogram rows are
 * column-oriented and are decoded against a separate field-name list. String-coded enum values are
 * translated through MapEnum tables.
 */
package com.telnonex.activitystorage;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import com.telnonex.support.Logger;
import com.telnonex.support.broadcaster.Broadcaster;
import com.telnonex.support.broadcaster.PortEvent;
import com.telnonex.support.thread.BreakableThread;
import com.telnonex.types.SleepType;
import com.telnonex.types.TriState;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class DUImport {
	private final static Logger log = Logger.getLogger(DUImport.class);

	/**
	 * Upper limit on paired BLE plus WATCH generators, checked in importGenerator before a new
	 * generator is inserted. With the value 1, if one such generator already exists, count 1 >= 1
	 * holds and the imported band is stored but marked invalid.
	 */
	public static int MAX_BANDS_PAIRED = 1;

	/**
	 * Mutable state shared by all section importers during one importDB call and returned to the
	 * caller. itemType, slotType and itemCount are overwritten as each section starts, so they
	 * only describe the section currently being read.
	 */
	public static class DUImportValues {
		private DataAccessManager dam;
		/**
		 * First SERVER generator in the store. Every imported recording and slot gets this
		 * generator's dbid, its priority, and a fresh unique id from its incAndGetLastRecId
		 * counter.
		 */
		private Generator serverGen;
		/**
		 * Widened by readSlot to span the GMT timestamps of every slot read through the column
		 * format; r.start == 0 is treated as "nothing seen yet".
		 */
		private SyncTimeRange syncTimeRange;
		private DUType itemType = DUType.Undefined;
		private SlotType slotType = SlotType.UNDEFINED;
		/**
		 * Expected number of items in the current section, taken from its itemCount field. It is
		 * reset to -1 when a section starts, so progress calls that come before that field is read
		 * report -1 as the total.
		 */
		private int itemCount=0;
		
		private Recording currentRecording;
		private int currentRecordingHwPlatformId;
		private long currentRecordingUniqueId;
		private String currentRecordingSerial;
		private ArrayList<Slot> currentRecordingSlots;
		private ArrayList<HistogramEntry> currentRecordingHistogramArray;

		/**
		 * Completes an import: sets lastSync to the given server time on the range gathered from
		 * imported slots, then passes the server generator and that range to doSyncEndChores.
		 */
		public void finish(long serverTimeSecs) {
			syncTimeRange.lastSync = serverTimeSecs;
			dam.doSyncEndChores(true, serverGen, syncTimeRange);
		}
	}
	
	/**
	 * Top-level sections reported to Listener.importProgress(Section, ...). Each Section call
	 * passes a total and the number done so far.
	 */
	public enum Section { AlohaMeta, Generator, Recording, Slot, User, Deleted }
	
	/**
	 * Progress callbacks made while importing. Each method may throw InterruptedException, and the
	 * exception propagates out of importDB, so a listener can end the import. The DUType overloads
	 * report per-item progress inside recording and slot sections; the SlotType overload adds the
	 * slot kind.
	 */
	public interface Listener {
		void importProgress(Section section, int itemCount, int count) throws InterruptedException;
		void importProgress(DUType itemType, int itemCount, int count) throws InterruptedException;
		void importProgress(DUType itemType, SlotType slotType, int itemCount, int count) throws InterruptedException;
	}
	
	/**
	 * Reads the last sync time of the first SERVER generator.
	 */
	public static long lastServerSyncTimeSecs(ActivityStore activityStore) {
		GenStore gs = activityStore.genStore();
		Generator serverGen = gs.getFirstOfType(GenType.SERVER);
		return serverGen.lastSyncTimeUT();
	}

	/**
	 * Clears the SERVER generator's last sync time, then upserts the generator back into the
	 * generator store.
	 */
	public static void clearLastServerSyncTimeSecs(ActivityStore activityStore) {
		GenStore gs = activityStore.genStore();
		Generator serverGen = gs.getFirstOfType(GenType.SERVER);
		serverGen.clearLastSyncTime();
		gs.upsertGenerator(serverGen);
	}
	
	/**
	 * Entry point. Members of the top-level object may come in any order. Each recognized one is
	 * consumed fully by its importer, which leaves the reader positioned at the next name. Returns
	 * the shared values so the caller can call finish once the import has succeeded.
	 */
	public static DUImportValues importDB(ActivityStore activityStore, JsonReader in, Listener listener) throws IOException, InterruptedException {
		DUImportValues values = new DUImportValues();
		
		values.serverGen = activityStore.genStore().getFirstOfType(GenType.SERVER);
		// Done before any section is read, because recording and slot imports take their unique
		// ids from this generator through incAndGetLastRecId.
		values.serverGen.setLastRecordId(activityStore);
		// The store must also be an ActivityStoreInternal; otherwise this cast throws
		// ClassCastException before anything is read.
		values.dam = new DataAccessManager((ActivityStoreInternal) activityStore);
		values.syncTimeRange = new SyncTimeRange();
		
		in.beginObject();
		while (in.hasNext()) {
			// Checked once per top-level member, so a break request takes effect between sections
			// rather than in the middle of one.
			BreakableThread.checkCurrentThread();
			String name = in.nextName();
			if ( "alohaMetaSection".equals(name) ) {
				importAlohaMetaSection(activityStore, in, listener, values);
			} else  if ( "generatorSection".equals(name) ) {
				importGeneratorSection(activityStore, in, listener, values);
			} else  if ( "recordingSection".equals(name) ) {
				importRecordingSection(activityStore, in, listener, values);
			} else  if ( "slotSection".equals(name) ) {
				importSlotSection(activityStore, in, listener, values);
			} else  if ( "userSection".equals(name) ) {
				importUserSection(activityStore, in, listener, values);
			} else {
				// Unknown sections are logged and skipped whole, so extra sections in the dump do
				// not stop the import.
				log.info("import:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
		return values;
	}
	
	/**
	 * Discards the whole meta value and reports the AlohaMeta section with zero totals.
	 */
	private static void importAlohaMetaSection(ActivityStore activityStore, JsonReader in, Listener listener, DUImportValues values) throws IOException, InterruptedException {
		// skip this section, return to top level list
		in.skipValue();
		if ( listener != null )
			listener.importProgress(Section.AlohaMeta, 0, 0);
	}
	
	/**
	 * Reads {itemCount, generators:[...]}, importing each generator as it is read and reporting
	 * progress after each one. A value that is not an object, such as null, is skipped.
	 */
	private static void importGeneratorSection(ActivityStore activityStore, JsonReader in, Listener listener, DUImportValues values) throws IOException, InterruptedException {
		if ( in.peek() != JsonToken.BEGIN_OBJECT ) {
			in.skipValue();
			return;
		}
		// -1 marks the total as unknown until itemCount is read; if the generators array comes
		// first, every progress call made during it reports -1.
		values.itemCount = -1;
		int count = 0;
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "itemCount".equals(name) ) {
				values.itemCount = in.nextInt();
				if ( listener != null )
					listener.importProgress(Section.Generator, values.itemCount, count);
			} else if ( "generators".equals(name) ) {
				in.beginArray();
				while (in.hasNext()) {
					importGenerator(activityStore, in, listener, values);
					++count;
					if ( listener != null )
						listener.importProgress(Section.Generator, values.itemCount, count);
				}
				in.endArray();
			} else {
				log.info("importGeneratorSection:unrecognized name="+name);
				in.skipValue();
			}

		}
		in.endObject();
	}
	
	/**
	 * Parses one generator object into a new Generator, then decides whether to insert it, update
	 * an existing one, or drop it. Server-side ids, creation and deletion times and several other
	 * fields are read past without being kept.
	 */
	private static void importGenerator(ActivityStore activityStore, JsonReader in, Listener listener, DUImportValues values) throws IOException, InterruptedException {
		String serial = null;
		Generator gen = new Generator();
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "_id".equals(name) ) {
				// skip this
				in.skipValue();
			} else if ( "id".equals(name) ) {
				// skip this
				in.skipValue();
			} else if ( "_userId".equals(name) ) {
				// skip this
				in.skipValue();
			} else if ( "userId".equals(name) ) {
				// skip this
				in.skipValue();
			} else if ( "batteryLevel".equals(name) ) {
				// Nested object. Each known field sets one member of the battery level; unknown
				// fields are skipped.
				in.beginObject();
				while (in.hasNext()) {
					name = in.nextName();
					if ( "hostGmtOffset".equals(name) ) {
						gen.batteryLevel().hostUtOffset = in.nextInt();
					} else if ( "percent".equals(name) ) {
						gen.batteryLevel().batteryPercent = in.nextInt();
					} else if ( "time".equals(name) ) {
						gen.batteryLevel().timestamp = in.nextLong();
					} else {
						log.info("importGeneratorSection:batteryLevel:unrecognized name="+name);
						in.skipValue();
					}
				}
				in.endObject();
			} else if ( "channel".equals(name) ) {
				// getEnum returns null for a string it does not know, and that null is passed on
				// as the channel type.
				gen.setSyncChannelType(GenChannelTypeEnum.getEnum(in.nextString()));
			} else if ( "createTime".equals(name) ) {
				in.skipValue();
			} else if ( "deleteTime".equals(name) ) {
				in.skipValue();
			} else if ( "dfuFlavor".equals(name) ) {
				gen.set_dfu_flavor(GenDfuFlavorEnum.getEnum(in.nextString()));
			} else if ( "envSensorFlags".equals(name) ) {
				in.skipValue();
			} else if ( "flags".equals(name) ) {
				// Each recognized flag string switches one flag on. Flags are never switched off
				// here, so a flag not listed keeps the new Generator's default.
				in.beginArray();
				while (in.hasNext()) {
					String flag = in.nextString();
					if ( "vibe".equals(flag) ) {
						gen.setVibrateOnLossOn();
					} else if ( "hide".equals(flag) ) {
						gen.setHideFromUserOn();
					} else if ( "del".equals(flag) ) {
						gen.setDeleteAfterReset();
					} else if ( "nosync".equals(flag) ) {
						gen.setSyncDisabled();
					} else {
						log.info("importGeneratorSection:flags:unrecognized falg="+flag);
					}
				}
				in.endArray();

			} else if ( "firmwareVersion".equals(name) ) {
				gen.setFirmwareVersion(in.nextString());
			} else if ( "hwPlatformId".equals(name) ) {
				gen.setHwPlatformId(in.nextInt());
			} else if ( "invalid".equals(name) ) {
				if (in.nextBoolean() )
					gen.setInvalid();
				else
					gen.clearInvalid();
			} else if ( "lastRecordId".equals(name) ) {
				in.skipValue();
			} else if ( "lastRecordIdSeenByFcs".equals(name) ) {
				gen.setLastServerRecordId(in.nextLong());
			} else if ( "lastSyncHostGmtOfs".equals(name) ) {
				gen.syncTimeRange().hostGmtOffsetLastSync = in.nextInt();
			} else if ( "lastSyncNewestGmtOfs".equals(name) ) {
				gen.syncTimeRange().gmtOffsetNewest = in.nextInt();
			} else if ( "lastSyncOldestGmtOfs".equals(name) ) {
				gen.syncTimeRange().gmtOffsetOldest = in.nextInt();
			} else if ( "lastSyncStartTime".equals(name) ) {
				gen.syncTimeRange().r.start = in.nextLong();
			} else if ( "lastSyncStopTime".equals(name) ) {
				gen.syncTimeRange().r.end = in.nextLong();
			} else if ( "location".equals(name) ) {
				gen.setLocation(readLocation(in));
			} else if ( "name".equals(name) ) {
				// A name that is not a string, for example JSON null, is skipped because
				// nextString would throw on it.
				if (in.peek() != JsonToken.STRING) {
					in.skipValue();
				} else {
					gen.setName(in.nextString());
				}
			} else if ( "preferredTimezones".equals(name) ) {
				in.skipValue();
			} else if ( "preferredTimezonesEnabled".equals(name) ) {
				in.skipValue();
			} else if ( "maxPreferredTimezones".equals(name) ) {
				gen.setMaxPreferredTimezones(in.nextInt());
			} else if ( "prodInfo".equals(name) ) {
				// Production info fields default to 0 and are applied only after the whole object
				// is read, so their order does not matter.
				int year = 0;
				int month = 0;
				int day = 0;
				int hwRev = 0;
				int config = 0;
				int test = 0;
				int other = 0;
				boolean set = false;
				in.beginObject();
				while (in.hasNext()) {
					name = in.nextName();
					if ( "config".equals(name) ) {
						config = in.nextInt();
					} else if ( "day".equals(name) ) {
						day = in.nextInt();
					} else if ( "hwRev".equals(name) ) {
						hwRev = in.nextInt();
					} else if ( "mon".equals(name) ) {
						month = in.nextInt();
					} else if ( "other".equals(name) ) {
						other = in.nextInt();
					} else if ( "set".equals(name) ) {
						set = in.nextBoolean();
					} else if ( "test".equals(name) ) {
						test = in.nextInt();
					} else if ( "year".equals(name) ) {
						year = in.nextInt();
					} else {
						log.info("importGeneratorSection:prodInfo:unrecognized name="+name);
						in.skipValue();
					}

				}
				// Unless set is true, the other values are discarded and the production info is
				// cleared.
				if ( !set )
					gen.productionInfo().clear();
				else
					gen.productionInfo().assign(year, month, day, hwRev, config, test, other);
				in.endObject();
			} else if ( "protoSupportChecker".equals(name) ) {
				in.beginObject();
				while (in.hasNext()) {
					name = in.nextName();
					if ( "bits".equals(name) ) {
						String bits = in.nextString();
						// Turns a string of '0'/'1' characters into bytes, most significant bit
						// first. Example: "101" gives (3+7)/8 = 1 byte; i=0 sets bit 7 (0x80), i=2
						// sets bit 5 (0x20), so the byte is 0xA0. Any character other than '1'
						// counts as a zero bit.
						byte[] pdu = new byte[(bits.length() + 7) / 8];
						for (int i = 0; i < bits.length(); ++i) {
							if ( bits.charAt(i) == '1' )
								pdu[i / 8] |= (1 << (7 - (i % 8)));
						}
						gen.setPduBits(pdu);
					} else if ( "level".equals(name) ) {
						// Both protoSupportChecker.level and syncProtoLevel set the protocol, so
						// whichever comes later in the JSON wins.
						gen.setProtocol(in.nextInt());
					} else {
						log.info("importGeneratorSection:protoSupportChecker:unrecognized name="+name);
						in.skipValue();
					}
				}
				in.endObject();
			} else if ( "sensorFlags".equals(name) ) {
					in.skipValue();
			} else if ( "serial".equals(name) ) {
				serial = in.nextString();
				gen.setSerial(serial);
			} else if ( "sleepMeasurementSite".equals(name) ) {
				gen.setSleepMeasurementSite(SleepMeasurementSiteEnumForGen.getEnum(in.nextString()));
			} else if ( "syncProtoLevel".equals(name) ) {
				gen.setProtocol(in.nextInt());
			} else if ( "type".equals(name) ) {
				gen.setType(GenTypeEnum.getEnum(in.nextString()));
			} else if ( "userPriority".equals(name) ) {
				gen.setPriority(in.nextInt());
			} else if ( "uuidBLE".equals(name) ) {
				gen.setUuidBle(in.nextString());
			} else if ( "bleMacAddress".equals(name) ) {
				if ( in.peek() != JsonToken.STRING ) {
					in.skipValue();
				} else {
					gen.setBleMacAddress(in.nextString());
				}
			} else if ( "wifiMacAddress".equals(name) ) {
				if ( in.peek() != JsonToken.STRING ) {
					in.skipValue();
				} else {
					gen.setWifiMacAddress(in.nextString());
				}
			} else if ( "uuidFs".equals(name) ) {
				gen.setUuidFs(in.nextInt());
			} else {
				log.info("importGenerator:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
		log.info("importGenerator got generator " + serial + ", hwPlat = " + gen.hwPlatformId() + ", uuidFs = " + gen.uuidFs() + ", invalid = " + gen.invalid());
			// the platform id decides the generator type
			GenType realType = GenType.fromPlatformId(gen.hwPlatformId());
			if (realType == null) {
				// An unknown platform id of 240 or above keeps the parsed type. A lower unknown id
				// throws AssertionError, which ends the whole importDB call.
				if (gen.hwPlatformId() >= 240) {
					// unknown platform ids from 240 up are allowed
				} else {
					Log.wtf("BKC DEBUG", "Couldn't get GenType for platform ID " + gen.hwPlatformId());
					throw new AssertionError();
				}
			} else {
				gen.setType(realType);
			}
		// Generators whose platform id is at or above HardwareVersion_SystemBase are read and then
		// discarded; nothing is stored for them.
		if (gen.hwPlatformId() >= Generator.HardwareVersion_SystemBase) {
			log.info("importGenerator: is fake platform, skip");
		} else {
			if (serial == null) {
				log.info("importGenerator: null serial, skip");
			} else {
				// Looks for an existing generator with the same serial and filesystem uuid,
				// including ones marked invalid.
				Generator oldgen = activityStore.genStore().getGeneratorByIdentifierIncludeInvalid(serial, gen.uuidFs());
				// No usable match, so the imported generator is inserted. It may first be marked
				// invalid by the band limit or by a serial clash.
				if ( oldgen == null || !oldgen.ok() ) {
					if ( gen.type() == GenType.BLE || gen.type() == GenType.WATCH ) {
						ArrayList<GenType> genTypes = new ArrayList<GenType>();
						genTypes.add(GenType.BLE);
						genTypes.add(GenType.WATCH);
						// Counts the existing BLE and WATCH generators together against
						// MAX_BANDS_PAIRED.
						if ( activityStore.genStore().generatorCount(genTypes) >= MAX_BANDS_PAIRED ) {
							log.info("importGenerator:too many wireless bands, marking invalid");
							gen.setInvalid();
						}
					}
					// Second lookup by serial alone. If a valid generator already has this serial,
					// for example under a different uuidFs, the import is kept but marked invalid.
					oldgen = activityStore.genStore().getGeneratorByIdentifier(serial);
					if (oldgen != null && oldgen.ok()) {
						gen.setInvalid();
					}
					log.info("importGenerator:upsert:serial=%s:uuidFs=%d", serial, gen.uuidFs());
					// Inserted even when marked invalid. Only a generator that ends up valid is
					// announced with NEW_GENERATOR_IMPORTED.
					activityStore.genStore().upsertGenerator(gen);
					if ( !gen.invalid() )
						Broadcaster.get().transmit(PortEvent.NEW_GENERATOR_IMPORTED, gen);

				} else {
					log.info("importGenerator:serial="+serial+",oldgen="+oldgen);
					if ( oldgen.lastServerRecordId() != gen.lastServerRecordId() ) {
						log.info("importGenerator:update-lastServerRecordId from %d to %d:serial=%s:uuidFs=%d", oldgen.lastServerRecordId(), gen.lastServerRecordId(), serial, gen.uuidFs());
						oldgen.setLastServerRecordId(gen.lastServerRecordId());
						activityStore.genStore().upsertGenerator(oldgen);
					} else {
						log.info("importGenerator has nothing to update");
					}
				}
			}
		}
	}
	
	/**
	 * Reads an array of IANA zone names and converts them through ZoneHome into a list of
	 * persistent time-zone ids. If either conversion step fails, an empty list is returned and the
	 * failure is logged.
	 */
	private static PreferredTimeZoneIdList importPreferredTimeZoneIdList(ActivityStore activityStore, JsonReader in) throws IOException {
		ArrayList<String> listNames = new ArrayList<String>();
		in.beginArray();
		while (in.hasNext()) {
			listNames.add(in.nextString());
		}
		in.endArray();
		String[] arrayNames = new String[listNames.size()];
		// The list is copied into a String array because ianaNamesToTZInfoVector takes an array.
		String[] arrayNames1 = listNames.toArray(arrayNames);
		ZoneHome zh = new ZoneHome((ActivityStoreInternal) activityStore);
		TZInfoVector tziv = new TZInfoVector();
		
		PreferredTimeZoneIdList list;
		if (!zh.ianaNamesToTZInfoVector(arrayNames1, tziv)) {
			log.error("importPreferredTimeZoneIdList: ianaNamesToTZInfoVector failed, names follow");
			for ( String name : arrayNames1 ) {
				log.error("\t"+name);
			}
			list = new PreferredTimeZoneIdList();
		} else if (!zh.setPersistentIdsOnTZInfoVector(tziv)) {
			log.error("importPreferredTimeZoneIdList: setPersistentIdsOnTZInfoVector failed, WTF!");
			list = new PreferredTimeZoneIdList();
		} else
			list = tziv.asIdList();
		
		return list;
	}
	
	/**
	 * Reads {value: "..."} into a TriState. It returns UNSET_FALSE when no value field is present,
	 * and null when the string is not in TriStateEnum.
	 */
	private static TriState importTriState(ActivityStore activityStore, JsonReader in) throws IOException {
		TriState ret = TriState.UNSET_FALSE;
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "value".equals(name) ) {
				ret = TriStateEnum.getEnum(in.nextString());
			} else {
				in.skipValue();
			}
		}
		in.endObject();
		return ret;
	}
	
	/**
	 * Imports the sleep and timed recording subsections. Progress is reported against a fixed
	 * total of 2, one step per subsection found.
	 */
	private static void importRecordingSection(ActivityStore activityStore, JsonReader in, Listener listener, DUImportValues values) throws IOException, InterruptedException {
		if ( in.peek() != JsonToken.BEGIN_OBJECT ) {
			in.skipValue();
			return;
		}
		in.beginObject();
		int count = 0;
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "sleepRecordings".equals(name) ) {
				importRecordingSlotsOfType(DUType.SlotRecordingSleep, SlotType.SLEEP, "sleepRecordingSlotArray", activityStore, in, listener, values);
				++count;
				if ( listener != null )
					listener.importProgress(Section.Recording, 2, count);
			} else if ( "timedRecordings".equals(name) ) {
				importRecordingSlotsOfType(DUType.SlotRecordingTimed, SlotType.RECORDING, "timedRecordingSlotArray", activityStore, in, listener, values);
				++count;
				if ( listener != null )
					listener.importProgress(Section.Recording, 2, count);
			} else {
				log.info("importRecordingSection:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
	}
	
	/**
	 * Works in three passes. It parses every FatRecordingSlot of the subsection into memory. It
	 * deletes local recordings that the server has deleted or that no longer match the server's
	 * times. It then inserts what is missing and a new slot row for each entry that has a
	 * recording. Running the deletion pass first means a mismatched mapping is removed from
	 * originTable before the insert pass checks it, so the recording is inserted again rather than
	 * reused.
	 */
	private static void importRecordingSlotsOfType(DUType recordingSlotType, SlotType slotType, String jsonName, ActivityStore activityStore, JsonReader in, Listener listener, DUImportValues values) throws IOException, InterruptedException {
		ArrayList<FatRecordingSlot> fatRecordingSlots = new ArrayList<FatRecordingSlot>();

		int count = 0;
		values.itemType = recordingSlotType;
		values.slotType = slotType;
		values.itemCount = -1;
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "itemCount".equals(name) ) {
				values.itemCount = in.nextInt();
				if ( listener != null )
					listener.importProgress(values.itemType, values.itemCount, count);
			} else if ( jsonName.equals(name) ) {
				in.beginArray();
				while (in.hasNext()) {
					// The whole array is held in memory, because the later passes need every entry
					// and the reader can only move forward.
					fatRecordingSlots.add(new FatRecordingSlot(recordingSlotType, in));
					++count;
					if ( listener != null )
						listener.importProgress(values.itemType, values.itemCount, count);
				}
				in.endArray();
			} else {
				log.info("importRecordingSlotsOfType:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
		
		// Maps a server recording identity to the dbid of the local recording created from it by
		// an earlier import. The insert pass uses it to avoid inserting the same recording twice.
		ServerRecordingOriginTable originTable = new ServerRecordingOriginTable(activityStore);
		
		/*
		 * Delete local recordings matching server recording slots when the
		 * server sent no recording, or when the local one does not match it
		 */
		count = 0;
		for(FatRecordingSlot fatRecordingSlot: fatRecordingSlots) {
			++count;
			if ( listener != null )
				listener.importProgress(values.itemType, values.itemCount, count);
			// The generator named in the identity is looked up by serial and platform id. If it is
			// missing or not ok, only the origin-table checks below apply.
			Generator gen = activityStore.genStore().getGeneratorByIdentifierHwPlatformId(fatRecordingSlot.identity.genIdentity.serial, fatRecordingSlot.identity.genIdentity.hwPlatformId );
			// A null recording means the dump lists the slot without a recording. Any local
			// recording matched by slot lookup or by origin table is deleted.
			if ( fatRecordingSlot.recording == null ) {
				/*
				 * try to delete matching local recording
				 */
				if ( gen != null && gen.ok() ) {
					// Finds the local recording attached to a slot of this generator, matching by
					// unique id or, when that is 0, by timestamp. It returns 0 when nothing
					// matches.
					long localRecordingId = recordingIdOfRecordingSlot(activityStore, slotType, fatRecordingSlot.slot.getTimestamp(), fatRecordingSlot.slot.getUniqueId(), gen.dbid());
					if ( localRecordingId != 0 ) {
						Recording recording = activityStore.recordingStore().getRecordingById(localRecordingId);
						if ( recording != null && recording.ok() )
							activityStore.recordingStore().deleteRecording(recording, true);
					}
				}
				if ( originTable.contains(fatRecordingSlot.identity) ) {
					Long localRecordingId = originTable.recordingDbidFor(fatRecordingSlot.identity);
					if ( localRecordingId != null && localRecordingId != 0 ) {
						Recording recording = activityStore.recordingStore().getRecordingById(localRecordingId);
						if ( recording != null && recording.ok() ) {
							activityStore.recordingStore().deleteRecording(recording, true);
							// The mapping is dropped together with the recording, so the table
							// never points at a deleted dbid.
							originTable.remove(fatRecordingSlot.identity);
						}
					}
				}
			} else {
				/*
				 * delete matching local recording if it does not match
				 */
				if ( gen != null && gen.ok() ) {
					long localRecordingId = recordingIdOfRecordingSlot(activityStore, slotType, fatRecordingSlot.slot.getTimestamp(), fatRecordingSlot.slot.getUniqueId(), gen.dbid());
					if ( localRecordingId != 0 ) {
						Recording localRecording = activityStore.recordingStore().getRecordingById(localRecordingId);
						// A local recording is kept only when its band-local start and end both
						// equal the imported ones; if either differs, it is deleted.
						if ( localRecording != null && ( localRecording.getBandLocalTimestampStart() != fatRecordingSlot.recording.getBandLocalTimestampStart() || localRecording.getBandLocalTimestampEnd() != fatRecordingSlot.recording.getBandLocalTimestampEnd() ) )
							activityStore.recordingStore().deleteRecording(localRecording, true);
					}
				}
				if ( originTable.contains(fatRecordingSlot.identity) ) {
					Long localRecordingId = originTable.recordingDbidFor(fatRecordingSlot.identity);
					if ( localRecordingId != null && localRecordingId != 0 ) {
						Recording localRecording = activityStore.recordingStore().getRecordingById(localRecordingId);
						if ( localRecording != null && localRecording.ok() ) {
							if ( localRecording.getBandLocalTimestampStart() != fatRecordingSlot.recording.getBandLocalTimestampStart() || localRecording.getBandLocalTimestampEnd() != fatRecordingSlot.recording.getBandLocalTimestampEnd() ) {
								activityStore.recordingStore().deleteRecording(localRecording, true);
								// Removing the mapping makes recordingDbidFor return null in the
								// insert pass, so the server's version is inserted as a new
								// recording.
								originTable.remove(fatRecordingSlot.identity);
							}
						}
					}
				}
			}
		}

		count = 0;
		for(FatRecordingSlot fatRecordingSlot: fatRecordingSlots) {
			++count;
			if ( listener != null )
				listener.importProgress(values.itemType, values.itemCount, count);
			if ( fatRecordingSlot.recording != null ) {
				// insert new recording, capture new ID recordingId
				Long localRecordingId = originTable.recordingDbidFor(fatRecordingSlot.identity);
				// null means no local copy is known. When a mapping survived the deletion pass,
				// its existing dbid is reused and only a new slot row is added.
				if ( localRecordingId == null ) {
					fatRecordingSlot.recording.setGeneratorId(values.serverGen.dbid());
					// Imported recordings are credited to the server generator and given the next
					// id from its counter; the uniqueId read from JSON is replaced.
					fatRecordingSlot.recording.setUniqueId(values.serverGen.incAndGetLastRecId());
					if ( values.dam.saveRecording(fatRecordingSlot.recording, false, true) ) {
						// add histogram data, if present
						if ( fatRecordingSlot.histogramArray != null )
							for(HistogramEntry histogram: fatRecordingSlot.histogramArray)
								((RecordingTimed)fatRecordingSlot.recording).addAndSaveHistogramEntryOn(histogram, (ActivityStoreInternal) activityStore);
						localRecordingId = fatRecordingSlot.recording.dbid();
						// Records the new dbid under the imported identity, so a later import of
						// the same recording finds it and does not insert it again.
						originTable.add(new RecordingIdentity(fatRecordingSlot.identity.genIdentity, fatRecordingSlot.identity.uniqueRecId, fatRecordingSlot.identity.serverDeviceId, localRecordingId));
					}
				}
				// insert slot record
				fatRecordingSlot.slot.setGeneratorId(values.serverGen.dbid());
				// Each inserted slot takes its own id from the server generator's counter, after
				// any id already taken by its recording.
				fatRecordingSlot.slot.setUniqueId(values.serverGen.incAndGetLastRecId());
				fatRecordingSlot.slot.setUserPriority(values.serverGen.priority());
				// FatRecordingSlot builds a SlotRec for timed entries and a SlotSleep for sleep
				// entries, so any other class means the entry was built some other way; that case
				// throws.
				if ( fatRecordingSlot.slot instanceof SlotRec )
					((SlotRec)fatRecordingSlot.slot).setRecordingId(localRecordingId);
				else if (fatRecordingSlot.slot instanceof SlotSleep )
					((SlotSleep)fatRecordingSlot.slot).setRecordingId(localRecordingId);
				else
					throw new AssertionError();
				activityStore.slotStore().upsertSlot(fatRecordingSlot.slot);


			}
		}
	}
	
	/**
	 * Returns the local recording dbid linked to a slot of the given generator, or 0 for slot
	 * types other than RECORDING and SLEEP. A non-zero unique id is matched against nUniqueRecId;
	 * otherwise the slot timestamp is used. The timestamp query for RECORDING also filters on the
	 * slot type, while the SLEEP query filters only by detail table. Arguments are bound as
	 * strings.
	 */
	private static long recordingIdOfRecordingSlot(ActivityStore activityStore, SlotType slotType, long slotTime, long slotUniqueRecId, long generatorId) {
		long recordingId = 0;
		if ( slotUniqueRecId == 0 ) {
			/*
			 * slot.uniqueRecId is zero: look up by slot time instead
			 */
			switch (slotType) {
				case RECORDING:
					recordingId = activityStore.db.longForQuery("SELECT TSlotActivityDetail._recordingId FROM TSlotActivityDetail JOIN TSlot ON TSlot._id=TSlotActivityDetail._slotId WHERE TSlot.tTimestamp=? AND TSlot.eSlotType=? AND TSlot._generatorId=?",
							new String[]{ String.valueOf(slotTime), String.valueOf(SlotType.RECORDING.value()), String.valueOf(generatorId)});
					break;
				case SLEEP:
					recordingId = activityStore.db.longForQuery("SELECT TSlotSleepDetail._recordingId FROM TSlotSleepDetail JOIN TSlot ON TSlot._id=TSlotSleepDetail._slotId WHERE TSlot.tTimestamp=? AND TSlot._generatorId=?",
							new String[]{ String.valueOf(slotTime), String.valueOf(generatorId)});
					break;
				default:
					break;
			}
		} else {
			/*
			 * slot.uniqueRecId is non-zero, look up by it
			 */
			switch (slotType) {
				case RECORDING:
					recordingId = activityStore.db.longForQuery("SELECT TSlotActivityDetail._recordingId FROM TSlotActivityDetail JOIN TSlot ON TSlot._id=TSlotActivityDetail._slotId WHERE TSlot.nUniqueRecId=? AND TSlot._generatorId=?",
							new String[]{ String.valueOf(slotUniqueRecId), String.valueOf(generatorId)});
					break;
				case SLEEP:
					recordingId = activityStore.db.longForQuery("SELECT TSlotSleepDetail._recordingId FROM TSlotSleepDetail JOIN TSlot ON TSlot._id=TSlotSleepDetail._slotId WHERE TSlot.nUniqueRecId=? AND TSlot._generatorId=?",
							new String[]{ String.valueOf(slotUniqueRecId), String.valueOf(generatorId)});
					break;
				default:
					break;
			}
		}
		return recordingId;
	}
	
	/**
	 * Builds a RecordingSleep from one JSON object. genIdentity is a one-element out-array: when
	 * it is non-null, element 0 receives the parsed generatorIdentity; when it is null, that field
	 * is skipped, as it is for the callers in this class.
	 */
	static RecordingSleep readRecordingSleep(JsonReader in, GeneratorIdentity[] genIdentity) throws IOException {
		RecordingSleep recording = new RecordingSleep();
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "awakeToSleepTransitions".equals(name) ) {
				recording.setAwakeToSleepTransitions(in.nextInt());
			} else if ( "deepToLightTransitions".equals(name) ) {
				recording.setDeepToLightTransitions(in.nextInt());
			} else if ( "deleteState".equals(name) ) {
				recording.setDeleteState(DeleteStateEnum.getEnum(in.nextString()));
			} else if ( "duration".equals(name) ) {
				recording.setDuration(in.nextInt());
			} else if ( "endTimeBlt".equals(name) ) {
				// Blt fields go to the band-local timestamps that the recording import compares;
				// Gmt fields go to the plain timestamps.
				recording.setBandLocalTimestampEnd(in.nextLong());
			} else if ( "endTimeGmt".equals(name) ) {
				recording.setTimestampEnd(in.nextLong());
			} else if ( "generatorId".equals(name) ) {
				recording.setGeneratorId(in.nextLong());
			} else if ( "generatorIdentity".equals(name) ) {
				// readGeneratorIdentity is called only when the caller supplied an array to
				// receive it.
				if ( genIdentity == null )
					in.skipValue();
				else
					genIdentity[0] = readGeneratorIdentity(in);
			} else if ( "generatorInfo".equals(name) ) {
				in.skipValue();
			} else if ( "gmtOffset".equals(name) ) {
				recording.setUtOffsetStart(in.nextInt());
			} else if ( "gmtOffsetEnd".equals(name) ) {
				recording.setUtOffsetEnd(in.nextInt());
			} else if ( "id".equals(name) ) {
				in.skipValue();
			} else if ( "lightToDeepTransitions".equals(name) ) {
				recording.setLightToDeepTransitions(in.nextInt());
			} else if ( "location".equals(name) ) {
				recording.setLocation(readLocation(in));
			} else if ( "measurementSensitivity".equals(name) ) {
				recording.setMeasurementSensitivity(in.nextInt());
			} else if ( "measurementSite".equals(name) ) {
				recording.setMeasurementSite(SleepMeasurementSiteEnum.getEnum(in.nextString()));
			} else if ( "measurementType".equals(name) ) {
				recording.setMeasurementType(in.nextInt());
			} else if ( "name".equals(name) ) {
				if (in.peek() != JsonToken.STRING) {
					in.skipValue();
				} else {
					recording.setName(in.nextString());
				}
			} else if ( "recordingFlags".equals(name) ) {
				readRecordingFlags(recording, in);
			} else if ( "redundantForTime".equals(name) ) {
				if (in.nextBoolean() )
					recording.setRedundantForTime();
				else
					recording.clearRedundantForTime();
			} else if ( "secsAwake".equals(name) ) {
				recording.setSecsAwake(in.nextInt());
			} else if ( "secsDeep".equals(name) ) {
				recording.setSecsDeep(in.nextInt());
			} else if ( "secsLight".equals(name) ) {
				recording.setSecsLight(in.nextInt());
			} else if ( "secsSleep".equals(name) ) {
				in.skipValue();
			} else if ( "sleepToAwakeTransitions".equals(name) ) {
				recording.setSleepToAwakeTransitions(in.nextInt());
			} else if ( "startTimeBlt".equals(name) ) {
				recording.setBandLocalTimestampStart(in.nextLong());
			} else if ( "startTimeGmt".equals(name) ) {
				recording.setTimestampStart(in.nextLong());
			} else if ( "state".equals(name) ) {
				recording.setState(RecordingStateEnum.getEnum(in.nextString()));
			} else if ( "tts".equals(name) ) {
				recording.setTimeToSleep(in.nextInt());
			} else if ( "type".equals(name) ) {
				recording.setType(RecordingTypeEnum.getEnum(in.nextString()));
			} else if ( "uniqueId".equals(name) ) {
				recording.setUniqueId(in.nextLong());
			} else {
				log.info("readRecordingSleep:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
		return recording;
	}
	
	/**
	 * Builds a SlotSleep from the object form. Ids, generator and band-local time are skipped
	 * because the recording import assigns generator, unique id and priority from the server
	 * generator, and the timestamp comes from tsGMT.
	 */
	static SlotSleep readSlotSleep(JsonReader in) throws IOException {
		SlotSleep slot = new SlotSleep();
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "dbid".equals(name) ) {
				in.skipValue();
			} else if ( "generatorId".equals(name) ) {
				in.skipValue();
			} else if ( "gmtOffset".equals(name) ) {
				slot.setUtOffset(in.nextInt());
			} else if ( "location".equals(name) ) {
				slot.setLocation(readLocation(in));
			} else if ( "metric".equals(name) ) {
				slot.setSleepMetric(in.nextInt());
			} else if ( "sleepType".equals(name) ) {
				slot.setSleepType(SleepTypeEnum.getEnum(in.nextString()));
			} else if ( "tsBLT".equals(name) ) {
				in.skipValue();
			} else if ( "tsGMT".equals(name) ) {
				slot.setTimestamp(in.nextLong());
			} else if ( "type".equals(name) ) {
				// ignore
				in.skipValue();
			} else if ( "uniqueRecId".equals(name) ) {
				// ignore, will use generator.incAndGetLastRecId
				in.skipValue();
			} else if ( "userPriority".equals(name) ) {
				slot.setUserPriority(in.nextInt());
			} else {
				log.info("readSlotSleep:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
		return slot;
	}
	
	/**
	 * Builds a RecordingTimed from one JSON object. genIdentity works as in readRecordingSleep,
	 * and histogramArray, when non-null, is filled from histogramSection; when it is null, that
	 * section is skipped.
	 */
	static RecordingTimed readRecordingTimed(JsonReader in, GeneratorIdentity[] genIdentity, ArrayList<HistogramEntry> histogramArray) throws IOException {
		RecordingTimed recording = new RecordingTimed();
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "activeTime".equals(name) ) {
				recording.setActiveTime(in.nextInt());
			} else if ( "calDistanceM".equals(name) ) {
				recording.setCalibratedDistanceM(in.nextDouble());
			} else if ( "calState".equals(name) ) {
				recording.setCalState(RecordingCalStateEnum.getEnum(in.nextString()));
			} else if ( "canUseToCal".equals(name) ) {
				recording.setCanUseToCalibrate(in.nextBoolean());
			} else if ( "deleteState".equals(name) ) {
				recording.setDeleteState(DeleteStateEnum.getEnum(in.nextString()));
			} else if ( "distanceM".equals(name) ) {
				recording.setDistanceM(in.nextDouble());
			} else if ( "duration".equals(name) ) {
				recording.setDuration(in.nextInt());
			} else if ( "endTimeBlt".equals(name) ) {
				recording.setBandLocalTimestampEnd(in.nextLong());
			} else if ( "endTimeGmt".equals(name) ) {
				recording.setTimestampEnd(in.nextLong());
			} else if ( "generatorId".equals(name) ) {
				recording.setGeneratorId(in.nextLong());
			} else if ( "generatorInfo".equals(name) ) {
				in.skipValue();
			} else if ( "generatorIdentity".equals(name) ) {
				if ( genIdentity == null )
					in.skipValue();
				else
					genIdentity[0] = readGeneratorIdentity(in);
			} else if ( "gmtOffset".equals(name) ) {
				recording.setUtOffsetStart(in.nextInt());
			} else if ( "gmtOffsetEnd".equals(name) ) {
				recording.setUtOffsetEnd(in.nextInt());
			} else if ( "histogramSection".equals(name) ) {
				if ( histogramArray == null )
					in.skipValue();
				else
					readHistogramSection(histogramArray, in);
			} else if ( "id".equals(name) ) {
				in.skipValue();
			} else if ( "kCals".equals(name) ) {
				recording.setKcals(in.nextDouble());
			} else if ( "location".equals(name) ) {
				recording.setLocation(readLocation(in));
			} else if ( "name".equals(name) ) {
				if (in.peek() != JsonToken.STRING) {
					in.skipValue();
				} else {
					recording.setName(in.nextString());
				}
			} else if ( "recordingFlags".equals(name) ) {
				readRecordingFlags(recording, in);
			} else if ( "redundantForTime".equals(name) ) {
				if (in.nextBoolean() )
					recording.setRedundantForTime();
				else
					recording.clearRedundantForTime();
			} else if ( "startTimeBlt".equals(name) ) {
				recording.setBandLocalTimestampStart(in.nextLong());
			} else if ( "startTimeGmt".equals(name) ) {
				recording.setTimestampStart(in.nextLong());
			} else if ( "state".equals(name) ) {
				recording.setState(RecordingStateEnum.getEnum(in.nextString()));
			} else if ( "steps".equals(name) ) {
				recording.setSteps(in.nextInt());
			} else if ( "type".equals(name) ) {
				recording.setType(RecordingTypeEnum.getEnum(in.nextString()));
			} else if ( "uniqueId".equals(name) ) {
				recording.setUniqueId(in.nextLong());
			} else if ( "useToCal".equals(name) ) {
				if (in.nextBoolean() )
					recording.setUseToCalibrate();
				else
					recording.clearUseToCalibrate();
			} else {
				log.info("readRecordingTimed:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
		return recording;
	}
	
	/**
	 * Object-form counterpart of readSlotSleep for timed-recording slots, with activity fields
	 * added. activityType goes through ActTypeEnum, which returns null for an unknown string,
	 * unlike readActType.
	 */
	static SlotRec readSlotRec(JsonReader in) throws IOException {
		SlotRec slot = new SlotRec();
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "activeTime".equals(name) ) {
				slot.setActiveTime(in.nextInt());
			} else if ( "activityType".equals(name) ) {
				slot.setActivityType(ActTypeEnum.getEnum(in.nextString()));
			} else if ( "dbid".equals(name) ) {
				in.skipValue();
			} else if ( "distanceM".equals(name) ) {
				slot.setDistanceM(in.nextDouble());
			} else if ( "generatorId".equals(name) ) {
				in.skipValue();
			} else if ( "gmtOffset".equals(name) ) {
				slot.setUtOffset(in.nextInt());
			} else if ( "isAerobic".equals(name) ) {
				slot.setAerobic(in.nextBoolean());
			} else if ( "kCals".equals(name) ) {
				slot.setKcals(in.nextDouble());
			} else if ( "location".equals(name) ) {
				slot.setLocation(readLocation(in));
			} else if ( "steps".equals(name) ) {
				slot.setSteps(in.nextInt());
			} else if ( "tsBLT".equals(name) ) {
				in.skipValue();
			} else if ( "tsGMT".equals(name) ) {
				slot.setTimestamp(in.nextLong());
			} else if ( "type".equals(name) ) {
				// ignore
				in.skipValue();
			} else if ( "uniqueRecId".equals(name) ) {
				// ignore, will use generator.incAndGetLastRecId
				in.skipValue();
			} else if ( "userPriority".equals(name) ) {
				slot.setUserPriority(in.nextInt());
			} else {
				log.info("readSlotRec:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
		return slot;
	}
	
	/**
	 * Each recognized string sets one recording flag and nothing is cleared, so unlisted flags
	 * keep their defaults. Both capitalizations of UserChangedTime are accepted, and UserRecovered
	 * sets the user-created flag.
	 */
	private static void readRecordingFlags(Recording recording, JsonReader in)
			throws IOException {
		in.beginArray();
		while (in.hasNext()) {
			String value = in.nextString();
			switch (value) {
				case "UserChangedTime":
					recording.setUserChangedTime();
					break;
				case "userChangedTime":
					recording.setUserChangedTime();
					break;
				case "UserRecovered":
					recording.setUserCreated();
					break;
				case "GenAutoStopped":
					recording.setGenAutoStopped();
					break;
				case "Hidden":
					recording.setHidden();
					break;
				case "ManuallyCreated":
					recording.setManuallyCreated();
					break;
				case "HideFromServer":
					recording.setHideFromServer();
					break;
				default:
					log.info("readRecordingFlags:unrecognized value="+value);
					break;
			}
		}
		in.endArray();
	}
	
	/**
	 * Reads {histogramArrayFields, histogramData} in either order. When data comes first, it is
	 * copied as JSON text and replayed once the field names arrive. If no field list follows
	 * buffered data, that data is dropped and no entries are added.
	 */
	private static void readHistogramSection(ArrayList<HistogramEntry> histogramArray, JsonReader in) throws IOException {
		ArrayList<String> fields = null;
		StringWriter jsonBuffer = null;
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "itemCount".equals(name) ) {
				in.skipValue();
			} else if ( "histogramArrayFields".equals(name) ) {
				fields = new ArrayList<String>();
				in.beginArray();
				while (in.hasNext()) {
					fields.add(in.nextString());
				}
				in.endArray();
				if ( jsonBuffer != null ) {
					// A fresh reader over the buffered text replays the rows with the now-known
					// column names.
					readHistogramEntries(fields, histogramArray, new JsonReader(new StringReader(jsonBuffer.toString())));
					jsonBuffer = null;
				}
			} else if ( "histogramData".equals(name) ) {
				if ( fields != null ) {
					readHistogramEntries(fields, histogramArray, in);
				} else {
					// data records come before field names - have to copy
					// JSON text for later processing
					jsonBuffer = new StringWriter();
					copyJsonValue(in, new JsonWriter(jsonBuffer));
				}
			} else {
				log.info("readHistogramSection:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
	}

	/**
	 * Each row is an array whose values are matched by position to the field names. Only steps and
	 * cadence are kept, both defaulting to 0; values beyond the field list are skipped. Example:
	 * fields ["cadence","steps"] and row [120, 45] add HistogramEntry(cadence 120, steps 45).
	 */
	private static void readHistogramEntries(ArrayList<String> fields, ArrayList<HistogramEntry> histogramArray, JsonReader in) throws IOException {
		in.beginArray();
		while (in.hasNext()) {
			in.beginArray();
			int steps = 0, cadence = 0;
			int i = 0;
			while (in.hasNext()) {
				if ( i<fields.size() ) {
					String name = fields.get(i);
					++i;
					if ( "steps".equals(name) ) {
						steps = in.nextInt();
					} else if ( "cadence".equals(name) ) {
						cadence = in.nextInt();
					} else {
						log.info("readHistogramArray:unrecognized name="+name);
						in.skipValue();
					}
				} else {
					// more values than field names
					in.skipValue();
				}
			}
			in.endArray();
			histogramArray.add(new HistogramEntry(cadence, steps));
		}
		in.endArray();
	}


	/**
	 * Imports up to four slot arrays, setting itemType and slotType before each so that
	 * importSlots and readSlot report and log under the right kind. Progress counts against a
	 * fixed total of 4; respiration slots are skipped and not counted.
	 */
	private static void importSlotSection(ActivityStore activityStore, JsonReader in, Listener listener, DUImportValues values) throws IOException, InterruptedException {
		if ( in.peek() != JsonToken.BEGIN_OBJECT ) {
			log.info("importSlotSection:unexpected:"+in.peek());
			in.skipValue();
			return;
		}
		in.beginObject();
		int count = 0;
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "monitorSlots".equals(name) ) {
				values.itemType = DUType.SlotMon;
				values.slotType = SlotType.MONITOR;
				importSlots(SlotMon.class, null, activityStore, in, listener, values);
				++count;
				if ( listener != null )
					listener.importProgress(Section.Slot, 4, count);
			} else if ( "rmrSlots".equals(name) ) {
				values.itemType = DUType.SlotRMR;
				values.slotType = SlotType.RMR;
				importSlots(SlotRMR.class, null, activityStore, in, listener, values);
				++count;
				if ( listener != null )
					listener.importProgress(Section.Slot, 4, count);
			} else if ( "userHeartRateSlots".equals(name) ) {
				values.itemType = DUType.SlotHeart;
				values.slotType = SlotType.HEART_RATE;
				importSlots(SlotHeart.class, null, activityStore, in, listener, values);
				++count;
				if ( listener != null )
					listener.importProgress(Section.Slot, 4, count);
			} else if ( "userWeightSlots".equals(name) ) {
				values.itemType = DUType.SlotUserWeight;
				values.slotType = SlotType.WEIGHT;
				importSlots(SlotWeight.class, null, activityStore, in, listener, values);
				++count;
				if ( listener != null )
					listener.importProgress(Section.Slot, 4, count);
			} else if ( "respirationSlots".equals(name) ) {
				in.skipValue();
			} else {
				log.info("importSlotSection:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
	}

	/**
	 * Reads {itemCount, slotArrayFields, slotDataArray} in any order, buffering the data as JSON
	 * text when it comes before the field names. itemCount is saved and restored around the nested
	 * read, because the nested section reuses values.itemCount for its own total. The first
	 * progress call passes -1 as the count done.
	 */
	private static void importSlots(Class<? extends Slot> slotClass, ArrayList<Slot> slotArray, ActivityStore activityStore, JsonReader in, Listener listener, DUImportValues values) throws IOException, InterruptedException {
		log.info("importSlots:itemType:"+values.itemType);
		if ( in.peek() != JsonToken.BEGIN_OBJECT ) {
			log.info("importSlots:unexpected:"+in.peek());
			in.skipValue();
			return;
		}
		int outerItemCount = values.itemCount;
		values.itemCount = -1;
		ArrayList<String> fields = null;
		StringWriter jsonBuffer = null;
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "itemCount".equals(name) ) {
				values.itemCount = in.nextInt();
				if ( listener != null )
					listener.importProgress(values.itemType, values.slotType, values.itemCount, -1);
			} else if ( "slotArrayFields".equals(name) ) {
				fields = new ArrayList<String>();
				in.beginArray();
				while (in.hasNext()) {
					fields.add(in.nextString());
				}
				in.endArray();
				if ( jsonBuffer != null ) {
					importSlotDataArray(fields, slotArray, slotClass, activityStore, new JsonReader(new StringReader(jsonBuffer.toString())), listener, values);
					jsonBuffer = null;
				}
			} else if ( "slotDataArray".equals(name) ) {
				if ( fields != null ) {
					log.info("importSlots:fields known");
					// Rows are streamed straight into the store as they are read; no copy is made.
					importSlotDataArray(fields, slotArray, slotClass, activityStore, in, listener, values);
				} else {
					// data records come before field names - have to copy
					// JSON text for later processing
					jsonBuffer = new StringWriter();
					copyJsonValue(in, new JsonWriter(jsonBuffer));
					log.info("importSlots:fields unknown:copy of slotDataArray="+jsonBuffer);
				}
			} else {
				log.info("importSlots:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
		// restore outer item count
		values.itemCount = outerItemCount;
	}
	
	/**
	 * Turns each row of the data array into a slot. A non-null slotArray collects the slots
	 * instead of storing them; importSlotSection passes null, so slots are stored. Monitor and RMR
	 * slots go through DataAccessManager.resolveServerSlot, while heart-rate and weight slots are
	 * upserted directly. A value that is not an array is skipped.
	 */
	private static void importSlotDataArray(ArrayList<String> fields, ArrayList<Slot> slotArray, Class<? extends Slot> slotClass, ActivityStore activityStore, JsonReader in, Listener listener, DUImportValues values) throws IOException, InterruptedException {
		if ( in.peek() != JsonToken.BEGIN_ARRAY ) {
			in.skipValue();
			return;
		}
		SlotStore slotStore = activityStore.slotStore();
		in.beginArray();
		if ( slotArray != null ) {
			// collect the slots instead of storing them
			while (in.hasNext()) {
				slotArray.add(readSlot(fields, slotClass, in, values));
			}
		} else {
			int count = 0;
			if ( slotClass == SlotMon.class || slotClass == SlotRMR.class ) {
				// mon and rmr slots are resolved through the data access manager
				while (in.hasNext()) {
					values.dam.resolveServerSlot(readSlot(fields, slotClass, in, values));
					++count;
					if ( listener != null )
						listener.importProgress(values.itemType, values.slotType, values.itemCount, count);
				}
			} else {
				while (in.hasNext()) {
					slotStore.upsertSlot(readSlot(fields, slotClass, in, values));
					++count;
					if ( listener != null )
						listener.importProgress(values.itemType, values.slotType, values.itemCount, count);
				}
			}
		}
		in.endArray();
	}
	
	/**
	 * Creates an instance of slotClass by reflection and fills it from one positional row. It sets
	 * the server generator's dbid and priority and takes a fresh unique id before reading, so
	 * every row uses one id. Type-specific fields are cast to the subclass that owns them, so a
	 * field list that does not fit slotClass throws ClassCastException. "kCals" is read as an
	 * activity-slot field and "KCals" as an RMR-slot field.
	 */
	private static Slot readSlot(ArrayList<String> fields, Class<? extends Slot> slotClass, JsonReader in, DUImportValues values) throws IOException {
		Slot slot = null;
		try {
			slot = slotClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		
		slot.setGeneratorId(values.serverGen.dbid());
		slot.setUserGeneratorPriority(values.serverGen.priority());
		slot.setUniqueId(values.serverGen.incAndGetLastRecId());
		in.beginArray();
		int i=0;
		while (in.hasNext()) {
			// Position i in the row takes its meaning from fields[i]; a row longer than the field
			// list has its extra values skipped.
			if ( i<fields.size() ) {
				String name = fields.get(i);
				++i;
				if ( "dbid".equals(name) ) {
					in.skipValue();
				} else if ( "generatorId".equals(name) ) {
					in.skipValue();
				} else if ( "location".equals(name) ) {
					slot.setLocation(readLocation(in));
				} else if ( "uniqueRecId".equals(name) ) {
					in.skipValue();
				} else if ( "tsGMT".equals(name) ) {
					slot.setTimestamp(in.nextLong());
				} else if ( "tsBLT".equals(name) ) {
					in.skipValue();
				} else if ( "gmtOffset".equals(name) ) {
					slot.setUtOffset(in.nextInt());
				} else if ( "userPriority".equals(name) ) {
					slot.setUserPriority(in.nextInt());
				} else if ( "type".equals(name) ) {
					// ignore
					in.skipValue();
				} else if ( "steps".equals(name) ) {
					((SlotAct)slot).setSteps(in.nextInt());
				} else if ( "distanceM".equals(name) ) {
					((SlotAct)slot).setDistanceM(in.nextDouble());
				} else if ( "kCals".equals(name) ) {
					((SlotAct)slot).setKcals(in.nextDouble());
				} else if ( "activeTime".equals(name) ) {
					((SlotAct)slot).setActiveTime(in.nextInt());
				} else if ( "isAerobic".equals(name) ) {
					((SlotAct)slot).setAerobic(in.nextBoolean());
				} else if ( "activityType".equals(name) ) {
					((SlotAct)slot).setActivityType(readActType(in.nextString()));
				} else if ( "KCals".equals(name) ) {
					((SlotRMR)slot).setKcals(in.nextDouble());
				} else if ( "bpm".equals(name) ) {
					((SlotHeart)slot).setBpm(in.nextInt());
				} else if ( "signalStrength".equals(name) ) {
					((SlotHeart)slot).setSignalStrength(in.nextDouble());
				} else if ( "sensorType".equals(name) ) {
					((SlotHeart)slot).setSensorType(HRSensorTypeEnum.getEnum(in.nextString()));
				} else if ( "sensorLocation".equals(name) ) {
					((SlotHeart)slot).setSensorLoc(HRSensorLocEnum.getEnum(in.nextString()));
				} else if ( "weightKg".equals(name) ) {
					((SlotWeight)slot).setWeightKg(in.nextDouble());
				} else if ( "metric".equals(name) ) {
					((SlotSleep)slot).setSleepMetric(in.nextInt());
				} else if ( "sleepType".equals(name) ) {
					((SlotSleep)slot).setSleepType(SleepTypeEnum.getEnum(in.nextString()));
				} else {
					log.info("importSlotDataArray:unrecognized name="+name);
					in.skipValue();
				}
			} else {
				// more values than field names
				in.skipValue();
			}
		}
		in.endArray();
		// Widens the shared sync range to include this slot's GMT timestamp. Example: timestamps
		// 500, 300, 800 give start=end=500, then start 300, then end 800. A slot with timestamp 0
		// is not distinguished from the empty range.
		if ( values.syncTimeRange.r.start == 0 ) {
			values.syncTimeRange.r.start = slot.getTimestamp();
			values.syncTimeRange.r.end = slot.getTimestamp();
		} else {
			values.syncTimeRange.r.start = Math.min(values.syncTimeRange.r.start, slot.getTimestamp());
			values.syncTimeRange.r.end = Math.max(values.syncTimeRange.r.end, slot.getTimestamp());
		}
		return slot;
	}

	/**
	 * Returns null for a non-object value such as JSON null. Otherwise it builds an
	 * ActivityLocation in which any missing lat, lon or altM keeps the default set here and ts
	 * defaults to 0.
	 */
	private static ActivityLocation readLocation(JsonReader in) throws IOException {
		ActivityLocation location;
		if ( in.peek() != JsonToken.BEGIN_OBJECT ) {
			in.skipValue();
			location = null;
		} else {
			double altM = 4.05696E08;
			double lat = 512.0;
			double lon = 512.0;
			long ts = 0;
			in.beginObject();
			while (in.hasNext()) {
				String name = in.nextName();
				if ( "altM".equals(name) ) {
					altM = in.nextDouble();
				} else if ( "lat".equals(name) ) {
					lat = in.nextDouble();
				} else if ( "lon".equals(name) ) {
					lon = in.nextDouble();
				} else if ( "ts".equals(name) ) {
					ts = in.nextLong();
				} else {
					log.info("readLocation:unrecognized name="+name);
					in.skipValue();
				}
			}
			in.endObject();
			location = new ActivityLocation(lat, lon, altM, ts);
		}
		return location;
	}

	/**
	 * Accepts both the short and the upper-case spellings of walking and running. Any other string
	 * gives UNDEFINED, never null.
	 */
	private static ActType readActType(String string) {
		ActType type;
		switch (string) {
			case "walk":
			case "WALKING":
				type = ActType.WALKING;
				break;
			case "run":
			case "RUNNING":
				type = ActType.RUNNING;
				break;
			default:
				type = ActType.UNDEFINED;
				break;
		}
		return type;
	}
	
	/**
	 * Fields that are absent stay 0, or null for genIdentity, and are passed to the
	 * RecordingIdentity as they are.
	 */
	static RecordingIdentity readRecordingIdentity(JsonReader in) throws IOException {
		GeneratorIdentity genIdentity = null;
		long uniqueId = 0;
		long serverDeviceId = 0;
		long recordingId = 0;
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "genIdentity".equals(name) ) {
				genIdentity = readGeneratorIdentity(in);
			} else if ( "uniqueId".equals(name) ) {
				uniqueId = in.nextLong();
			} else if ( "serverDeviceId".equals(name) ) {
				serverDeviceId = in.nextLong();
			} else if ( "recordingId".equals(name) ) {
				recordingId = in.nextLong();
			} else {
				log.info("readRecordingIdentity:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
		return new RecordingIdentity(genIdentity, uniqueId, serverDeviceId, recordingId);
	}

	/**
	 * Absent fields stay 0, or null for serial.
	 */
	static GeneratorIdentity readGeneratorIdentity(JsonReader in) throws IOException {
		String serial = null;
		int hwPlatformId = 0;
		int brandId = 0;
		int modelId = 0;
		int fsuuid = 0;
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "serial".equals(name) ) {
				serial = in.nextString();
			} else if ( "hwPlatformId".equals(name) ) {
				hwPlatformId = in.nextInt();
			} else if ( "brandId".equals(name) ) {
				brandId = in.nextInt();
			} else if ( "modelId".equals(name) ) {
				modelId = in.nextInt();
			} else if ( "uuidFs".equals(name) ) {
				fsuuid = in.nextInt();
			} else {
				log.info("readGeneratorIdentity:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
		return new GeneratorIdentity(serial, hwPlatformId, brandId, modelId, fsuuid);
	}
	
	/**
	 * One recording slot as exported: its identity, its slot, and its recording with any
	 * histogram, or a null recording when the recording was deleted.
	 */
	static class FatRecordingSlot {
		RecordingIdentity identity;
		Slot slot;
		Recording recording;
		ArrayList<HistogramEntry> histogramArray;

		/**
		 * The DUType decides between timed and sleep parsing for both the slot and the recording;
		 * any other type throws AssertionError. Members may come in any order.
		 */
		FatRecordingSlot(DUType type, JsonReader in) throws IOException {
			boolean timed;
			switch (type) {
				case SlotRecordingTimed:
				case RecordingTimedJson:
					timed = true;
					break;
				case SlotRecordingSleep:
				case RecordingSleepJson:
					timed = false;
					break;
				default:
					throw new AssertionError();
			}
			in.beginObject();
			while (in.hasNext()) {
				String name = in.nextName();
				if ( "identity".equals(name) ) {
					identity = readRecordingIdentity(in);
				} else if ( "slot".equals(name) ) {
					slot = timed ? readSlotRec(in) : readSlotSleep(in);
				} else if ( "recording".equals(name) && in.peek() == JsonToken.NULL ) {
					in.nextNull();
				} else if ( "recording".equals(name) ) {
					if ( timed ) {
						// The histogram list is created only for timed recordings; sleep entries
						// keep it null.
						histogramArray = new ArrayList<HistogramEntry>();
						recording = readRecordingTimed(in, null, histogramArray);
					} else {
						recording = readRecordingSleep(in, null);
					}
				} else {
					log.info("FatRecordingSlot:unrecognized name="+name);
					in.skipValue();
				}
			}
			in.endObject();
		}
	}

	/**
	 * Two-way mapping between wire strings and an enum. Strings registered in init() win. Every
	 * constant also answers to its exact name and its lower-case name, and constants without a
	 * registered string get a computed one for getString.
	 */
	abstract static class MapEnum<E extends Enum<E>> {
		/**
		 * Initialized as a field, so it already exists when the constructor calls the subclass's
		 * init(), which registers strings into it.
		 */
		private final HashMap<String, E> fromString=new HashMap<String, E>();
		private final Class<E> enumType;
		private final EnumMap<E, String> toString;
		MapEnum (Class<E> enumType) {
			this.enumType = enumType;
			toString = new EnumMap<E, String>(enumType);
			init();
			// Builds the reverse map from the registered strings. When two strings map to one
			// constant, HashMap iteration order decides which string getString returns.
			for(Map.Entry<String, E> e: fromString.entrySet()) {
				toString.put(e.getValue(), e.getKey());
			}
			for (E e : enumType.getEnumConstants()) {
				if ( !toString.containsKey(e) ) {
					// A constant with no registered string gets a computed name, which is also
					// accepted when parsing.
					String name = computeName(e);
					toString.put(e, name);
					fromString.put(name, e);
				}
				// Name-based spellings are added only where no string is registered yet, so
				// explicit strings are never overridden by them.
				if ( !fromString.containsKey(e.name()) )
					fromString.put(e.name(), e);
				if ( !fromString.containsKey(e.name().toLowerCase()))
					fromString.put(e.name().toLowerCase(), e);
			}
		}
		private String computeName(E e) {
			String name;
			// Example: a constant named ADJUSTED_CAL with nothing registered becomes
			// "adjusted-cal"; UNDEFINED becomes "un?".
			name = e.name().toLowerCase().replaceAll("_", "-");
			if ( "undefined".equals(name) )
				name = "un?";
			return name;
		}
		abstract void init();
		void init(String stringVal, E enumVal) {
			fromString.put(stringVal, enumVal);
		}
		public String getString(E val) {
			return toString.get(val);
		}
		/**
		 * Returns null and logs for an unknown string; callers pass that null on to their setters
		 * unchanged.
		 */
		public E getEnum(String val) {
			E enumVal = fromString.get(val);
			if ( enumVal == null )
				log.info("getEnum:unrecognized val="+val+",enum="+enumType.getName());
			return enumVal;
		}
	}
	
	/**
	 * Recording variant, where REMOTE is written as "station". Because of the name spellings added
	 * in the constructor, "REMOTE" and "remote" also parse to REMOTE.
	 */
	static final MapEnum<SleepMeasurementSite> SleepMeasurementSiteEnum = new MapEnum<SleepMeasurementSite>(SleepMeasurementSite.class) {
		@Override void init() {
			init("un?", SleepMeasurementSite.UNSUPPORTED);
			init("station", SleepMeasurementSite.REMOTE);
		}
	};

	/**
	 * Used for generators and user settings, where REMOTE is written as "remote". It differs from
	 * the recording map only in what getString returns for REMOTE.
	 */
	static final MapEnum<SleepMeasurementSite> SleepMeasurementSiteEnumForGen = new MapEnum<SleepMeasurementSite>(SleepMeasurementSite.class) {
		@Override void init() {
			init("un?", SleepMeasurementSite.UNSUPPORTED);
			init("remote", SleepMeasurementSite.REMOTE);
		}
	};

	
	/**
	 * Registers nothing, so only the constants' exact names, lower-case names and computed names
	 * are accepted.
	 */
	static final MapEnum<RecordingState> RecordingStateEnum = new MapEnum<RecordingState>(RecordingState.class) {
		@Override void init() {
		}
	};
	
	static final MapEnum<RecordingType> RecordingTypeEnum = new MapEnum<RecordingType>(RecordingType.class) {
		@Override void init() {
		}
	};
	
	static final MapEnum<RecordingCalState> RecordingCalStateEnum = new MapEnum<RecordingCalState>(RecordingCalState.class) {
		@Override void init() {
			init("uncal", RecordingCalState.NO_CAL);
			init("default", RecordingCalState.DEFAULT_CAL);
			init("adjusted", RecordingCalState.ADJUSTED_CAL);
		}
	};
	
	static final MapEnum<DeleteState> DeleteStateEnum = new MapEnum<DeleteState>(DeleteState.class) {
		@Override void init() {
			init("notDeleted", DeleteState.NOT_DELETED);
			init("deleteNotePend", DeleteState.DELETE_NOTE_PEND);
		}
	};
	
	static final MapEnum<GenChannelType> GenChannelTypeEnum = new MapEnum<GenChannelType>(GenChannelType.class) {
		@Override void init() {
			init("BLE", GenChannelType.BLE);
		}
	};
	
	static final MapEnum<GenDfuFlavor> GenDfuFlavorEnum = new MapEnum<GenDfuFlavor>(GenDfuFlavor.class) {
		@Override void init() {
			init("2010", GenDfuFlavor.MSP_2010);
			init("down-act", GenDfuFlavor.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE);
			init("direct-2014", GenDfuFlavor.DIRECT_BURN_2014);
		}
	};
	
	static final MapEnum<GenType> GenTypeEnum = new MapEnum<GenType>(GenType.class) {
		@Override void init() {
			init("MXAE", GenType.MXAE);
			init("BLE", GenType.BLE);
			init("EmuLocal", GenType.EMU_LOCAL);
			init("EmuM7", GenType.EMU_M7);
			init("Server", GenType.SERVER);
			init("RemotePIR", GenType.REMOTE_PIR);
			init("Watch", GenType.WATCH);
			init("Foundation", GenType.FOUNDATION_MATTRESS);
		}
	};
	
	/**
	 * "lbs" and "res" both parse to WEIGHT; which one getString returns for WEIGHT depends on the
	 * constructor's HashMap iteration.
	 */
	static final MapEnum<SlotType> SlotTypeEnum = new MapEnum<SlotType>(SlotType.class) {
		@Override void init() {
			init("mon", SlotType.MONITOR);
			init("ten", SlotType.RECORDING);
			init("sle", SlotType.SLEEP);
			init("mrk", SlotType.MARKER);
			init("RMR", SlotType.RMR);
			init("hrt", SlotType.HEART_RATE);
			init("log", SlotType.LOG);
			init("lbs", SlotType.WEIGHT);
			init("res", SlotType.WEIGHT);
		}
	};
	
	static final MapEnum<ActType> ActTypeEnum = new MapEnum<ActType>(ActType.class) {
		@Override void init() {
			init("walk", ActType.WALKING);
			init("run", ActType.RUNNING);
		}
	};
	
	static final MapEnum<SleepType> SleepTypeEnum = new MapEnum<SleepType>(SleepType.class) {
		@Override void init() {
		}
	};
	
	static final MapEnum<TriState> TriStateEnum = new MapEnum<TriState>(TriState.class) {
		@Override void init() {
			init("TS_TRUE", TriState.TS_TRUE);
			init("TS_FALSE", TriState.TS_FALSE);
			init("UNSET_TRUE", TriState.UNSET_TRUE);
			init("UNSET_FALSE", TriState.UNSET_FALSE);
		}
	};

	static final MapEnum<HRSensorType> HRSensorTypeEnum = new MapEnum<HRSensorType>(HRSensorType.class) {
		@Override void init() {
		}
	};
	
	static final MapEnum<HRSensorLoc> HRSensorLocEnum = new MapEnum<HRSensorLoc>(HRSensorLoc.class) {
		@Override void init() {
			init("fmattress", HRSensorLoc.FOUNDATION_MATTRESS);
		}
	};

	/**
	 * Recursively copies one JSON value from the reader to the writer, leaving the reader just
	 * past it. A structural token where a value should be throws. Numbers are read as double and
	 * written as a long when integral, so 42.0 is written as 42 and 1.5 stays 1.5.
	 */
	static void copyJsonValue(JsonReader in, JsonWriter out) throws IOException {
		switch (in.peek()) {
		case BEGIN_ARRAY:
		{
			in.beginArray();
			out.beginArray();
			while (in.hasNext())
				copyJsonValue(in, out);
			out.endArray();
			in.endArray();
		} 
		break;
		case BEGIN_OBJECT:
		{
			in.beginObject();
			out.beginObject();
			while (in.hasNext()) {
				out.name(in.nextName());
				copyJsonValue(in, out);
			}
			out.endObject();
			in.endObject();
		}
			break;
		case BOOLEAN:
			out.value(in.nextBoolean());
			break;
		case END_ARRAY:
		case END_OBJECT:
		case NAME:
			throw new RuntimeException();
		case NULL:
		{
			in.nextNull();
			out.nullValue();
		}
			break;
		case NUMBER:
		{
			double v = in.nextDouble();
			if ( v == Math.floor(v) )
				out.value(Math.round(v));
			else
				out.value(v);
		}
			break;
		case STRING:
			out.value(in.nextString());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads {itemCount, userConfigs:[...]} like the generator section; every config in the array
	 * is applied to the same default user.
	 */
	private static void importUserSection(ActivityStore activityStore, JsonReader in, Listener listener, DUImportValues values ) throws IOException, InterruptedException {
		if ( in.peek() != JsonToken.BEGIN_OBJECT ) {
			in.skipValue();
			return;
		}
		values.itemCount = -1;
		int count = 0;
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "itemCount".equals(name) ) {
				values.itemCount = in.nextInt();
				if ( listener != null )
					listener.importProgress(Section.User, values.itemCount, count);
			} else if ( "userConfigs".equals(name) ) {
				in.beginArray();
				while (in.hasNext()) {
					importUserConfig(activityStore, in, listener, values);
					++count;
					if ( listener != null )
						listener.importProgress(Section.User, values.itemCount, count);
				}
				in.endArray();
			} else {
				log.info("importUserSection:unrecognized name="+name);
				in.skipValue();
			}
			
		}
		in.endObject();
	}
	
	/**
	 * Updates the store's default user in place from one config object, then upserts it. Fields
	 * that are absent keep their current values, while a present alarms array replaces all
	 * existing alarms.
	 */
	private static void importUserConfig(ActivityStore activityStore, JsonReader in, Listener listener, DUImportValues values) throws IOException, InterruptedException {
		User user = activityStore.userStore().defaultUser();
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if ( "_id".equals(name) ) {
				// skip this
				in.skipValue();
			} else if ( "id".equals(name) ) {
				// skip this
				in.skipValue();
			} else if ( "alarms".equals(name) ) {
				// Existing alarms are cleared first, so the imported list replaces them rather
				// than being merged with them.
				user.alarms.clear();
				in.beginArray();
				while (in.hasNext()) {
					SmartAlarm alarm = new SmartAlarm();
					boolean inUseSpecified = false;
					int windowMins = 0;
					in.beginObject();
					while (in.hasNext()) {
						name = in.nextName();
						if ( "id".equals(name) ) {
							alarm.id = in.nextLong();
						} else if ( "nUserId".equals(name) ) {
							alarm.userId = in.nextLong();
						} else if ( "userId".equals(name) ) {
							alarm.userId = in.nextLong();
						} else if ( "enabled".equals(name) ) {
							alarm.enabled = in.nextBoolean();
						} else if ( "inUse".equals(name) ) {
							alarm.inUse = in.nextBoolean();
							inUseSpecified = true;
						} else if ( "stopTimeMins".equals(name) ) {
							alarm.stopTimeMins = in.nextInt();
						} else if ( "dayMask".equals(name) ) {
							alarm.dayMask = in.nextInt();
						} else if ( "type".equals(name) ) {
							String value = in.nextString();
							switch(value) {
								// Alarm types are coded on the wire as win, dur and cyc and stored
								// as 1, 2 and 3; an unknown code leaves the alarm's type as it
								// was.
								case "win": alarm.setType(1); break;
								case "dur": alarm.setType(2); break;
								case "cyc": alarm.setType(3); break;
								default: log.info("importUserConfig:alarms:type:unrecognized value="+value); break;
							}
						} else if ( "windowMins".equals(name) ) {
							windowMins = in.nextInt();
						} else {
							log.info("importUserConfig:alarms:unrecognized name="+name);
							in.skipValue();
						}
					}
					in.endObject();
					// When inUse is absent, it follows enabled, so an enabled alarm with no inUse
					// field counts as in use.
					if ( !inUseSpecified )
						alarm.inUse = alarm.enabled;
					// windowMins is kept in a local and applied after the whole alarm is read,
					// because type may come after it; it is used only for type 1 alarms.
					if ( alarm.type == 1 )
						alarm.win.windowMins = windowMins;
					user.alarms.add(alarm);
				}
				in.endArray();
			} else if ( "alert".equals(name) ) {
				in.beginObject();
				while (in.hasNext()) {
					name = in.nextName();
					if ( "type".equals(name) ) {
						String value = in.nextString();
						switch(value) {
							case "steps": user.alert.setType(AlertType.STEPS); break;
							case "kcals": user.alert.setType(AlertType.CALORIES); break;
							case "dist": user.alert.setType(AlertType.DISTANCE); break;
							default: log.info("importUserConfig:alert:type:unrecognized value="+value); break;
						}
					} else if ( "enabled".equals(name) ) {
						user.alert.setEnabled(in.nextBoolean());
					} else if ( "dayMask".equals(name) ) {
						user.alert.setDayMask(in.nextInt());
					} else if ( "durationMins".equals(name) ) {
						user.alert.setDurationMins(in.nextInt());
					} else if ( "startTimeMins".equals(name) ) {
						user.alert.setStartTimeMins(in.nextInt());
					} else if ( "stopTimeMins".equals(name) ) {
						user.alert.setStopTimeMins(in.nextInt());
					} else if ( "threshold".equals(name) ) {
						user.alert.setThreshold(in.nextInt());
					} else {
						log.info("importUserConfig:alert:unrecognized name="+name);
						in.skipValue();
					}
				}
				in.endObject();
			} else if ( "defaultDeviceNameEnabled".equals(name) ) {
				user.setDefaultGenNameEnabled(in.nextBoolean());
			} else if ( "defaultDeviceNameFormat".equals(name) ) {
				// convert %u to %d
				String defaultDeviceNameFormat = in.nextString().replaceAll("%u", "%d");
				// Example: the format "Band %u" is stored as "Band %d", which Java's String.format
				// accepts.
				user.setDefaultGenNameFormat(defaultDeviceNameFormat);
			} else if ( "defaultRecordingNameEnabled".equals(name) ) {
				user.setDefaultRecordingNameEnabled(in.nextBoolean());
			} else if ( "defaultRecordingNameFormat".equals(name) ) {
				// convert %u to %d
				String defaultRecordingNameFormat = in.nextString().replaceAll("%u", "%d");
				user.setDefaultRecordingNameFormat(defaultRecordingNameFormat);
			} else if ( "id".equals(name) ) {
				// skip this
				in.skipValue();
			} else if ( "goal".equals(name) ) {
				in.beginObject();
				while (in.hasNext()) {
					name = in.nextName();
					if ( "aerobicSteps".equals(name) ) {
						user.goal.setAerobicSteps(in.nextInt());
					} else if ( "sleepSecs".equals(name) ) {
						user.goal.setSleepSecs(in.nextInt());
					} else if ( "startTimeMins".equals(name) ) {
						user.goal.setStartTimeMins(in.nextInt());
					} else if ( "stopTimeMins".equals(name) ) {
						user.goal.setStopTimeMins(in.nextInt());
					} else if ( "thresholdCompleted".equals(name) ) {
						user.goal.setThresholdCompleted(in.nextInt());
					} else if ( "thresholdMajorityCompleted".equals(name) ) {
						user.goal.setThresholdMajorityComplete(in.nextInt());
					} else if ( "thresholdPartialCompleted".equals(name) ) {
						user.goal.setThresholdPartialComplete(in.nextInt());
					} else if ( "type".equals(name) ) {
						String value = in.nextString();
						switch(value) {
							case "steps": user.goal.setType(GoalType.STEPS); break;
							case "kcals": user.goal.setType(GoalType.CALORIES); break;
							case "dist": user.goal.setType(GoalType.DISTANCE); break;
							default: log.info("importUserConfig:goal:type:unrecognized value="+value); break;
						}
					} else {
						log.info("importUserConfig:goal:unrecognized name="+name);
						in.skipValue();
					}
				}
				in.endObject();
			} else if ( "nap".equals(name) ) {
				in.beginObject();
				while (in.hasNext()) {
					name = in.nextName();
					if ( "defaultDurationSecs".equals(name) ) {
						user.nap.setDefaultDurationSecs(in.nextInt());
					} else if ( "maxDurationSecs".equals(name) ) {
						user.nap.setMaxDurationSecs(in.nextInt());
					} else if ( "mxCalculatedOptimalDuration".equals(name) ) {
						user.nap.setCalculatedDurationSecs(in.nextInt());
					} else if ( "useMxCalculatedOptimalDuration".equals(name) ) {
						user.nap.setUseCalculatedDuration(in.nextBoolean());
					} else {
						log.info("importUserConfig:nap:unrecognized name="+name);
						in.skipValue();
					}
				}
				in.endObject();
			} else if ( "preferredTimezones".equals(name) ) {
				in.skipValue();
			} else if ( "preferredTimezonesEnabled".equals(name) ) {
				in.skipValue();
			} else if ( "profile".equals(name) ) {
				in.beginObject();
				while (in.hasNext()) {
					name = in.nextName();
					if ( "heightCm".equals(name) ) {
						user.profile.setHeightCm(in.nextDouble());
					} else if ( "isFemale".equals(name) ) {
						user.profile.setIsFemale(in.nextBoolean());
					} else if ( "birthTime".equals(name) ) {
						user.profile.setBirthTime(in.nextInt());
					} else if ( "weightKg".equals(name) ) {
						user.profile.setWeightKg(in.nextDouble());
					} else {
						log.info("importUserConfig:profile:unrecognized name="+name);
						in.skipValue();
					}
				}
				in.endObject();
			} else if ( "RMRCaloriesEnabled".equals(name) ) {
				// Both capitalizations of the RMR calories flag set the same setting.
				user.setRmrEnabled(in.nextBoolean());
			} else if ( "rmrCaloriesEnabled".equals(name) ) {
				user.setRmrEnabled(in.nextBoolean());
			} else if ( "sleepMeasurementSite".equals(name) ) {
				user.setSleepMeasurementSite(SleepMeasurementSiteEnumForGen.getEnum(in.nextString()));
			} else if ( "sleepStopStepThreshold".equals(name) ) {
				user.setSleepStopStepThreshold(in.nextInt());
			} else if ( "snoozeDurMins".equals(name) ) {
				user.setSnoozeDurMins(in.nextInt());
			} else if ( "timestamp".equals(name) ) {
				user.setTimestamp(in.nextInt());
			} else if ( "uuid".equals(name) ) {
				user.setUuid(in.nextString());
			} else {
				log.info("importUserConfig:unrecognized name="+name);
				in.skipValue();
			}
		}
		in.endObject();
		// Written once, after all fields of this config have been applied.
		activityStore.userStore().upsertUser(user);
	}
}
