/*
 * Wraps a JSON-over-HTTP service for an activity and sleep tracking account, and turns its replies
 * into immutable value objects. Each instance method hands JSONServiceClient a RequestWriter that
 * builds the request body and a ResponseReader that parses the reply. Most instance calls share
 * one Result reader, which walks the reply object member by member and delegates nested objects to
 * helper parsers. That reader also writes the last server time it sees into lastCurrentServerTime.
 * The static methods for password reset and account creation build their own credential-less
 * client, so they need no instance.
 */
package com.telnonex.actrack;

import android.graphics.Bitmap;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import com.telnonex.support.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Holds the identity of one device and one user together with an authenticated JSON client.
 * Subclasses and callers read the protected state; initResult must be set before the team-update
 * and image-upload calls, because they read its initiatingDeviceId.
 */
public class ActrackClientBase {
    /**
     * Tag passed to android.util.Log.d; the Logger field is used for the printf-style debug lines
     * instead.
     */
    private static final String kMe = "ActrackClientBase";
    /**
     * Logger whose debug and error methods take a format string plus arguments, e.g.
     * log.debug("memberCount: %d", n).
     */
    private static Logger log = Logger.getLogger(ActrackClientBase.class);
    
    /**
     * Device UUID from the constructor; debugRareSleep hashes it into the low 32 bits of its
     * random seed.
     */
    protected final String uuid;
    protected final int priority;
    /**
     * Not final, unlike the other identity fields: setNotificationToken can replace it after
     * construction.
     */
    protected String notificationToken;
    protected final String userDisplayName;
    protected final String userFirstName;
    protected final String userLastName;
    protected final long userModifiedTime;
    /**
     * Built once in the constructor with the account credentials and configured timeouts, and
     * reused by every instance request method; the static methods make their own clients instead.
     */
    protected final JSONServiceClient client;
    protected final ActrackConfig actrackConfig;
    /**
     * Result whose initiatingDeviceId the team-update and image-upload methods send. Nothing in
     * this class assigns it, so it stays null until set from outside; teamNameUpdate and
     * teamLeaderUpdate throw IllegalStateException while it is null.
     */
    protected Result initResult;
    /**
     * Written as a side effect each time the shared responseReader parses a server-time member, so
     * it holds the most recent value seen across all calls, not the time of any one Result.
     */
    protected long lastCurrentServerTime;

    /**
     * Stores the device and user identity as given, then configures the shared JSON client. It
     * throws IOException only because of its declared signature; nothing in the shown body reads
     * or writes I/O.
     */
    public ActrackClientBase
    (
        String androidDeviceUUID, int devicePriority, String notificationToken,
        String userDisplayName, String userFirstName, String userLastName, long userModifiedTime,
        String accountUser, String accountPassword,
        ActrackConfig actrackConfig
    ) throws IOException
    {
        this.uuid = androidDeviceUUID;
        this.priority = devicePriority;
        this.notificationToken = notificationToken;
        this.userDisplayName = userDisplayName;
        this.userFirstName = userFirstName;
        this.userLastName = userLastName;
        this.userModifiedTime = userModifiedTime;
        // Credentials go into the client once here; the individual request writers never add them,
        // since each getHeaders returns null.
        this.client = new JSONServiceClient(accountUser, accountPassword).
                setConnectTimeout(actrackConfig.getConnectTimeout()).
                setReadTimeout(actrackConfig.getReadTimeout());
        this.actrackConfig = actrackConfig;
    }
    
    /**
     * Lets the push token change without rebuilding the client or the other identity fields.
     */
    public void setNotificationToken(String notificationToken)
    {
        this.notificationToken = notificationToken;
    }

