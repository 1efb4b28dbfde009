/*
 * Stateless conversions between what the screens show or accept and what the app stores, compares
 * or sends. The device-id helpers build on each other: normalizeMac checks with isValidDeviceId
 * and then uses normalizeDeviceId. These, like formatInGroups and hexToBytes, first remove
 * separators through DataUtils.stripSeparators. The temperature formatters all go through
 * oneDecimal, so every temperature shown uses the same digits. parseTriggers turns a profile's
 * JSON into ModuleProfileTrigger objects.
 */
package com.galnenor.iot.lilly.util;

import android.content.Context;
import android.text.TextUtils;

import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: device ids (a tag's 12-hex-digit MAC), firmware version
 * digits, temperatures as text in °C or °F, profile triggers, durations, courier numbers, e-mail
 * addresses, file names and printer text.
 */
public class AppUtils {

    /**
     * Used with matches(), so the whole stripped text must be exactly 12 hex digits; 11 or 13
     * fail.
     */
    private static final Pattern DEVICE_ID = Pattern.compile("[0-9A-Fa-f]{12}");
    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    private AppUtils() {
    }

    /* ---------------- device id ---------------- */

    /**
     * 按每 size 个字符分组显示: separators are removed first, then a space follows every full
     * group, e.g. "aabbccddee" with 4 gives "aabb ccdd ee" and 8 characters give "AABB CCDD "
     * (a trailing space after a full group, which the text watchers trim). Case is kept. Null
     * gives "".
     */
    public static String formatInGroups(String text, int size) {
        String plain = DataUtils.stripSeparators(text);
        if (TextUtils.isEmpty(plain)) return "";
        if (size <= 0) return plain;
        // Capacity is the text plus one space per full group, so the builder never has to grow.
        StringBuilder sb = new StringBuilder(plain.length() + plain.length() / size);
        for (int i = 0; i < plain.length(); i++) {
            sb.append(plain.charAt(i));
            // (i + 1) % size is 0 after each full group; with size 4 a space follows the 4th and
            // 8th characters.
            if ((i + 1) % size == 0) sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * A device id is the tag's MAC: 12 hex digits, any case, with or without spaces or colons
     * (so the grouped display text "AABB CCDD EEFF" passes). Null is not valid.
     */
    public static boolean isValidDeviceId(String id) {
        if (id == null) return false;
        return DEVICE_ID.matcher(DataUtils.stripSeparators(id)).matches();
    }

    /**
     * Display, typed or scanned text to the bare id that is sent on and compared: separators
     * removed and upper case, e.g. "aabb ccdd eeff" gives "AABBCCDDEEFF". Null stays null.
     */
    public static String normalizeDeviceId(String id) {
        if (id == null) return null;
        return DataUtils.stripSeparators(id).toUpperCase(Locale.US);
    }

    /**
     * The Bluetooth address form "AA:BB:CC:DD:EE:FF" (upper case, colons) of a device id given
     * with or without separators. Text that is not 12 hex digits is only upper-cased.
     */
    public static String normalizeMac(String mac) {
        // Invalid text is returned upper-cased instead of rejected, so callers must call
        // isValidDeviceId themselves when validity matters.
        if (!isValidDeviceId(mac)) return mac == null ? null : mac.toUpperCase(Locale.US);
        String hex = normalizeDeviceId(mac);
        StringBuilder sb = new StringBuilder(17);
        // Takes the 12 digits in pairs starting at 0, 2, …, 10 and puts a colon before every pair
        // but the first: "aabbccddeeff" gives "AA:BB:CC:DD:EE:FF".
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) sb.append(':');
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /* ---------------- firmware ---------------- */

    /**
     * 版本号取数字: the digits of a firmware version for Integer.parseInt, e.g. "2.0.1" gives
     * "201" and "V4.0.5" gives "405". Null or a version without digits gives "0".
     */
    public static String getVersionDigits(String version) {
        if (version == null) return "0";
        // Every non-digit is dropped, separators included, so "2.10" and "21.0" both give "210".
        String digits = version.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? "0" : digits;
    }

    /**
     * Compares two dotted versions part by part as numbers, like compareTo: "1.10" is newer than
     * "1.9", a missing part counts as 0 and a part's other characters are ignored.
     */
    public static int compareVersions(String a, String b) {
        // For "1.10" against "1.9", the first parts are equal and then 10 beats 9, giving a
        // positive result. For "1.0" against "1", the missing part counts as 0, so they are equal.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // BigInteger means a long digit run cannot overflow. A missing part passes null, which
            // getVersionDigits turns into "0".
            int diff = new BigInteger(getVersionDigits(i < x.length ? x[i] : null))
                    .compareTo(new BigInteger(getVersionDigits(i < y.length ? y[i] : null)));
            if (diff != 0) return diff;
        }
        return 0;
    }

    /**
     * Two hex digits per byte, any case, spaces and colons ignored, e.g. "06000a00" gives
     * {0x06, 0x00, 0x0A, 0x00}. An odd count is read as if a leading 0 were there. Null gives an
     * empty array.
     */
    public static byte[] hexToBytes(String hex) {
        String plain = DataUtils.stripSeparators(hex);
        if (TextUtils.isEmpty(plain)) return new byte[0];
        // "abc" becomes "0abc" and gives {0x0A, 0xBC}.
        if (plain.length() % 2 == 1) plain = "0" + plain;
        byte[] bytes = new byte[plain.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(plain.charAt(2 * i), 16);
            int low = Character.digit(plain.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for a non-hex character; this turns it into an exception
            // that names the input.
            if (high < 0 || low < 0) throw new IllegalArgumentException("not hex: " + hex);
            // "a0" gives 10 << 4 | 0 = 0xA0, stored as the signed byte -96.
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /* ---------------- temperature ---------------- */

    /**
     * 摄氏度文本: a Celsius value with one decimal and a dot whatever the locale, no unit, e.g.
     * 2.25 gives "2.3"; the text parses back with Float.parseFloat.
     */
    public static String formatCelsius(float celsius) {
        return oneDecimal(celsius);
    }

    /**
     * 华氏度文本: a Celsius value converted to Fahrenheit (× 1.8 + 32), one decimal, dot, no unit,
     * e.g. 2.0 gives "35.6".
     */
    public static String formatFahrenheit(float celsius) {
        // The product is a double, so rounding happens only once, in oneDecimal: 2.0 * 1.8 + 32 =
        // 35.6.
        return oneDecimal(celsius * 1.8 + 32);
    }

    /**
     * A Celsius value as text with its unit in the user's unit type: 1 gives Fahrenheit, e.g.
     * "35.6℉", anything else Celsius, e.g. "2.0℃". The context is what the callers pass; the
     * unit signs are fixed text.
     */
    public static String formatTemperature(Context context, int unitType, float celsius) {
        if (unitType == 1) return formatFahrenheit(celsius) + "\u2109";
        return formatCelsius(celsius) + "\u2103";
    }

    private static String oneDecimal(double value) {
        String text = String.format(Locale.US, "%.1f", value);
        // Small negatives round to "-0.0"; show them as "0.0".
        return "-0.0".equals(text) ? "0.0" : text;
    }

    /**
     * Limit test of a trigger. mode 1 tests above the limit, mode 0 below it; symbol 0 is strict
     * (&gt; / &lt;), symbol 1 includes the limit (≥ / ≤).
     */
    public static boolean exceeds(int mode, int symbol, float value, float limit) {
        // With mode 1, symbol 0 and limit 8, a value of 8.0 does not exceed and 8.1 does; with
        // symbol 1, 8.0 exceeds too. Any mode other than 1 tests below the limit.
        if (mode == 1) return symbol == 1 ? value >= limit : value > limit;
        return symbol == 1 ? value <= limit : value < limit;
    }

    /**
     * The "triggers" of a profile's content JSON, in their order, e.g.
     * {"triggers":[{"type":0,"symbol1":1,"temp1":2,"symbol2":0,"temp2":8}, {"type":1,"symbol":0,
     * "temp":8,"duration":30}]}. Types 0 and 3 read symbol1/temp1 (lower bound, into symbol/temp)
     * and symbol2/temp2 (upper bound, into symbol_second/temp_second); types 1 and 2 read
     * symbol/temp. duration is in minutes. Results written back by the processor (count,
     * section_events, triggerAbnormal) are not read, so every parse starts fresh. sectionIndex is
     * the 1-based position, so readings in no section (index 0) differ from every trigger. Null,
     * empty or bad JSON gives an empty list.
     */
    public static ArrayList<ModuleProfileTrigger> parseTriggers(String content) {
        ArrayList<ModuleProfileTrigger> triggers = new ArrayList<>();
        if (TextUtils.isEmpty(content)) return triggers;
        try {
            // A content without a "triggers" array, or where it is not an array, gives an empty
            // list. A top level that is not an object throws and is caught below.
            JSONArray array = new JSONObject(content).optJSONArray("triggers");
            if (array == null) return triggers;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // A non-object element is skipped without using up a sectionIndex, so the
                // remaining triggers are still numbered 1, 2, 3 without gaps.
                if (item == null) continue;
                ModuleProfileTrigger trigger = new ModuleProfileTrigger();
                int type = item.optInt("type", 0);
                trigger.setType(type);
                // Any other type, such as 4, is read as a single-limit trigger.
                if (type == 0 || type == 3) {
                    trigger.setSymbol(item.optInt("symbol1", 0));
                    trigger.setTemp((float) item.optDouble("temp1", 0));
                    trigger.setSymbol_second(item.optInt("symbol2", 0));
                    trigger.setTemp_second((float) item.optDouble("temp2", 0));
                } else {
                    trigger.setSymbol(item.optInt("symbol", 0));
                    trigger.setTemp((float) item.optDouble("temp", 0));
                }
                // Read as a double and kept as a float, so a fractional duration such as 1.5
                // minutes survives.
                trigger.setDuration((float) item.optDouble("duration", 0));
                trigger.setSectionIndex(triggers.size() + 1);
                triggers.add(trigger);
            }
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, since every other read uses an opt
            // method with a default, so the list is still empty at this point.
            e.printStackTrace();
        }
        return triggers;
    }

    /* ---------------- text ---------------- */

    /**
     * 时长文本: milliseconds as days, hours, minutes and (with withSeconds) seconds, leaving out
     * zero parts, e.g. 3 690 000 gives "1h 1min 30s". Zero gives "0min"; a negative value gets a
     * leading "-".
     */
    public static String formatDuration(long millis, boolean withSeconds) {
        String sign = millis < 0 ? "-" : "";
        // Works in whole seconds; anything under 1000 ms is dropped, so 999 ms gives "0min".
        long seconds = Math.abs(millis) / 1000;
        long days = seconds / 86400;
        // Each unit is taken modulo the next larger one: 90 061 000 ms is 90 061 s and gives "1d
        // 1h 1min 1s".
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("min ");
        // Without withSeconds the seconds are dropped, not rounded, so 90 s gives "1min".
        if (withSeconds && rest > 0) sb.append(rest).append("s ");
        // Checked before the sign is added, so a negative value too small to show, such as -30 000
        // ms without seconds, gives "0min" without "-".
        if (sb.length() == 0) return "0min";
        return sign + sb.toString().trim();
    }

    /**
     * 快递单号: a courier (express) number as it is sent and stored, with all whitespace removed,
     * e.g. " SF 1234 " gives "SF1234". Null gives "".
     */
    public static String formatCourierId(String number) {
        if (number == null) return "";
        // \s also matches tabs and line breaks inside the number, so those are removed too.
        return number.replaceAll("\\s", "");
    }

    /**
     * Whether the text, trimmed, looks like one e-mail address (name@domain.tld). Null or empty
     * is not valid.
     */
    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) return false;
        // Trimming applies only to the test; the caller's string is left unchanged.
        return EMAIL.matcher(email.trim()).matches();
    }

    /**
     * A text usable as a file name: characters a file system refuses (\ / : * ? " < > |), control
     * characters and whitespace each become "_". Null or empty comes back unchanged.
     */
    public static String toFileName(String name) {
        if (TextUtils.isEmpty(name)) return name;
        // Each character is replaced separately, so "a b:c" gives "a_b_c" and two spaces give two
        // underscores.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}\\s]", "_");
    }

    /**
     * Screen text as one printer line: line breaks and runs of whitespace become one space, and
     * the ends are trimmed. Null gives "".
     */
    public static String toPrintableText(String text) {
        if (text == null) return "";
        // Unlike toFileName, a run of whitespace collapses into one space: "a\n\n b" gives "a b".
        return text.replaceAll("\\s+", " ").trim();
    }
}
