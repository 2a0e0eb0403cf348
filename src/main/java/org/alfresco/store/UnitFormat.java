/*
 * Turns the durations and sizes that CleanupScheduler logs into a readable figure with a unit.
 */
package org.alfresco.store;

import java.util.Locale;

final class UnitFormat
{
    private static final String[] TIME_UNITS = {"ms", "s", "min", "h"};
    /**
     * Divisor from each time unit to the next: 1000 ms make a second, then 60 and 60; it is one
     * entry shorter than TIME_UNITS, so hours are never divided further.
     */
    private static final long[] TIME_STEPS = {1000, 60, 60};
    private static final String[] SIZE_UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    private UnitFormat()
    {
    }

    /**
     * Example: 90000 divides by 1000 to 90 s, then by 60 to 1.5, giving "1.50 min"; values under
     * 1000, negatives included, stay in ms.
     */
    static String time(long millis)
    {
        double value = millis;
        int unit = 0;
        while (unit < TIME_STEPS.length && value >= TIME_STEPS[unit])
        {
            value /= TIME_STEPS[unit++];
        }
        return format(value, unit, TIME_UNITS);
    }

    static String size(long bytes)
    {
        double value = bytes;
        int unit = 0;
        while (unit < SIZE_UNITS.length - 1 && value >= 1024)
        {
            value /= 1024;
            unit++;
        }
        return format(value, unit, SIZE_UNITS);
    }

    private static String format(double value, int unit, String[] units)
    {
        // Unscaled values print as whole numbers; scaled ones get two decimals and a period as
        // separator whatever the default locale.
        return unit == 0 ? (long) value + " " + units[0] : String.format(Locale.ROOT, "%.2f %s", value, units[unit]);
    }
}
