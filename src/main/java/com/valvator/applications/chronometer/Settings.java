/*
 * Keeps the app's user settings in the default SharedPreferences, behind static getters and
 * setters that each read or write one key. init must run first: it stores the preferences handle
 * that every other method uses, sets metric units from the locale once, and renames legacy theme
 * names. Most setters write with commit, so the value is on disk when they return. A few groups of
 * keys work together: the stored theme name is resolved to a style resource, the once-per-day sync
 * counter and review flag, and a pending toast name that is checked against a bit set of toasts
 * already shown. reset wipes everything and then puts back the few values it keeps.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

import org.joda.time.LocalDate;

public final class Settings
{
    /**
     * Key for the theme name; applyTheme resolves this name to a style resource.
     */
    private final static String PREF_THEME_STRING = "PREF_THEME";

    private final static String PREF_BMR_ENABLED_BOOL = "PREF_BMR_ENABLED";
    private final static String PREF_BUG_ME_NOT = "PREF_BUG_ME_NOT";
    private final static String PREF_CWT_SHOWN_INT = "PREF_CWT_SHOWN";
    private final static String PREF_CWT_TO_SHOW_STRING = "PREF_CWT_TOSHOW";
    private final static String PREF_FAKE_TIMEZONE_ID = "PREF_FAKE_TIMEZONE_ID";
    private final static String PREF_HOME_VIEW_CYCLE_ENABLED = "PREF_HOME_VIEW_CYCLE_ENABLED";
    private final static String PREF_LAST_ACTIVATION_RECORD_SEND_TIME = "PREF_LAST_ACTIVATION_RECORD_SEND_TIME";
    /** Last server sync time */
    private final static String PREF_LAST_SERVER_SYNC_TIME = "PREF_SERVER_SYNC_TIME";
    private final static String PREF_LAST_UNIQUE_DAY_SYNC_TIME = "PREF_LAST_UNIQUE_DAY_SYNC_TIME";
    private final static String PREF_LAST_EXPORTABLE_TIME = "PREF_EXPORTABLE_TIME";
    private final static String PREF_LAST_BUILD_FLAVOR = "PREF_LAST_BUILD_FLAVOR";
    private final static String PREF_LAST_KNOWN_INITIATING_DEVICE_ID = "PREF_LAST_KNOWN_INITIATING_DEVICE_ID";
    private final static String PREF_METRIC_DISTANCE = "PREF_METRIC_DISTANCE";
    private final static String PREF_METRIC_HEIGHT = "PREF_METRIC_HEIGHT";
    private final static String PREF_METRIC_INITIALIZED = "PREF_METRIC_INITIALIZED";
    private final static String PREF_METRIC_WEIGHT = "PREF_METRIC_WEIGHT";
    private final static String PREF_NEED_UPLOAD_BEFORE_DOWNLOAD = "PREF_NEED_UPLOAD_BEFORE_DOWNLOAD";
    private final static String PREF_NOTIFICATION = "PREF_NOTIFICATION";
    private final static String PREF_PORTRAIT_URI_STRING = "PREF_PORTRAIT_URI";
    private final static String PREF_PROGRESS_RING_DELAY_INT = "PREF_PROGRESS_RING_DELAY_INT";
    private final static String PREF_PROGRESS_RING_DURATION_INT = "PREF_PROGRESS_RING_DURATION_INT";
    private final static String PREF_SHOW_SLEEP_TIP_BOOL = "PREF_SHOW_SLEEP_TIP";
    private final static String PREF_SLEEP_AUTO_STOP_BOOL = "PREF_SLEEP_AUTO_STOP";
    private final static String PREF_SLEEP_SITE_MIGRATED_BOOL = "PREF_SLEEP_SITE_MIGRATED";
    private final static String PREF_SYNC_DAYS_INT = "PREF_SYNC_DAYS";
    private final static String PREF_TWITTER_ACCESS_TOKEN_SECRET_STRING = "PREF_TWITTER_ACCESS_SECRET_TOKEN";
    private final static String PREF_TWITTER_ACCESS_TOKEN_STRING = "PREF_TWITTER_ACCESS_TOKEN";
    private final static String PREF_TIMEZONE_SORT_BY_NAME = "PREF_TIMEZONE_SORT_BY_NAME";
    private final static String PREF_UNIQUE_DAY_SYNC_COUNT = "PREF_UNIQUE_DAY_SYNC_COUNT";
    private final static String PREF_USER_RECEIVE_EMAILS_BOOL = "PREF_USER_RECEIVE_EMAILS";
    private final static String PREF_USER_RECEIVE_EMAILS_BRAND_BOOL = "PREF_USER_RECEIVE_EMAILS_BRAND";
    private final static String PREF_USER_ALERT_IDLE_TIME_INT = "PREF_USER_ALERT_IDLE_TIME";
    private final static String PREF_USER_NAME_FIRST_STRING = "PREF_USER_NAME_FIRST";
    private final static String PREF_USER_NAME_LAST_STRING = "PREF_USER_NAME_LAST";
    private final static String PREF_USER_EMAIL_STRING = "PREF_USER_EMAIL";
    private final static String PREF_USER_PASSWORD_STRING = "PREF_USER_PASSWORD";
    private final static String PREF_USE_DEBUG_THEME_PICKER = "PREF_USE_DEBUG_THEME_PICKER";
    private final static String PREF_ALWAYS_SHOW_THEME_PICKER = "PREF_ALWAYS_SHOW_THEME_PICKER";
    private final static String PREF_WIZARD = "PREF_WIZARD";
    private final static String PREF_ASKED_FOR_REVIEW = "PREF_ASKED_FOR_REVIEW";
    private final static String PREF_ACCOUNT_TYPE_STR = "PREF_ACCOUNT_TYPE";

    private static Context context;

    /**
     * Set only by init. Every other method reads it, so calling any of them before init throws a
     * NullPointerException.
     */
    private static SharedPreferences prefs;

    /**
     * Order matters: prefs must be assigned before initMetric and migrateOldThemes, because both
     * read and write through it.
     */
    public static void init( final Context c )
    {
        context = c;
        prefs = PreferenceManager.getDefaultSharedPreferences( c );
        initMetric( );
        migrateOldThemes();
    }

    /**
     * Returns true when the name differs from the stored one. Nothing stored reads as "", so the
     * first call with a non-empty name returns true.
     */
    public static boolean setTheme( final String themeName )
    {
        String old = prefs.getString( PREF_THEME_STRING, "" );
        prefs.edit( ).putString( PREF_THEME_STRING, themeName ).commit( );
        Log.d( "themeName", themeName );

        return ! themeName.equals( old );
    }

    /**
     * Returns "unset" when no theme has been stored, not the "" that setTheme and migrateOldThemes
     * compare against.
     */
    public static String getTheme( )
    {
        return prefs.getString( PREF_THEME_STRING, "unset" );
    }

    /**
     * Reads the stored name, or the default_theme string if none is stored, and finds the static
     * int field of that name in R.style by reflection. That int is the style id passed to
     * setTheme. With no such field, or any other failure, themeToUse keeps R.style.Base.
     */
    public static void applyTheme( final Activity activity )
    {
        int themeToUse = R.style.Base;
        String name=null;

        try
        {
            Class styles = R.style.class;

            // getString throws ClassCastException if a value of another type is stored under this
            // key. The first catch handles that case without logging.
            name = prefs.getString( PREF_THEME_STRING, activity.getString( R.string.default_theme ) );

            // returns the style id if found, else it throws exceptions
            themeToUse = styles.getField( name ).getInt(null);
        }
        catch (ClassCastException e) {
            // the stored theme has another type; keep the Base theme
        }
        catch( Exception e )
        {
            Log.e( "BKC DEBUG", "Could not find theme \"" + name
                    + "\", falling back to Base theme" );
        }

        // Runs on every path, so the activity always gets a theme, Base at worst.
        activity.setTheme( themeToUse );

    }

    /**
     * Renames old stored theme names to current ones; for example "Base_light_fc" becomes "FC".
     * Names that match no branch, including the current ones, are left as they are, so running
     * this on every init changes nothing after the first time.
     */
    private static void migrateOldThemes()
    {
        String name = prefs.getString( PREF_THEME_STRING, "" );

        if( name.equals( "Base_fc")
            || name.equals( "Base_light_fc")){
           setTheme("FC");
        } else if( name.equals( "Base_alpina")
                || name.equals( "Base_light_alpina")){
            setTheme("Alpina");
        } else if( name.equals( "Base_ferragamo")
                || name.equals( "Base_light_ferragamo")){
            setTheme("Ferragamo");
        } else if( name.equals( "Base_herbelin")
                || name.equals( "Base_light_herbelin")){
            setTheme("Herbelin");
        } else if( name.equals( "Base_mondaine")
                || name.equals( "Base_light_mondaine")){
            setTheme("Mondaine");
        } else if( name.equals( "Base_dark_gradient_movado")){
            setTheme("Movado");
        } else if( name.equals( "Base")
                || name.equals( "Base_initial")
                || name.equals( "Base_light")) {
            setTheme("Light");
        } else if( name.equals( "Base_dark")
                || name.equals( "Base_dark_gradient")) {
            setTheme("Dark");
        }
    }

    /**
     * The metric getters default to true, but initMetric has normally written all three keys by
     * the time they are read.
     */
    public static boolean isMetricHeight()
    {
        return prefs.getBoolean( PREF_METRIC_HEIGHT, true );
    }

    public static void setMetricHeight( final boolean value )
    {
        prefs.edit( ).putBoolean( PREF_METRIC_HEIGHT, value ).commit( );
    }

    public static boolean isMetricWeight()
    {
        return prefs.getBoolean( PREF_METRIC_WEIGHT, true );
    }

    public static void setMetricWeight( final boolean value )
    {
        prefs.edit( ).putBoolean( PREF_METRIC_WEIGHT, value ).commit( );
    }

    public static boolean isMetricDistance()
    {
        return prefs.getBoolean( PREF_METRIC_DISTANCE, true );
    }

    public static void setMetricDistance( final boolean value )
    {
        prefs.edit( ).putBoolean( PREF_METRIC_DISTANCE, value ).commit( );
    }

    public static boolean isNotification()
    {
        return prefs.getBoolean( PREF_NOTIFICATION, true );
    }

    public static void setNotification( final boolean value )
    {
        prefs.edit( ).putBoolean( PREF_NOTIFICATION, value ).commit( );
    }

    public static boolean isWizardDone()
    {
        return prefs.getBoolean( PREF_WIZARD, false );
    }

    public static void setWizardDone()
    {
        prefs.edit( ).putBoolean( PREF_WIZARD, true ).commit( );
    }

    /**
     * Removes the key rather than writing false; isWizardDone then falls back to its default of
     * false.
     */
    public static void debug_clearWizardDone()
    {
        prefs.edit( ).remove( PREF_WIZARD ).commit( );
    }

    /**
     * Runs only while PREF_METRIC_INITIALIZED is unset. For example, with default locale en_US the
     * country is "US", so height, weight and distance become non-metric. A locale such as de_DE
     * makes all three metric. Because the flag is written in the same commit, later calls do
     * nothing until reset clears it.
     */
    private static void initMetric( )
    {
        if( !prefs.getBoolean( PREF_METRIC_INITIALIZED, false ) )
        {
            if( Locale.getDefault( ).getCountry( ).equals( Locale.US.getCountry( ) ) )
            {
                prefs.edit( )
                        .putBoolean( PREF_METRIC_HEIGHT, false )
                        .putBoolean( PREF_METRIC_WEIGHT, false )
                        .putBoolean( PREF_METRIC_DISTANCE, false )
                        .putBoolean( PREF_METRIC_INITIALIZED, true )
                        .commit( );
            }
            else
            {
                prefs.edit( )
                        .putBoolean( PREF_METRIC_HEIGHT, true )
                        .putBoolean( PREF_METRIC_WEIGHT, true )
                        .putBoolean( PREF_METRIC_DISTANCE, true )
                        .putBoolean( PREF_METRIC_INITIALIZED, true )
                        .commit( );
            }
        }
    }

    /**
     * image must not be null, because toString is called on it before the write.
     */
    public static void setPortraitUri( final Uri image )
    {
        prefs.edit( ).putString( PREF_PORTRAIT_URI_STRING, image.toString( ) ).commit( );
    }

    /**
     * Returns null when no portrait has been stored, instead of parsing an empty string.
     */
    public static Uri getPortraitUri( )
    {
        final String uri = prefs.getString( PREF_PORTRAIT_URI_STRING, null );
        return uri==null ? null : Uri.parse( uri );
    }

    /**
     * Writes both names in one commit, so the first and last name are never left half-updated.
     */
    public static void setUserName( final String first, final String last )
    {
        prefs.edit( )
            .putString( PREF_USER_NAME_FIRST_STRING, first )
            .putString( PREF_USER_NAME_LAST_STRING, last )
            .commit();
    }

    public static void setUserEmail( final String email )
    {
        prefs.edit( )
                .putString( PREF_USER_EMAIL_STRING, email )
                .commit();
    }

    public static void setUserPassword( final String passWord )
    {
        prefs.edit( )
                .putString( PREF_USER_PASSWORD_STRING, passWord )
                .commit();
    }

    public static String getUserNameFirst()
    {
        return prefs.getString( PREF_USER_NAME_FIRST_STRING, "" );
    }

    public static String getUserNameLast()
    {
        return prefs.getString( PREF_USER_NAME_LAST_STRING, "" );
    }

    public static String getUserEmail()
    {
        return prefs.getString( PREF_USER_EMAIL_STRING, "" );
    }

    public static String getUserPassword()
    {
        return prefs.getString( PREF_USER_PASSWORD_STRING, "" );
    }

    public static boolean isUserReceiveEmails()
    {
        return prefs.getBoolean( PREF_USER_RECEIVE_EMAILS_BOOL, false );
    }

    public static boolean isUserReceiveEmails_Brand()
    {
        return prefs.getBoolean( PREF_USER_RECEIVE_EMAILS_BRAND_BOOL, false );
    }

    public static void setUserReceiveEmails( final boolean enabled )
    {
        prefs.edit( ).putBoolean( PREF_USER_RECEIVE_EMAILS_BOOL, enabled ).commit( );
    }

    public static void setUserReceiveEmails_Brand( final boolean enabled )
    {
        prefs.edit( ).putBoolean( PREF_USER_RECEIVE_EMAILS_BRAND_BOOL, enabled ).commit( );
    }

    /**
     * Overloaded: the no-argument form reads the flag and the boolean form writes it.
     * lastKnownInitiatingDeviceId and the theme-picker flags use the same pattern.
     */
    public static boolean needUploadBeforeDownload( )
    {
        return prefs.getBoolean( PREF_NEED_UPLOAD_BEFORE_DOWNLOAD, false );
    }

    public static void needUploadBeforeDownload( final boolean value )
    {
        prefs.edit( ).putBoolean( PREF_NEED_UPLOAD_BEFORE_DOWNLOAD, value ).commit( );
    }

    /**
     * 0 means no sync has been recorded.
     */
    public static long getLastServerSyncTime()
    {
        return prefs.getLong( PREF_LAST_SERVER_SYNC_TIME, 0 );
    }

    public static void setLastServerSyncTime( final long timeMs )
    {
        prefs.edit( ).putLong( PREF_LAST_SERVER_SYNC_TIME, timeMs ).commit( );
    }

    public static long getLastExportableTime( )
    {
        return prefs.getLong( PREF_LAST_EXPORTABLE_TIME, 0 );
    }

    public static void setLastExportableTime( final long timeMs )
    {
        prefs.edit( ).putLong( PREF_LAST_EXPORTABLE_TIME, timeMs ).commit( );
    }

    /**
     * Defaults to 60 when unset. The setter's parameter is in minutes.
     */
    public static int getAlertIdleTime( )
    {
        return prefs.getInt( PREF_USER_ALERT_IDLE_TIME_INT, 60 );
    }

    public static void setAlertIdleTime( final int mins )
    {
        prefs.edit( ).putInt( PREF_USER_ALERT_IDLE_TIME_INT, mins ).commit( );
    }

    public static String getTwitterAccessToken( )
    {
        return prefs.getString( PREF_TWITTER_ACCESS_TOKEN_STRING, null );
    }

    public static String getTwitterAccessTokenSecret( )
    {
        return prefs.getString( PREF_TWITTER_ACCESS_TOKEN_SECRET_STRING, null );
    }

    public static void setTwitterAccessToken( final String accessToken,
            final String accessTokenSecret )
    {
        prefs.edit( )
                .putString( PREF_TWITTER_ACCESS_TOKEN_STRING, accessToken )
                .putString( PREF_TWITTER_ACCESS_TOKEN_SECRET_STRING, accessTokenSecret ).commit( );
    }

    /**
     * Defaults to 60 days when unset.
     */
    public static int getSyncDays( )
    {
        return prefs.getInt( PREF_SYNC_DAYS_INT, /* default_days */60 );
    }

    public static void setSyncDays( final int days )
    {
        prefs.edit( ).putInt( PREF_SYNC_DAYS_INT, days ).commit( );
    }

    public static boolean getSleepAutoStop( )
    {
        return prefs.getBoolean( PREF_SLEEP_AUTO_STOP_BOOL, false );
    }

    public static void setSleepAutoStop( final boolean auto )
    {
        prefs.edit( ).putBoolean( PREF_SLEEP_AUTO_STOP_BOOL, auto ).commit( );
    }

    /**
     * Counts distinct local calendar days that had a sync, not the number of syncs. For example,
     * calls at 09:00 and at 18:00 on the same day add one to the count, and a call the next day
     * adds one more.
     */
    public static void haveSyncedToday( )
    {
        final LocalDate today = new LocalDate( );
        final long lastUniqueSyncDayUtcTime = prefs.getLong( PREF_LAST_UNIQUE_DAY_SYNC_TIME, 0 );
        // With nothing stored the value is 0, which is a 1970 date. It never equals today, so the
        // first call always counts.
        final LocalDate previous = new LocalDate( lastUniqueSyncDayUtcTime );

        // The full current time is stored, not the start of the day. Only its local date is
        // compared on later calls.
        if( !today.equals( previous ) )
        {
            final SharedPreferences.Editor editor = prefs.edit( );
            editor.putLong( PREF_LAST_UNIQUE_DAY_SYNC_TIME, System.currentTimeMillis( ) );
            editor.putInt( PREF_UNIQUE_DAY_SYNC_COUNT,
                    prefs.getInt( PREF_UNIQUE_DAY_SYNC_COUNT, 0 ) + 1 );
            editor.commit( );
        }
    }

    /**
     * Read count written by haveSyncedToday. forceTriggerReview can also set it to 999.
     */
    public static int uniqueSyncDays( )
    {
        return prefs.getInt( PREF_UNIQUE_DAY_SYNC_COUNT, 0 );
    }

    public static long getLastActivationRecordSendTime( )
    {
        return prefs.getLong( PREF_LAST_ACTIVATION_RECORD_SEND_TIME, 0 );
    }

    public static void setLastActivationRecordSendTime( )
    {
        prefs.edit( ).
                putLong( PREF_LAST_ACTIVATION_RECORD_SEND_TIME, System.currentTimeMillis( ) ).
                commit( );
    }

    /**
     * Writes 0, the same value the getter returns when nothing is stored.
     */
    public static void clearLastActivationRecordSendTime( )
    {
        prefs.edit( ).
                putLong( PREF_LAST_ACTIVATION_RECORD_SEND_TIME, 0 ).
                commit( );
    }

    public static void lastKnownInitiatingDeviceId( final long id )
    {
        prefs.edit( ).putLong( PREF_LAST_KNOWN_INITIATING_DEVICE_ID, id ).commit( );
    }

    /**
     * Returns -1 when no id has been stored.
     */
    public static long lastKnownInitiatingDeviceId( )
    {
        return prefs.getLong( PREF_LAST_KNOWN_INITIATING_DEVICE_ID, -1 );
    }

    /**
     * Record the flavor of this build, return true if it has changed
     * since the previous run
     */
    public static boolean newFlavor( final boolean newFlavor )
    {
        // The default is false, so the first run with newFlavor true returns true, and the first
        // run with false returns false.
        final boolean oldFlavor = prefs.getBoolean( PREF_LAST_BUILD_FLAVOR, false );

        prefs.edit( ).putBoolean( PREF_LAST_BUILD_FLAVOR, newFlavor ).commit( );

        return oldFlavor != newFlavor;
    }

    public static void setAskedForReview( )
    {
        prefs.edit( ).putBoolean( PREF_ASKED_FOR_REVIEW, true ).commit( );
    }

    public static boolean getAskedForReview( )
    {
        return prefs.getBoolean( PREF_ASKED_FOR_REVIEW, false );
    }

    /**
     * Clears the asked-for-review flag and sets the unique-sync-day count to 999, so both read as
     * that state until the next real change.
     */
    public static void forceTriggerReview()
    {
        prefs.edit( )
                .putBoolean( PREF_ASKED_FOR_REVIEW, false )
                .putInt( PREF_UNIQUE_DAY_SYNC_COUNT, 999 )
                .commit( );
    }

    public static void progressRingDelay( final int delay )
    {
        prefs.edit( ).putInt( PREF_PROGRESS_RING_DELAY_INT, delay ).commit( );
    }

    public static int progressRingDelay( )
    {
        return 500;
    }

    public static void progressRingDuration( final int duration )
    {
        prefs.edit( ).putInt( PREF_PROGRESS_RING_DURATION_INT, duration ).commit( );
    }

    public static int progressRingDuration( )
    {
        return 3000;
    }

    //---------THE FOLLOWING IS FOR CONNECT WATCH TOAST MGMT--------------

    public enum ConnectWatchToast {
        // notice order can NOT be modified ever! ordinals are stored as bit flags
        CWT_GOALS,
        /**
         * Each constant's ordinal is a bit position in the stored int. For example, CWT_SLEEP_MODE
         * is ordinal 3, so its mask is 8.
         */
        CWT_SMART_ALARM,
        CWT_ACTIVE_ALERT,
        CWT_SLEEP_MODE,
        CWT_SLEEP_MODE_AUTO_STOP,
        CWT_RESET_CALIBRATION,
        CWT_WORLD_TIMER
    };

    //returns true if CWT has been shown previously
    private static boolean isShown(ConnectWatchToast cwt) {
        int flag = prefs.getInt( PREF_CWT_SHOWN_INT, 0);
        // Shift binds tighter than &, so this is (1 << ordinal) & flag. It is non-zero only when
        // that toast's bit is set.
        return ( 1 << cwt.ordinal() & flag) != 0;
    }

    private static void setShown(ConnectWatchToast cwt) {
        int flag = prefs.getInt( PREF_CWT_SHOWN_INT, 0);
        // Read-modify-write: bits set earlier are kept and only this toast's bit is added.
        flag |= 1 << cwt.ordinal();
        prefs.edit( ).putInt( PREF_CWT_SHOWN_INT, flag ).commit( );
    }

    /**
     * Stores the toast as the single pending one, by name, unless its bit is already set. A later
     * call overwrites a pending toast that has not been shown yet.
     */
    public static void setShowToast(ConnectWatchToast cwt) {
        if (!isShown(cwt)) {
            prefs.edit( ).putString( PREF_CWT_TO_SHOW_STRING, cwt.name() ).commit( );
        }
    }

    public static void clearCWT() {
        prefs.edit( ).remove(PREF_CWT_TO_SHOW_STRING).commit();
    }

    /**
     * Takes the pending toast: it clears the name, sets the toast's shown bit, and returns true,
     * so each toast is reported at most once. With no pending name it returns false.
     */
    public static boolean shouldShowCWT() {
        boolean shown = false;
        try {
            String cwtName = prefs.getString(PREF_CWT_TO_SHOW_STRING, null);
            if (cwtName != null) {
                // valueOf throws IllegalArgumentException for a name that matches no constant. The
                // catch then removes the stored name and the method returns false.
                ConnectWatchToast cwt = ConnectWatchToast.valueOf(cwtName);
                clearCWT();
                setShown(cwt);
                shown = true;
            }
        } catch (Exception e) {
            // unknown toast name, discard it
            prefs.edit( ).remove(PREF_CWT_TO_SHOW_STRING).commit();
        }
        return shown;
    }

    /**
     * Clears all preferences while keeping a few of them intact:
     *
     * PREF_ASKED_FOR_REVIEW
     * PREF_BUG_ME_NOT
     *
     * PREF_LAST_BUILD_FLAVOR is reset to false.
     */
    public static void reset( )
    {
        // These values are read before clear, because clear erases them.
        final boolean bugMeNot = bugMeNot();
        final boolean askedForReview = getAskedForReview( );

        // Also clears PREF_METRIC_INITIALIZED, so the next call sets metric units from the locale
        // again.
        prefs.edit( ).clear( ).commit( );
        initMetric( ); // refresh preferences
        // Stores false as the build flavor, so on the next newFlavor(true) call it reads as
        // changed.
        newFlavor( false );
        if( bugMeNot ) { bugMeNot(true); } // restore setting
        if( askedForReview ) { setAskedForReview( ); } // restore setting
    }

    /**
     * Removes the shown bits and the pending name, so every toast can be offered again.
     */
    public static void resetSyncToast( )
    {
        prefs.edit( )
                .remove( PREF_CWT_SHOWN_INT )
                .remove( PREF_CWT_TO_SHOW_STRING )
                .commit( );
    }

    //-------------THE ABOVE IS FOR CONNECT WATCH TOAST MGMT------------

    public static boolean isBMREnabled() {
        // Defaults to true when unset.
        return prefs.getBoolean( PREF_BMR_ENABLED_BOOL , true );
    }

    public static void setBMREnabled( final boolean enabled ) {
        prefs.edit( ).putBoolean(PREF_BMR_ENABLED_BOOL, enabled).commit( );
    }

    public static boolean isHomeViewCycleEnabled() {
        return prefs.getBoolean( PREF_HOME_VIEW_CYCLE_ENABLED , true );
    }

    public static void setHomeViewCycleEnabled( final boolean enabled ) {
        prefs.edit( ).putBoolean( PREF_HOME_VIEW_CYCLE_ENABLED, enabled ).commit( );
    }

    public static boolean isTimeZoneSortByName() {
        return prefs.getBoolean( PREF_TIMEZONE_SORT_BY_NAME , false );
    }

    public static void setTimeZoneSortByName( final boolean enabled ) {
        prefs.edit( ).putBoolean( PREF_TIMEZONE_SORT_BY_NAME , enabled).commit( );
    }

    /**
     * Returns null when no zone id has been stored.
     */
    public static String getFakeZoneId() {
        return prefs.getString( PREF_FAKE_TIMEZONE_ID , null );
    }

    public static void setFakeZoneId( final String fakeId ) {
        prefs.edit( ).putString( PREF_FAKE_TIMEZONE_ID, fakeId ).commit( );
    }

    /**
     * True until migratedSleepMeasurementSite has been called, and again after reset clears the
     * flag.
     */
    public static boolean needMigrateSleepMeasurementSite( )
    {
        return ! prefs.getBoolean( PREF_SLEEP_SITE_MIGRATED_BOOL, false );
    }

    public static void migratedSleepMeasurementSite()
    {
        prefs.edit().putBoolean( PREF_SLEEP_SITE_MIGRATED_BOOL, true ).commit( );
    }

    public enum AccountType {
        NONE,
        ANONYMOUS,
        NORMAL
    }
    public static AccountType getUserAccountType()
    {
        AccountType type;

        try
        {
            // A missing key reads as "NONE", so the default is AccountType.NONE.
            type = AccountType.valueOf( prefs.getString( PREF_ACCOUNT_TYPE_STR,
                                                         AccountType.NONE.name( ) ) );
        }
        catch( final Exception e )
        {
            // A name that matches no constant is removed, so later reads get NONE without raising
            // the error again.
            prefs.edit( ).remove( PREF_ACCOUNT_TYPE_STR ).commit( );
            type = AccountType.NONE;
        }

        return type;
    }

    public static void setUserAccountType( final AccountType type )
    {
        prefs.edit( ).putString( PREF_ACCOUNT_TYPE_STR, type.name() ).commit( );
    }

    public static boolean useDebugThemePicker( )
    {
        return prefs.getBoolean( PREF_USE_DEBUG_THEME_PICKER, false );
    }
    public static void useDebugThemePicker( final boolean value )
    {
        prefs.edit( ).putBoolean( PREF_USE_DEBUG_THEME_PICKER, value ).commit( );
    }

    public static boolean alwaysShowThemePicker( )
    {
        return prefs.getBoolean( PREF_ALWAYS_SHOW_THEME_PICKER, false );
    }
    public static void alwaysShowThemePicker( final boolean value )
    {
        prefs.edit( ).putBoolean( PREF_ALWAYS_SHOW_THEME_PICKER, value ).commit( );
    }

    public static boolean bugMeNot()
    {
        return false;
    }


    public static void bugMeNot( final boolean value )
    {
        prefs.edit( ).putBoolean( PREF_BUG_ME_NOT, value ).commit( );
    }

    /**
     * Defaults to false when unset. The matching setter is setShowSleepTip.
     */
    public static boolean getShowSleepTipFirst( )
    {
        return prefs.getBoolean( PREF_SHOW_SLEEP_TIP_BOOL, false );
    }

    public static void setShowSleepTip( final boolean show )
    {
        prefs.edit( ).putBoolean( PREF_SHOW_SLEEP_TIP_BOOL, show ).commit( );
    }

}
