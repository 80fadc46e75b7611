package com.telnonex.types.simulation;

import com.telnonex.support.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <p>Support class for retrieving/setting whether the application is running in simulation mode, and for
 * tracking which simulated sensors are available (see {@link #addSensor}).</p>
 * <p>All access to this class is by way of static methods.
 *
 */
public class SimulationChecker {

    private static final Logger log = Logger.getLogger(SimulationChecker.class);

    private static boolean isSimulation = false;
    /**
     * Not thread-safe; this state is shared by every caller of the static methods.
     */
    private static Set<SensorType> sensorsPresentSet = new HashSet<SensorType>();
    private static final Map<String, SensorType> sensorNameToTypeMap = new HashMap<String, SensorType>();
    private static final Map<SensorType, String> sensorTypeToNameMap = new HashMap<SensorType, String>();

    static {
        sensorNameToTypeMap.put("GPS_ELEVATION", SensorType.GPS_ELEVATION);
        sensorNameToTypeMap.put("NMEA_ELEVATION", SensorType.NMEA_ELEVATION);
        sensorNameToTypeMap.put("ACCELEROMETER", SensorType.ACCELEROMETER);
        sensorNameToTypeMap.put("AMBIENT_TEMPERATURE", SensorType.AMBIENT_TEMPERATURE);
        sensorNameToTypeMap.put("GYROSCOPE", SensorType.GYROSCOPE);
        sensorNameToTypeMap.put("LIGHT", SensorType.LIGHT);
        sensorNameToTypeMap.put("MAGNETIC_FIELD", SensorType.MAGNETIC_FIELD);
        sensorNameToTypeMap.put("PRESSURE", SensorType.PRESSURE);
        sensorNameToTypeMap.put("PROXIMITY", SensorType.PROXIMITY);
        sensorNameToTypeMap.put("RELATIVE_HUMIDITY", SensorType.RELATIVE_HUMIDITY);

        // Builds the reverse map from the forward one so the two always agree.
        for (Map.Entry<String, SensorType> entry : sensorNameToTypeMap.entrySet()) {
            sensorTypeToNameMap.put(entry.getValue(), entry.getKey());
        }
    }

    private SimulationChecker() {
        // No instances
    }

    /**
     * Set whether the application is running in simulation mode. Default behavior is "no simulation".
     * Additionally, clears the set of available sensors.
     *
     * @param isSimulation {@code true} if available sensors are to be simulated.
     */
    public static void setSimulation(boolean isSimulation) {
        SimulationChecker.isSimulation = isSimulation;
        // Switching mode, in either direction, drops every sensor added before, so sensors must be
        // added after this call.
        sensorsPresentSet.clear();
    }

    /**
     * Retrieve whether the application is running in simulation mode.
     *
     * @return {@code true} if simulation mode is set.
     */
    public static boolean isSimulation() {
        return isSimulation;
    }

    /**
     * Check if the argued sensorType is simulated sensor that is available to simulate.
     *
     * @param sensorType The sensor type to be tested.
     * @return {@code true} if the argued simulated sensorType is part of the currently configured set, false else.
     */
    public static boolean isSensorAvailable(SensorType sensorType) {
        return sensorsPresentSet.contains(sensorType);
    }

    public static Set<SensorType> getSensorTypes() {
        // The returned set is backed by the map; changing it changes the known sensor types.
        return sensorTypeToNameMap.keySet();
    }

    public static String getSensorName(SensorType sensorType) {
        // Returns null for a type that has no entry in the map.
        return sensorTypeToNameMap.get(sensorType);
    }

    /**
     * Add the given sensor type to the list of simulated sensors that are available to be simulated.
     *
     * @param sensorType
     */
    public static void addSensor(SensorType sensorType) {
        // Only the name is looked up for the log message; the type is added even if it has no
        // name.
        log.info("addSensor(SensorType) adding sensorType: %s", sensorTypeToNameMap.get(sensorType));
        sensorsPresentSet.add(sensorType);
    }

    public static void addSensor(String sensorName) {
        if (sensorName == null) {
            // Unknown or null names are rejected with AssertionError, so callers get an error, not
            // a silent skip.
            throw new AssertionError("Null sensorName");
        }

        // Matching ignores case under US locale rules, so "pressure" and "Pressure" both resolve
        // to PRESSURE.
        if (!sensorNameToTypeMap.keySet().contains(sensorName.toUpperCase(Locale.US))) {
            throw new AssertionError("Invalid sensorName: " + sensorName);
        }
        log.info("addSensor(String) adding sensorType: %s", sensorName);
        sensorsPresentSet.add(sensorNameToTypeMap.get(sensorName.toUpperCase(Locale.US)));
    }

}
