/*
 * Shows and edits the user's profile (gender, height, weight, birthday) kept in the band database,
 * as a wizard step or as a settings screen. onStart loads the database, user config and profile
 * into fields, and onResume registers for band events and fills the views through updateAll. Each
 * picker dialog writes into the held profile and calls saveProfile, which stores the config,
 * triggers a delayed server upload and refreshes the views on success. Because the pickers use
 * those fields, clicks are only valid after onStart has run. onActivityResult turns a gallery or
 * camera image into a 256x256 PNG portrait in the cache directory.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABUserProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class ScreenProfile
    extends ScreenWizardBase
    implements ABBandEventListener, View.OnClickListener
{

    /**
     * When false, updateAll skips loading the saved portrait URI and always shows the gender
     * placeholder.
     */
    private static final boolean USE_PROFILE_PIC = false;

    private View root;
    private TextView textHeight, textWeight, textWeightUnits, textYear, textMonthDay,
        textUserSince;
    /**
     * Theme-resolved drawable ids for the placeholder portraits, filled in onCreateView; 0 if the
     * theme lacks the attribute.
     */
    private int genericPortraitIdMale, genericPortraitIdFemale;
    private ImageView ivMale, ivFemale, ivPortrait;

    /**
     * Theme-resolved background drawable ids for the two gender buttons, selected by the profile's
     * gender in updateAll.
     */
    private int maleOff, maleOn, femaleOff, femaleOn;

    /**
     * Loaded in onStart; the picker handlers and saveProfile edit profile and write it back
     * through config and db.
     */
    ABDatabase db;
    ABUserConfig config;
    ABUserProfile profile;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.screen_profile, container, false);
        textHeight = (TextView)root.findViewById(R.id.user_profile_height_value);
        textWeight = (TextView)root.findViewById(R.id.user_profile_weight_value);
        textWeightUnits = (TextView)root.findViewById(R.id.user_profile_weight_units);
        textYear = (TextView)root.findViewById(R.id.user_profile_birthday_year);
        textMonthDay = (TextView)root.findViewById(R.id.user_profile_birthday_month_day);
        textUserSince = (TextView)root.findViewById(R.id.user_profile_user_since);

        ivMale = (ImageView)root.findViewById(R.id.image_button_male);
        ivFemale = (ImageView)root.findViewById(R.id.image_button_female);

        ivPortrait = (ImageView)root.findViewById(R.id.imageViewPortrait);
        ivPortrait.setOnClickListener(this);

        root.findViewById(R.id.button_gender).setOnClickListener(this);
        root.findViewById(R.id.button_height).setOnClickListener(this);
        root.findViewById(R.id.button_weight).setOnClickListener(this);
        root.findViewById(R.id.button_birthday).setOnClickListener(this);

        // The index of each attribute in this array is the index passed to getResourceId below, so
        // the two must stay in the same order.
        TypedArray a = getLatchedActivity().obtainStyledAttributes(new int[] {
            R.attr.icon_gender_female_off,
            R.attr.icon_gender_female_on,
            R.attr.icon_gender_male_off,
            R.attr.icon_gender_male_on,
            R.attr.user_portrait_placeholder_male,
            R.attr.user_portrait_placeholder_female,
        });
        femaleOff = a.getResourceId(0, 0);
        femaleOn = a.getResourceId(1, 0);
        maleOff = a.getResourceId(2, 0);
        maleOn = a.getResourceId(3, 0);
        genericPortraitIdMale = a.getResourceId(4, 0);
        genericPortraitIdFemale = a.getResourceId(5, 0);
        a.recycle();

        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        db = ABDatabase.database();
        config = db.userConfig();
        profile = config.user();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Paired with the removal in onPause, so events arrive only while the screen is in the
        // foreground.
        CentralListener.addBandEventListener(this);

        if (!isWizardChild()) {
            setTitle(getString(R.string.settings_user_profile));
        }

        updateAll();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        CentralListener.removeBandEventListener(this);
    }

    @Override
    public void onWizardNext()
    {
        showScreen(new ScreenGoals());
    }

    /**
     * Pushes the current profile into every view. Height, weight and birthday come from a fresh
     * database lookup, while gender comes from the held profile field. Cancel handlers call this
     * to restore what a dialog may have changed on screen.
     */
    public void updateAll()
    {
        updateBottom();

        root.findViewById(R.id.user_profile_explanation).setVisibility(
            isWizardChild() ? View.VISIBLE : View.GONE);

        Activity activity = getLatchedActivity();
        ABDatabase db = ABDatabase.database();
        ABUserConfig config = db.userConfig();
        ABUserProfile user = config.user();

        textHeight.setText(Util.formatHeight(user.heightMeters()));
        textWeight.setText(Util.formatWeight(user.weightKg()));
        textWeightUnits
            .setText(Settings.isMetricWeight() ? R.string.user_profile_weight_unit_kilograms
                : R.string.user_profile_weight_unit_pounds);

        Calendar cal = Calendar.getInstance();
        // birthDate is in seconds, so it is scaled to milliseconds; the long literal keeps the
        // product from overflowing int, for example 946684800 s becomes 946684800000 ms.
        cal.setTimeInMillis(user.birthDate() * 1000L);

        ExtendedSDF sdf = new ExtendedSDF(activity
            .getString(R.string.user_profile_birthday_month_day_format));
        // The formatter uses the calendar's default zone, so the day shown matches the calendar's
        // local date.
        sdf.setTimeZone(cal.getTimeZone());
        textMonthDay.setText(sdf.format(cal.getTime()));

        sdf = new ExtendedSDF(
            activity.getString(R.string.user_profile_birthday_year_format));
        sdf.setTimeZone(cal.getTimeZone());
        textYear.setText(sdf.format(cal.getTime()));

        if (user.isFemale()) {
        }

        // A fresh calendar holds the current time, so the "user since" line shows today's date.
        cal = Calendar.getInstance();
        sdf = new ExtendedSDF(
            activity.getString(R.string.user_profile_user_since_format));
        sdf.setTimeZone(cal.getTimeZone());
        textUserSince.setText(sdf.format(cal.getTime()));

        boolean isFemale = profile.isFemale();

        // Exactly one button shows its "on" image: a female profile gets maleOff and femaleOn, a
        // male profile gets maleOn and femaleOff.
        ivMale.setBackgroundResource(isFemale ? maleOff : maleOn);
        ivFemale.setBackgroundResource(isFemale ? femaleOn : femaleOff);

        boolean picSet = false;
        if (USE_PROFILE_PIC) {
            try {
                Bitmap bm = MediaStore.Images.Media.getBitmap(getActivity()
                    .getContentResolver(), Settings.getPortraitUri());
                ivPortrait.setImageBitmap(bm);
                picSet = true;
            } catch (Exception e) {
            }
        }

        if (!picSet) {
            ivPortrait.setImageResource(isFemale ? genericPortraitIdFemale
                : genericPortraitIdMale);
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.button_gender) {
            showGenderPicker();
        }
        else if (id == R.id.button_height) {
            showHeightPicker();
        }
        else if (id == R.id.button_weight) {
            showWeightPicker();
        }
        else if (id == R.id.button_birthday) {
            showAgePicker();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled picker or camera returns no Intent, and nothing is changed.
        if (data == null)
            return;

        Bitmap bmp = null;
        int orientation = 0;

        // Request code 0 is a gallery pick and 1 a camera capture; other codes leave bmp null and
        // change nothing.
        switch (requestCode) {
            case 0:
                // Picked from the gallery: load the full-size bitmap, it is
                // reduced to a thumbnail below.
                Uri uri = data.getData();
                if (uri != null) {
                    try {
                        bmp = MediaStore.Images.Media.getBitmap(getLatchedActivity()
                            .getContentResolver(), uri);

                        uri = data.getData();
                        String[] cols = {
                            MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION
                        };
                        // The ORIENTATION column gives the stored rotation in degrees, which is
                        // applied after thumbnailing; if the query fails, orientation stays 0.
                        Cursor c = getLatchedActivity().getContentResolver().query(uri, cols,
                            null, null, null);
                        if (c != null) {
                            c.moveToFirst();
                            int columnIndex0 = c.getColumnIndex(cols[0]);
                            int columnIndex1 = c.getColumnIndex(cols[1]);
                            c.getString(columnIndex0);
                            orientation = c.getInt(columnIndex1);
                            Log.d("ScreenProfile", "got image orientation " + orientation);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 1:
                // Taken with the camera: the bitmap comes in the extras.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    bmp = (Bitmap)extras.get("data");
                }
                break;
            default:
                break;
        }

        if (bmp != null) {
            // First, extract a 256x256 thumbnail.
            bmp = ThumbnailUtils.extractThumbnail(bmp, 256, 256);

            // Second, rotate if necessary, according to the orientation.
            Matrix matrix = new Matrix();
            // Only 90, 180 and 270 rotate; 0 or any other value leaves the matrix at identity.
            switch (orientation) {
                case 90:
                case 180:
                case 270:
                    matrix.postRotate(orientation);
                    break;
            }
            // With an identity matrix createBitmap may return the same object, so bmp is recycled
            // only when a distinct rotated copy was made.
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp
                .getHeight(), matrix, true);
            if (rotated != null && rotated != bmp) {
                // bmp has been rotated by the matrix, recycle old bitmap.
                bmp.recycle();
                bmp = rotated;
                rotated = null;
            }

            // Save it to the cache dir and store a file URI to the file.
            boolean shown = false;
            try {
                // A fixed file name means each new portrait overwrites the last one.
                File f = new File(getLatchedActivity().getCacheDir(), "portrait.png");
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    Settings.setPortraitUri(Uri.fromFile(f));
                    ivPortrait.setImageBitmap(bmp);
                    shown = true;
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Recycled after the save attempt only when the view was not given it.
            if (!shown) {
                bmp.recycle();
            }
        }
    }

    private void showHeightPicker()
    {
        final HeightPicker heightPicker = new HeightPicker(getLatchedActivity());
        newDialogBuilder().setTitle(R.string.user_profile_popup_title_set_height).setView(
            heightPicker.getView()).setPositiveButton(R.string.general_button_done,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The picker reports centimetres and the profile stores metres, so 180 cm
                    // becomes 1.8.
                    profile.setHeightMeters(0.01 * heightPicker.getHeightCm());
                    saveProfile();
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.general_button_cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    updateAll();
                }
            }).show();
    }

    private void showWeightPicker()
    {
        final WeightPicker weightPicker = new WeightPicker(getLatchedActivity());
        newDialogBuilder().setTitle(R.string.user_profile_popup_title_set_weight).setView(
            weightPicker.getView()).setPositiveButton(R.string.general_button_done,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Besides updating the profile, each confirmed weight is logged as a
                    // measurement with the app's current location.
                    profile.setWeightKg(weightPicker.getWeightKgs());

                    saveProfile();

                    // Insert entry into the weight measurement database.
                    Location l = getApp().getLocation();
                    db.saveUserWeightMeasurement(db.weightWithValue(weightPicker
                        .getWeightKgs()), Convert.toABLocation(l));

                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.general_button_cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    updateAll();
                }
            }).show();
    }

    private void showAgePicker()
    {
        final DatePicker datePicker = new DatePicker(getLatchedActivity());
        datePicker.setCalendarViewShown(false);
        // Future birth dates cannot be picked.
        datePicker.setMaxDate(System.currentTimeMillis());

        final Calendar cal = Calendar.getInstance();
        // The cast to long comes before the multiplication, so seconds become milliseconds without
        // int overflow.
        cal.setTimeInMillis((long)profile.birthDate() * 1000);

        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
            .get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                int dayOfMonth)
            {
                // Keep the year at 1902 or later.
                if (year < 1902) {
                    // Re-initialising with the same listener moves the picker back to 1902 while
                    // keeping the chosen month and day.
                    view.init(1902, monthOfYear, dayOfMonth, this);
                }
            }
        });

        newDialogBuilder().setTitle(
            R.string.user_profile_popup_title_set_age).setView(datePicker)
            .setPositiveButton(R.string.general_button_done,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Utils.initCalendar(cal, datePicker.getYear(), datePicker
                            .getMonth(), datePicker.getDayOfMonth());
                        // Stored back as whole seconds since the epoch, matching how updateAll and
                        // this picker read birthDate.
                        profile.setBirthDate((int)(cal.getTimeInMillis() / 1000));
                        saveProfile();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.general_button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        updateAll();
                    }
                }).show();

    }

    private void showGenderPicker()
    {
        // Picker index 0 means female and 1 means male; the initial selection follows the current
        // profile.
        NumberPicker picker = newNumberPicker(R.array.profile_gender_number_picker_values,
            profile.isFemale() ? 0 : 1);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Each scroll of the picker saves immediately, so the Done button only refreshes
                // the views.
                profile.setIsFemale(newVal == 0);
                saveProfile();
                updateAll();
            }
        });

        // Blocks focus on the picker's inner text field, so the value changes by scrolling rather
        // than through the keyboard.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        newDialogBuilder().setView(picker).setTitle(
            R.string.user_profile_popup_title_choose_gender).setPositiveButton(
            R.string.general_button_done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    updateAll();
                }
            }).show();
    }

    /**
     * Writes the held profile into the config and the config into the database. The upload is
     * triggered whatever the result, and the views refresh only when the result is OK.
     */
    private void saveProfile()
    {
        config.setUser(profile);
        ABDefs.ABResult result = db.setUserConfig(config);
        ServerSync.getInstance().triggerUploadDelayed();
        if (result != ABDefs.ABResult.OK) {
            Log.e("ScreenProfile", "Failed to saveProfile: " + result);
        }
        else
            updateAll();
    }

    @Override
    public void bandEvent(ABBandEvent bandEvent)
    {
    }
}
