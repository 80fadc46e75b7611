/*
 * Base class for tip sets loaded from a properties file, where each tip id carries optional
 * Gender, AgeRange and Trigger values. getItemCandidates keeps the ids that match the user's
 * profile and the subclass's current trigger, then shuffles them. Properties load from the
 * installed asset in UTF-8 or from a cache file. The last viewed tip and its time are kept in
 * preferences keyed by the subclass prefix.
 */
package com.telnonex.coach.tips;

import com.telnonex.batman.BATUtilityBelt;
import com.telnonex.coach.FPCoach;
import com.telnonex.coach.FPUserProfile;
import com.telnonex.support.Logger;
import com.telnonex.support.SystemAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

public abstract class FPTips extends FPCoach {

	public enum Gender { men, women, both };
	public enum Trigger { deepsleepratio, highbmi, durationshort, poor, timetosleep, durationlong, awake, general };
	
	public static final String GENDER_STR = "Gender";
	public static final String TRIGGER_STR = "Trigger";
	public static final String AGE_RANGE_STR = "AgeRange";
	public static final String TYPE_STR = "Type";
	public static final String CATEGORY_STR = "Category";
	public static final String LINK_STR = "Link";
	
	private static final Logger log = Logger.getLogger(FPCoach.class);

	/**
	 * Appended to getPrefix() to form the preference keys.
	 */
	private final String VIEWED_TIME = "_VIEWED_TIME";
	private final String FIELD ="_FIELD"; 

	private final String tipsFilename;
	
	protected abstract String getPrefix();
	protected abstract Trigger getTrigger();
	
	public FPTips(String tipsFilename) {
		super();
		this.tipsFilename = tipsFilename;
	}
	
	/**
	 * The range is "low-high" and inclusive, defaulting to 0-1000; a malformed range logs an error
	 * and excludes the tip.
	 */
	private boolean isInAgeRange(String id, int age){
		boolean inRange = true;
		String ageRange = getValue(id,AGE_RANGE_STR,"0-1000");
		try{
			String[] parts = ageRange.split("\\-");
			int age0 = Integer.parseInt(parts[0]);
			int age1 = Integer.parseInt(parts[1]);
			if(age < age0 || age > age1) {
				inRange = false;
			}
		}catch(Exception e) {
			log.error("Failed to parse age range property '%s' for id '%s'",ageRange,id);
			inRange = false;
		}
		return inRange;
	}
	
	/**
	 * Accepts men, women or both (the default); any other value throws in valueOf and excludes the
	 * tip.
	 */
	private boolean isGenderMatching(String id, boolean isFemale){
		boolean matches = true;
		String gender = getValue(id,GENDER_STR,"both");
		try{
			switch(Gender.valueOf(gender)) {
			case both:
				break;
			case men:
				matches = !isFemale;
				break;
			case women:
				matches = isFemale;
				break;
			default:
				log.error("Unhandled case '%s'", gender);	
				matches = false;
			}
		}catch (Exception e){
			log.error("Failed to parse gender from property '"+gender+"' for id '"+id+"'");
			matches = false;
		}
		return matches;
	}
	
	public final String getPropertiesFileName() {	return tipsFilename; }
	
	@Override
	public Collection<String> getItemCandidates() {
		java.util.List<String> tips = new ArrayList<String>();
		
		FPUserProfile profile = getUserProfile();
		int ageYears = profile.getAgeInYearsFromNow();
		boolean isFemale = profile.isFemale;
		
		log.debug("User is " + ageYears + " years old and is " + (isFemale?"female":"male"));
		
		for(String id:getItemIds()){
			try{
				// A blank trigger counts as general, and general tips pass for every current
				// trigger. An unknown trigger name throws in valueOf, and that tip is skipped.
				if(isInAgeRange(id,ageYears) && isGenderMatching(id,isFemale)){
					String trig = getValue(id,TRIGGER_STR,"general");
					if(trig == null || trig.isEmpty()) {
						trig = "general";
					}
					if(getTrigger() == Trigger.valueOf(trig) || trig.equals("general")){
						tips.add(id);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.error("Error %s",e);
			}
		}
		BATUtilityBelt.shuffle(tips);
		return tips;
	}

	@Override
	protected Properties loadInstalledProperties() throws Exception {
		Properties p = new Properties();
		InputStream in = SystemAccess.openAssetsFile(getPropertiesFileName());
		// Installed assets are read as UTF-8, while the cache is read and written with the
		// Properties stream methods, which escape characters outside ISO-8859-1.
		try{p.load(new InputStreamReader(in, "UTF-8"));}finally{in.close();}
		return p;
	}

	@Override
	protected Properties loadCachedProperties() throws Exception {
		Properties p = new Properties();
		File cacheFile = new File(SystemAccess.getCacheDir(),getPropertiesFileName());
		if(cacheFile.exists()){
			InputStream in = new FileInputStream(cacheFile);
			// A cache file that fails to parse is deleted, and an empty Properties object is
			// returned.
			try{p.load(in);}
			catch(Exception e){cacheFile.delete();}
			finally{in.close();}
		}
		return p;
	}
	@Override
	protected void savePropertiesToCache(Properties props) throws IOException{
		File cacheFile = new File(SystemAccess.getCacheDir(),getPropertiesFileName());
		OutputStream out = new FileOutputStream(cacheFile);
		try{props.store(out, "");}finally{out.close();}
	}
	
	@Override
	protected void setMostRecentViewedItem(String text, Date date){
		// Records the current clock time rather than the date argument.
		SystemAccess.setPreference(getPrefix()+VIEWED_TIME,System.currentTimeMillis());
		SystemAccess.setPreference(getPrefix()+FIELD,text);
	}
	
	@Override
	protected String getLastViewedItem(){
		return (String)SystemAccess.getPreference(getPrefix()+FIELD,"");
	}
	
	@Override
	protected Date getLastViewedItemDate(){
		return new Date((Long)SystemAccess.getPreference(getPrefix()+VIEWED_TIME,0L));
	}
	@Override
	protected void clearLastViewedItem(){
		// Only the time is reset, to 0, so the stored text remains and getLastViewedItemDate
		// returns epoch zero.
		SystemAccess.setPreference(getPrefix()+VIEWED_TIME,0L);
	}
}
