/*
 * Analyses logged temperature readings on whatever thread runs it and signals a UI Handler with
 * message 41 when done. Callers set readings, profile JSON, safe bounds, log interval and
 * updateContent through the setters before run(). run() clears earlier results, parses the
 * profile's triggers and sorts all but the first, then either checks each reading against those
 * triggers or, with none, grades it against the safe bounds alone. Both paths build DataPoints
 * into all_data and fill the highest, lowest, average, MKT, alarm time and abnormal flag read by
 * the getters; the Parcelable form carries only these summaries.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.util.Level;

import chart.data.point.DataPoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureProcessor implements Runnable , Parcelable {

    private final String TAG = "TemperatureProcessor";
    private Handler handler;   // handler to UI

    private ArrayList<ModuleTemperature> temperatures;   // temperatures obtained from device
    private String profile_content;   //  触发条件
    private int unit_type;  // 摄氏度/华氏度显示
    private float mkt;  // MKT
    private ArrayList<DataPoint> all_data;  // 所有数据点
    private float temp_lowest;  //  最低温度
    private float temp_highest;    // 最高温度
    private float average;  // 平均温度
    private boolean isAbnormal;  // 是否异常
    private long alarm_time = -1;  // 第一次触发报警时间，未触发默认为-1
    private boolean updateContent;
    /**
     * Assigned by run(); volatile so another thread calling getOrganizedTriggers sees the newly
     * assigned array reference.
     */
    private volatile ModuleProfileTrigger[] organizedTriggers;
    /**
     * Bounds that give each reading its H, M or L level; the no-trigger path needs a reading at
     * least 0.05 beyond them.
     */
    private float safe_temp_low;
    private float safe_temp_high;

    /**
     * Filled only when no triggers are set. Indices 0, 1 and 2 count H, M and L readings.
     */
    public int[] sectionSize = new int[] {0, 0, 0};
    /**
     * Multiplied by a type 3 trigger's count and compared with its duration, so it must be in the
     * same time unit as that duration.
     */
    private float log_interval;


    public long getAlarm_time() {
        return alarm_time;
    }

    public ArrayList<DataPoint> getAll_data() {
        return all_data;
    }

    public float getAverage() {
        return average;
    }

    public float getMkt() {
        return mkt;
    }

    public ModuleProfileTrigger[] getOrganizedTriggers() {
        return organizedTriggers;
    }

    public String getProfile_content() {
        return profile_content;
    }

    public float getTemp_highest() {
        return temp_highest;
    }

    public float getTemp_lowest() {
        return temp_lowest;
    }

    public boolean isAbnormal() {
        return isAbnormal;
    }

    public void setLog_interval(float log_interval) {
        this.log_interval = log_interval;
    }

    public void setProfile_content(String profile_content) {
        this.profile_content = profile_content;
    }

    public void setSafe_temp_high(float safe_temp_high) {
        this.safe_temp_high = safe_temp_high;
    }

    public void setSafe_temp_low(float safe_temp_low) {
        this.safe_temp_low = safe_temp_low;
    }

    public void setTemperatures(ArrayList<ModuleTemperature> temperatures) {
        this.temperatures = temperatures;
    }

    public void setUpdateContent(boolean updateContent) {
        this.updateContent = updateContent;
    }

    /**
     * 计算MKT的公式
     *
     * @param count    number of temperatures
     * @param b        activation energy divided by the gas constant
     * @param sum_exp  sum of exp(-b / T) over all temperatures
     * @return MKT in degrees Celsius
     */
    private float calculateMKT(int count, double b, double sum_exp) {
        // Inverts the mean of exp(-b/T): with one reading of 25 °C, T is 298.15 K, the negative
        // log of the mean is b/298.15, so b divided by it gives 298.15 K and the result is 25 °C.
        // Callers only call it with count above zero.
        return (float) (b / (-Math.log(sum_exp / count)) - 273.15f);
    }


    /**
     * sort profile triggers from index 1 on in order of trigger value
     * @return  array of triggers were sorted
     */
    private ModuleProfileTrigger[] organizeTriggers(){
        /**
         * 1 in order of temperature trigger value, the first trigger stays in place.
         * 2 when trigger1 value == trigger2 value and trigger1 is of type 3, trigger1 moves behind
         *
         */
        ModuleProfileTrigger[] organizedTriggers;
        // Parsed in profile order; the trigger at index 0 is never moved and later supplies the
        // symbols used to grade every reading.
        ArrayList<ModuleProfileTrigger> allTriggers = AppUtils.parseTriggers(profile_content);
        int len = allTriggers.size();
        organizedTriggers = new ModuleProfileTrigger[len];
        allTriggers.toArray(organizedTriggers);
        // sort small to big
        for(int i = 1; i<len; i++){
            for(int j = 1; j<len-i; j++){
                // On equal temps a type 3 trigger at j is swapped behind its neighbour, so it
                // moves after a trigger of the same temp.
                if((organizedTriggers[j].getTemp() > organizedTriggers[j+1].getTemp())
                || (organizedTriggers[j].getTemp() == organizedTriggers[j+1].getTemp()
                        && organizedTriggers[j].getType() == 3)
                ){
                    ModuleProfileTrigger temp = organizedTriggers[j];
                    organizedTriggers[j] = organizedTriggers[j+1];
                    organizedTriggers[j+1] = temp;
                }
            }
        }
        return organizedTriggers;
    }

    private void resetData(){
        // -10000 marks a value not yet computed; with an empty reading list the highest, lowest,
        // MKT and average keep it after run().
        temp_highest = -10000.0F;
        temp_lowest = -10000.0F;
        mkt = -10000.0F;
        average = -10000.0F;
        alarm_time = -1;
        // A new array is assigned rather than zeroed in place, so a caller still holding the
        // earlier array keeps the earlier counts.
        sectionSize = new int[] {0, 0, 0};
        // all_data must already exist here, which is why the constructor allocates it before
        // calling this.
        all_data.clear();
        isAbnormal = false;
    }

    public TemperatureProcessor(int unit_type , Handler handler){

        this.unit_type = unit_type;
        this.handler = handler;
        all_data = new ArrayList<>();
        resetData();
    }

    @Override
    public void run() {
        // Clears results from a previous run so that reusing the instance does not mix extremes,
        // flags or data points.
        resetData();
        organizedTriggers = organizeTriggers();
        if(organizedTriggers.length > 0){  // if triggers were not set, handle different loop
            process_data(organizedTriggers);
            // Runs after processing, so the counts, section events and trigger points it writes
            // are final for this run.
            if(updateContent){
                // write trigger results back to profile content
                updateContent(organizedTriggers);
            }
            // Both paths send message 41 exactly once per run; the no-trigger path sends it at the
            // end of process_data().
            handler.sendEmptyMessage(41);  // data processed
        }else{  // trigger not set
            process_data();
        }
    }


    /**
     * handle data if triggers were set
     * @param organizedTriggers  organized triggers
     */
    private void process_data(ModuleProfileTrigger[] organizedTriggers) {

        double sum_exp = 0;
        float sum_temps = 0;

        for(int i = 0; i<temperatures.size(); i++){
            ModuleTemperature temp = temperatures.get(i);
            float cur_temp = temp.getTemperature();
            // sum
            sum_exp += Math.pow(Math.E, -(10000.000000000002/(273.15f+cur_temp)));
            // The first reading seeds both extremes so they never compare against the -10000 reset
            // value.
            if(i == 0){
                temp_highest = cur_temp;
                temp_lowest = cur_temp;
            }else{
                if(temp_highest < cur_temp){
                    temp_highest = cur_temp;
                }
                if(temp_lowest > cur_temp){
                    temp_lowest = cur_temp;
                }
            }
            sum_temps += cur_temp;
            long t = temp.getTime();
            int seq_no = temp.getSeq_no();

            /**
             *  label level define
             */
            Level level = Level.M;
            // Grading uses the first trigger's symbols as the comparison mode: a symbol of 0
            // passes 1 to exceeds, any other value passes 0. The high bound is checked first, so H
            // wins if both tests pass.
            if(AppUtils.exceeds(1, organizedTriggers[0].getSymbol_second() == 0 ? 1 : 0, cur_temp, safe_temp_high)){
                level = Level.H;
            }else if(AppUtils.exceeds(0, organizedTriggers[0].getSymbol() == 0 ? 1 : 0, cur_temp, safe_temp_low)){
                level = Level.L;
            }

            // With unit_type 1 the stored value goes through formatFahrenheit and back to float.
            // Otherwise the raw reading is stored.
            DataPoint dataPoint = new DataPoint(level, seq_no, t,
                    unit_type == 1 ? Float.parseFloat(AppUtils.formatFahrenheit(cur_temp)) : cur_temp);

            /**
             * check if triggered
             */
            for (ModuleProfileTrigger organizedTrigger : organizedTriggers) {
                // Each reading is tested against every trigger, so one reading can raise several
                // counts; when several match, the last one processed leaves its section index on
                // the data point.
                switch (organizedTrigger.getType()) {
                    // Type 0 needs both bounds to pass and only counts the reading; it never sets
                    // isAbnormal, a trigger point or the alarm time.
                    case 0:
                        if (AppUtils.exceeds(0, organizedTrigger.getSymbol_second(),
                                cur_temp, organizedTrigger.getTemp_second()) &&
                                AppUtils.exceeds(1, organizedTrigger.getSymbol(), cur_temp,
                                        organizedTrigger.getTemp())) {
                            organizedTrigger.setCount(organizedTrigger.getCount() + 1);
                            setSectionEvents(i, dataPoint, organizedTrigger);

                        }
                        break;
                    case 1:
                        if (AppUtils.exceeds(1, organizedTrigger.getSymbol(),
                                cur_temp, organizedTrigger.getTemp())) {
                            organizedTrigger.setCount(organizedTrigger.getCount() + 1);
                            isAbnormal = true;
                            organizedTrigger.setTriggerAbnormal(true);

                            // Only the first matching reading becomes the trigger point; later
                            // matches keep the earlier one.
                            if (organizedTrigger.getTriggerPoint() == null) {
                                organizedTrigger.setTriggerPoint(dataPoint);
                            }
                            // Keeps the time of the earliest match among all abnormal triggers;
                            // since reset sets -1, any value up to 0 counts as unset.
                            if(alarm_time <= 0){
                                alarm_time = t;
                            }
                            setSectionEvents(i, dataPoint, organizedTrigger);
                        }
                        break;
                    case 2:
                        if(AppUtils.exceeds(0, organizedTrigger.getSymbol(),
                                cur_temp, organizedTrigger.getTemp())){
                            organizedTrigger.setCount(organizedTrigger.getCount()+1);
                            isAbnormal = true;
                            organizedTrigger.setTriggerAbnormal(true);
                            // set trigger point
                            if(organizedTrigger.getTriggerPoint() == null){
                                organizedTrigger.setTriggerPoint(dataPoint);
                            }
                            if(alarm_time <= 0){
                                alarm_time = t;
                            }
                            setSectionEvents(i, dataPoint, organizedTrigger);
                        }
                        break;
                    case 3:  // in duration trigger
                        if(AppUtils.exceeds(0, organizedTrigger.getSymbol_second(),
                                cur_temp, organizedTrigger.getTemp_second())
                        && AppUtils.exceeds(1, organizedTrigger.getSymbol(),
                                    cur_temp, organizedTrigger.getTemp())){
                            organizedTrigger.setCount(organizedTrigger.getCount()+1);
                            //check if trigger is violated
                            if(organizedTrigger.getCount() * log_interval > organizedTrigger.getDuration()){
                                isAbnormal = true;
                                organizedTrigger.setTriggerAbnormal(true);
                                // set trigger point
                                if(organizedTrigger.getTriggerPoint() == null){
                                    organizedTrigger.setTriggerPoint(dataPoint);
                                }
                                if(alarm_time <= 0){
                                    alarm_time = t;
                                }
                            }
                            // Section events are counted for every in-range reading, even before
                            // the duration is exceeded.
                            setSectionEvents(i, dataPoint, organizedTrigger);
                        }
                        break;
                }
            }
            // Appended after all trigger checks, so setSectionEvents for the next reading finds
            // this point at index i-1 with its final section index.
            all_data.add(dataPoint);
        }
        // Skipped for an empty list to avoid dividing by zero.
        if(temperatures.size() != 0){
            average = sum_temps / temperatures.size();
            mkt = calculateMKT(temperatures.size(), 10000.000000000002, sum_exp);
        }
    }

    private void setSectionEvents(int i, DataPoint dataPoint, ModuleProfileTrigger organizedTrigger) {
        // The current point is not yet in all_data, so the previous point is compared with the
        // index just assigned here.
        dataPoint.setSectionIndex(organizedTrigger.getSectionIndex());
        if(i != 0){
            int index = i - 1;
            // An event is counted only when the section index changes between neighbours: if
            // readings 0, 1 and 3 match a trigger with section index 2 and reading 2 got index 5
            // from another trigger, events are counted at readings 0 and 3 only, giving 2.
            if(all_data.get(index).getSectionIndex() != dataPoint.getSectionIndex()){
                organizedTrigger.setSectionEvents(organizedTrigger.getSectionEvents()+1);
            }
        }else {  // first data
            organizedTrigger.setSectionEvents(organizedTrigger.getSectionEvents()+1);
        }
    }

    /**
     * handle data if triggers were not set.
     * all data has definite status
     */
    private void process_data() {
        DataPoint alarmPoint = null;
        DataPoint sectionStart = null;
        double sum_exp = 0;
        float sum_temps = 0;
        float section_highest = 0;
        float section_lowest = 0;
        for(int i = 0; i<temperatures.size(); i++){
            ModuleTemperature temp = temperatures.get(i);
            float cur_temp = temp.getTemperature();
            sum_exp += Math.pow(Math.E, -(10000.000000000002/(cur_temp+273.15)));
            if(i == 0){
                temp_highest = cur_temp;
                temp_lowest = cur_temp;
            }else{
                if(temp_highest < cur_temp){
                    temp_highest = cur_temp;
                }
                if(temp_lowest > cur_temp){
                    temp_lowest = cur_temp;
                }
            }
            sum_temps += cur_temp;

            long t = temp.getTime();
            int seq_no = temp.getSeq_no();
            Level level = Level.M;

            // A reading must pass a bound by at least 0.05: with safe_temp_high 8.0, 8.02 stays M
            // and 8.1 becomes H. Unlike the trigger path, any H or L reading here sets isAbnormal.
            if(cur_temp - safe_temp_high >= 0.05){
                level = Level.H;
                isAbnormal = true;
                sectionSize[0]++;
            }else if(safe_temp_low - cur_temp >= 0.05){
                level = Level.L;
                isAbnormal = true;
                sectionSize[2]++;
            } else {
                sectionSize[1]++;
            }

            // No Fahrenheit conversion is applied on this path; the raw reading is stored.
            DataPoint dataPoint = new DataPoint(level, seq_no, t, cur_temp);
            // alarmPoint only marks that the first H or L reading was seen, so alarm_time keeps
            // that reading's time.
            if( (alarmPoint == null) && (level != Level.M)){
                // set alarm time
                alarm_time = t;
                // set alarm point
                alarmPoint = dataPoint;
            }

            // track highest and lowest temperature of the current run of equal levels
            if (sectionStart == null) {
                section_highest = cur_temp;
                section_lowest = section_highest;
                sectionStart = dataPoint;
            } else if (sectionStart.getLevel() == dataPoint.getLevel()) {
                if (section_highest < cur_temp)
                    section_highest = cur_temp;
                if (section_lowest > cur_temp)
                    section_lowest = cur_temp;
            }

            if (sectionStart.getLevel() != dataPoint.getLevel() || i == temperatures.size() - 1) {
                // a new run starts
                section_highest = cur_temp;
                section_lowest = section_highest;
                sectionStart = dataPoint;
            }

            all_data.add(dataPoint);
        }

        if(temperatures.size() != 0){
            average = sum_temps / temperatures.size();
            mkt = calculateMKT(temperatures.size(), 10000.000000000002, sum_exp);
        }
        handler.sendEmptyMessage(41);  // data processed
    }

    /**
     * write trigger results back into the profile content.
     * @param triggers   input triggers
     */
    private void updateContent(ModuleProfileTrigger[] triggers) {
        try {
            // Builds a new triggers array and puts it into the parsed profile; profile_content is
            // only reassigned after everything succeeds, so a JSONException leaves it unchanged.
            JSONObject json = new JSONObject(profile_content);
            JSONArray triggers_r = new JSONArray();

            // Entries are written in the sorted order used for processing, not necessarily the
            // order they had in the profile.
            for(int i = 0; i<triggers.length; i++){
                JSONObject info = new JSONObject();
                ModuleProfileTrigger trigger = triggers[i];

                switch (trigger.getType()){
                    // Type 3 falls through to type 0 after adding duration; types other than 0 to
                    // 3 get only the common keys written below.
                    case 3:
                        info.put("duration" , trigger.getDuration());
                        // type 3 also carries the two bounds of type 0
                    case 0:
                        // symbol1 count temp1 symbol2 temp2 type is_triggered triggerAbnormal
                        info.put("symbol1" , trigger.getSymbol());
                        info.put("symbol2" , trigger.getSymbol_second());
                        info.put("temp1" , trigger.getTemp());
                        info.put("temp2" , trigger.getTemp_second());
                        break;
                    case 1:
                    case 2:
                        // symbol count temp type is_triggered triggerAbnormal
                        info.put("duration" , trigger.getDuration());
                        info.put("symbol", trigger.getSymbol());
                        info.put("temp", trigger.getTemp());
                        break;
                }

                DataPoint triggerPoint = trigger.getTriggerPoint();  // data point triggered
                // The triggered key is written only when a trigger point exists; process_data sets
                // one only for types 1, 2 and 3.
                if(triggerPoint != null){
                    info.put("triggered" , triggerPoint.isTriggered());
                }
                info.put("type" , trigger.getType());
                info.put("triggerAbnormal" , trigger.isTriggerAbnormal() ? 1 : 0);
                info.put("count" , trigger.getCount());
                info.put("section_events" , trigger.getSectionEvents());

                triggers_r.put(i , info);
            }
            // put replaces any triggers array already in the profile.
            json.put("triggers" , triggers_r);
            profile_content = json.toString();  // serialized json to string
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the same order the Parcel constructor reads them; changing one
        // side alone would misread every later value.
        dest.writeFloat(this.mkt);
        dest.writeFloat(this.temp_lowest);
        dest.writeFloat(this.temp_highest);
        dest.writeFloat(this.average);
        dest.writeByte(this.isAbnormal ? (byte) 1 : (byte) 0);
        dest.writeLong(this.alarm_time);
        dest.writeFloat(this.log_interval);
    }

    /**
     * Restores only the summary values; handler, temperatures, all_data, triggers and the safe
     * bounds are not restored.
     */
    protected TemperatureProcessor(Parcel in) {
        this.mkt = in.readFloat();
        this.temp_lowest = in.readFloat();
        this.temp_highest = in.readFloat();
        this.average = in.readFloat();
        this.isAbnormal = in.readByte() != 0;
        this.alarm_time = in.readLong();
        this.log_interval = in.readFloat();
    }

    public static final Creator<TemperatureProcessor> CREATOR = new Creator<TemperatureProcessor>() {
        @Override
        public TemperatureProcessor createFromParcel(Parcel source) {
            return new TemperatureProcessor(source);
        }

        @Override
        public TemperatureProcessor[] newArray(int size) {
            return new TemperatureProcessor[size];
        }
    };
}
