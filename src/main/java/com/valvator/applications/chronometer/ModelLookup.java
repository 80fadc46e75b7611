/*
 * Resolves a numeric brand index and model index into watch-specific resources: model numbers,
 * motor and platform strings, watch images, brand logos and per-model byte data. A brand index
 * selects a name from the string array brand_lookup_table. That name is appended to a table
 * prefix, the matching R.array field is found by reflection, and the model index then selects an
 * entry of that per-brand table. fillViewsForBrandAndModel combines these lookups with default
 * fallbacks and stores the motor string in static state that getModelMotor reads, so getModelMotor
 * reflects only the most recent fill call.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ModelLookup {
	/**
	 * Pairs a brand and model index with the per-model byte table built by fetchHwPersonalities.
	 */
	public static class HwPersonality {
		public int brand;
		public int model;
		public byte[] data;
	}
	
	/**
	 * Walks every brand in brand_lookup_table and every entry of that brand's
	 * model_date_position_lookup_table_ array, building one HwPersonality for each entry that
	 * names a nested integer array. A missing per-brand table field surfaces as an AssertionError
	 * instead of being logged as in the single lookups below.
	 */
	public static ArrayList<HwPersonality> fetchHwPersonalities(Context context) {
		final ArrayList<HwPersonality> ret = new ArrayList<HwPersonality>();
		
		
		try {
			final Resources res = context.getResources();
			final String[] brandNames = res.getStringArray(R.array.brand_lookup_table);
			
			for (int brandId = 0, nBrands = brandNames.length; brandId < nBrands; ++brandId) {
				final Class topClass = R.array.class;
				final String brandName = brandNames[brandId];
				// The table is found by name through reflection on R.array, so each brand listed
				// in brand_lookup_table needs a matching declared array field or getDeclaredField
				// throws.
				final String fieldName = "model_date_position_lookup_table_" + brandName;
				final Field field = topClass.getDeclaredField(fieldName);
				final int resourceId = field.getInt(null);
				final TypedArray models = res.obtainTypedArray(resourceId);
				for (int modelId = 0, nModels = models.length(); modelId < nModels; ++modelId) {
					final int modelDataResourceId = models.getResourceId(modelId, 0);
					// Entries without a resource are skipped, but modelId still advances, so a
					// kept entry's model index stays equal to its position in the per-brand table.
					if (modelDataResourceId == 0) continue;
					final TypedArray modelData = res.obtainTypedArray(modelDataResourceId);
					
					final int nDataPoints = modelData.length();
					final HwPersonality personality = new HwPersonality();
					personality.brand = brandId;
					personality.model = modelId;
					
					personality.data = new byte[nDataPoints];
					
					for (int i = 0; i < nDataPoints; ++i) {
						// The cast keeps only the low 8 bits: a stored 300 becomes 44, and 200
						// becomes -56 as a signed byte.
						personality.data[i] = (byte)modelData.getInt(i, 0);
					}
					
					ret.add(personality);
				}
			}
		} catch (NoSuchFieldException nsfe) {
			throw new AssertionError(nsfe);
		} catch (IllegalAccessException iae) {
			throw new AssertionError(iae);
		}
		
		return ret;
	}
	
	
	/**
	 * Motor string for the brand and model last passed to fillViewsForBrandAndModel; null before
	 * any call and after a call with a negative id.
	 */
	private static String modelMotor; 
	
	/**
	 * Fills up to three views for a brand and model; any view may be null and is then skipped.
	 * Lookups run only when both ids are non-negative, and a missing image or logo falls back to a
	 * default drawable.
	 */
	public static void fillViewsForBrandAndModel(final Context context, final int brandId, final int modelId,
			final ImageView watchView, final ImageView brandView, final TextView modelNumberView) {
		
		String modelNumber = null;
		Drawable watchDrawable = null;
		Drawable brandLogo = null;
		if ((brandId >= 0) && (modelId >= 0)) {
			modelNumber = modelNumberForBrandAndModel(context, brandId, modelId);
			modelMotor = modelMotorForBrandAndModel(context, brandId, modelId);
			
			modelPlatformForBrandAndModel(context, brandId, modelId);
			watchDrawable = drawableForBrandAndModel(context, brandId, modelId);
			brandLogo = brandLogoForBrandAndModel(context, brandId, modelId);
		} else {
			modelMotor = null;
		}
		
		
		if (watchDrawable == null) {
			watchDrawable = context.getResources().getDrawable(R.drawable.theme_standard_settings_watch_model);
		}
		
		if (brandLogo == null) {
			brandLogo = context.getResources().getDrawable(R.drawable.theme_motionx_brand_logo_settings);
		}
		
		// The per-model lookup returns an empty string, not null, when a table or entry is
		// missing, so this fallback applies when an id is negative; masking with 0xFFFF turns -1
		// into 65535, giving AX-65535.65535 for ids (-1, -1).
		if (modelNumber == null) {
			modelNumber = String.format("AX-%d.%d", brandId & 0xFFFF, modelId & 0xFFFF);
		} 
		
		if ((modelNumber != null) && (modelNumberView != null)) {	
			modelNumberView.setText(modelNumber);
		}
		
		if ((watchDrawable != null) && (watchView != null)) {
			watchView.setImageDrawable(watchDrawable);
		}
		
		if ((brandLogo != null) && (brandView != null)) {
			brandView.setImageDrawable(brandLogo);
		}
		
		
	}
	
	public static String getModelMotor() {
		return modelMotor;
	}
	
	/**
	 * Returns null when resourceForBrandAndModel yields 0, letting callers substitute a default
	 * image.
	 */
	public static Drawable drawableForBrandAndModel(final Context context, final int brandId, final int modelId) {
		Drawable watchDrawable = null;

		final Resources res = context.getResources();
		final int modelImageResourceId = resourceForBrandAndModel(context, brandId, modelId);
		
		if (modelImageResourceId != 0) {
			watchDrawable = res.getDrawable(modelImageResourceId);
		}
		
		return watchDrawable;
	}
	
	
	/**
	 * Looks up the model's image resource id in the brand's model_image_lookup_table_ array.
	 * Returns 0 when the brand or model index is past the end of its table, or when the table
	 * field is missing, in which case the reflection failure is only logged.
	 */
	private static int resourceForBrandAndModel(final Context context, final int brandId, final int modelId) {
		int modelImageResourceId = 0;
		try {
			final Resources res = context.getResources();
			final String brandImageString = "model_image_lookup_table_";
			final String[] brandLookup = res.getStringArray(R.array.brand_lookup_table);
			if ((brandLookup != null) && (brandLookup.length > (brandId))) {
				final Class rclass = R.array.class;
				final String brandName = brandLookup[brandId];
				final int tableResId = rclass.getDeclaredField(brandImageString + brandName).getInt(null);
				final TypedArray modelLookup = res.obtainTypedArray(tableResId);
				if ((modelLookup != null) && (modelLookup.length() > modelId)) {
					modelImageResourceId = modelLookup.getResourceId(modelId, 0);
				}
			}
		} catch (NoSuchFieldException nsfe) {
			Log.d("BKC DEBUG", "Got NSFE:", nsfe);
		} catch (IllegalAccessException iae) {
			Log.d("BKC DEBUG", "Got IAE:", iae);
		}
		
		return modelImageResourceId;
	}
		
	/**
	 * Returns the brand's model_number_lookup_table_ entry for the model, or an empty string when
	 * an index is past the end of its table or any exception occurs.
	 */
	public static String modelNumberForBrandAndModel(final Context context, final int brandId, final int modelId) {
		String retVal = "";
		try {
			final Resources res = context.getResources();
			final String brandNumberString = "model_number_lookup_table_";
			final String[] brandLookup = res.getStringArray(R.array.brand_lookup_table);
			if ((brandLookup != null) && (brandLookup.length > (brandId))) {
				final Class rclass = R.array.class;
				final String brandName = brandLookup[brandId];
				final int tableResId = rclass.getDeclaredField(brandNumberString + brandName).getInt(null);
				final String[] modelLookup = res.getStringArray(tableResId);
				if ((modelLookup != null) && (modelLookup.length > modelId)) {
					retVal = modelLookup[modelId];
				}
			}
		} catch (Exception e) {
			Log.d("BKC DEBUG", "Got Ex:", e);
		}
		
		return retVal;
	}
	
	/**
	 * Same lookup against model_motor_lookup_table_; an empty string on any miss.
	 */
	public static String modelMotorForBrandAndModel(final Context context, final int brandId, final int modelId) {
		String retVal = "";
		try {
			final Resources res = context.getResources();
			final String tablePrefix = "model_motor_lookup_table_";
			final String[] brandLookup = res.getStringArray(R.array.brand_lookup_table);
			if ((brandLookup != null) && (brandLookup.length > (brandId))) {
				final Class rclass = R.array.class;
				final String brandName = brandLookup[brandId];
				final int tableResId = rclass.getDeclaredField(tablePrefix + brandName).getInt(null);
				final String[] modelLookup = res.getStringArray(tableResId);
				if ((modelLookup != null) && (modelLookup.length > modelId)) {
					retVal = modelLookup[modelId];
				}
			}
		} catch (Exception e) {
			Log.d("BKC DEBUG", "Got Ex:", e);
		}
		
		return retVal;
	}

	
	
	/**
	 * Same lookup against model_platform_lookup_table_; an empty string on any miss.
	 */
	public static String modelPlatformForBrandAndModel(final Context context, final int brandId, final int modelId) {
		String retVal = "";
		try {
			final Resources res = context.getResources();
			final String tablePrefix = "model_platform_lookup_table_";
			final String[] brandLookup = res.getStringArray(R.array.brand_lookup_table);
			if ((brandLookup != null) && (brandLookup.length > (brandId))) {
				final Class rclass = R.array.class;
				final String brandName = brandLookup[brandId];
				final int tableResId = rclass.getDeclaredField(tablePrefix + brandName).getInt(null);
				final String[] modelLookup = res.getStringArray(tableResId);
				if ((modelLookup != null) && (modelLookup.length > modelId)) {
					retVal = modelLookup[modelId];
				}
			}
		} catch (Exception e) {
			Log.d("BKC DEBUG", "Got Ex:", e);
		}
		
		return retVal;
	}
	
	/**
	 * Maps brand indices 0 through 5 to a fixed theme name and ignores modelId; any other brand
	 * gives null.
	 */
	public static String themeForBrandAndModel(final Context context, final int brandId, final int modelId) {
		switch (brandId) {
			case 0: return "FC";
			case 1: return "Alpina";
			case 2: return "Mondaine";
			case 3: return "Movado";
			case 4: return "Ferragamo";
			case 5: return "Herbelin";
		}
		
		return null;
	}
	
	/**
	 * Resolves the brand's logo through a theme attribute of the context, so the drawable follows
	 * the active theme. Unknown brands give null, which fillViewsForBrandAndModel replaces with
	 * the default logo.
	 */
	public static Drawable brandLogoForBrandAndModel(final Context context, final int brandId, final int modelId) {
		context.getResources();
		final TypedArray a;
		switch (brandId) {
			case 0:
				a = context.obtainStyledAttributes(new int[]{R.attr.brand_logo_fc});
				break;
			case 1:
				a = context.obtainStyledAttributes(new int[]{R.attr.brand_logo_alpina});
				break;
			case 2:
				a = context.obtainStyledAttributes(new int[]{R.attr.brand_logo_mondaine});
				break;
			case 3:
				a = context.obtainStyledAttributes(new int[]{R.attr.brand_logo_movado});
				break;
			case 4:
				a = context.obtainStyledAttributes(new int[]{R.attr.brand_logo_ferragamo});
				break;
			case 5:
				a = context.obtainStyledAttributes(new int[]{R.attr.brand_logo_herbelin});
				break;
			default:
				return null;
		}
		
		if (a != null) {
			Drawable drawable = a.getDrawable(0);
			// The drawable is read before recycling, since a TypedArray must not be used after
			// recycle.
			a.recycle();
			return drawable;
		} else {
			throw new AssertionError();
		}
	}
	
	/**
	 * Returns the dark logo for brands 0 through 5 directly from resources, whatever the context's
	 * theme; null for any other brand.
	 */
	public static Drawable brandLogoForBrandAndModelForceDarkTheme(final Context context, final int brandId, final int modelId) {
		final Resources res = context.getResources();
		
		switch (brandId) {
			case 0:
				return res.getDrawable(R.drawable.theme_frederique_constant_dark_brand_logo_settings);
			case 1:
				return res.getDrawable(R.drawable.theme_alpina_dark_brand_logo_settings);
			case 2:
				return res.getDrawable(R.drawable.theme_mondaine_dark_brand_logo_settings);
			case 3:
				return res.getDrawable(R.drawable.theme_movado_dark_brand_logo_settings);
			case 4:
				return res.getDrawable(R.drawable.theme_ferragamo_dark_brand_logo_settings);
			case 5:
				return res.getDrawable(R.drawable.theme_herbelin_dark_brand_logo_settings);
		}
		
		return null;
	}
}
