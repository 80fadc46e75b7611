/*
 * Reads a comma-separated reference table from the app assets. It keeps only rows matching the
 * user's gender, the five-year age band containing the user's age, and the last BMI band not above
 * the user's BMI, and returns them as metric/value/percent entries in reverse order. The filtered
 * rows are cached in a file named from gender, age, BMI and the asset name, with only metric,
 * value and % columns. When that cache is read back through the same parser, the missing age,
 * gender and bmi columns default to the user's own values, so every row passes. A cache not newer
 * than the app update time is deleted and rebuilt.
 */
package com.telnonex.coach.stats;

import com.telnonex.coach.FPUserProfile;
import com.telnonex.support.Logger;
import com.telnonex.support.SystemAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FPAggregateData {
    private static final Logger log = Logger.getLogger(FPAggregateData.class);

    /**
     * One table row: the metric name with its value and percent.
     */
    final String metric;
    final int value;
    final int percent;

    public FPAggregateData(String metric, int value, int percent) {
        this.metric = metric;
        this.value = value;
        this.percent = percent;
    }

    @Override
    public String toString() {
        // For example "steps v=8000 50%".
        return String.format("%s v=%d %d%%", metric, value, percent);
    }

    /**
     * Synchronized on the class, so only one load runs at a time and two callers never write the
     * same cache file together. Failures are logged and the entries gathered so far are returned,
     * possibly none.
     */
    public static synchronized List<FPAggregateData> loadAggregateData(String file, FPUserProfile profile) {
        // BMI is weight over height squared, rounded: 70 kg and 1.75 m give 22.86, so 23.
        final int bmi = (int) Math.round(profile.weightKg / (profile.heightMeters*profile.heightMeters));
        final int ageYears = profile.getAgeInYearsFromNow();
        final String gender = profile.isFemale ? "female" : "male";

        List<FPAggregateData> data = new ArrayList<FPAggregateData>();
        log.info("loading aggregate data table %s", file);
        try {
            final String cacheFileName = gender + "." + ageYears + "." + bmi + "." + file;
            File cacheFile = new File(SystemAccess.getCacheDir(), cacheFileName);
            BufferedReader in = null;
            if (cacheFile.exists()) {
                // The cache must be strictly newer than the app update time; otherwise it is
                // deleted below.
                if (cacheFile.lastModified() > SystemAccess.getApplicationUpdateTime()) { // if app has been updated since write, ignore cache
                    log.debug("loading from cache file %s size %d bytes", cacheFileName, cacheFile.length());
                    try {
                        in = new BufferedReader(new FileReader(cacheFile));
                    } catch (Exception e) {
                        // When opening fails, the cache is deleted and in stays null, so the asset
                        // is read instead and the missing file is rewritten afterwards.
                        e.printStackTrace();
                        log.error("problem opening cache file, so deleting and starting over");
                        cacheFile.delete();
                    }
                } else {
                    log.info("nuking cache file older than apk install");
                    cacheFile.delete();
                }
            }

            if (in == null) {
                in = new BufferedReader(new InputStreamReader(SystemAccess.openAssetsFile(file)));
            }

            String[] parts = new String[10];	// assumes no more than 10 columns
            List<String> header = null;
            int ageIndex = -1;
            try {
                int genderIndex = -1;
                int metricIndex = -1;
                int valueIndex = -1;
                int percentIndex = -1;
                int bmiIndex = -1;

                String lastMetric = "";
                int lastBMI = -1;
                int idx = 0;

                // Blank and # lines are skipped wherever they appear, including before the header.
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#"))
                        continue;

                    // The first remaining line is the header, and columns are found by name. The
                    // age, gender and bmi columns are optional and give -1 when absent.
                    if (header == null) {
                        header = Arrays.asList(line.split(","));

                        ageIndex = header.indexOf("age");
                        log.debug("ageIndex=%d", ageIndex);
                        genderIndex = header.indexOf("gender");
                        log.debug("genderIndex=%d", genderIndex);
                        metricIndex = header.indexOf("metric");
                        if (metricIndex < 0) {
                            // Thrown inside the inner try: finally closes the reader, and the
                            // outer catch logs it, so the result is an empty list and no cache is
                            // written.
                            throw new Exception("Cannot find 'metric' in header: " + line);
                        }
                        log.debug("metricIndex=%d", metricIndex);
                        valueIndex = header.indexOf("value");
                        if (valueIndex < 0) {
                            throw new Exception("Cannot find 'value' in header: " + line);
                        }
                        log.debug("valueIndex=%d", valueIndex);
                        percentIndex = header.indexOf("%");
                        if (percentIndex < 0) {
                            throw new Exception("Cannot find 'percent' in header: " + line);
                        }
                        log.debug("percentIndex=%d", percentIndex);
                        bmiIndex = header.indexOf("bmi");
                        log.debug("bmiIndex=%d", bmiIndex);
                        continue;
                    }

                    // TODO: parse with proper CVS parser to handle escaping, etc.
                    try {
                        // Only header.size() fields are read, in header order.
                        split(line, ',', parts, header.size());

                        // Absent optional columns default to the user's own values, so the filters
                        // below always pass for them.
                        int age = ageIndex >= 0 ? Integer.parseInt(parts[ageIndex]) : ageYears;
                        String genderOfRow = genderIndex >= 0 ? parts[genderIndex] : gender;
                        String metric = parts[metricIndex];
                        int value = Integer.parseInt(parts[valueIndex]);
                        int percent = Integer.parseInt(parts[percentIndex]);
                        int bmiOfRow = bmiIndex >= 0 ? Integer.parseInt(parts[bmiIndex]) : bmi;

                        if (!genderOfRow.equals(gender)) continue;
                        // A row covers ages from age to age+4: a user aged 42 matches a row with
                        // age 40 but not one with age 45.
                        if (ageYears < age || ageYears >= (age+5)) continue;
                        if (bmi < bmiOfRow) continue;

                        // idx marks where the current metric's entries begin in data.
                        if (!lastMetric.equals(metric)) {
                            idx = data.size();
                            lastMetric = metric;
                        }

                        // A new BMI value drops the entries added since idx under the earlier BMI.
                        // With rows in rising bmi order, only the last band not above the user's
                        // survives: a user with BMI 27 and bands 20, 25 and 30 keeps the 25 rows,
                        // since 30 was skipped above.
                        if (lastBMI != bmiOfRow) {
                            log.debug("removing %d entries", data.size() - idx);
                            while (data.size() > idx) data.remove(idx);
                            lastBMI = bmiOfRow;
                            idx = data.size();
                        }

                        data.add(new FPAggregateData(metric, value, percent));
                    }
                    catch (Exception e) {
                        // A row that fails to parse is skipped, and loading continues with the
                        // next line.
                        e.printStackTrace();
                    }
                }
            } finally {
                in.close();
            }

            // The cache is written only when no file exists, meaning it was never made or was just
            // deleted as stale or unreadable; a cache that was read is not rewritten.
            if (!cacheFile.exists()) {
                log.info("Caching results to: %s", cacheFileName);
                // save to cache
                PrintStream out = new PrintStream(new FileOutputStream(cacheFile));
                try {
                    // The header names the three required columns, so the cache parses through the
                    // same code.
                    out.println("metric,value,%");
                    for (FPAggregateData d : data) {
                        out.println(String.format("%s,%s,%s", d.metric, d.value, d.percent));
                    }
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            log.error("Exception: %s", e);
        }
        log.info("loaded %d table entries for age=%d gender=%s bmi=%s", data.size(), ageYears, gender, bmi);
        // The cache holds rows in pre-reversal order, so reloading it and reversing again yields
        // the same order as the first load.
        Collections.reverse(data);

        return data;
    }

    /**
     * Copies the first num separator-delimited fields of line into parts without trimming; the
     * field after the last separator takes the rest of the line. For example, "steps,8000,50" with
     * num 3 gives "steps", "8000" and "50".
     */
    private static void split(String line, char c, String[] parts, int num) {
        int start = 0;
        int end = line.indexOf(c);
        for (int i = 0; i < num; ++i) {
            parts[i] = end < 0 ? line.substring(start) : line.substring(start, end);
            start = end + 1;
            end = line.indexOf(c, start);
        }
    }
}
