/*
 * Holds a user's body measurements and identity details, keeping each metric value paired with an
 * imperial one. Each height or weight setter stores the unit it is given and computes the other,
 * so the two fields of a pair agree within rounding. Birth time is kept in seconds since the
 * epoch, the same scale as System.currentTimeMillis() / 1000, which age, setBirthTime and setAge
 * all compare against. copyFrom and equals cover the same eight fields.
 */
package com.telnonex.activitystorage;

/**
 * The Profile class represents the basic info about the user.
 */
public class Profile {

    /**
     * Height is stored twice; the setters are the only methods that derive one unit from the
     * other, so direct copies via copyFrom keep whatever pair the source held.
     */
    private double heightCm;
    private double heightInches;
    /**
     * Seconds since the epoch, not milliseconds, matching the / 1000 scaling used wherever the
     * current time is read.
     */
    private long birthTime;

    /** Weights */
    private double weightKg;
    private double weightPounds;

    public double heightCm() {
        return heightCm;
    }

    public double heightInches() {
        return heightInches;
    }

    public int birthTime() {
        return (int) birthTime;
    }

    public double weightKg() {
        return weightKg;
    }

    public double weightPounds() {
        return weightPounds;
    }

    private boolean isFemale;

    public boolean isFemale() {
        return isFemale;
    }

    private String displayName;

    public String displayName() {
        return displayName;
    }

    private String teamName;

    public String teamName() {
        return teamName;
    }

    public void setIsFemale(boolean female) {
        isFemale = female;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public void setTeamName(String name) {
        teamName = name;
    }

    public int age() {

        // The age is truncated by integer division, so a difference of 63113852 seconds (two
        // average years) gives 2, and one second less gives 1.
        long now = System.currentTimeMillis() / 1000;
        // average number of seconds per year
        return (int) ((now - birthTime) / 31556926L);

    }

    public void setHeightCm(double cm) {
        heightCm = cm;
        // With the constructor's 182.88 cm this yields about 72.0 inches.
        heightInches = cm * 0.393701;
    }

    public void setHeightInches(double in) {
        heightInches = in;
        heightCm = in * 2.540000;
    }

    public void setBirthTime(long t) {
        // A birth time equal to the current second is accepted; only one strictly later than now
        // raises AssertionError.
        if (t > System.currentTimeMillis() / 1000) {
            throw new AssertionError();
        }
        birthTime = t;
    }

    public void setAge(int years) {
        final int avgSecondsPerYear = 31556926;
        // The cast to long on the constant makes the product a long multiplication, so large year
        // counts do not wrap in int arithmetic before the subtraction.
        birthTime = (int) (System.currentTimeMillis() / 1000 - years * (long) avgSecondsPerYear);
    }

    public void setWeightKg(double kg) {
        weightKg = kg;
        // The constructor's 83.9146 kg gives about 185.0 pounds.
        weightPounds = kg * 2.204620;

    }

    public void setWeightPounds(double pounds) {
        weightPounds = pounds;
        weightKg = pounds * 0.453592;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getName() + " with: ");

        sb.append("\n\t\theightCm = " + heightCm);
        sb.append("\n\t\theightInches = " + heightInches);
        sb.append("\n\t\tbirthTime = " + birthTime);
        sb.append("\n\t\tweightKg = " + weightKg);
        sb.append("\n\t\tweightLbs = " + weightPounds);
        sb.append("\n\t\tisFemale = " + isFemale);
        sb.append("\n\t\tdisplayName = " + displayName);
        sb.append("\n\t\tteamName = " + teamName);

        return sb.toString();
    }

    /**
     * Doubles are compared with ==, so two profiles whose derived units came through different
     * setters can differ by rounding; the string fields compare equal when both are null.
     */
    public boolean equals(Profile rhs) {

        boolean eq = heightCm == rhs.heightCm
                && heightInches == rhs.heightInches
                && birthTime == rhs.birthTime
                && weightKg == rhs.weightKg
                && weightPounds == rhs.weightPounds
                && isFemale == rhs.isFemale
                && (displayName == null ? rhs.displayName == null : displayName.equals(rhs.displayName))
                && (teamName == null ? rhs.teamName == null : teamName.equals(rhs.teamName));

        return eq;
    }

    /**
     * Copies all fields from the given profile.
     */
    public void copyFrom(Profile p) {
        heightCm = p.heightCm;
        heightInches = p.heightInches;
        birthTime = p.birthTime;
        weightKg = p.weightKg;
        weightPounds = p.weightPounds;
        isFemale = p.isFemale;
        displayName = p.displayName;
        teamName = p.teamName;
    }

    public Profile() {
        // Defaults go through the setters so the paired inch and pound fields are derived rather
        // than left at zero.
        setHeightCm(182.88);
        setBirthTime(548121600L);
        setWeightKg(83.9146);
        setIsFemale(false);
    }
}
