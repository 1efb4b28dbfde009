/*
 * Turns a device's record counters and times into a range of record serial numbers to read, and
 * turns the bytes read for that range into timed temperature records. The SeqRange from
 * computeRange is the input decodeTemperatures needs. Its descending flag picks whether record
 * times count back from endTime or forward from startTime, and its endSeq caps which records are
 * kept.
 */
package com.galnenor.iot.lilly.service;

import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.util.record.DecodedTemperatures;

import java.util.ArrayList;

public class TemperatureRangeCodec {
    /**
     * 计算获取温度数据的序号范围
     */
    public static SeqRange computeRange(String mac, String courier, long currentTime, boolean finished,
                                        long startTime, long endTime, long updatedTime,
                                        int serialNo, int last_NO, int NO, int deviceInterval) {
        SeqRange range = new SeqRange();
        if (startTime > endTime) {
            // 起止时间错误
            return null;
        }
        // With no start time, no interval division happens, so deviceInterval may be zero here.
        if (startTime == 0) {
            // 无开始时间，直接使用给定的起止序号
            range.startSeq = serialNo;
            range.endSeq = last_NO;
            range.descending = true;
            range.endTime = endTime;
            return range;
        }

        // 倒序增加的条数
        long addCount = 0;
        // An end time later than the last update is clamped to it. An earlier end gives addCount,
        // the records logged after the end; for example, a 30000 gap with an interval of 1000
        // gives 30.
        if (endTime > updatedTime) {
            endTime = updatedTime;
        } else if (endTime < updatedTime) {
            addCount = (updatedTime - endTime) / deviceInterval;
        }

        // Once startTime is set, deviceInterval must be non-zero, or this long division throws
        // ArithmeticException.
        int recordsSinceStart = (int) ((updatedTime - startTime) / deviceInterval);

        int recordsInWindow = (int) ((endTime - startTime) / deviceInterval);

        // 记录号与按时间推算的条数一致时，按正序从开始时间计算
        boolean reverse = NO == recordsSinceStart;
        if (reverse) {
            range.descending = false;
        } else {
            range.descending = true;
        }

        // For example, with start 1000, end 31000, updated 61000, interval 1000 and NO 60, the
        // counts are 60 and 30. That gives an ascending range, and serialNo 5 yields 5 to 34.
        if (reverse) {
            range.startSeq = serialNo;
            range.endSeq = serialNo + recordsInWindow - 1;
            range.startTime = startTime;
        } else {
            // For example, last_NO 500, addCount 10 and recordsInWindow 100 give endSeq 490 and
            // startSeq 391. startSeq is never below serialNo.
            range.endSeq = (int) (last_NO - addCount);
            int end = range.endSeq - recordsInWindow + 1;
            // The start is clamped up to serialNo, so a window wider than the stored records
            // begins at serialNo.
            range.startSeq = end > serialNo ? end : serialNo;
            range.endTime = endTime;
        }


        return range;
    }

    /**
     * 解析温度数据
     */
    public static DecodedTemperatures decodeTemperatures(String mac, String courier,
                                                         byte[] data, SeqRange seqRange, long interval) {
        // 起始记录号，小端序4字节
        int start = (data[3] << 24) & 0xff000000 | (data[2] << 16) & 0x00ff0000 | (data[1] << 8) & 0x0000ff00 | (data[0]) & 0x000000ff;
        ArrayList<ModuleTemperature> temperatures = new ArrayList<>();
        // The data must be 4 header bytes followed by 2-byte samples. A trailing odd byte makes
        // data[i + 1] read past the end.
        for (int i = 4, index = 0; i < data.length; i += 2, index++) {

            // 获取温度，可能为负数，直接强转为short
            float temperature = (float) (((short) ((data[i + 1] << 8) & 0x0000ff00 | (data[i]) & 0x000000ff)) / 100.0);

            // 记录号
            int serialNo = start + index;

            //设置时间
            long recordTime;
            if (seqRange.descending) {
                // Counting back, endSeq 10, serialNo 10, endTime 100000 and interval 1000 give
                // 100000 - 1 * 1000 = 99000.
                recordTime = seqRange.endTime - (seqRange.endSeq - serialNo + 1) * interval;
            } else {
                // Counting forward, serialNo 0, startTime 1000 and interval 1000 give 2000, so
                // even the first record is one interval after the start.
                recordTime = seqRange.startTime + (serialNo + 1) * interval;
            }
            // Samples past endSeq are decoded but dropped, so the kept records are consecutive
            // from start.
            if (serialNo <= seqRange.endSeq) {
                ModuleTemperature temp = new ModuleTemperature();
                temp.setSeq_no(serialNo);
                temp.setTime(recordTime);
                temp.setTemperature(temperature);
                temp.setMac(mac);
                temp.setCourier_id(courier);
                temperatures.add(temp);
            }
        }
        // The end number is start plus the kept count minus one, so an empty result gives start -
        // 1.
        return new DecodedTemperatures(start, start + temperatures.size() - 1, temperatures);
    }

    /**
     * In ascending ranges computeRange fills startTime, and in descending ones it fills endTime.
     * decodeTemperatures reads only the time that matches descending.
     */
    public static class SeqRange {
        /**
         * 起始号码
         */
        public int startSeq;

        /**
         * 结束号码
         */
        public int endSeq;

        /**
         * 开始时间
         */
        public long startTime;

        /**
         * 结束时间
         */
        public long endTime;

        /**
         * 是否需要倒序(记录已结束)
         */
        public boolean descending;

        public SeqRange() {
        }
    }
}
