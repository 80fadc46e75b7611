/*
 * Chooses the active app configuration and serves values from it. init copies the bundled asset
 * for the build flavor into a per-flavor cache folder, loads it and any previously saved download,
 * and keeps the higher-versioned one in the static bestConfig. A background thread then fetches
 * the file at the ConfigFileUpdateURL value; if it wins chooseWinner, it is copied to the
 * saved-download file and replaces bestConfig. The getters all read bestConfig, so init must run
 * first, and their values can change once the download finishes.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import com.telnonex.actrack.ActrackConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class Config
{
    private static final String CACHE_DIR_NAME_DEV = "dev";
    private static final String CACHE_DIR_NAME_STAGE = "stage";
    private static final String CACHE_DIR_NAME_PROD = "prod";
    private static final String CACHE_DIR_NAME_ROOT = "config";
    private static final String BAKED_IN_FILE_NAME = "baked_in.cfg";
    private static final String LAST_GOOD_DOWNLOADED_CONFIG_FILE_NAME = "downloaded.config";
    private static final String DOWNLOAD_FILE_NAME = "download.config";
    private static final String CIPHER_KEY = "YOUR_CONFIG_CIPHER_KEY";
    /**
     * Replaced by the download thread while getters may read it on other threads; null if no
     * config could be loaded.
     */
    private static ActrackConfig bestConfig;
    /**
     * Kept from init for the string resource lookup in getUrlsPrivacyPolicy.
     */
    private static Context context;

    public enum Flavor
    {
        DEV, STAGE, PROD
    }

    ;

    public static void init(Context context)
    {
        Config.context = context;

        // Resolves to filesDir/config/prod, since getFlavor returns PROD.
        final File root = getConfigCacheDir(context);
        final File bakedInConfig = new File(root, BAKED_IN_FILE_NAME);
        final File previousServerConfig = new File(root, LAST_GOOD_DOWNLOADED_CONFIG_FILE_NAME);
        final File serverConfig = new File(root, DOWNLOAD_FILE_NAME);

        ActrackConfig bakedInDiskCopy = null;
        ActrackConfig bakedInDirect = null;
        ActrackConfig serverPreviousCopy = null;

        // Creates the cache folders before any file in them is written.
        root.mkdirs();

        try
        {
            // The asset is copied over the disk copy on every start, then parsed from disk; any
            // failure leaves bakedInDiskCopy null and is only logged.
            copyBakedInConfig(context, bakedInConfig);
            bakedInDiskCopy = new ActrackConfig(bakedInConfig);
        }
        catch (Exception e)
        {
            Log.e("BKC DEBUG", "baked in config failed: ", e);
        }

        // will not be present on first run, often present via save earlier
        try
        {
            if (previousServerConfig.exists())
            {
                serverPreviousCopy = new ActrackConfig(previousServerConfig);
            }
        }
        catch (Exception e)
        {
            Log.e("BKC DEBUG", "server-previous config failed: ", e);
        }


        //
        // determine the initial best
        //

        
        ActrackConfig best = chooseWinner(bakedInDirect, bakedInDiskCopy);
               // The previous download wins only with a higher version than the baked-in copy; on
               // a tie the baked-in copy stays.
               best = chooseWinner(best, serverPreviousCopy);

        bestConfig = best;


        //
        // in a background thread, download the very latest file and compare it with
        // bestConfig; if it wins, save it off as the last good download and use it.
        //

        Thread downloader = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ActrackConfig downloaded = null;
                ActrackConfig best = null;
                try
                {
                    // The update URL comes from whichever config won above; if none loaded, the
                    // lookup throws and is logged like any download failure.
                    URL url = new URL(bestConfig.getString("ConfigFileUpdateURL"));
                    // Downloads into download.config; the cipher key is passed along to the
                    // constructor.
                    downloaded = new ActrackConfig(url, serverConfig, CIPHER_KEY);
                }
                catch (Exception e)
                {
                    Log.e("BKC DEBUG", "download fail!", e);
                }

                best = chooseWinner(bestConfig, downloaded);
                // Reference comparison: true when chooseWinner picked the download, which needs a
                // version above bestConfig's.
                if (best == downloaded)
                {
                    try
                    {
                        // do not delete the previous version, in case we die on this attempt, we
                        // still have a fighting chance to make it work again next time

                        Utils.copyFile(serverConfig, previousServerConfig);
                    }
                    catch (IOException ex)
                    {
                        // ignore
                    }
                    // bestConfig is swapped even when the copy fails, so the download is still
                    // used for this run.
                    bestConfig = best;
                }
            }
        });
        downloader.start();
    }

   public static Flavor getFlavor()
   {
       // Returns PROD, so the DEV and STAGE branches below are not taken.
       return Flavor.PROD;
   }

    public static ActrackConfig getConfig()
    {
        return bestConfig;
    }


    public static String getResetPasswordUrl()
    {
        return bestConfig.getString("ActrackServerForgotPassword");
    }


    public static String getTwitterConsumerKey()
    {
        return bestConfig.getString("TwitterConsumerKey");
    }


    public static String getTwitterConsumerSecret()
    {
        return bestConfig.getString("TwitterConsumerSecret");
    }


    public static String getFacebookApplicationId()
    {
        return bestConfig.getString("FacebookApplicationId");
    }


    public static String getUrlFeedback()
    {
        return bestConfig.getString("UrlFeedback");
    }
    

    public static String getUrlMarketplacePdfviewer()
    {
        return bestConfig.getString("UrlMarketplacePdfviewer");
    }


    public static String getUrlDefaultTipLink()
    {
        return bestConfig.getString("UrlDefaultTipLink");
    }
    
    
    public static String[] getUrlsPrivacyPolicy()
    {
        // Index 0 is the remote URL from the config, index 1 the local one from resources; context
        // must have been set by init.
        return new String[]{
            bestConfig.getString("UrlPrivacyPolicyTruste"),
            context.getString(R.string.url_privacy_policy_local)};
    }
    

    
    public static String[] getUrlsFAQ(Context themedContext)
    {
        // The theme supplies, at index 0, a config key that is looked up in bestConfig, and at
        // index 1 a local URL returned as is.
        TypedArray attributes = themedContext.obtainStyledAttributes(new int[]
                {
                    R.attr.url_faq_remote,
                    R.attr.url_faq_local
                });

        Log.i("cfdd", String.valueOf(R.attr.url_faq_remote));
        Log.i("cfdd2", attributes.getString(0));
        Log.i("cfdd3", attributes.getString(1));

        return new String[] 
        {
            bestConfig.getString(attributes.getString(0)),
            attributes.getString(1)
        };
    }

    public static String[] getUrlsFAQ_STRAP(Context themedContext)
    {
        // Same as getUrlsFAQ but reads the strap attribute pair from the theme.
        TypedArray attributes = themedContext.obtainStyledAttributes(new int[]
                {
                        R.attr.url_faq_remote_strap,
                        R.attr.url_faq_local_strap
                });

        Log.i("cfdd", String.valueOf(R.attr.url_faq_remote));
        Log.i("cfdd2", attributes.getString(0));
        Log.i("cfdd3", attributes.getString(1));

        return new String[]
                {
                        bestConfig.getString(attributes.getString(0)),
                        attributes.getString(1)
                };
    }

    public static String getString(String key)
    {
        return bestConfig.getString(key);
    }

    public static int getUniqueSyncDaysForReview()
    {
        // 20L is passed as the second argument for this key; the int result comes from
        // ActrackConfig.getInt.
        return bestConfig.getInt("SyncDaysRequiredForReview", 20L);
    }

    public static int getSleepRecordingsForReview()
    {
        return bestConfig.getInt("SleepRecordingsRequiredForReview", 15L);
    }

    public static int getSyncDaysRequiredForReviewWhenUsingSleepRecordings()
    {
        return bestConfig.getInt("SyncDaysRequiredForReviewWhenUsingSleepRecordings", 3L);
    }

    public static int getSleepRecordingLengthRequiredForReviewInSeconds()
    {
        // 2 * 3600L passes 7200 seconds, two hours, as the second argument.
        return bestConfig.getInt("SleepRecordingLengthRequiredForReviewInSeconds", 2 * 3600L);
    }


    // PRIVATE STUFF BELOW THIS LINE


    private static File getConfigCacheDir(Context context)
    {
        final File root = context.getFilesDir();
        final File bucketRoot = new File(root, CACHE_DIR_NAME_ROOT);
        final File bucket;

        switch (Config.getFlavor())
        {
            case DEV:
                bucket = new File(bucketRoot, CACHE_DIR_NAME_DEV);
                break;
            case STAGE:
                bucket = new File(bucketRoot, CACHE_DIR_NAME_STAGE);
                break;
            case PROD:
                bucket = new File(bucketRoot, CACHE_DIR_NAME_PROD);
                break;
            default:
                bucket = null;  // best not to init
                break;
        }

        return bucket;
    }


    private static String getBakedInConfigName()
    {
        final String name;

        switch (Config.getFlavor())
        {
            case DEV:
                name = "Config-Dev.plist";
                break;
            case STAGE:
                name = "Config-Stage.plist";
                break;
            case PROD:
                name = "Config.plist";
                break;
            default:
                name = null;    // best not to access it if this is the case
                break;
        }
        return name;
    }


    private static void copyBakedInConfig(Context context, File dest) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = context.getAssets().open(getBakedInConfigName());
            out = new FileOutputStream(dest);
            Utils.copy(in, out);
        }
        finally
        {
            // Errors while closing are swallowed, so only a failure in opening or copying reaches
            // the caller.
            try
            {
                in.close();
                out.flush();
                out.close();
            }
            catch (Exception e)
            {
            }
        }
    }


    private static ActrackConfig chooseWinner(ActrackConfig c1, ActrackConfig c2)
    {
        ActrackConfig winner = null;
        long v1 = 0;
        long v2 = 0;

        // either config may be missing; the other one wins then. on a tie the first wins.
        if (c1 == null)
        {
            winner = c2;
        }
        else if (c2 == null)
        {
            winner = c1;
        }
        else
        {
            try
            {
                // A version that does not parse counts as 0. Example: c1 unparsable and c2 at
                // version 3 gives 0 >= 3 false, so c2 wins; both at 5 gives c1.
                v1 = c1.getVersion();
            }
            catch (NumberFormatException ex)
            {
            }

            try
            {
                v2 = c2.getVersion();
            }
            catch (NumberFormatException ex)
            {
            }

            winner = v1 >= v2 ? c1 : c2;
        }

        return winner;
    }
}
