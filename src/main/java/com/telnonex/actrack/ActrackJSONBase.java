/*
 * Builds the JSON request bodies for the Actrack service. Each public write method writes exactly
 * one object to a caller-supplied android JsonWriter, opening it first and closing it last. Most
 * of these methods emit a shared header first through startRequest or startWebuiRequest, then add
 * their own keys. Neither header helper opens or closes an object, so each must be called between
 * beginObject and endObject. Day values are written as yyyyMMdd strings formatted from GMT
 * seconds. getUploadImageJSON instead returns a finished string built with org.json.
 */
package com.telnonex.actrack;

import android.util.JsonWriter;

import com.telnonex.support.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class ActrackJSONBase {

    /**
     * Sent as "version" by every request except the upload-event and OAuth2 token requests, which
     * carry no version.
     */
    public static final String VERSION = "v2";

    private static Logger log = Logger.getLogger(ActrackJSONBase.class);

    /**
     * Writes into an object the caller has already opened. Callers that pass a primitive long
     * always get initiatingDeviceId, because it autoboxes to a non-null Long.
     */
    protected static void startRequest(JsonWriter writer, Long deviceId) throws IOException {
        writer.name("version");
        writer.value(VERSION);

        if (deviceId != null) {
            writer.name("initiatingDeviceId");
            writer.value(deviceId);
        }
    }

    /**
     * Unlike the webui requests, start and end go out as raw GMT seconds rather than day strings.
     * limit and pageToken are left out entirely when null.
     */
    public static void writeFetchRequest(JsonWriter writer, long deviceId, long startGmtSecs, long lastModifiedGmtSecs, long endGmtSecs, Integer limit, String pageToken) throws IOException {
        writer.beginObject();
        startRequest(writer, deviceId);
        writer.name("startTimeGmtSecs");
        writer.value(startGmtSecs);
        writer.name("modAfterGmtSecs");
        writer.value(lastModifiedGmtSecs);
        writer.name("endTimeGmtSecs");
        writer.value(endGmtSecs);

        if (limit != null) {
            writer.name("resultLimitSize");
            writer.value(limit.intValue());
        }

        if (pageToken != null) {
            writer.name("paginationToken");
            writer.value(pageToken);
        }
        writer.endObject();

    }

    /**
     * Each nullable argument adds its key only when non-null. Callers that write their own day or
     * modification keys pass null here, so those keys appear only once.
     */
    protected static void startWebuiRequest(JsonWriter writer, Long deviceId, Long startGmtSecs, Long lastModifiedGmtSecs, Long endGmtSecs, Integer limit, String pageToken, String command, String dataClass) throws IOException {
        startRequest(writer, deviceId);
        writer.name("command");
        writer.value(command);
        writer.name("dataClass");
        writer.value(dataClass);
        
        if (startGmtSecs != null) {
        	writer.name("startDayYYYYMMDD");
        	// Seconds are multiplied by 1000 because the %t conversions read a long as epoch
        	// milliseconds, in the default time zone. For example, 86400 becomes 86400000, which
        	// formats as 19700102 when that zone is UTC.
        	writer.value(String.format("%1$tY%1$tm%1$td", startGmtSecs * 1000));
        }
        if (lastModifiedGmtSecs != null) {
	        writer.name("modAfterGmtSecs");
	        writer.value(lastModifiedGmtSecs);
        }
        if (endGmtSecs != null) {
        	writer.name("endDayYYYYMMDD");
        	writer.value(String.format("%1$tY%1$tm%1$td", endGmtSecs * 1000));
        }

        if (limit != null) {
            writer.name("resultLimitSize");
            writer.value(limit.intValue());
        }

        if (pageToken != null) {
            writer.name("paginationToken");
            writer.value(pageToken);
        }
    }

    /**
     * deviceId and the three times are primitives, so every header key except resultLimitSize and
     * paginationToken is always present. The steps, velocities and multiples sub-ranges repeat the
     * header's start and end days.
     */
    public static void writeWebuiRequest(JsonWriter writer, long deviceId, long startGmtSecs, long lastModifiedGmtSecs, long endGmtSecs, Integer limit, String pageToken) throws IOException {
    	writer.beginObject();

    	startWebuiRequest(writer, deviceId, startGmtSecs, lastModifiedGmtSecs, endGmtSecs, limit, pageToken, "fetch", "activities");

    	writer.name("includeGoals");
    	writer.value(true);
    	writer.name("includeBasicSummary");
    	writer.value(true);

    	writer.name("includeStepsSummary");
    	writer.value(true);
    	writer.name("stepsStartDayYYYYMMDD");
    	writer.value(String.format("%1$tY%1$tm%1$td", startGmtSecs * 1000));
    	writer.name("stepsEndDayYYYYMMDD");
    	writer.value(String.format("%1$tY%1$tm%1$td", endGmtSecs * 1000));

    	writer.name("includeVelocitiesSummary");
    	writer.value(true);
    	writer.name("velocitiesStartDayYYYYMMDD");
    	writer.value(String.format("%1$tY%1$tm%1$td", startGmtSecs * 1000));
    	writer.name("velocitiesEndDayYYYYMMDD");
    	writer.value(String.format("%1$tY%1$tm%1$td", endGmtSecs * 1000));

    	writer.name("includeMultiplesSummary");
    	writer.value(true);
    	writer.name("includeUserTeamId");
    	writer.value(true);
    	writer.name("multiplesStartDayYYYYMMDD");
    	writer.value(String.format("%1$tY%1$tm%1$td", startGmtSecs * 1000));
    	writer.name("multiplesEndDayYYYYMMDD");
    	writer.value(String.format("%1$tY%1$tm%1$td", endGmtSecs * 1000));

    	writer.endObject();
    }

    public static void writeWebuiDebugRareSleepRequest(JsonWriter writer, long randomSeed, long startGmtSecs, long endGmtSecs) throws IOException {
    	writer.beginObject();

    	// Every date argument is null, so the header gets no day keys and no initiatingDeviceId.
    	// startDayYYYYMMDD and endDayYYYYMMDD are written once, below.
    	startWebuiRequest(writer, null, null, null, null, null, null, "update", "debugraresleeps");
    	
    	writer.name("randomSeed");
    	writer.value(randomSeed);
    	writer.name("extraRecordings");
    	writer.value(0L);
    	writer.name("deleteOldData");
    	writer.value(false);
    	writer.name("startDayYYYYMMDD");
    	writer.value(String.format("%1$tY%1$tm%1$td", startGmtSecs * 1000));
    	writer.name("endDayYYYYMMDD");
    	writer.value(String.format("%1$tY%1$tm%1$td", endGmtSecs * 1000));

    	writer.endObject();
    }

    public static void writeWebuiSleepSummaryRequest(JsonWriter writer, long startGmtSecs, long endGmtSecs, long lastModifiedGmtSecs, Integer limit, String pageToken) throws IOException {
    	writer.beginObject();

    	// Dates are left out of the header, so the only day fields are the per-period ones written
    	// by the loop below.
    	startWebuiRequest(writer, null, null, null, null, limit, pageToken, "fetch", "activities");

    	writer.name("returnEmptySummaryFlag");
    	writer.value(false);
    	// Produces keys such as "includeSleepsDailySummary" and "sleepsWeeklyStartDayYYYYMMDD" for
    	// each period.
    	for (String period : new String[] {"Daily", "Weekly", "Monthly"}) {
	    	writer.name("includeSleeps" + period + "Summary");
	    	writer.value(true);
	    	writer.name("sleeps" + period + "StartDayYYYYMMDD");
	    	writer.value(String.format("%1$tY%1$tm%1$td", startGmtSecs * 1000));
	    	writer.name("sleeps" + period + "EndDayYYYYMMDD");
	    	writer.value(String.format("%1$tY%1$tm%1$td", endGmtSecs * 1000));
    	}
        // Written here because the header's lastModified argument was null, so the key appears
        // once.
        writer.name("modAfterGmtSecs");
        writer.value(lastModifiedGmtSecs);

    	writer.endObject();
    }

    /**
     * No version or device header is written. endGmtSecs is sent only for the recoverSleep event
     * type and is ignored otherwise.
     */
    public static void writeWebuiUploadEventRequest(JsonWriter writer, long startGmtSecs, long endGmtSecs, String eventType, String eventDetail) throws IOException {
    	writer.beginObject();
    	writer.name("timeGmtSecs");
    	writer.value(startGmtSecs);
    	
    	// Calling equals on the literal also handles a null eventType, which simply skips the end
    	// time.
    	if ("recoverSleep".equals(eventType)) {
        	writer.name("endTimeGmtSecs");
        	writer.value(endGmtSecs);
    	}
    	writer.name("eventType");
    	writer.value(eventType);
    	
    	if (eventDetail != null) {
    		writer.name("eventDetail");
    		writer.value(eventDetail);
    	}
    	writer.endObject();
    }

    /**
     * pageSize is boxed into the limit argument, so resultLimitSize is always written. Paging goes
     * by row offset through startRow, and no pagination token is sent.
     */
    public static void writeWebuiLeaderboardRequest(JsonWriter writer, long deviceId, long startGmtSecs, long lastModifiedGmtSecs,
    		long endGmtSecs, boolean includeIndividuals, boolean includeTeams, int pageSize, int pageOffset, boolean includeUserOrTeam, boolean includeTeamMembers, long teamId) throws IOException {
    	writer.beginObject();

    	startWebuiRequest(writer, deviceId, startGmtSecs, lastModifiedGmtSecs, endGmtSecs, pageSize, null, "fetch", "leaderboard");

    	writer.name("includeIndividuals")
    		.value(includeIndividuals);
    	writer.name("includeTeams")
    		.value(includeTeams);
    	writer.name("startRow")
			.value(pageOffset);
        writer.name("includeUserOrTeam")
        	.value(includeUserOrTeam);
        writer.name("includeTeamMembers")
        	.value(includeTeamMembers);
        writer.name("includeTeamId")
        	.value(teamId);

    	writer.endObject();
    }

    /**
     * Writes version directly instead of through startRequest, so no device ID accompanies account
     * requests.
     */
    public static void writeUserCreateRequest(JsonWriter writer, String username, String password, boolean allowNameChange) throws IOException {
        writer.beginObject();
        
        writer.name("version");
        writer.value(VERSION);
        writer.name("userName");
        writer.value(username);
        writer.name("password");
        writer.value(password);
        writer.name("changeToNamed");
        writer.value(allowNameChange);
        
        writer.endObject();
    }

    public static void writeUserUpdateRequest(JsonWriter writer, String oldUserName, String newUserName, boolean allowNameChange) throws IOException {
        writer.beginObject();
        
        writer.name("version");
        writer.value(VERSION);
        writer.name("userName");
        writer.value(newUserName);
        writer.name("oldUserName");
        writer.value(oldUserName);
        writer.name("changeToNamed");
        writer.value(allowNameChange);
        
        writer.endObject();
    }

	/**
	 * isUserImage selects the avatar category; otherwise the category is team. A JSONException is
	 * printed and makes the method return null instead of a string.
	 */
	public static String getUploadImageJSON(long macId, long userId, boolean isUserImage){
		JSONObject imageDataJSON = new JSONObject();
		try {
			imageDataJSON.put("version", VERSION);
			imageDataJSON.put("initiatingDeviceId", macId);
			imageDataJSON.put("command", "update");
			imageDataJSON.put("dataClass", "image");
			if(isUserImage)
				imageDataJSON.put("imageCategory", "avatar");
			else
				imageDataJSON.put("imageCategory", "team");
			imageDataJSON.put("imageType", "JPEG"); 
			imageDataJSON.put("imageKey", userId); /* Set the userID or the teamID */
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return imageDataJSON.toString();
	}
	
	/**
	 * Sends updateFlag true with the team's ID, leader and new name together in one update.
	 */
	public static void writeTeamNameUpdateRequest(JsonWriter writer, long deviceId, long teamId, String teamName, long teamLeaderId) throws IOException {
        writer.beginObject();
        startRequest(writer, deviceId);
        writer.name("command");
        writer.value("update");
        writer.name("dataClass");
        writer.value("team");
        writer.name("updateFlag");
        writer.value(true);
        writer.name("teamId");
        writer.value(teamId);
        writer.name("teamLeaderId");
        writer.value(teamLeaderId);
        writer.name("teamName");
        writer.value(teamName);
        
        writer.endObject();
    }

	/**
	 * Same team update shape as writeTeamNameUpdateRequest, with userId sent as the new
	 * teamLeaderId.
	 */
	public static void writeTeamLeaderUpdateRequest(JsonWriter writer, long deviceId, long teamId, long userId) throws IOException {
        writer.beginObject();
        startRequest(writer, deviceId);
        writer.name("command");
        writer.value("update");
        writer.name("dataClass");
        writer.value("team");
        writer.name("updateFlag");
        writer.value(true);
        writer.name("teamId");
        writer.value(teamId);
        writer.name("teamLeaderId");
        writer.value(userId);
        writer.name("teamName");
        writer.value("");
        writer.endObject();
    }

	// Ask Actrack for the opt-in URL parameters
	public static void writeFetchOptInParamsRequest(JsonWriter writer) throws IOException {
        // Only version and the routing keys are sent; there is no device ID.
        writer.beginObject();
        
        writer.name("version");
        writer.value(VERSION);
        writer.name("command");
        writer.value("fetch");
        writer.name("dataClass");
        writer.value("urlparams");
        writer.name("dataSubClass");
        writer.value("optin");
        writer.endObject();
    }

    /**
     * scopes is split on commas without trimming, so "read,write" gives ["read","write"] and
     * "read, write" keeps the space in " write". A null scopes throws NullPointerException at
     * split.
     */
    public static void writeOAuth2TokenRequest(JsonWriter writer, String clientId, String clientSecret, String scopes) throws IOException {
        writer.beginObject();

        writer.name("clientId");
        writer.value(clientId);
        writer.name("scopes");
        writer.beginArray();
        for (String s : scopes.split(",")) {
        	writer.value(s);
        }
        writer.endArray();
        writer.name("secret");
        writer.value(clientSecret);

        writer.endObject();
    }
}
