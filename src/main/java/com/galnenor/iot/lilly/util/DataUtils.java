/*
 * Converts between raw device bytes, MAC and hex text, and date strings. The sensor parser reads
 * fixed little-endian fields, rejects packets whose embedded MAC differs from the expected
 * address, and maps the battery byte through convertBattery. The date helpers use "yyyy-MM-dd
 * HH:mm:ss" text in the default time zone.
 */
package com.galnenor.iot.lilly.util;

import android.text.TextUtils;
import android.util.Log;

import com.galnenor.iot.lilly.util.model.SensorData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUtils {

    /**
     * Gives 0 to 15 for an uppercase hex digit and -1 for any other char, so callers uppercase the
     * text first.
     */
    private static byte hexValue(char hexChar) {
        return (byte) "0123456789ABCDEF".indexOf(hexChar);
    }

    /**
     * 去除分隔符
     */
    public static String stripSeparators(String hexString) {
        // [\s+] matches whitespace or a literal plus sign, [:] matches colons; null or empty input
        // is returned unchanged.
        return TextUtils.isEmpty(hexString) ? hexString : hexString
                .replaceAll("[\\s+]|[:]", "");
    }

    /**
     * Uses the first 12 chars after stripping and adds a colon after every second one except the
     * last, so "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff"; fewer than 12 throws
     * StringIndexOutOfBoundsException.
     */
    public static String formatMac(String mac) {
        StringBuilder stringBuilder = new StringBuilder();
        String temp = stripSeparators(mac);
        if (TextUtils.isEmpty(temp)) return null;
        for (int i = 0; i < 12; i++) {
            stringBuilder.append(temp.charAt(i));
            if (i % 2 == 1 && i != 11) {
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }


    /**
     * For 0 to 255 the value lands in the third of four bytes, e.g. 0x21 gives {0x00, 0x00, 0x21,
     * 0x00}.
     */
    public static byte[] buildPacketHeader(int packetHeader) {
        String hexPacket = String.format("%02x", 0) +
                String.format("%02x", 0) +
                String.format("%02x", packetHeader) +
                String.format("%02x", 0);
        return hexStringToBytes(hexPacket);
    }

    public static int[] decodeRange(byte[] valueBytes) {
        int[] rangeValue = new int[3];
        // Needs at least eight bytes; each four-byte field is read low byte first.
        int from =
                0xFF & valueBytes[0] |
                        0xFF00 & (valueBytes[1] << 8) |
                        0xFF0000 & (valueBytes[2] << 16) |
                        0xFF000000 & (valueBytes[3] << 24);
        int to =
                0xFF & valueBytes[4] |
                        0xFF00 & (valueBytes[5] << 8) |
                        0xFF0000 & (valueBytes[6] << 16) |
                        0xFF000000 & (valueBytes[7] << 24);
        // With from 10 and to 3, the first slot is 10 + 1 - 3 = 8.
        rangeValue[0] = from + 1 - to;
        rangeValue[1] = from;
        rangeValue[2] = to;
        return rangeValue;
    }


    public static byte[] encodeTwoInts(int t, int t2) {
        byte[] temp = new byte[8];
        for (int i = 0; i < 4; i++) {
            temp[i] = (byte) (t >> (8 * i) & 0xFF);
        }
        for (int i = 4; i < 8; i++) {
            // Java uses only the low five bits of an int shift count, so shifts of 32 to 56 act as
            // 0 to 24, and bytes 4 to 7 hold t2 low byte first.
            temp[i] = (byte) (t2 >> (8 * i) & 0xFF);
        }
        return temp;
    }


    public static byte[] toByteArray(int iSource) {
        byte[] bLocalArr = new byte[1];
        for (int i = 0; i < 1; i++) {
            // Keeps only the low eight bits, so 0x1234 gives {0x34}.
            bLocalArr[i] = (byte) (iSource >> 8 * i & 0xFF);
        }
        return bLocalArr;

    }

    public static SensorData parseSensorData(String deviceAddress, byte[] values) {
        // values needs at least 31 bytes; bytes 11 to 16 form an uppercase MAC that must equal
        // deviceAddress exactly, letter case included.
        String macAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", values[11], values[12], values[13], values[14], values[15], values[16]);
        Log.e("MMCLOG_tempsSize : ", macAddress + "");
        if (!TextUtils.equals(deviceAddress, macAddress)) {
            return null;
        }
        // Little-endian type code: bytes C3 C1 give 0xC1C3.
        int sensorType = (0xFF & values[9]) |
                (0xFF00 & (values[10] << 8));
        for (int i = 0; i < 8; i++) {
            ConditionalLog.log("macaddress temp" + Integer.toHexString(0xFF & values[9 + i]) + "");
        }
        // Signed little-endian hundredths: bytes 0x2E 0x09 give 2350, that is 23.5, and 0xFF 0xFF
        // give -0.01.
        short temp_high = (short) ((0xFF & values[17]) | (0xFF00 & (values[18] << 8)));
        float highTemp = (float) (temp_high / 100.00);
        ConditionalLog.log("highTemp" + highTemp + "");
        short temp_low = (short) ((0xFF & values[19]) | (0xFF00 & (values[20] << 8)));
        float lowTemp = (float) (temp_low / 100.00);
        ConditionalLog.log("lowTemp" + lowTemp + "");
        int count = (0xFF & values[21]) |
                (0xFF00 & (values[22] << 8)) |
                (0xFF0000 & (values[23] << 16)) |
                (0xFF000000 & (values[24] << 24));
        ConditionalLog.log("count" + count + "");

        // The short cast keeps only bytes 27 and 28; bytes 29 and 30 are read again below as delay
        // time and interval.
        short temp_c = (short) ((0xFF & values[27]) |
                (0xFF00 & (values[28] << 8)) |
                (0xFF0000 & (values[29] << 16)) |
                (0xFF000000 & (values[30] << 24)));
        float temp = (float) (temp_c / 100.00);
        ConditionalLog.log("currentTemp" + temp + "");


        int delay_time = 0xFF & values[29];
        ConditionalLog.log("delayTime" + delay_time + "");
        int interval = 0xFF & values[30];
        ConditionalLog.log("interval" + interval + "");

        int battery_level = 0xFF & values[26];
        int battery_result;
        // Types 0xC1C4 and 0xC1C5 already carry a percentage; all other types go through
        // convertBattery.
        switch (sensorType) {
            case 0xC1C3:
                battery_result = convertBattery(battery_level);
                break;
            case 0xC1C4:
            case 0xC1C5:
                battery_result = battery_level;
                break;
            default:
                battery_result = convertBattery(battery_level);
                break;
        }
        ConditionalLog.log("battery_result" + battery_result + "");
        // A battery result of exactly 0 makes the whole packet count as invalid.
        if (battery_result == 0) return null;
        return new SensorData(deviceAddress, highTemp, lowTemp, count, temp, delay_time, interval, battery_result);
    }

    /**
     * 字符序列转换为16进制字节数组
     */
    private static byte[] hexStringToBytes(String hexString) {
        if (TextUtils.isEmpty(hexString))
            return null;
        hexString = hexString.replaceAll("[\\s+]|[:]", "");
        hexString = hexString.toUpperCase();
        // With an odd length, the last hex digit is ignored.
        int len = (hexString.length() / 2);
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            d[i] = (byte) (hexValue(hexChars[pos]) << 4 | hexValue(hexChars[pos + 1]));
        }
        return d;
    }


    public static long parseDateToSeconds(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long curDate;
        try {
            Date date = sdf.parse(str);
            curDate = date.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            // Text that cannot be parsed yields the current time instead of an error.
            curDate = new Date().getTime() / 1000;
        }
        return curDate;
    }

    public static long parseDateToMillis(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long curDate;
        try {
            Date date = sdf.parse(str);
            curDate = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            curDate = new Date().getTime();
        }
        return curDate;
    }

    public static String formatSeconds(long value) {
        Date date = new Date(value * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    public static String formatMillis(long value) {
        Date date = new Date(value);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Multiplies by 3.1, subtracts 428, truncates toward zero and caps at 100: 170 gives 99, 180
     * gives 100, 138 gives 0, and lower levels give negative values that are not clamped.
     */
    public static int convertBattery(int battery_level) {
        double v = battery_level * 3.1;
        double d = v - 428;
        int result = (int) d;
        return result > 100 ? 100 : result;
    }
}
