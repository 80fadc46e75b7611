/*
 * Declares the user's body profile as getter and setter pairs: female flag, birth date, height in
 * meters and weight in kilograms, plus needsSync.
 */
package com.telnonex.activeband;

public interface ABUserProfile {

    public boolean isFemale();

    public void setIsFemale(boolean newIsFemale);

    public int birthDate();

    public void setBirthDate(int newBirthDate);

    public double heightMeters();

    public void setHeightMeters(double newHeightMeters);

    public double weightKg();

    public void setWeightKg(double newWeightKg);

    public boolean needsSync();
}
