/*
 * Broadcast receiver that, on a locale-change broadcast, asks the FastNameProvider it was built
 * with to prepare for the new default locale. It has no no-argument constructor, so it has to be
 * registered from code.
 */
package com.valvator.applications.chronometer;

import java.util.Locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a change of the device locale to the time zone name provider, so that zone names are
 * read for the new locale.
 */
public class LocaleChangedReceiver extends BroadcastReceiver
{
    private final FastNameProvider nameProvider;

    public LocaleChangedReceiver(FastNameProvider nameProvider)
    {
        this.nameProvider = nameProvider;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()))
        {
            nameProvider.prepForLocale(Locale.getDefault());
        }
    }
}
