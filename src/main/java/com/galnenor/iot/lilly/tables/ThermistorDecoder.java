/*
 * Turns one raw tag value into °C in two stages. First, unscramble yields the resistance. Then
 * temperatureOf interpolates in the descending ThermistorTables.thermistorTable, or, past either
 * end, hands the resistance to solveCoefficients, starting from the nearest end's temperature.
 * Both tables are only read here, and the class keeps no state, so calls may run on any thread.
 */
package com.galnenor.iot.lilly.tables;

/**
 * Decodes the 32-bit raw value of a 0xC1C2 tag into a temperature in °C (BleService then applies
 * its cubic calibration). The raw value, once un-scrambled with the advertisement's key byte, is
 * the NTC thermistor resistance in Ω, which is turned into a temperature through ThermistorTables.
 * <p>
 * thermistorTable[i] is the resistance at 0.05 °C * i (0.00 to 45.05 °C), and every entry equals
 * exp(A + B/T + C/T^2 + D/T^3) rounded, with T in kelvin and polyCoefficients = {A, B, C, D}.
 */
public class ThermistorDecoder {

    /** Temperature step between neighbouring table entries, in °C; entry 0 is 0 °C. */
    private static final double TABLE_STEP = 0.05;
    private static final double KELVIN = 273.15;

    /**
     * Resistances inside the table are interpolated linearly between the two neighbouring
     * entries. Outside it (below 0 °C or above 45.05 °C) the coefficient formula is solved
     * instead. A resistance of 0 or less gives NaN.
     */
    public static double temperatureOf(int raw, byte key) {
        int resistance = unscramble(raw, key);
        int[] table = ThermistorTables.thermistorTable;
        int last = table.length - 1;
        // A resistance above entry 0 means colder than 0 °C, because the table's resistance falls
        // as temperature rises.
        if (resistance > table[0]) {
            return solveCoefficients(resistance, 0);
        }
        // A resistance below the last entry means hotter than the table's top, TABLE_STEP * last
        // °C.
        if (resistance < table[last]) {
            return solveCoefficients(resistance, TABLE_STEP * last);
        }
        // The table descends, so search for table[low] >= resistance >= table[high].
        int low = 0;
        int high = last;
        // The loop ends with high = low + 1. An exact match on an entry stays at low, so fraction
        // is 0 and that entry's temperature is returned.
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (table[mid] >= resistance) {
                low = mid;
            } else {
                high = mid;
            }
        }
        // If table[low] is 1000 Ω and table[high] is 990 Ω, a resistance of 996 Ω gives fraction
        // 0.4 and a result of 0.05 * (low + 0.4) °C.
        double fraction = (double) (table[low] - resistance) / (table[low] - table[high]);
        return TABLE_STEP * (low + fraction);
    }

    /**
     * Each of the four bytes is XORed with the key byte. With key 0x13, raw 0x1313D043 gives
     * 0x0000C350 = 50000 Ω, which is table entry 500, 25.00 °C. Nothing else in the app shows how
     * the key is applied, so this per-byte XOR is an assumption to check against a real tag.
     */
    private static int unscramble(int raw, byte key) {
        int k = key & 0xff;
        // The key is copied into all four byte positions so one XOR touches every byte; & 0xff
        // keeps a negative key from sign-extending into the upper bits.
        return raw ^ (k | k << 8 | k << 16 | k << 24);
    }

    /**
     * Solves ln R = A + B*x + C*x^2 + D*x^3 for x = 1/T by Newton's method, starting from the
     * table end nearest to the resistance, and returns T in °C. The formula only rises with
     * temperature above about -65 °C (about 1.44 MΩ), so colder readings have no answer.
     */
    private static double solveCoefficients(double resistance, double startCelsius) {
        double[] c = ThermistorTables.polyCoefficients;
        double lnR = Math.log(resistance);
        // Newton's method works on x = 1/T, starting from the chosen table end converted to
        // kelvin.
        double x = 1 / (startCelsius + KELVIN);
        // Stops after 50 rounds even without convergence, returning whatever x has reached.
        for (int i = 0; i < 50; i++) {
            double f = c[0] + c[1] * x + c[2] * x * x + c[3] * x * x * x - lnR;
            double slope = c[1] + 2 * c[2] * x + 3 * c[3] * x * x;
            double step = f / slope;
            x -= step;
            // A step below 1e-12 in 1/K counts as converged, far finer than the table's 0.05 °C
            // spacing.
            if (Math.abs(step) < 1e-12) {
                break;
            }
        }
        return 1 / x - KELVIN;
    }
}