    /**
     * One reader instance serves every call that passes it, so its httpResponseCode is shared
     * state. onError records a code and read takes it for its Result, then resets it to 200 so
     * later Results from this reader do not carry an old error code.
     */
    protected final JSONServiceClient.ResponseReader<Result> responseReader = new JSONServiceClient.ResponseReader<ActrackClientBase.Result>()
    {
        // Starts at 200 so a reply with no recorded error reads as a plain success code.
        private int httpResponseCode = 200;

        // Parses one top-level reply object into a Result. Members it knows fill locals; unknown
        // members are logged and skipped, so new server fields do not break parsing. Members that
        // are absent leave ints and longs at 0, strings and nested objects at null, and the goal
        // and device arrays empty rather than null.
        @Override
        public Result read(JsonReader reader) throws IOException
        {
            // The local shadows the field. The field is cleared before any parsing, so even if a
            // malformed body throws midway, the next read does not inherit this error code.
            int httpResponseCode = this.httpResponseCode;
            this.httpResponseCode = 200;
            int statusCode = 0;
            String description = null;
            long initiatingDeviceId = 0;
            long currentServerTime = 0;
            String paginationToken = null;
            String domainImageUrl = null;
            String splashImageKey = null;
            String internalCode = null;
            Leaders leaders = null;
            Summary summary = null;
            ArrayList<Goal> goal = new ArrayList<Goal>();
            ArrayList<Device> device = new ArrayList<Device>();
            User user = null;
            // The reply must be a JSON object; a bare array or scalar makes beginObject throw an
            // IllegalStateException from JsonReader.
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if ("description".equals(name))
                {
                    description = nextString(reader);
                }
                else if ("internalCode".equals(name) || "errorStatus".equals(name))
                {
                    internalCode = nextString(reader);
                }
                else if ("statusCode".equals(name))
                {
                    statusCode = reader.nextInt();
                }
                else if ("initiatingDeviceId".equals(name))
                {
                    initiatingDeviceId = reader.nextLong();
                }
                else if ("currentServerTimeMs".equals(name) || "currentServerTimeGmtMs".equals(name))
                {
                    currentServerTime = reader.nextLong();
                    lastCurrentServerTime = currentServerTime;
                }
                else if ("paginationToken".equals(name))
                {
                    paginationToken = nextString(reader);
                }
                else if ("domainImageKey".equals(name))
                {
                    // The value of domainImageKey is kept in a variable and Result field named for
                    // a URL; the string is stored as received, with no URL building.
                    domainImageUrl = nextString(reader);
                    log.debug("domainImageKey:%s",domainImageUrl);
                }
				else if("splashImageKey".equals(name))
				{
					splashImageKey = nextString(reader);
					log.debug("splashImageKey:%s",splashImageKey);
				}
                else if ("clientSlotList".equals(name))
                {
                    // This list is consumed and dropped, so Result.slotCount, oldestSlotTime and
                    // newestSlotTime are not filled from it.
                    reader.skipValue();
                }
                else if ("clientGoals".equals(name))
                {
                    // Each array element must be an object for readClientGoal. Goals append in
                    // server order, and a second clientGoals member appends to the same list
                    // rather than replacing it.
                    reader.beginArray();
                    while (reader.hasNext())
                    {
                        goal.add(readClientGoal(reader));
                    }
                    reader.endArray();
                }
                else if ("clientDevices".equals(name))
                {
                    // Same pattern as the goals: each element is one device object, and repeated
                    // clientDevices members append to one list.
                    reader.beginArray();
                    while (reader.hasNext())
                    {
                        device.add(readClientDevice(reader));
                    }
                    reader.endArray();
                }
                else if ("clientUser".equals(name))
                {
                    // readUser checks the token itself, so a JSON null here yields a null user
                    // instead of an exception.
                    user = readUser(reader);
                }
                else if ("summary".equals(name))
                {
                    // A null or other non-object value is skipped and summary stays null; only a
                    // real object goes to readSummary, which calls beginObject without checking.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT)
                    {
                        reader.skipValue();
                    }
                    else summary = readSummary(reader);
                }
                else if ("leaders".equals(name))
                {
                    // Same guard as summary: only an object reaches readLeaders.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT)
                        reader.skipValue();
                    else leaders = readLeaders(reader);
                }
                else
                {
                    Log.d(kMe, "readResult unrecognized name=" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            // The three slot values are passed as zero, and the authorization token as null, since
            // this reply shape does not carry them. The lists become arrays sized to what was
            // read, e.g. two goal objects give a Goal[2].
            return new Result(httpResponseCode, statusCode, internalCode, description, initiatingDeviceId, currentServerTime,
                    0, summary, goal.toArray(new Goal[goal.size()]), device.toArray(new Device[device.size()]), user, 0, 0, paginationToken, domainImageUrl,
					splashImageKey, leaders, null);
        }

        // Reads one goal object. String members go through nextString, so a JSON null becomes Java
        // null. Number members use nextInt or nextLong, which throw on a JSON null.
        private Goal readClientGoal(JsonReader reader) throws IOException
        {
            String goalname = null;
            int goalcount = 0;
            String rulestattype = null;
            String ruleaction = null;
            int ruleamount = 0;
            int ruletimeframe = 0;
            int ruledelay = 0;
            int stars = 0;
            String goalClassName = null;
            long nextEligibleActivitySecs = 0;
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if ("goalName".equals(name))
                {
                    goalname = nextString(reader);
                }
                else if ("goalCount".equals(name))
                {
                    goalcount = reader.nextInt();
                }
                else if ("ruleStatType".equals(name))
                {
                    rulestattype = nextString(reader);
                }
                else if ("ruleAction".equals(name))
                {
                    ruleaction = nextString(reader);
                }
                else if ("ruleAmount".equals(name))
                {
                    ruleamount = reader.nextInt();
                }
                else if ("ruleTimeFrame".equals(name))
                {
                    ruletimeframe = reader.nextInt();
                }
                else if ("ruleDelay".equals(name))
                {
                    ruledelay = reader.nextInt();
                }
                else if ("stars".equals(name))
                {
                    stars = reader.nextInt();
                }
                else if ("goalClassName".equals(name))
                {
                    goalClassName = nextString(reader);
                }
                else if ("nextEligibleActivitySecs".equals(name))
                {
                    nextEligibleActivitySecs = reader.nextLong();
                }
                else
                {
                    Log.d(kMe, "readClientGoal unrecognized name=" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new Goal(goalname, goalcount, rulestattype, ruleaction, ruleamount, ruletimeframe, ruledelay, stars, goalClassName, nextEligibleActivitySecs);
        }

        // Reads one device object. The locals priority and uuid shadow the outer fields of the
        // same names, so the values stored here come only from the JSON, never from this client's
        // own device.
        private Device readClientDevice(JsonReader reader) throws IOException
        {
            long deviceId = 0;
            String manufacturer = null;
            String model = null;
            String serialNumber = null;
            String deviceNotificationToken = null;
            String token = null;
            String tokenScope = null;
            String tokenSecret = null;
            String status = null;
            long priority = 0;
            long hardwareVersion = 0;
            String softwareVersion = null;
            String providerId = null;
            long lastActivityUpdate = 0;
            long lastActivitySlot = 0;
            long lastStepsFetched = 0;
            String uuid = null;
            String barcode = null;
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if ("deviceId".equals(name))
                {
                    deviceId = reader.nextLong();
                }
                else if ("manufacturer".equals(name))
                {
                    manufacturer = nextString(reader);
                }
                else if ("model".equals(name))
                {
                    model = nextString(reader);
                }
                else if ("serialNumber".equals(name))
                {
                    serialNumber = nextString(reader);
                }
                else if ("deviceNotificationToken".equals(name))
                {
                    // This device's push token from the server; it is separate from the
                    // notificationToken field held by the client.
                    deviceNotificationToken = nextString(reader);
                }
                else if ("token".equals(name))
                {
                    token = nextString(reader);
                }
                else if ("tokenScope".equals(name))
                {
                    tokenScope = nextString(reader);
                }
                else if ("tokenSecret".equals(name))
                {
                    tokenSecret = nextString(reader);
                }
                else if ("status".equals(name))
                {
                    status = nextString(reader);
                }
                else if ("priority".equals(name))
                {
                    priority = reader.nextLong();
                }
                else if ("hardwareVersion".equals(name))
                {
                    hardwareVersion = reader.nextLong();
                }
                else if ("softwareVersion".equals(name))
                {
                    softwareVersion = nextString(reader);
                }
                else if ("providerId".equals(name))
                {
                    providerId = nextString(reader);
                }
                else if ("lastMoveUpdateGmtSecs".equals(name))
                {
                    lastActivityUpdate = reader.nextLong();
                }
                else if ("lastMoveSlotGmtSecs".equals(name))
                {
                    lastActivitySlot = reader.nextLong();
                }
                else if ("updateTimeGmtSecs".equals(name))
                {
                    lastStepsFetched = reader.nextLong();
                    log.debug("lastStepsFetched:%d", lastStepsFetched);
                }
                else if ("uuid".equals(name))
                {
                    uuid = nextString(reader);
                }
                else if ("barcode".equals(name))
                {
                    barcode = nextString(reader);
                }
                else
                {
                    Log.d(kMe, "readClientDevice unrecognized name=" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new Device(deviceId, manufacturer, model, serialNumber, deviceNotificationToken, token, tokenScope, tokenSecret,
                    status, priority, hardwareVersion, softwareVersion, providerId, lastActivityUpdate, lastActivitySlot, lastStepsFetched, uuid, barcode);
        }

        // Returns null for a JSON null or any other non-object value, after skipping it; otherwise
        // it parses the user object and its notification preferences together.
        private User readUser(JsonReader reader) throws IOException
        {
            User result = null;
            if (reader.peek() != JsonToken.BEGIN_OBJECT)
            {
                reader.skipValue();
            }
            else
            {
                long birthYearGmtSecs = 0;
                String displayName = null;
                String firstName = null;
                String lastName = null;
                long firstLoginTimeGmtSecs = 0;
                double heightMeters = 0;
                boolean isFemale = false;
                String locale = null;
                String teamName = null;
                String timezone = null;
                long updateTimestampSecs = 0;
                double weightKgs = 0;
                // Default used when the reply omits notifyStartTimeSecs: 8 * 60 * 60 = 28800
                // seconds.
                long notifyStartTimeSecs = 8 * 60 * 60; // 8am
                // Default end when omitted: (8 + 9) * 60 * 60 = 17 * 3600 = 61200 seconds.
                long notifyEndTimeSecs = (8 + 9) * 60 * 60; // 5pm
                boolean notifyMultipleAvailable = false;
                boolean notifyMotivationAlert = false;
                boolean notifyStarEarned = false;
                boolean notifySounds = false;
                // Unlike the other notify flags, this one defaults to true when the member is
                // absent.
                boolean notifyNeedToSync = true;
                // The two opt-in flags are boxed so that null can mean the member was missing or
                // not a string; false means a string other than "T" was sent.
                Boolean primaryOptInFlag = null;
                Boolean thirdPartyOptInFlag = null;
                String userIdToken = null;
                reader.beginObject();
                while (reader.hasNext())
                {
                    String name = reader.nextName();
                    if ("birthYearGmtSecs".equals(name))
                    {
                        birthYearGmtSecs = reader.nextLong();
                    }
                    else if ("displayName".equals(name))
                    {
                        displayName = nextString(reader);
                    }
                    else if ("firstNameGivenName".equals(name) || "firstName".equals(name))
                    {
                        firstName = nextString(reader);
                    }
                    else if ("surnameFamilyName".equals(name) || "lastName".equals(name))
                    {
                        lastName = nextString(reader);
                    }
                    else if ("firstLoginTimeGmtSecs".equals(name))
                    {
                        firstLoginTimeGmtSecs = reader.nextLong();
                    }
                    else if ("heightMeters".equals(name))
                    {
                        heightMeters = reader.nextDouble();
                    }
                    else if ("isFemale".equals(name))
                    {
                        isFemale = reader.nextBoolean();
                    }
                    else if ("locale".equals(name))
                    {
                        locale = nextString(reader);
                    }
                    else if ("teamName".equals(name))
                    {
                        teamName = nextString(reader);
                    }
                    else if ("timezone".equals(name))
                    {
                        timezone = nextString(reader);
                    }
                    else if ("updateTimestampSecs".equals(name))
                    {
                        updateTimestampSecs = reader.nextLong();
                    }
                    else if ("weightKgs".equals(name))
                    {
                        weightKgs = reader.nextDouble();
                    }
                    else if ("notifyStartTimeSecs".equals(name))
                    {
                        log.debug("start found");
                        notifyStartTimeSecs = reader.nextLong();
                    }
                    else if ("notifyEndTimeSecs".equals(name))
                    {
                        log.debug("end found");
                        notifyEndTimeSecs = reader.nextLong();
                    }
                    else if ("notifyMultipleAvailable".equals(name))
                    {
                        log.debug("multiple found");
                        notifyMultipleAvailable = reader.nextBoolean();
                    }
                    else if ("notifyMotivationAlert".equals(name))
                    {
                        log.debug("motivation found");
                        notifyMotivationAlert = reader.nextBoolean();
                    }
                    else if ("notifyStarEarned".equals(name))
                    {
                        log.debug("star found");
                        notifyStarEarned = reader.nextBoolean();
                    }
                    else if ("notifySounds".equals(name))
                    {
                        log.debug("sounds found");
                        notifySounds = reader.nextBoolean();
                    }
                    else if ("notifyNeedToSync".equals(name))
                    {
                        log.debug("need to sync found");
                        notifyNeedToSync = reader.nextBoolean();
                    }
                    else if ("primaryOptInFlag".equals(name))
                    {
                        // Only a string value is accepted: "T" gives TRUE and any other string
                        // FALSE. A boolean, number or null is skipped, which leaves the flag null.
                        if (reader.peek() == JsonToken.STRING)
                        {
                            primaryOptInFlag = "T".equals(reader.nextString());
                        }
                        else reader.skipValue();
                    }
                    else if ("thirdPartyOptInFlag".equals(name))
                    {
                        if (reader.peek() == JsonToken.STRING)
                        {
                            thirdPartyOptInFlag = "T".equals(reader.nextString());
                        }
                        else reader.skipValue();
                    }
                    else if ("userIdToken".equals(name))
                    {
                        // Like the other string fields, a JSON null here is turned into Java null.
                        userIdToken = nextString(reader);
                    }
                    else
                    {
                        Log.d(kMe, "readUser unrecognized name="+name);
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // The notify values are bundled here with the opt-in flags, using the
                // nine-argument constructor so the flags keep their null or non-null state.
                NotifySettings notifySettings = new NotifySettings(
                        notifyStartTimeSecs, notifyEndTimeSecs,
                        notifyMultipleAvailable, notifyMotivationAlert,
                        notifyStarEarned, notifySounds, notifyNeedToSync,
                        primaryOptInFlag, thirdPartyOptInFlag
                        );
                result = new User(birthYearGmtSecs, displayName, firstName, lastName, firstLoginTimeGmtSecs,
                        heightMeters, isFemale, locale, teamName, timezone, updateTimestampSecs, weightKgs, 
                        notifySettings, userIdToken);
            }
            return result;
        }

        // Parses the summary object. The three sleep period members each go through
        // readSleepSummaries, which may return null, so each SleepSummary array in the Summary can
        // be null independently.
        private Summary readSummary(JsonReader reader) throws IOException
        {
            String statusDevicePrimary = null;
            String deviceUserDisplayName = null;
            long startTimeGmtSecs = 0;
            long endTimeGmtSecs = 0;
            String startDayYYYYMMDD = null;
            String endDayYYYYMMDD = null;
            long userTeamId = 0;
            String userTeamName = null;
            boolean userTeamLeader = false;
            long userTeamLeaderId = 0;
            String userTeamImageKey = null;
            long lastMoveSlotGmtMs = 0;
            SleepSummary[] sleepMonthlySummaries = null;
            SleepSummary[] sleepWeeklySummaries = null;
            SleepSummary[] sleepDailySummaries = null;
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if ("statusDevicePrimary".equals(name))
                {
                    statusDevicePrimary = nextString(reader);
                }
                else if ("deviceUserDisplayName".equals(name))
                {
                    deviceUserDisplayName = nextString(reader);
                }
                else if ("startTimeGmtSecs".equals(name))
                {
                    startTimeGmtSecs = reader.nextLong();
                }
                else if ("endTimeGmtSecs".equals(name))
                {
                    endTimeGmtSecs = reader.nextLong();
                }
                else if ("startDayYYYYMMDD".equals(name))
                {
                    startDayYYYYMMDD = nextString(reader);
                }
                else if ("endDayYYYYMMDD".equals(name))
                {
                    endDayYYYYMMDD = nextString(reader);
                }
                else if ("userTeamId".equals(name))
                {
                    userTeamId = reader.nextLong();
                }
                else if ("userTeamName".equals(name))
                {
                    userTeamName = nextString(reader);
                }
                else if ("userTeamLeader".equals(name))
                {
                    userTeamLeader = reader.nextBoolean();
                }
                else if ("userTeamLeaderId".equals(name))
                {
                    userTeamLeaderId = reader.nextLong();
                }
                else if("userTeamImageKey".equals(name))
                {
                	userTeamImageKey = nextString(reader);
                }
                else if ("lastMoveSlotGmtMs".equals(name))
                {
                    lastMoveSlotGmtMs = reader.nextLong();
                }
                else if ("sleepsMonthlySummary".equals(name))
                {
                    // Monthly and weekly wrappers keep their list under sleepSummaryDetails, while
                    // the daily wrapper at the sleepsDailySummary member uses
                    // sleepSummaryDailyDetails.
                    sleepMonthlySummaries = readSleepSummaries(reader, "sleepSummaryDetails");
                }
                else if ("sleepsWeeklySummary".equals(name))
                {
                    sleepWeeklySummaries = readSleepSummaries(reader, "sleepSummaryDetails");
                }
                else if ("sleepsDailySummary".equals(name))
                {
                    sleepDailySummaries = readSleepSummaries(reader, "sleepSummaryDailyDetails");
                }
                else
                {
                    Log.d(kMe, "readSummary unrecognized name=" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new Summary(statusDevicePrimary, deviceUserDisplayName, 
                    startTimeGmtSecs, endTimeGmtSecs, startDayYYYYMMDD, endDayYYYYMMDD,
                    userTeamId, userTeamName, userTeamLeader, userTeamLeaderId, userTeamImageKey,
                    lastMoveSlotGmtMs,
                    sleepMonthlySummaries, sleepWeeklySummaries, sleepDailySummaries);
        }

        // Reads a wrapper object that holds a list under the member named arrayName. A non-object
        // value such as null returns null. An object with no such member returns an empty array,
        // and two matching members append into one list.
        private SleepSummary[] readSleepSummaries(JsonReader reader, String arrayName) throws IOException
        {
            SleepSummary[] result = null;
            if (reader.peek() != JsonToken.BEGIN_OBJECT)
            {
                reader.skipValue();
            }
            else
            {
                reader.beginObject();
                ArrayList<SleepSummary> summaries = new ArrayList<SleepSummary>();
                while (reader.hasNext())
                {
                    String name = reader.nextName();
                    // name comes from nextName and is never null, so calling equals on it is fine;
                    // arrayName is the caller's constant.
                    if (name.equals(arrayName))
                    {
                        reader.beginArray();
                        while (reader.hasNext())
                            summaries.add(readSleepSummary(reader));
                        reader.endArray();
                    }
                    else
                    {
                        Log.d(kMe, "readSleepSummaries unrecognized name=" + name);
                        reader.skipValue();
                    }
                }
                reader.endObject();
                result = summaries.toArray(new SleepSummary[summaries.size()]);
            }
            return result;
        }

        // Parses one sleep period record. Every duration and vital-sign member is read with
        // nextInt into an int. The two detail lists stay null unless their members appear, which
        // keeps "absent" distinct from "present but empty".
        private SleepSummary readSleepSummary(JsonReader reader) throws IOException
        {
            long id = 0;
            String dayYYYYMMDD = null;
            long summaryTimeSecs = 0;
            int summaryTimeGmtOffsetSecs = 0;
            int summaryDurationSecs = 0;
            long sleepRecordingStartSecs = 0;
            long sleepRecordingStopSecs = 0;
            int sleepRecordingStopGmtOffsetToDeviceLocal = 0;
            int timeToSleepAvgSecs = 0;
            int timeToSleepMinSecs = 0;
            int timeToSleepMaxSecs = 0;
            int timeToSleepTotalSecs = 0;
            int lightAvgSecs = 0;
            int lightMinSecs = 0;
            int lightMaxSecs = 0;
            int lightTotalSecs = 0;
            int deepAvgSecs = 0;
            int deepMinSecs = 0;
            int deepMaxSecs = 0;
            int deepTotalSecs = 0;
            int awakeAvgSecs = 0;
            int awakeMinSecs = 0;
            int awakeMaxSecs = 0;
            int awakeTotalSecs = 0;
            int inBedAvgSecs = 0;
            int inBedMinSecs = 0;
            int inBedMaxSecs = 0;
            int inBedTotalSecs = 0;
            int sleepAvgSecs = 0;
            int sleepMinSecs = 0;
            int sleepMaxSecs = 0;
            int sleepTotalSecs = 0;
            int remAvgSecs = 0;
            int remMinSecs = 0;
            int remMaxSecs = 0;
            int remTotalSecs = 0;
            int hrAvg = 0;
            int hrResting = 0;
            int hrMin = 0;
            int hrMax = 0;
            int rrAvg = 0;
            int rrResting = 0;
            int rrMin = 0;
            int rrMax = 0;
            int daysWithData = 0;
            int sleepPeriodDays = 0;
            SleepsSpan[] sleepsSpans = null;
            SleepsCardio[] sleepsCardios = null;
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if ("id".equals(name))
                {
                    id = reader.nextLong();
                }
                else if ("dayYYYYMMDD".equals(name))
                {
                    dayYYYYMMDD = nextString(reader);
                }
                else if ("summaryTimeSecs".equals(name))
                {
                    summaryTimeSecs = reader.nextLong();
                }
                else if ("summaryTimeGmtoffsettSecs".equals(name))
                {
                    summaryTimeGmtOffsetSecs = reader.nextInt();
                }
                else if ("summaryDurationSecs".equals(name))
                {
                    summaryDurationSecs = reader.nextInt();
                }
                else if ("sleepRecordingStartSecs".equals(name))
                {
                    sleepRecordingStartSecs = reader.nextLong();
                }
                else if ("sleepRecordingStopSecs".equals(name))
                {
                    sleepRecordingStopSecs = reader.nextLong();
                }
                else if ("sleepRecordingStopGmtoffsettodevicelocal".equals(name))
                {
                    sleepRecordingStopGmtOffsetToDeviceLocal = reader.nextInt();
                }
                else if ("timeToSleepAvgSecs".equals(name))
                {
                    timeToSleepAvgSecs = reader.nextInt();
                }
                else if ("timeToSleepMinSecs".equals(name))
                {
                    timeToSleepMinSecs = reader.nextInt();
                }
                else if ("timeToSleepMaxSecs".equals(name))
                {
                    timeToSleepMaxSecs = reader.nextInt();
                }
                else if ("timeToSleepTotalSecs".equals(name))
                {
                    timeToSleepTotalSecs = reader.nextInt();
                }
                else if ("lightAvgSecs".equals(name))
                {
                    lightAvgSecs = reader.nextInt();
                }
                else if ("lightMinSecs".equals(name))
                {
                    lightMinSecs = reader.nextInt();
                }
                else if ("lightMaxSecs".equals(name))
                {
                    lightMaxSecs = reader.nextInt();
                }
                else if ("lightTotalSecs".equals(name))
                {
                    lightTotalSecs = reader.nextInt();
                }
                else if ("deepAvgSecs".equals(name))
                {
                    deepAvgSecs = reader.nextInt();
                }
                else if ("deepMinSecs".equals(name))
                {
                    deepMinSecs = reader.nextInt();
                }
                else if ("deepMaxSecs".equals(name))
                {
                    deepMaxSecs = reader.nextInt();
                }
                else if ("deepTotalSecs".equals(name))
                {
                    deepTotalSecs = reader.nextInt();
                }
                else if ("awakeAvgSecs".equals(name))
                {
                    awakeAvgSecs = reader.nextInt();
                }
                else if ("awakeMinSecs".equals(name))
                {
                    awakeMinSecs = reader.nextInt();
                }
                else if ("awakeMaxSecs".equals(name))
                {
                    awakeMaxSecs = reader.nextInt();
                }
                else if ("awakeTotalSecs".equals(name))
                {
                    awakeTotalSecs = reader.nextInt();
                }
                else if ("inBedAvgSecs".equals(name))
                {
                    inBedAvgSecs = reader.nextInt();
                }
                else if ("inBedMinSecs".equals(name))
                {
                    inBedMinSecs = reader.nextInt();
                }
                else if ("inBedMaxSecs".equals(name))
                {
                    inBedMaxSecs = reader.nextInt();
                }
                else if ("inBedTotalSecs".equals(name))
                {
                    inBedTotalSecs = reader.nextInt();
                }
                else if ("sleepAvgSecs".equals(name))
                {
                    sleepAvgSecs = reader.nextInt();
                }
                else if ("sleepMinSecs".equals(name))
                {
                    sleepMinSecs = reader.nextInt();
                }
                else if ("sleepMaxSecs".equals(name))
                {
                    sleepMaxSecs = reader.nextInt();
                }
                else if ("sleepTotalSecs".equals(name))
                {
                    sleepTotalSecs = reader.nextInt();
                }
                else if ("remAvgSecs".equals(name))
                {
                    remAvgSecs = reader.nextInt();
                }
                else if ("remMinSecs".equals(name))
                {
                    remMinSecs = reader.nextInt();
                }
                else if ("remMaxSecs".equals(name))
                {
                    remMaxSecs = reader.nextInt();
                }
                else if ("remTotalSecs".equals(name))
                {
                    remTotalSecs = reader.nextInt();
                }
                else if ("hrAvg".equals(name))
                {
                    hrAvg = reader.nextInt();
                }
                else if ("hrResting".equals(name))
                {
                    hrResting = reader.nextInt();
                }
                else if ("hrMin".equals(name))
                {
                    hrMin = reader.nextInt();
                }
                else if ("hrMax".equals(name))
                {
                    hrMax = reader.nextInt();
                }
                else if ("rrAvg".equals(name))
                {
                    rrAvg = reader.nextInt();
                }
                else if ("rrResting".equals(name))
                {
                    rrResting = reader.nextInt();
                }
                else if ("rrMin".equals(name))
                {
                    rrMin = reader.nextInt();
                }
                else if ("rrMax".equals(name))
                {
                    rrMax = reader.nextInt();
                }
                else if ("daysWithData".equals(name))
                {
                    daysWithData = reader.nextInt();
                }
                else if ("sleepPeriodDays".equals(name))
                {
                    sleepPeriodDays = reader.nextInt();
                }
                else if ("sleepsSpans".equals(name))
                {
                    ArrayList<SleepsSpan> list = new ArrayList<SleepsSpan>();
                    reader.beginArray();
                    while (reader.hasNext())
                        list.add(readSleepsSpan(reader));
                    reader.endArray();
                    sleepsSpans = list.toArray(new SleepsSpan[list.size()]);
                }
                else if ("sleepsCardios".equals(name))
                {
                    ArrayList<SleepsCardio> list = new ArrayList<SleepsCardio>();
                    reader.beginArray();
                    while (reader.hasNext())
                        list.add(readSleepsCardio(reader));
                    reader.endArray();
                    sleepsCardios = list.toArray(new SleepsCardio[list.size()]);
                }
                else
                {
                    Log.d(kMe, "readSleepSummary unrecognized name=" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new SleepSummary(id, dayYYYYMMDD, summaryTimeSecs, summaryTimeGmtOffsetSecs, summaryDurationSecs,
                    sleepRecordingStartSecs, sleepRecordingStopSecs, sleepRecordingStopGmtOffsetToDeviceLocal,
                    timeToSleepAvgSecs, timeToSleepMinSecs, timeToSleepMaxSecs, timeToSleepTotalSecs,
                    lightAvgSecs, lightMinSecs, lightMaxSecs, lightTotalSecs,
                    deepAvgSecs, deepMinSecs, deepMaxSecs, deepTotalSecs,
                    awakeAvgSecs, awakeMinSecs, awakeMaxSecs, awakeTotalSecs,
                    inBedAvgSecs, inBedMinSecs, inBedMaxSecs, inBedTotalSecs,
                    sleepAvgSecs, sleepMinSecs, sleepMaxSecs, sleepTotalSecs,
                    remAvgSecs, remMinSecs, remMaxSecs, remTotalSecs,
                    hrAvg, hrResting, hrMin, hrMax,
                    rrAvg, rrResting, rrMin, rrMax,
                    daysWithData, sleepPeriodDays, sleepsSpans, sleepsCardios);
        }

        // Reads one span object. Any member other than the four known names is skipped, so a span
        // with only a startTimeGmtSecs still yields an object with zeros elsewhere.
        private SleepsSpan readSleepsSpan(JsonReader reader) throws IOException
        {
            int gmtOffset = 0;
            int durationSecs = 0;
            long startTimeGmtSecs = 0;
            int sleepType = 0;
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if ("gmtOffset".equals(name))
                {
                    gmtOffset = reader.nextInt();
                }
                else if ("durationSecs".equals(name))
                {
                    durationSecs = reader.nextInt();
                }
                else if ("startTimeGmtSecs".equals(name))
                {
                    startTimeGmtSecs = reader.nextLong();
                }
                else if ("sleepType".equals(name))
                {
                    sleepType = reader.nextInt();
                }
                else
                {
                    Log.d(kMe, "readSleepsSpan unrecognized name=" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new SleepsSpan(gmtOffset, durationSecs, startTimeGmtSecs, sleepType);
        }

        // Reads one cardio sample object the same way, with unknown members logged and skipped.
        private SleepsCardio readSleepsCardio(JsonReader reader) throws IOException
        {
            int respirationRate = 0;
            int heartRate = 0;
            int gmtOffset = 0;
            int durationSecs = 0;
            long startTimeGmtSecs = 0;
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if ("respirationRate".equals(name))
                {
                    respirationRate = reader.nextInt();
                }
                else if ("heartRate".equals(name))
                {
                    heartRate = reader.nextInt();
                }
                else if ("gmtOffset".equals(name))
                {
                    gmtOffset = reader.nextInt();
                }
                else if ("durationSecs".equals(name))
                {
                    durationSecs = reader.nextInt();
                }
                else if ("startTimeGmtSecs".equals(name))
                {
                    startTimeGmtSecs = reader.nextLong();
                }
                else
                {
                    Log.d(kMe, "readSleepsCardio unrecognized name=" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new SleepsCardio(respirationRate, heartRate, gmtOffset, durationSecs, startTimeGmtSecs);
        }

        // Parses the leaderboard object. The three lists each come from readLeadersList and stay
        // null only when their member is absent.
        private Leaders readLeaders(JsonReader reader) throws IOException
        {
            LeaderboardEntry[] teamLeaders = null;
            LeaderboardEntry[] individualLeaders = null;
            LeaderboardEntry[] teamMembers = null;
            String startDay = null;
            String endDay = null;
            long totalTeams = 0;
            long totalIndividuals = 0;
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if ("startDayYYYYMMDD".equals(name))
                {
                    startDay = nextString(reader);
                }
                else if ("endDayYYYYMMDD".equals(name))
                {
                    endDay = nextString(reader);
                }
                else if ("teamLeaders".equals(name))
                {
                    teamLeaders = readLeadersList(reader);
                }
                else if ("individualLeaders".equals(name))
                {
                    individualLeaders = readLeadersList(reader);
                }
                else if ("teamMembers".equals(name))
                {
                    teamMembers = readLeadersList(reader);
                }
                else if ("totalTeamLeaders".equals(name))
                {
                    totalTeams = reader.nextLong();
					log.debug("totalTeams: %d", totalTeams);
                }
                else if ("totalIndividualLeaders".equals(name))
                {
                    totalIndividuals = reader.nextLong();
					log.debug("totalIndividuals: %d", totalIndividuals);
                }
                else
                {
                    Log.d(kMe, "readLeaders unrecognized name=" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new Leaders(startDay, endDay, teamLeaders, individualLeaders, teamMembers, totalTeams, totalIndividuals);
        }

        // Each leaderboard list arrives wrapped in an object whose webUiClientLeaderboardEntries
        // member is the actual array. The wrapper must be an object, since beginObject is called
        // unconditionally. A wrapper without that member gives an empty array.
        private LeaderboardEntry[] readLeadersList(JsonReader reader) throws IOException
        {
            ArrayList<LeaderboardEntry> list = new ArrayList<LeaderboardEntry>();
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if ("webUiClientLeaderboardEntries".equals(name))
                {
                    reader.beginArray();
                    while (reader.hasNext())
                        list.add(readLeaderboardEntry(reader));
                    reader.endArray();
                }
                else
                {
                    Log.d(kMe, "readLeadersList unrecognized name=" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return list.toArray(new LeaderboardEntry[list.size()]);
        }

        // Reads one leaderboard row. Every numeric member is read as long, and self stays false
        // unless the reply sets it.
        private LeaderboardEntry readLeaderboardEntry(JsonReader reader) throws IOException
        {
            long userOrTeamId = 0;
            String displayName = null;
            String imageKey = null;
            String firstName = null;
            String lastName = null;
            long sumStars = 0;
            long sumSteps = 0;
            long averageStars = 0;
            long averageSteps = 0;
            long memberCount = 0;
            long rank = 0;
            boolean self = false;
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if ("userOrTeamId".equals(name))
                {
                    userOrTeamId = reader.nextLong();
                }
                else if ("displayName".equals(name))
                {
                    displayName = nextString(reader);
                }
                else if ("firstName".equals(name))
                {
                    firstName = nextString(reader);
                }
                else if ("lastName".equals(name))
                {
                    lastName = nextString(reader);
                }
                else if ("imageKey".equals(name))
                {
                    imageKey = nextString(reader);
                }
                else if ("sumStars".equals(name))
                {
                    sumStars = reader.nextLong();
                }
                else if ("sumSteps".equals(name))
                {
                    sumSteps = reader.nextLong();
                }
                else if ("memberCount".equals(name))
                {
                    memberCount = reader.nextLong();
					log.debug("memberCount: %d", memberCount);
                }
                else if ("rank".equals(name))
                {
                    rank = reader.nextLong();
                }
                else if ("self".equals(name))
                {
                    self = reader.nextBoolean();
                }
                else if ("averageStars".equals(name))
                {
                    averageStars = reader.nextLong();
                }
                else if ("averageSteps".equals(name))
                {
                    averageSteps = reader.nextLong();
                }
                else
                {
                    // Unrecognized names here go to the Logger rather than android.util.Log,
                    // unlike the other helpers.
                    log.debug("readLeaderboardEntry unrecognized name=%s", name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            return new LeaderboardEntry(userOrTeamId, displayName, firstName, lastName, imageKey,
                    sumStars, sumSteps, averageStars, averageSteps, memberCount, rank, self);
        }

        // Only records the code; nothing else is reset, so the next read call returns this code in
        // its Result and then clears it.
        @Override
        public void onError(int httpResponseCode)
        {
            Log.d(kMe, "onError:httpResponseCode="+httpResponseCode);
            this.httpResponseCode = httpResponseCode;
        }
    };

    /**
     * Reads a member that may be a string or JSON null, and returns null for the latter. Every
     * other token, including a number, throws AssertionError, which is an Error and so is not
     * caught by handlers for IOException.
     */
    protected static String nextString(JsonReader reader) throws IOException
    {
        String result = null;
        switch (reader.peek()) {
            case STRING:
                result = reader.nextString();
                break;
            case NULL:
                reader.skipValue();
                break;
            default:
                throw new AssertionError();
        }
        return result;
    }
    
    /**
     * Posts a debug request to the web UI endpoint and discards the parsed Result. Errors reach
     * the caller only as exceptions, or as a code left in responseReader for its next read.
     */
    public void debugRareSleep() throws IOException, InterruptedException {
        client.post(actrackConfig.getWebuiURL(),
                new JSONServiceClient.RequestWriter() {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        return null;
                    }
                    @Override
                    public void write(JsonWriter writer) throws IOException {
                        long now = System.currentTimeMillis();
                        // Formats the current time as an eight-digit year, month, day string in
                        // the device's default time zone, so the seed changes when that local date
                        // changes.
                        String today = String.format("%1$tY%1$tm%1$td",now);
                        // seed varies per day and per device
                        long randomSeed = (long)today.hashCode() << 32 | (long)uuid.hashCode();
                        // now / 1000L converts milliseconds to whole seconds, e.g. 1500 ms becomes
                        // 1. The same instant is passed for both time arguments.
                        ActrackJSONBase.writeWebuiDebugRareSleepRequest(writer,
                                randomSeed,
                                now/1000L,
                                now/1000L);
                    }},
                    responseReader);
    }

    /**
     * Posts a sleep summary query and parses the reply with the shared responseReader.
     * resultLimitSize is boxed and may be null, and paginationToken may be null for a first page.
     * The Result's paginationToken, when present, is what a caller passes back here to fetch the
     * next page.
     */
    public Result getSleepSummaries(
                final long startDayGmtSecs, final long endDayGmtSecs,
                final long modAfterGmtSecs, final Integer resultLimitSize,
                final String paginationToken)
            throws IOException, InterruptedException {
        return client.post(actrackConfig.getWebuiURL(),
                new JSONServiceClient.RequestWriter() {
                @Override
                public Map<String, List<String>> getHeaders() {
                    return null;
                }
                @Override
                public void write(JsonWriter writer) throws IOException {
                    ActrackJSONBase.writeWebuiSleepSummaryRequest(writer, startDayGmtSecs, endDayGmtSecs,
                            modAfterGmtSecs, resultLimitSize, paginationToken);
                }
            },
            responseReader);
    }
    
    /**
     * Sends one sleep event with its start and end times and type to the upload-event endpoint,
     * and returns the shared reader's Result.
     */
    public Result uploadSleepEvent(final long timeGmtSecs, final long endTimeGmtSecs, final String eventType, final String eventDetail) 
            throws IOException, InterruptedException {
        return client.post(actrackConfig.getUploadEventURL(),
                new JSONServiceClient.RequestWriter() {
                    @Override
                    public Map<String, List<java.lang.String>> getHeaders() {
                        return null;
                    }

                    @Override
                    public void write(JsonWriter writer)  throws IOException
                    {
                        ActrackJSONBase.writeWebuiUploadEventRequest(writer, timeGmtSecs, endTimeGmtSecs, eventType, eventDetail);
                    }
                },
                responseReader);
    }
    
    /**
     * The body is built inline as a one-member object, {"newpassword": value}. The password is
     * written with JsonWriter.value, so JSON escaping is handled by the writer.
     */
    public Result updatePassword(final String newPassword)
            throws IOException, InterruptedException {
        return client.post(actrackConfig.getUpdatePasswordURL(),
                new JSONServiceClient.RequestWriter() {
                @Override
                public Map<String, List<java.lang.String>> getHeaders() {
                    return null;
                }
                @Override
                public void write(JsonWriter writer) throws IOException {
                    writer.beginObject();
                    writer.name("newpassword");
                    writer.value(newPassword);
                    writer.endObject();
                }
            },
            responseReader);
    }

    /**
     * Issues a GET and returns a map keyed first by message code and then by locale code. For
     * example, entries (A, en, x) and (A, fr, y) give {A: {en: x, fr: y}}. The reply must be a
     * top-level JSON array of message objects.
     */
    public HashMap<String, HashMap<String, String>> getMessageStrings() throws IOException,
            InterruptedException {
        return client.get(actrackConfig.getGetMessageStringsURL(),
                new JSONServiceClient.RequestWriter() {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        return null;
                    }

                    @Override
                    public void write(JsonWriter writer) throws IOException {
                        log.error("shouldn't be writing anything");
                        throw new AssertionError();
                    }
                },
                new JSONServiceClient.ResponseReader<HashMap<String, HashMap<String, String>>>() {
                    // Private to this one anonymous reader, so the error state cannot leak into
                    // any other request.
                    boolean error = false;
                    int httpResponseCode = 0;

                    @Override
                    public HashMap<String, HashMap<String, String>> read(JsonReader reader) throws IOException {
                        // If onError ran first, read fails with an IOException carrying the HTTP
                        // code, instead of trying to parse an error body as the message array.
                        if (this.error)
                            throw new IOException("HTTP error:" + httpResponseCode);
                        HashMap<String, HashMap<String, String>> messages = new HashMap<String, HashMap<String, String>>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            String messageCode = null;
                            String localeCode = null;
                            String messageText = null;
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                if ("messageCode".equals(name)) {
                                    messageCode = nextString(reader);
                                } else if ("localeCode".equals(name)) {
                                    localeCode = nextString(reader);
                                } else if ("localeSpecificMessageText".equals(name)) {
                                    messageText = nextString(reader);
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            // An entry missing any of the three members, or having one as JSON
                            // null, is dropped without notice.
                            if (messageCode != null && localeCode != null && messageText != null) {
                                HashMap<String, String> messageItem = messages.get(messageCode);
                                if (messageItem == null) {
                                    messageItem = new HashMap<String, String>();
                                    messages.put(messageCode, messageItem);
                                }
                                // A later entry with the same code and locale overwrites the
                                // earlier text.
                                messageItem.put(localeCode, messageText);
                            }
                        }
                        reader.endArray();
                        return messages;
                    }

                    @Override
                    public void onError(int httpResponseCode) {
                        Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                        this.error = true;
                        this.httpResponseCode = httpResponseCode;
                    }
                });
    }
    
    /**
     * Variant that fetches from a caller-supplied URL string. Here the reply is an object whose
     * member named muvMessageString holds the message array. new URL throws MalformedURLException,
     * an IOException, for a bad string.
     */
    public HashMap<String, HashMap<String, String>> getMessageStrings(String messageURLPath) throws IOException,
    InterruptedException {
        URL messageURL = new URL(messageURLPath);
        return client.get(messageURL,
        		new JSONServiceClient.RequestWriter() {
        		@Override
        		public Map<String, List<String>> getHeaders() {
        			return null;
        		}

        		@Override
        		public void write(JsonWriter writer) throws IOException {
        			log.error("shouldn't be writing anything");
        			throw new AssertionError();
        		}
        	},
        		new JSONServiceClient.ResponseReader<HashMap<String, HashMap<String, String>>>() {
        		boolean error = false;
        		int httpResponseCode = 0;

        		@Override
        		public HashMap<String, HashMap<String, String>> read(JsonReader reader) throws IOException {
        			if (this.error)
        				throw new IOException("HTTP error:" + httpResponseCode);
        			HashMap<String, HashMap<String, String>> messages = new HashMap<String, HashMap<String, String>>();
        			reader.beginObject();
        			// Only the first member of the object is inspected. If the object is empty or
        			// that first member has another name, the method returns null rather than an
        			// empty map.
        			if(reader.hasNext() && reader.nextName().equals("muvMessageString")){
	        			reader.beginArray();
	        			while (reader.hasNext()) {
		        				String messageCode = null;
		        				String localeCode = null;
		        				String messageText = null;
		        				reader.beginObject();
		        				while (reader.hasNext()) {
			        				String name = reader.nextName();
			        				if ("messageCode".equals(name)) {
			        					messageCode = nextString(reader);
			        				} else if ("localeCode".equals(name)) {
			        					localeCode = nextString(reader);
			        				} else if ("localeSpecificMessageText".equals(name)) {
			        					messageText = nextString(reader);
			        				} else {
			        					reader.skipValue();
			        				}
		        				}
		        			reader.endObject();
		        			if (messageCode != null && localeCode != null && messageText != null) {
		        				HashMap<String, String> messageItem = messages.get(messageCode);
		        				if (messageItem == null) {
		        					messageItem = new HashMap<String, String>();
		        					messages.put(messageCode, messageItem);
		        				}
		        				messageItem.put(localeCode, messageText);
		        			}
	        			}
	        			reader.endArray();
        			reader.endObject();
        			}
        			else messages = null;
        			return messages;
        		}

        		@Override
        		public void onError(int httpResponseCode) {
        			Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
        			this.error = true;
        			this.httpResponseCode = httpResponseCode;
        		}
        	});
    }


    /**
     * Posts a username change request built by ActrackJSONBase, and returns the shared reader's
     * Result.
     */
    public Result userUpdate(final String oldUsername, final String newUsername,
                             final boolean changeToNamed) throws IOException,
            InterruptedException
    {
        return client.post(actrackConfig.getUserUpdateURL(), new JSONServiceClient.RequestWriter() {
            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }

            @Override
            public void write(JsonWriter writer) throws IOException {
                ActrackJSONBase.writeUserUpdateRequest(writer, oldUsername, newUsername, changeToNamed);
            }
        }, responseReader);
    }

    /**
     * Needs initResult, because the request names the device that initiates the change.
     */
    public Result teamNameUpdate(final String teamName, final long teamId,
                                 final long teamLeaderId) throws IOException,
    InterruptedException
    {
        // Checked before any network work, so calling this before initResult is set fails fast
        // with no request sent.
        if(initResult == null) throw new IllegalStateException("ActrackClient: init not called");
        return client.post(actrackConfig.getWebuiURL(), new JSONServiceClient.RequestWriter() {
            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }

            @Override
            public void write(JsonWriter writer) throws IOException {
                // initResult is read when the writer runs, not when the method is entered, so the
                // device id sent is whatever initResult holds at write time.
                ActrackJSONBase.writeTeamNameUpdateRequest(writer, initResult.initiatingDeviceId, teamId, teamName, teamLeaderId);
            }
        }, responseReader);
    }
    
    /**
     * Same precondition and flow as teamNameUpdate, without a name.
     */
    public Result teamLeaderUpdate(final long teamId, final long teamLeaderId) throws IOException,
    InterruptedException
    {
        if(initResult == null) throw new IllegalStateException("ActrackClient: init not called");
        return client.post(actrackConfig.getWebuiURL(), new JSONServiceClient.RequestWriter() {
            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }

            @Override
            public void write(JsonWriter writer) throws IOException {
                ActrackJSONBase.writeTeamLeaderUpdateRequest(writer, initResult.initiatingDeviceId, teamId, teamLeaderId);
            }
        }, responseReader);
    }

    /**
     * Compresses the bitmap to JPEG and sends it as a multipart POST together with a JSON metadata
     * part. initResult must already be set, because its initiatingDeviceId is read directly with
     * no null check.
     */
    public ImageResult uploadImage(Bitmap bitmap, boolean isUserOrTeam, long userOrTeamID)
    throws IOException, InterruptedException
    {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting of Bitmap.compress; the whole image is held in
        // memory as one byte array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte data[] = baos.toByteArray();
        
        // The metadata goes in a plain-text part named json, alongside the image part.
        String imageJSON = ActrackJSONBase.getUploadImageJSON(initResult.initiatingDeviceId, userOrTeamID, isUserOrTeam);
        builder.addPart("json", new StringBody(imageJSON, ContentType.TEXT_PLAIN));
        
        // true sends the bytes as part "avatar" with file name avatar.jpg; false sends them as
        // part "team" with file name team.jpg. readImageResult maps the server's imageCategory
        // back the same way, where "avatar" means true.
        if(isUserOrTeam)
        {
            builder.addBinaryBody("avatar", data, ContentType.create("image/jpg"), "avatar.jpg");
        } else
        {
            builder.addBinaryBody("team", data, ContentType.create("image/jpg"), "team.jpg");
        }
        // The multipart boundary is fixed rather than generated, so every upload uses the same
        // separator string.
        builder.setBoundary("----");
        
        return client.multiImageUploadPost(actrackConfig.getWebuiURL(), builder, new JSONServiceClient.ResponseReader<ImageResult>() {
            // Starts at 200, so a Result from a call with no reported error carries 200.
            private int httpResponseCode = 200;
            @Override
            public ImageResult read(JsonReader reader) throws IOException {
                // readImageResult always reports httpResponseCode 0, so a new ImageResult is built
                // that copies every parsed field except that one and puts in this reader's
                // recorded code.
                ImageResult r = readImageResult(reader);
                return new ImageResult(httpResponseCode, r.statusCode, r.internalCode, r.description, r.initiatingDeviceId,
                        r.isUserOrTeam, r.userOrTeamID, r.imageKey, r.currentServerTime);
            }
            @Override
            public void onError(int httpResponseCode)
            {
                log.debug("image upload failed: %s", httpResponseCode);
                this.httpResponseCode = httpResponseCode;
            }
        });
    }

    /**
     * Parses an image upload reply. Its defaults differ from the shared reader: strings default to
     * "" rather than null, isUserOrTeam defaults to true, and userOrTeamID defaults to -1, so a
     * missing id is distinguishable from id 0.
     */
    private ImageResult readImageResult(JsonReader reader) throws IOException
    {
        int httpResponseCode = 0;
        int statusCode = 0;
        String internalCode = "";
        String description = "";
        long initiatingDeviceId = 0;
        boolean isUserOrTeam = true;
        long userOrTeamID = -1; 
        String imageKey = "";
        long currentServerTime = 0;
        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if ("description".equals(name))
            {
                // Read with reader.nextString, not the null-aware helper, so the string fields
                // here accept strings and numbers, while a JSON null makes JsonReader throw.
                description = reader.nextString();
            }
            else if ("initiatingDeviceId".equals(name))
            {
                initiatingDeviceId = reader.nextLong();
            }
            else if ("internalCode".equals(name) || "errorStatus".equals(name))
            {
                internalCode = reader.nextString();
            }
            else if ("statusCode".equals(name))
            {
                statusCode = reader.nextInt();
            }
            else if ("currentServerTimeGmtMs".equals(name))
            {
                currentServerTime = reader.nextLong();
            }
            else if ("imageCategory".equals(name))
            {
                // Any imageCategory other than exactly "avatar", including "team", sets false.
                isUserOrTeam = "avatar".equals(reader.nextString());
            }
            else if ("imageKey".equals(name))
            {
            	imageKey = reader.nextString();
            }
            else if ("userOrTeamId".equals(name))
            {
            	userOrTeamID = reader.nextLong();
            }
            else
            {
                reader.skipValue();
            }
        }
        return new ImageResult(httpResponseCode, statusCode, internalCode, description, initiatingDeviceId, isUserOrTeam, userOrTeamID, imageKey, currentServerTime);
    }
    
    /**
     * Two steps: fetchOptInParams posts to the service, then the config builds the preferences URL
     * from the returned parameter string, which may be null.
     */
    public URL fetchEmailPrefsURL() throws IOException, InterruptedException
    {
        return actrackConfig.getEmailPrefsURL(fetchOptInParams());
    }

    /**
     * Returns the urlParams string from the reply, or null when the reply lacks it or onError
     * recorded a non-200 code.
     */
    public String fetchOptInParams() throws IOException, InterruptedException
    {
        return client.post(actrackConfig.getWebuiURL(), new JSONServiceClient.RequestWriter() {
            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }

            @Override
            public void write(JsonWriter writer) throws IOException {
                ActrackJSONBase.writeFetchOptInParamsRequest(writer);
            }
        },
        new JSONServiceClient.ResponseReader<String>() {
            private int httpResponseCode = 200;

            @Override
            public String read(JsonReader reader) throws IOException {
                String result = null;
                // With a recorded error, the body is not parsed at all and null is returned.
                if(httpResponseCode != 200) return null;
                reader.beginObject();
                while(reader.hasNext())
                {
                    String name = reader.nextName();
                    if("urlParams".equals(name))
                    {
                        result = reader.nextString();
                    } else reader.skipValue();
                }
                reader.endObject();
                return result;
            }

            @Override
            public void onError(int httpResponseCode) {
                Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                this.httpResponseCode = httpResponseCode;
            }});
    }

    /**
     * Requests an OAuth2 bearer token with client id, secret and scopes read from the config under
     * fixed keys. The token comes back in Result.authorizationToken. On a recorded non-200 code
     * the method returns null, not a Result.
     */
    public Result getAuthorizationToken() throws IOException, InterruptedException{
        // This endpoint URL comes from a config string rather than a dedicated getter; a missing
        // or malformed value makes new URL throw MalformedURLException.
        return client.post(new URL(actrackConfig.getString("ActrackServerOAuth2TokenURL")), new JSONServiceClient.RequestWriter() {
            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }

            @Override
            public void write(JsonWriter writer) throws IOException {
                ActrackJSONBase.writeOAuth2TokenRequest(writer, actrackConfig.getString("ActrackServerOAuth2TokenClientID"),
                        actrackConfig.getString("ActrackServerOAuth2TokenSecret"), actrackConfig.getString("ActrackServerOAuth2TokenScopes"));
            }
        }, new JSONServiceClient.ResponseReader<ActrackClientBase.Result>() {
            private int httpResponseCode = 200;
            @Override
            public Result read(JsonReader reader) throws IOException {

                Result result = null;
                if(httpResponseCode != 200) return null;
                // Defaults to a failure status of 400 and "unknown error", so a reply that omits
                // these members is not taken for success.
                int statusCode = 400;
                String description = "unknown error";
                String internalCode = null;
                String authToken = null;

                reader.beginObject();
                while(reader.hasNext()){
                    String name = reader.nextName();
                    // The token sits inside a nested clientOauth2BearerToken object; any other
                    // member of that object is skipped.
                    if("clientOauth2BearerToken".equals(name)){
                        reader.beginObject();
                        while(reader.hasNext()){
                            name = reader.nextName();
                            if("bearerToken".equals(name)){
                                // Prefixed so the value can go straight into an Authorization
                                // header, e.g. bearerToken "abc" becomes "Bearer abc".
                                authToken = "Bearer "+ reader.nextString();
                            } else reader.skipValue();
                        }
                        reader.endObject();
                    }else if("statusCode".equals(name)){
                        statusCode = reader.nextInt();
                    }else if("description".equals(name)){
                        description = reader.nextString();
                    }else if("internalCode".equals(name)){
                        internalCode = reader.nextString();
                    }else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

                // Only the status fields and the token are filled; every data field is zero or
                // null.
                result = new Result(httpResponseCode, statusCode, internalCode, description, 0, 0, 0, null, null, null, null, 0L, 0L, null, null, null, null, authToken);

                return result;
            }

            @Override
            public void onError(int httpResponseCode) {
                Log.d(kMe, "onError:httpResponseCode=" + httpResponseCode);
                this.httpResponseCode = httpResponseCode;
            }
        });

    }

    /**
     * Static, so it can run before any account client exists. It sends a GET to a URL the config
     * builds from the username, using a client with no credentials.
     */
    public static Result resetPassword(final String username, ActrackConfig actrackConfig)
            throws IOException, InterruptedException
    {
        JSONServiceClient client = new JSONServiceClient().
                setConnectTimeout(actrackConfig.getConnectTimeout()).
                setReadTimeout(actrackConfig.getReadTimeout()).
                setAllowInvalidCert(actrackConfig.getAllowInvalidCert());
        return client.get(actrackConfig.getResetPasswordURL(username), new JSONServiceClient.RequestWriter()
                {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        return null;
                    }

                    @Override
                    public void write(JsonWriter writer) throws IOException
                    {
                        throw new AssertionError();
                    }},
                    new JSONServiceClient.ResponseReader<ActrackClientBase.Result>() {
                        private int httpResponseCode = 200;
                        @Override
                        public Result read(JsonReader reader) throws IOException
                        {
                            int statusCode = 0;
                            String description = "Unrecognized response";
                            // With a non-200 code the body is left unread, and the Result keeps
                            // statusCode 0 and description "Unrecognized response".
                            if(httpResponseCode == 200)
                            {
                                reader.beginObject();
                                while(reader.hasNext())
                                {
                                    String name = reader.nextName();
                                    // The reply's status member is stored as the Result
                                    // description, so isSuccess is true when it equals "SUCCESS".
                                    if("status".equals(name))
                                    {
                                        description = reader.nextString();
                                    } else if("statusCode".equals(name))
                                    {
                                        statusCode = reader.nextInt();
                                    } else reader.skipValue();
                                }
                                reader.endObject();
                            }
                            return new Result(httpResponseCode, statusCode, null, description, 0, 0, 0, null, null, null, null, 0L, 0L, null, null, null, null, null);
                        }

                        @Override
                        public void onError(int httpResponseCode)
                        {
                            Log.d(kMe, "onError:httpResponseCode="+httpResponseCode);
                            this.httpResponseCode = httpResponseCode;
                        }});
    }

    /**
     * POSTs a form-encoded body instead of JSON. For username "a b", URLEncoder gives the body
     * "app=true&email=a+b".
     */
    public static Result resetPasswordNew(final String username, ActrackConfig actrackConfig)
            throws IOException, InterruptedException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("app=true&");
        // Encoding with UTF-8 keeps characters such as & or = in the username from splitting the
        // form fields.
        sb.append("email=").append(URLEncoder.encode(username, "UTF-8"));
        Log.d(kMe, "resetPasswordNew:body=" + sb);
        Log.d(kMe, "forgot password url:" + actrackConfig.getResetPasswordNewURL());
        JSONServiceClient client = new JSONServiceClient().
                setConnectTimeout(actrackConfig.getConnectTimeout()).
                setReadTimeout(actrackConfig.getReadTimeout()).
                setAllowInvalidCert(actrackConfig.getAllowInvalidCert());

        // This overload of post takes raw bytes and a content type instead of a RequestWriter, so
        // the form body is sent as built.
        return client.post(actrackConfig.getResetPasswordNewURL(), sb.toString().getBytes("UTF-8"), "application/x-www-form-urlencoded",
                new JSONServiceClient.ResponseReader<ActrackClientBase.Result>() {
                    private int httpResponseCode = 200;
                    @Override
                    public Result read(JsonReader reader) throws IOException
                    {
                        int statusCode = 0;
                        String description = "Unrecognized response";
                        if(httpResponseCode == 200)
                        {
                            reader.beginObject();
                            while(reader.hasNext())
                            {
                                String name = reader.nextName();
                                if("status".equals(name))
                                {
                                    description = reader.nextString();
                                } else if("statusCode".equals(name))
                                {
                                    statusCode = reader.nextInt();
                                } else reader.skipValue();
                            }
                            reader.endObject();
                        }
                        Log.d(kMe, "result:responsecode:" + httpResponseCode + " statuscode:" + statusCode + " description:" + description);
                        return new Result(httpResponseCode, statusCode, null, description, 0, 0, 0, null, null, null, null, 0L, 0L, null, null, null, null, null);
                    }

                    @Override
                    public void onError(int httpResponseCode)
                    {
                        Log.d(kMe, "onError:httpResponseCode="+httpResponseCode);
                        this.httpResponseCode = httpResponseCode;
                    }});
    }

    /**
     * Same GET and reply handling as resetPassword, but the URL comes from getResetPasswordNewURL
     * with the username as its argument.
     */
    public static Result resetPasswordMUV(final String username, ActrackConfig actrackConfig)
            throws IOException, InterruptedException
    {
        JSONServiceClient client = new JSONServiceClient().
                setConnectTimeout(actrackConfig.getConnectTimeout()).
                setReadTimeout(actrackConfig.getReadTimeout()).
                setAllowInvalidCert(actrackConfig.getAllowInvalidCert());
        return client.get(actrackConfig.getResetPasswordNewURL(username), new JSONServiceClient.RequestWriter()
                {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        return null;
                    }

                    @Override
                    public void write(JsonWriter writer) throws IOException
                    {
                        throw new AssertionError();
                    }},
                    new JSONServiceClient.ResponseReader<ActrackClientBase.Result>() {
                        private int httpResponseCode = 200;
                        @Override
                        public Result read(JsonReader reader) throws IOException
                        {
                            int statusCode = 0;
                            String description = "Unrecognized response";
                            if(httpResponseCode == 200)
                            {
                                reader.beginObject();
                                while(reader.hasNext())
                                {
                                    String name = reader.nextName();
                                    if("status".equals(name))
                                    {
                                        description = reader.nextString();
                                    } else if("statusCode".equals(name))
                                    {
                                        statusCode = reader.nextInt();
                                    } else reader.skipValue();
                                }
                                reader.endObject();
                            }
                            return new Result(httpResponseCode, statusCode, null, description, 0, 0, 0, null, null, null, null, 0L, 0L, null, null, null, null, null);
                        }

                        @Override
                        public void onError(int httpResponseCode)
                        {
                            Log.d(kMe, "onError:httpResponseCode="+httpResponseCode);
                            this.httpResponseCode = httpResponseCode;
                        }});
    }

    /**
     * Convenience overload that does not reuse an existing account: a duplicate user is reported
     * through userExists() instead of being treated as success.
     */
    public static Result userCreate(final String username, final String password,
            final boolean changeToNamed, ActrackConfig actrackConfig)
                    throws IOException, InterruptedException
    {
        return userCreate(username, password, changeToNamed, actrackConfig, false);
    }

    /**
     * Posts an account-creation request with a client that has no credentials. With
     * reuseExistingUser true, the "already exists" reply described below is turned into a success.
     * Otherwise that reply is flagged so the caller can query userExists().
     */
    public static Result userCreate(final String username, final String password,
            final boolean changeToNamed, ActrackConfig actrackConfig, final boolean reuseExistingUser)
                    throws IOException, InterruptedException
    {
        JSONServiceClient client = new JSONServiceClient().
                setConnectTimeout(actrackConfig.getConnectTimeout()).
                setReadTimeout(actrackConfig.getReadTimeout());
        return client.post(actrackConfig.getUserCreateURL(), new JSONServiceClient.RequestWriter()
                {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        return null;
                    }

                    @Override
                    public void write(JsonWriter writer) throws IOException
                    {
                        ActrackJSONBase.writeUserCreateRequest(writer, username, password, changeToNamed);
                    }},
                    new JSONServiceClient.ResponseReader<ActrackClientBase.Result>() {
                        private int httpResponseCode = 200;
                        @Override
                        public Result read(JsonReader reader) throws IOException
                        {
                            int statusCode = 0;
                            String description = "Unrecognized response";
                            String internalCode = null;
                            if(httpResponseCode == 200)
                            {
                                reader.beginObject();
                                while(reader.hasNext())
                                {
                                    String name = reader.nextName();
                                    if("description".equals(name))
                                    {
                                        description = reader.nextString();
                                    } else if("statusCode".equals(name))
                                    {
                                        statusCode = reader.nextInt();
                                    } else if ("internalCode".equals(name) || "errorStatus".equals(name))
                                    {
                                        // Uses the null-aware helper here, unlike description and
                                        // statusCode, so a JSON null internalCode is accepted.
                                        internalCode = nextString(reader);
                                    }
									else reader.skipValue();
                                }
                                reader.endObject();
                            }
                            Log.d(kMe, "reuseExistingUser=" + reuseExistingUser + ",internalCode=" + internalCode + ",statusCode=" + statusCode + ",description=" + description);
                            boolean userExists = false;
                            // Only this exact pair, internalCode FAIL0003 with statusCode 400,
                            // counts as an existing account. Other failures pass through as they
                            // are.
                            if ("FAIL0003".equals(internalCode) && statusCode == 400) {
                                if (reuseExistingUser) {
                                    statusCode = 200;
                                    // Rewrites both code fields to SUCCESS so isSuccess() returns
                                    // true; statusCode becomes 200, so userExists() is false.
                                    internalCode = description = "SUCCESS";
                                } else {
                                    userExists = true;
                                }
                            }
                            // userExists(boolean) returns the same Result, so the flag is set on
                            // the object before it leaves the reader.
                            return new Result(httpResponseCode, statusCode, internalCode, description, 0, 0, 0, null, null, null, null, 0L, 0L, null, null, null, null, null).userExists(userExists);
                        }

                        @Override
                        public void onError(int httpResponseCode)
                        {
                            Log.d(kMe, "onError:httpResponseCode="+httpResponseCode);
                            this.httpResponseCode = httpResponseCode;
                        }});
    }

    /**
     * Common reply container for most calls. Which fields are filled depends on the reader that
     * built it: the shared reader fills status, server time, lists, user, summary and leaders,
     * while the token and password readers fill only status fields. Every field but userExists is
     * final.
     */
    public static class Result
    {
        public final int httpResponseCode;
        public final int statusCode;
        public final String internalCode;
        public final String description;
        public final long initiatingDeviceId;
        public final long currentServerTime;
        public final int slotCount;
        public final Summary summary;
        public final ActrackClientBase.Goal[] goal;
        public final ActrackClientBase.Device[] device;
        public final ActrackClientBase.User user;
        public final long oldestSlotTime;
        public final long newestSlotTime;
        public final String paginationToken;
        public final String domainImageUrl;
        /**
         * Holds the value of the splashImageKey member; the constructor parameter carries that
         * name.
         */
        public final String splashImageUrl;
        public final Leaders leaders;
        public final String authorizationToken;
        /**
         * Private and not final, set only through the chained package-private setter; the public
         * query also checks statusCode.
         */
        private boolean userExists = false;

        /**
         * Package-private, so only this package can build a Result; the argument order must match
         * the field list, with slot data in the middle and the token last.
         */
        Result(
                int httpResponseCode, int statusCode,
                String internalCode, String description, long initiatingDeviceId, long currentServerTime,
                int slotCount, Summary summary,
                Goal[] goal, Device[] device, User user,
                long oldestSlotTime, long newestSlotTime, String paginationToken,
                String domainImageUrl, String splashImageKey, Leaders leaders, String authorizationToken)
        {
            this.httpResponseCode = httpResponseCode;
            this.statusCode = statusCode;
            this.internalCode = internalCode;
            this.description = description;
            this.initiatingDeviceId = initiatingDeviceId;
            this.currentServerTime = currentServerTime;
            this.slotCount = slotCount;
            this.summary = summary;
            this.goal = goal;
            this.device = device;
            this.user = user;
            this.oldestSlotTime = oldestSlotTime;
            this.newestSlotTime = newestSlotTime;
            this.paginationToken = paginationToken;
            this.domainImageUrl = domainImageUrl;
            this.splashImageUrl = splashImageKey;
            this.leaders = leaders;
            this.authorizationToken = authorizationToken;
        }

        @Override
        public String toString()
        {
            // Covers only the HTTP code, internal code, description, user and domain image value;
            // the other fields are left out.
            return "ActrackClient.Result httpCode=" + httpResponseCode + " internalCode=" + internalCode + " desc=" + description + " user=" + user + " domainImageURL=" + domainImageUrl;
        }

        /**
         * Looks at the HTTP code alone, e.g. 401 is true whatever the body said.
         */
        public boolean isAuthFailed()
        {
            return this.httpResponseCode == 401;
        }

        /**
         * Narrower than isAuthFailed: it needs both a 401 and internalCode "PASSWORD".
         */
        public boolean isAuthUpdatePassword()
        {
            return this.httpResponseCode == 401 && "PASSWORD".equals(this.internalCode);
        }

        /**
         * Either field may carry the marker, since some readers put the server's status text in
         * description and others in internalCode.
         */
        public boolean isSuccess()
        {
            return "SUCCESS".equals(internalCode) || "SUCCESS".equals(description);
        }

        /**
         * Chained setter used by the userCreate reader.
         */
        Result userExists(boolean shouldFlag)
        {
            this.userExists = shouldFlag;
            return this;
        }

        /**
         * Both conditions must hold: when userCreate reuses an account it sets statusCode to 200,
         * so this returns false even if the flag were set.
         */
        public boolean userExists()
        {
            return (this.statusCode == 400) && this.userExists;
        }
    }

    /**
     * Immutable goal definition as sent by the server; fields the reply omits are zero or null.
     */
    public static class Goal
    {
        public final String goalname;
        public final int goalcount;
        public final String rulestattype;
        public final String ruleaction;
        public final int ruleamount;
        public final int ruletimeframe;
        public final int ruledelay;
        public final int stars;
        public final String goalClassName;
        public final long nextEligibleActivitySecs;

        public Goal(String goalname, int goalcount, String rulestattype, String ruleaction,
                int ruleamount, int ruletimeframe, int ruledelay, int stars, String goalClassName, long nextEligibleActivitySecs)
        {
            this.goalname = goalname;
            this.goalcount = goalcount;
            this.rulestattype = rulestattype;
            this.ruleaction = ruleaction;
            this.ruleamount = ruleamount;
            this.ruletimeframe = ruletimeframe;
            this.ruledelay = ruledelay;
            this.stars = stars;
            this.goalClassName = goalClassName;
            this.nextEligibleActivitySecs = nextEligibleActivitySecs;
        }
    }

    /**
     * Immutable device record. Three constructors cover the full server record, a locally
     * described device with no server id, and a bare id, serial, provider and barcode identity.
     */
    public static class Device
    {
        public final long deviceId;
        public final String manufacturer;
        public final String model;
        public final String serialNumber;
        public final String deviceNotificationToken;
        public final String token;
        public final String tokenScope;
        public final String tokenSecret;
        public final String status;
        public final long priority;
        public final long hardwareVersion;
        public final String softwareVersion;
        public final String providerId;
        public final long lastActivityUpdate;
        public final long lastActivitySlot;
        public final long lastStepsFetched;
        public final String uuid;
        public final String barcode;

        public Device(long deviceId, String manufacturer, String model, String serialNumber, String deviceNotificationToken, String token,
                String tokenScope, String tokenSecret, String status, long priority, long hardwareVersion, String softwareVersion,
                String providerId, long lastActivityUpdate, long lastActivitySlot, long lastStepsFetched, String uuid, String barcode)
        {
            this.deviceId = deviceId;
            this.manufacturer = manufacturer;
            this.model = model;
            this.serialNumber = serialNumber;
            this.deviceNotificationToken = deviceNotificationToken;
            this.token = token;
            this.tokenScope = tokenScope;
            this.tokenSecret = tokenSecret;
            this.status = status;
            this.priority = priority;
            this.hardwareVersion = hardwareVersion;
            this.softwareVersion = softwareVersion;
            this.providerId = providerId;
            this.lastActivityUpdate = lastActivityUpdate;
            this.lastActivitySlot = lastActivitySlot;
            this.lastStepsFetched = lastStepsFetched;
            this.uuid = uuid;
            this.barcode = barcode;
        }

        /**
         * Builds a device the server has not yet assigned, so deviceId is 0. Server-side fields
         * such as the timestamps and versions are zeroed or null.
         */
        public Device(String manufacturer, String model, String serialNumber, long priority, String token,
                String tokenScope, String tokenSecret, String uuid, String providerId, String status)
        {
            this.deviceId = 0;
            this.manufacturer = manufacturer;
            this.model = model;
            this.serialNumber = serialNumber;
            this.deviceNotificationToken = null;
            this.token = token;
            this.tokenScope = tokenScope;
            this.tokenSecret = tokenSecret;
            this.status = status;
            this.priority = priority;
            this.hardwareVersion = 0;
            this.softwareVersion = null;
            this.providerId = providerId;
            this.lastActivityUpdate = 0;
            this.lastActivitySlot = 0;
            this.lastStepsFetched = 0;
            this.uuid = uuid;
            this.barcode = null;
        }

        /**
         * Minimal form carrying only identification; every token, status and timestamp field is
         * null or zero.
         */
        public Device(long deviceId, String serialNumber, String providerId, String barcode)
        {
            this.deviceId = deviceId;
            this.manufacturer = null;
            this.model = null;
            this.serialNumber = serialNumber;
            this.deviceNotificationToken = null;
            this.token = null;
            this.tokenScope = null;
            this.tokenSecret = null;
            this.status = null;
            this.priority = 0;
            this.hardwareVersion = 0;
            this.softwareVersion = null;
            this.providerId = providerId;
            this.lastActivityUpdate = 0;
            this.lastActivitySlot = 0;
            this.lastStepsFetched = 0;
            this.uuid = null;
            this.barcode = barcode;
        }
    }

    /**
     * Immutable user profile with nested notification settings. The name, team and token fields
     * can be null if the reply omitted them.
     */
    public static class User
    {
        public final long birthYearGmtSecs;
        public final String displayName;
        public final String firstName;
        public final String lastName;
        public final long firstLoginTimeGmtSecs;
        public final double heightMeters;
        public final boolean isFemale;
        public final String locale;
        public final String teamName;
        public final String timezone;
        public final long updateTimestampSecs;
        public final double weightKgs;
        public final NotifySettings notifySettings;
        public final String userIdToken;

        public User(long birthYearGmtSecs, String displayName, String firstName, String lastName, long firstLoginTimeGmtSecs,
                double heightMeters, boolean isFemale, String locale, String teamName, String timezone, long updateTimestampSecs,
                double weightKgs, NotifySettings notifySettings, String userIdToken)
        {
            this.birthYearGmtSecs = birthYearGmtSecs;
            this.displayName = displayName;
            this.firstName = firstName;
            this.lastName = lastName;
            this.firstLoginTimeGmtSecs = firstLoginTimeGmtSecs;
            this.heightMeters = heightMeters;
            this.isFemale = isFemale;
            this.locale = locale;
            this.teamName = teamName;
            this.timezone = timezone;
            this.updateTimestampSecs = updateTimestampSecs;
            this.weightKgs = weightKgs;
            this.notifySettings = notifySettings;
            this.userIdToken = userIdToken;
        }

        @Override
        public String toString()
        {
            // birthYearGmtSecs is multiplied by 1000 because Date takes milliseconds, e.g. 86400
            // seconds becomes 86400000 ms. The output includes userIdToken.
            return "User fn=" + firstName + " ln=" + lastName + " ht=" + heightMeters + " female=" + isFemale
                    + " team=" + teamName + " weight=" + weightKgs + " dob=" + new Date(birthYearGmtSecs * 1000)
                    + " token=" + userIdToken;
        }
    }

    /**
     * Notification window and toggles. Start and end are seconds; the parser's defaults are 28800
     * and 61200. The two boxed opt-in flags use null for "not known".
     */
    public static class NotifySettings
    {
        public final long notifyStartTimeSecs;
        public final long notifyEndTimeSecs;
        public final boolean notifyMultipleAvailable;
        public final boolean notifyMotivationAlert;
        public final boolean notifyStarEarned;
        public final boolean notifySounds;
        public final boolean notifyNeedToSync;
        public final Boolean primaryOptInFlag;
        public final Boolean thirdPartyOptInFlag;

        /**
         * Seven-argument form for callers with no opt-in data; it delegates with both flags null.
         */
        public NotifySettings(long notifyStartTimeSecs, long notifyEndTimeSecs, boolean notifyMultipleAvailable,
                boolean notifyMotivationAlert, boolean notifyStarEarned, boolean notifySounds, boolean notifyNeedToSync)
        {
            this(notifyStartTimeSecs, notifyEndTimeSecs, notifyMultipleAvailable, notifyMotivationAlert,
                    notifyStarEarned, notifySounds, notifyNeedToSync, null, null);
        }

        public NotifySettings(long notifyStartTimeSecs, long notifyEndTimeSecs, boolean notifyMultipleAvailable,
                boolean notifyMotivationAlert, boolean notifyStarEarned, boolean notifySounds, boolean notifyNeedToSync,
                Boolean primaryOptInFlag, Boolean thirdPartyOptInFlag)
        {
            this.notifyStartTimeSecs = notifyStartTimeSecs;
            this.notifyEndTimeSecs = notifyEndTimeSecs;
            this.notifyMultipleAvailable = notifyMultipleAvailable;
            this.notifyMotivationAlert = notifyMotivationAlert;
            this.notifyStarEarned = notifyStarEarned;
            this.notifySounds = notifySounds;
            this.notifyNeedToSync = notifyNeedToSync;
            this.primaryOptInFlag = primaryOptInFlag;
            this.thirdPartyOptInFlag = thirdPartyOptInFlag;
        }

        @Override
        public String toString()
        {
            // The opt-in flags are not part of this text.
            return String.format("start:%d, end:%d, Multi:%s, Motivation:%s, StarEarned:%s, Sounds:%s, NeedToSync:%s", 
                    notifyStartTimeSecs, notifyEndTimeSecs, notifyMultipleAvailable, notifyMotivationAlert,
                    notifyStarEarned, notifySounds, notifyNeedToSync);
        }
    }

    /**
     * Immutable summary of the reply's summary member. Each of the three sleep arrays may be null
     * if its member was absent or not an object.
     */
    public static class Summary
    {
        public final String statusDevicePrimary;
        public final String deviceUserDisplayName;
        public final long startTimeGmtSecs;
        public final long endTimeGmtSecs;
        public final String startDayYYYYMMDD;
        public final String endDayYYYYMMDD;
        public final long userTeamId;
        public final String userTeamName;
        public final boolean userTeamLeader;
        public final long userTeamLeaderId;
        public final String userTeamImageKey;
        public final long lastMoveSlotGmtMs;
        public final SleepSummary[] sleepMonthlySummaries;
        public final SleepSummary[] sleepWeeklySummaries;
        public final SleepSummary[] sleepDailySummaries;

        public Summary(String statusDevicePrimary, String deviceUserDisplayName, 
                long startTimeGmtSecs, long endTimeGmtSecs,
                String startDayYYYYMMDD, String endDayYYYYMMDD,
                long userTeamId, String userTeamName, boolean userTeamLeader, long userTeamLeaderId, String userTeamImageKey,
                long lastMoveSlotGmtMs,
                SleepSummary[] sleepMonthlySummaries,
                SleepSummary[] sleepWeeklySummaries,
                SleepSummary[] sleepDailySummaries)
        {
            this.statusDevicePrimary = statusDevicePrimary;
            this.deviceUserDisplayName = deviceUserDisplayName;
            this.startTimeGmtSecs = startTimeGmtSecs;
            this.endTimeGmtSecs = endTimeGmtSecs;
            this.startDayYYYYMMDD = startDayYYYYMMDD;
            this.endDayYYYYMMDD = endDayYYYYMMDD;
            this.userTeamId = userTeamId;
            this.userTeamName = userTeamName;
            this.userTeamLeader = userTeamLeader;
            this.userTeamLeaderId = userTeamLeaderId;
            this.userTeamImageKey = userTeamImageKey;
            this.lastMoveSlotGmtMs = lastMoveSlotGmtMs;
            this.sleepMonthlySummaries = sleepMonthlySummaries;
            this.sleepWeeklySummaries = sleepWeeklySummaries;
            this.sleepDailySummaries = sleepDailySummaries;
        }
    }

    /**
     * One sleep period record. Every duration is whole seconds in an int, and the span and cardio
     * arrays are null when their members were absent.
     */
    public static class SleepSummary
    {
        public final long id;
        public final String dayYYYYMMDD;
        public final long summaryTimeSecs;
        public final int summaryTimeGmtOffsetSecs;
        public final int summaryDurationSecs;
        public final long sleepRecordingStartSecs;
        public final long sleepRecordingStopSecs;
        public final int sleepRecordingStopGmtOffsetToDeviceLocal;
        public final int timeToSleepAvgSecs;
        public final int timeToSleepMinSecs;
        public final int timeToSleepMaxSecs;
        public final int timeToSleepTotalSecs;
        public final int lightAvgSecs;
        public final int lightMinSecs;
        public final int lightMaxSecs;
        public final int lightTotalSecs;
        public final int deepAvgSecs;
        public final int deepMinSecs;
        public final int deepMaxSecs;
        public final int deepTotalSecs;
        public final int awakeAvgSecs;
        public final int awakeMinSecs;
        public final int awakeMaxSecs;
        public final int awakeTotalSecs;
        public final int inBedAvgSecs;
        public final int inBedMinSecs;
        public final int inBedMaxSecs;
        public final int inBedTotalSecs;
        public final int sleepAvgSecs;
        public final int sleepMinSecs;
        public final int sleepMaxSecs;
        public final int sleepTotalSecs;
        public final int remAvgSecs;
        public final int remMinSecs;
        public final int remMaxSecs;
        public final int remTotalSecs;
        public final int hrAvg;
        public final int hrResting;
        public final int hrMin;
        public final int hrMax;
        public final int rrAvg;
        public final int rrResting;
        public final int rrMin;
        public final int rrMax;
        public final int daysWithData;
        public final int sleepPeriodDays;
        public final SleepsSpan[] sleepsSpans;
        public final SleepsCardio[] sleepsCardios;
        

        public SleepSummary(long id, String dayYYYYMMDD, long summaryTimeSecs, int summaryTimeGmtOffsetSecs, int summaryDurationSecs,
                long sleepRecordingStartSecs, long sleepRecordingStopSecs, int sleepRecordingStopGmtOffsetToDeviceLocal,
                int timeToSleepAvgSecs, int timeToSleepMinSecs, int timeToSleepMaxSecs, int timeToSleepTotalSecs,
                int lightAvgSecs, int lightMinSecs, int lightMaxSecs, int lightTotalSecs,
                int deepAvgSecs, int deepMinSecs, int deepMaxSecs, int deepTotalSecs,
                int awakeAvgSecs, int awakeMinSecs, int awakeMaxSecs, int awakeTotalSecs,
                int inBedAvgSecs, int inBedMinSecs, int inBedMaxSecs, int inBedTotalSecs,
                int sleepAvgSecs, int sleepMinSecs, int sleepMaxSecs, int sleepTotalSecs,
                int remAvgSecs, int remMinSecs, int remMaxSecs, int remTotalSecs,
                int hrAvg, int hrResting, int hrMin, int hrMax,
                int rrAvg, int rrResting, int rrMin, int rrMax,
                int daysWithData, int sleepPeriodDays,
                SleepsSpan[] sleepsSpans, SleepsCardio[] sleepsCardios)
        {
            this.id = id;
            this.dayYYYYMMDD = dayYYYYMMDD;
            this.summaryTimeSecs = summaryTimeSecs;
            this.summaryTimeGmtOffsetSecs = summaryTimeGmtOffsetSecs;
            this.summaryDurationSecs = summaryDurationSecs;
            this.sleepRecordingStartSecs = sleepRecordingStartSecs;
            this.sleepRecordingStopSecs = sleepRecordingStopSecs;
            this.sleepRecordingStopGmtOffsetToDeviceLocal = sleepRecordingStopGmtOffsetToDeviceLocal;
            this.timeToSleepAvgSecs = timeToSleepAvgSecs;
            this.timeToSleepMinSecs = timeToSleepMinSecs;
            this.timeToSleepMaxSecs = timeToSleepMaxSecs;
            this.timeToSleepTotalSecs = timeToSleepTotalSecs;
            this.lightAvgSecs = lightAvgSecs;
            this.lightMinSecs = lightMinSecs;
            this.lightMaxSecs = lightMaxSecs;
            this.lightTotalSecs = lightTotalSecs;
            this.deepAvgSecs = deepAvgSecs;
            this.deepMinSecs = deepMinSecs;
            this.deepMaxSecs = deepMaxSecs;
            this.deepTotalSecs = deepTotalSecs;
            this.awakeAvgSecs = awakeAvgSecs;
            this.awakeMinSecs = awakeMinSecs;
            this.awakeMaxSecs = awakeMaxSecs;
            this.awakeTotalSecs = awakeTotalSecs;
            this.inBedAvgSecs = inBedAvgSecs;
            this.inBedMinSecs = inBedMinSecs;
            this.inBedMaxSecs = inBedMaxSecs;
            this.inBedTotalSecs = inBedTotalSecs;
            this.sleepAvgSecs = sleepAvgSecs;
            this.sleepMinSecs = sleepMinSecs;
            this.sleepMaxSecs = sleepMaxSecs;
            this.sleepTotalSecs = sleepTotalSecs;
            this.remAvgSecs = remAvgSecs;
            this.remMinSecs = remMinSecs;
            this.remMaxSecs = remMaxSecs;
            this.remTotalSecs = remTotalSecs;
            this.hrAvg = hrAvg;
            this.hrResting = hrResting;
            this.hrMin = hrMin;
            this.hrMax = hrMax;
            this.rrAvg = rrAvg;
            this.rrResting = rrResting;
            this.rrMin = rrMin;
            this.rrMax = rrMax;
            this.daysWithData = daysWithData;
            this.sleepPeriodDays = sleepPeriodDays;
            this.sleepsSpans = sleepsSpans;
            this.sleepsCardios = sleepsCardios;
        }
    }

    /**
     * One segment of a sleep period with its start, duration, offset and sleepType code as sent.
     */
    public static class SleepsSpan
    {
        public final int gmtOffset;
        public final int durationSecs;
        public final long startTimeGmtSecs;
        public final int sleepType;

        public SleepsSpan(int gmtOffset, int durationSecs, long startTimeGmtSecs, int sleepType)
        {
            this.gmtOffset = gmtOffset;
            this.durationSecs = durationSecs;
            this.startTimeGmtSecs = startTimeGmtSecs;
            this.sleepType = sleepType;
        }
    }

    /**
     * One cardio sample with respiration and heart rate over a span starting at startTimeGmtSecs.
     */
    public static class SleepsCardio
    {
        public final int respirationRate;
        public final int heartRate;
        public final int gmtOffset;
        public final int durationSecs;
        public final long startTimeGmtSecs;

        public SleepsCardio(int respirationRate, int heartRate, int gmtOffset, int durationSecs, long startTimeGmtSecs)
        {
            this.respirationRate = respirationRate;
            this.heartRate = heartRate;
            this.gmtOffset = gmtOffset;
            this.durationSecs = durationSecs;
            this.startTimeGmtSecs = startTimeGmtSecs;
        }
    }

    /**
     * Leaderboard block for a day range. Each list may be null if the reply lacked it; the two
     * totals come from separate members, not from list lengths.
     */
    public static class Leaders
    {
        public final String startDay;
        public final String endDay;
        public final LeaderboardEntry[] teamLeaders;
        public final LeaderboardEntry[] individualLeaders;
        public final LeaderboardEntry[] teamMembers;
        public final long totalTeams;
        public final long totalIndividuals;

        public Leaders(String startDay, String endDay,
                LeaderboardEntry[] teamLeaders, LeaderboardEntry[] individualLeaders,
                LeaderboardEntry[] teamMembers, long totalTeams, long totalIndividuals)
        {
            this.startDay = startDay;
            this.endDay = endDay;
            this.teamLeaders = teamLeaders;
            this.individualLeaders = individualLeaders;
            this.teamMembers = teamMembers;
            this.totalTeams = totalTeams;
            this.totalIndividuals = totalIndividuals;
        }
    }
    
    /**
     * One leaderboard row for a user or a team; self is true when the reply marks the row as the
     * caller's own.
     */
    public static class LeaderboardEntry
    {
        public final long userOrTeamId;
        public final String displayName;
        public final String firstName;
        public final String lastName;
        public final String imageKey;
        public final long sumStars;
        public final long sumSteps;
        public final long averageStars;
        public final long averageSteps;
        public final long memberCount;
        public final long rank;
        public final boolean self;

        public LeaderboardEntry(long userOrTeamId, String displayName, String firstName, String lastName, String imageKey,
                long sumStars, long sumSteps, long averageStars, long averageSteps, long memberCount, long rank, boolean self)
        {
            this.userOrTeamId = userOrTeamId;
            this.displayName = displayName;
            this.firstName = firstName;
            this.lastName = lastName;
            this.imageKey = imageKey;
            this.sumStars = sumStars;
            this.sumSteps = sumSteps;
            this.averageStars = averageStars;
            this.averageSteps = averageSteps;
            this.memberCount = memberCount;
            this.rank = rank;
            this.self = self;
        }
    }

    /**
     * Reply to an image upload. The uploadImage reader fills httpResponseCode from its own
     * recorded code, not from the body.
     */
    public static class ImageResult {
        
        public final int httpResponseCode;
        public final int statusCode;
        public final String internalCode;
        public final String description;
        public final long initiatingDeviceId;
        public final boolean isUserOrTeam;
        public final long userOrTeamID;
        public final String imageKey;
        public final long currentServerTime;
        
        public ImageResult(int httpResponseCode, int statusCode,
                String internalCode, String description, long initiatingDeviceId, boolean isUserOrTeam, long userOrTeamID, 
                String imageKey, long currentServerTime)
        {
            this.httpResponseCode = httpResponseCode;
            this.statusCode = statusCode;
            this.internalCode = internalCode;
            this.description = description;
            this.initiatingDeviceId = initiatingDeviceId;
            this.isUserOrTeam = isUserOrTeam;
            this.userOrTeamID = userOrTeamID;
            this.imageKey = imageKey;
            this.currentServerTime = currentServerTime;
        }

        @Override
        public String toString()
        {
            // Uses %d for httpResponseCode, userOrTeamID and currentServerTime, which match their
            // int and long types.
            return String.format("ActrackClient.ImageResult httpCode=%d internalCode=%s desc=%s isUserOrTeam=%s userOrTeamID=%d imageKey=%s, serverTime=%d",
                    httpResponseCode, internalCode, description, isUserOrTeam, userOrTeamID, imageKey, currentServerTime);
        }
        
        /**
         * Same 401 test as Result.isAuthFailed.
         */
        public boolean isAuthFailed()
        {
            return this.httpResponseCode == 401;
        }

        /**
         * Same marker rule as Result: "SUCCESS" in either internalCode or description. With the
         * empty-string defaults of readImageResult, a reply missing both fields is not a success.
         */
        public boolean isSuccess()
        {
            return "SUCCESS".equals(internalCode) || "SUCCESS".equals(description);
        }
    }
}
