/*
 * Keeps delivery records, their temperature readings and device entries in a local SQLite
 * database, scoped to the signed-in user's company. One shared instance opens a writable database
 * once and caches the user's name and company id. Many queries and writes filter on that company
 * id, so refreshUser must run after the user changes or they keep matching the old company. Record
 * rows are turned back into ModuleOrder objects by readOrder, and multi-order lists are stored as
 * dash-joined strings that readOrder splits again. Most writes to the record and temperature
 * tables are synchronized on the instance, and temperature batches go through one transaction.
 */
package com.galnenor.iot.lilly.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.data_module.ModuleDevice;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseManager {

    /**
     * Single writable handle opened in the constructor and shared by every method; it stays open
     * until close() is called.
     */
    private SQLiteDatabase db;
    /**
     * Stays at the int default 0 when no user existed at construction, so company-filtered queries
     * then match company_id 0 until refreshUser runs.
     */
    private int companyId;
    private static DatabaseManager instance;
    /**
     * Written into account_name by insertOrder and updateFinishedOrder; null when no user was
     * available.
     */
    private String username;

    /**
     * Reads the user once; with no user, both cached fields keep their defaults.
     */
    private DatabaseManager(Context context) {
        ModuleUser user= IoTApplication.getUser(context);
        if(user!=null){
            username=user.getUsername();
            companyId = user.getCompany_id();
        }
        ProDbHelper dbHelper=new ProDbHelper(context);
        db=dbHelper.getWritableDatabase();
    }
    /**
     * The first call's context builds the instance; later calls ignore their argument and return
     * the same object, so a new login only shows up after refreshUser.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance=new DatabaseManager(context);
        }
        return instance;
    }
    /**
     * Maps the row at the cursor's current position into a ModuleOrder, so the cursor must come
     * from a select * on record; every caller has already moved the cursor onto a row.
     */
    private ModuleOrder readOrder(Cursor cursor){
        ModuleOrder order=new ModuleOrder();
        order.setOrder_id(cursor.getString(cursor.getColumnIndex("server_id")));
        order.setOperate(cursor.getInt(cursor.getColumnIndex("operate")));
        order.setStart_time(new Date(cursor.getLong(cursor.getColumnIndex("start_time"))));
        order.setEnd_time(new Date(cursor.getLong(cursor.getColumnIndex("end_time"))));
        order.setNumber(cursor.getString(cursor.getColumnIndex("express_id")));
        order.setTraynumber(cursor.getString(cursor.getColumnIndex("container_id")));
        order.setMac(cursor.getString(cursor.getColumnIndex("mmc_id")));
        // Stored inverted: out_of_temp 0 means abnormal, which matches insertOrder and
        // updateFinishedOrder writing 0 when is_abnormal is true.
        order.setIs_abnormal(cursor.getInt(cursor.getColumnIndex("out_of_temp"))==0);
        order.setDataSize(cursor.getInt(cursor.getColumnIndex("record_size")));
        order.setCommit_state(cursor.getInt(cursor.getColumnIndex("commit_state_")));
        order.setConn_temp(cursor.getFloat(cursor.getColumnIndex("temp_on_connect")));
        order.setGood_type(cursor.getString(cursor.getColumnIndex("goods_name")));
        order.setClient_id(cursor.getString(cursor.getColumnIndex("receiver_name")));
        order.setCompany_address(cursor.getString(cursor.getColumnIndex("receiver_address")));
        order.setContact_id(cursor.getString(cursor.getColumnIndex("receiver_contacts")));
        order.setContact_number(cursor.getString(cursor.getColumnIndex("receiver_phone")));
        order.setRecord_interval(cursor.getFloat(cursor.getColumnIndex("record_interval")));
        order.setReset_start_times(cursor.getInt(cursor.getColumnIndex("reset_start_times")));
        String model_num=cursor.getString(cursor.getColumnIndex("device_type"));
        // An empty device_type, or one containing "DA" such as "DA-12", is reported as "MOT-U201";
        // any other value passes through unchanged.
        if(TextUtils.isEmpty(model_num) || model_num.contains("DA")){
            order.setModel_num("MOT-U201");
        } else order.setModel_num(model_num);
        order.setVersion(cursor.getInt(cursor.getColumnIndex("profile_version")));
        order.setHigh_temp(cursor.getFloat(cursor.getColumnIndex("safe_temp_high")));
        order.setLow_temp(cursor.getFloat(cursor.getColumnIndex("safe_temp_low")));
        order.setContent(cursor.getString(cursor.getColumnIndex("profile_content")));
        order.setSoftware_ver(cursor.getString(cursor.getColumnIndex("software_ware")));
        order.setDelayed(cursor.getInt(cursor.getColumnIndex("record_delayed")));

        // The battery column depends on the row's side: operate 2 reads receive_battery_level,
        // every other operate reads send_battery_level, matching what insertOrder writes for each
        // operate.
        int batteryLevel=cursor.getInt(cursor.getColumnIndex(order.getOperate()==2 ? "receive_battery_level" : "send_battery_level"));
        order.setBattery_level(batteryLevel);
        // Negative stored levels are clamped, e.g. -1 becomes 0.
        if(order.getBattery_level()<0 )order.setBattery_level(0);
        order.setSend_coordinate(cursor.getString(cursor.getColumnIndex("send_location")));
        order.setReceive_coordinate(cursor.getString(cursor.getColumnIndex("receive_location")));

        // Reverses the join done in insertOrder: "A1-A2-A3" becomes three elements; because split
        // uses "-", an element that itself contained a dash comes back as two.
        String numbers=cursor.getString(cursor.getColumnIndex("multiple_order_number"));
        if(!TextUtils.isEmpty(numbers)){
            order.setOrderNumbers(numbers.split("-"));
        }
        String orderIDs=cursor.getString(cursor.getColumnIndex("multiple_order_id"));
        if(!TextUtils.isEmpty(orderIDs)){
            order.setOrderIDs(orderIDs.split("-"));
        }
        return order;
    }
    /**
     * Matches by operate, express_id and mmc_id without a company filter; the order's start time
     * must be set, since getTime() is called on it directly.
     */
    public synchronized void updateResetStartTimes(ModuleOrder order){
        ContentValues values = new ContentValues();
        values.put("start_time", order.getStart_time().getTime());
        values.put("reset_start_times", order.getReset_start_times());
        // 依据运单号更新一行数据
        int updatedRows = db.update("record", values,
                "operate=? and express_id=? and mmc_id=?",
                new String []{String.valueOf(order.getOperate()),order.getNumber(),order.getMac()});
        Log.i("DBManager", "updateRecordResetStartTimes: rowId= " + updatedRows);
    }
    /**
     * Updates the main row first, then repeats the same values for every sub-order listed in the
     * order, so commit state, start time and reset count stay in step across all of them.
     */
    public synchronized void updateCommitState(ModuleOrder order) {
        ContentValues value = new ContentValues();
        value.put("commit_state_", order.getCommit_state());
        value.put("reset_start_times", order.getReset_start_times());
        if(order.getStart_time()!=null){
            value.put("start_time",order.getStart_time().getTime());

        }
        value.put("server_id",order.getOrder_id());
        // commit_time is only stamped when the new state is 1.
        putCommitTime(order.getCommit_state(), value);
        // 依据运单号更新一行数据
        int updatedRows = db.update("record", value,
                "operate=? and express_id=? and mmc_id=?",
                new String []{String.valueOf(order.getOperate()),order.getNumber(),order.getMac()});

        String[] numbers=order.getOrderNumbers();
        String[] ids=order.getOrderIDs();
        // The ids array is indexed in step with numbers, so it must hold at least as many entries;
        // each sub-row is matched by its own number.
        if(numbers!=null && numbers.length!=0){
            for(int i=0;i<numbers.length;i++){
                String number=numbers[i];
                String orderID=ids[i];
                // The same ContentValues is reused, so only express_id and server_id change per
                // sub-row; express_id is set to the number already used in the match, leaving that
                // column as it was.
                value.put("express_id",number);
                value.put("server_id",orderID);
                int listedRows = db.update("record", value,
                        "operate=? and express_id=? and mmc_id=?",
                        new String[]{String.valueOf(order.getOperate()), number, order.getMac()});
                Log.i("DBManager", "updateRecordState: listedRows= "+listedRows);
            }
        }

        Log.i("DBManager", "updateRecordState: updatedRows= "+updatedRows);
    }
    /**
     * Changes only server_id on the row matched by operate, number and device.
     */
    public synchronized void updateServerId(ModuleOrder order) {
        ContentValues value = new ContentValues();
        value.put("server_id", order.getOrder_id());
        // 依据运单号更新一行数据
        int updatedRows = db.update("record", value,
                "operate=? and express_id=? and mmc_id=?",
                new String []{String.valueOf(order.getOperate()),order.getNumber(),order.getMac()});
        if(updatedRows>0){
            Log.i("DBManager", "updateServerId: ");
        }
    }
    /**
     * Plain insert, not synchronized; the device's SN is stored as mmc_id, and the result of the
     * insert is not checked.
     */
    public void insertDevice(ModuleDevice device) {

        ContentValues value = new ContentValues();

        value.put("mmc_id",device.getSN());

        value.put("device_id",device.getDevice_id());
        value.put("update_time",device.getUpdate_time());
        value.put("create_time",device.getCreate_time());
        value.put("users_id",device.getUsers_id());
        value.put("user",device.getUser());
        db.insert("device",null,value);
    }
    /**
     * 向数据库中添加一条运单记录
     * @return 插入的行号；-1（参数错误或未插入），-2（出现异常）
     */
    public synchronized long insertOrder(ModuleOrder order) {
        // Returns -1 for a null order, before any other work.
        if(order ==null) return -1;
        // Remains -2 if anything inside the try throws, e.g. when start_time (or end_time for
        // operate 2) is null.
        long rowId=-2;
        int operate = order.getOperate();
        ContentValues value = new ContentValues();
        try {
            // Operate 1 stores the sending-side fields, operate 2 the receiving-side fields plus
            // end_time; any other operate returns -1 without inserting.
            if (operate == 1) {
                value.put("send_battery_level",order.getBattery_level());
                value.put("send_location",order.getSend_coordinate());
            } else if(operate==2){
                value.put("end_time", order.getEnd_time().getTime());
                value.put("receive_location",order.getReceive_coordinate());
                // Writes 0 for an abnormal order, the inverse mapping that readOrder reads back.
                value.put("out_of_temp", order.is_abnormal() ? 0 : 1);
                value.put("record_size", order.getDataSize());
                value.put("receive_battery_level",order.getBattery_level());
            } else {
                Log.e("DBManager", "addOrderRecord: wrong operate= "+operate);
                return -1;
            }
            value.put("server_id",order.getOrder_id());
            value.put("start_time", order.getStart_time().getTime());
            value.put("operate", operate);
            value.put("express_id", order.getNumber());
            value.put("container_id", order.getTraynumber());
            value.put("mmc_id", order.getMac());
            value.put("profile_version",order.getVersion());
            value.put("safe_temp_low",order.getLow_temp());
            value.put("safe_temp_high",order.getHigh_temp());
            // Profile content is only stored for profile version 1; other versions leave the
            // column unset.
            if(order.getVersion()==1){
                value.put("profile_content",order.getContent());
            }
            value.put("commit_state_", order.getCommit_state());
            value.put("temp_on_connect", order.getConn_temp());
            // Company and account come from the cached user fields, not from the order.
            value.put("company_id", companyId);
            value.put("account_name", username);
            value.put("goods_name", order.getGood_type());
            value.put("record_delayed", order.getDelayed());
            value.put("record_interval", order.getRecord_interval());
            value.put("device_type", order.getModel_num());
            value.put("software_ware", order.getSoftware_ver());
            value.put("receiver_name", order.getClient_id());
            value.put("receiver_address", order.getCompany_address());
            value.put("receiver_contacts", order.getContact_id());
            value.put("receiver_phone", order.getContact_number());
            // Joins ids with dashes, e.g. {"A1","A2"} becomes "A1-A2"; a null or empty array
            // leaves the column unset.
            String[] orderIDs=order.getOrderIDs();
            if(orderIDs!=null&&orderIDs.length!=0){
                StringBuffer buffer=new StringBuffer();
                for(int i=0;i<orderIDs.length;i++){
                    String id=orderIDs[i];
                    buffer.append(id);
                    if(i!=orderIDs.length-1){
                        buffer.append("-");
                    }
                }
                value.put("multiple_order_id",buffer.toString());
            }
            // Same joining for the sub-order numbers, read back by readOrder through split("-").
            String[] numbers=order.getOrderNumbers();
            if(numbers!=null && numbers.length!=0){
                StringBuffer buffer=new StringBuffer();
                for(int i=0;i<numbers.length;i++){
                    String number=numbers[i];
                    buffer.append(number);
                    if(i!=numbers.length-1){
                        buffer.append("-");
                    }
                }
                value.put("multiple_order_number",buffer.toString());
            }

            // 已存在相同记录时忽略本次插入
            rowId = db.insertWithOnConflict("record", null, value, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }
    /**
     * 添加温度到表中
     * @return 成功添加的行数（参数为空时为 0）
     */
    public synchronized long insertTemperatures(List<ModuleTemperature> temps, String mac, String number) {
        // Nothing is written for a null or empty list, and 0 is returned.
        if(temps==null||temps.size()==0) return 0;
        long count = 0;
        // The number is normalised before storage, and getTemperatures normalises it the same way,
        // so reads of these rows must also go through formatCourierId.
        String newNumber=AppUtils.formatCourierId(number);
        // All rows commit together; if any bind or insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls the whole batch back, yet count still reports the rows
        // executed before the failure.
        db.beginTransaction();
        // "insert or replace" lets a row that clashes with an existing key overwrite it rather
        // than fail.
        SQLiteStatement st = db.compileStatement("insert or replace into temperature(mmc_id,express_id,time,temp,index_) values(?,?,?,?,?)");
            try {
                for (ModuleTemperature t : temps) {
                    // Bindings are cleared before each row so no value carries over from the
                    // previous reading.
                    st.clearBindings();
                    st.bindString(1, mac);
                    st.bindString(2, newNumber);
                    st.bindLong(3, t.getTime());
                    st.bindDouble(4, t.getTemperature());
                    st.bindLong(5, t.getSeq_no());
                    long rowID = st.executeInsert();
                    // A negative row id is logged with its sequence number and not counted.
                    if(rowID<0){
                        Log.i("DBManager", "rowID:"+rowID+"   DBHelper.INDEX:"+t.getSeq_no());
                    }else count++;
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        return count;
    }
    /**
     * 更新记录
     * @return 更新的行数，出现异常时为 -1
     */
    public synchronized int updateFinishedOrder(ModuleOrder order) {
        // Returned unchanged when an exception is thrown, e.g. when the order has no end or start
        // time.
        int row=-1;
        ContentValues values = new ContentValues();
        try {
            values.put("end_time", order.getEnd_time().getTime());
            values.put("receive_location",order.getReceive_coordinate());
            values.put("out_of_temp", order.is_abnormal() ? 0 : 1);
            values.put("record_size", order.getDataSize());
            values.put("receive_battery_level",order.getBattery_level());
            // server_id is only written when non-empty, so a blank id never overwrites one already
            // stored.
            if(!TextUtils.isEmpty(order.getOrder_id())){
                values.put("server_id",order.getOrder_id());
            }
            values.put("start_time", order.getStart_time().getTime());
            // The where clause below matches operate 1, so the sending row is turned into the
            // finished (operate 2) row in place instead of adding a second row.
            values.put("operate", 2);
            values.put("safe_temp_low",order.getLow_temp());
            values.put("safe_temp_high",order.getHigh_temp());
            values.put("commit_state_", order.getCommit_state());
            values.put("temp_on_connect", order.getConn_temp());
            values.put("account_name", username);
            values.put("goods_name", order.getGood_type());
            values.put("record_delayed", order.getDelayed());
            values.put("record_interval", order.getRecord_interval());
            values.put("device_type", order.getModel_num());
            values.put("software_ware", order.getSoftware_ver());
            values.put("receiver_name", order.getClient_id());
            values.put("receiver_address", order.getCompany_address());
            values.put("receiver_contacts", order.getContact_id());
            values.put("receiver_phone", order.getContact_number());
            values.put("profile_content",order.getContent());
            String[] orderIDs=order.getOrderIDs();
            if(orderIDs!=null&&orderIDs.length!=0){
                StringBuffer buffer=new StringBuffer();
                for(int i=0;i<orderIDs.length;i++){
                    String id=orderIDs[i];
                    buffer.append(id);
                    if(i!=orderIDs.length-1){
                        buffer.append("-");
                    }
                }
                values.put("multiple_order_id",buffer.toString());
            }
            String[] numbers=order.getOrderNumbers();
            if(numbers!=null && numbers.length!=0){
                StringBuffer buffer=new StringBuffer();
                for(int i=0;i<numbers.length;i++){
                    String number=numbers[i];
                    buffer.append(number);
                    if(i!=numbers.length-1){
                        buffer.append("-");
                    }
                }
                values.put("multiple_order_number",buffer.toString());
            }

            // Only the current company's row with the given number and device is converted; the
            // return value is the number of rows changed, 0 when no sending row exists.
            row = db.update("record", values, "operate=? and express_id=? and mmc_id=? and company_id=?",
                    new String[]{String.valueOf(1),order.getNumber(),order.getMac(),String.valueOf(companyId)});
        } catch(Exception e){
            e.printStackTrace();
        }
        return row;

    }

    public void close() {
        db.close();
    }

    /**
     * 删除符合条件的记录，operate 为 2 时同时删除对应的温度数据
     * @return 删除了记录且 operate 为 2 时返回 true
     */
    public synchronized boolean deleteRecord(String number, String mac,int operate) {
        // The record row must belong to the current company and the given operate; its
        // temperatures are removed only when a row was deleted and operate is 2, and that delete
        // has no company filter.
        int rows = db.delete("record", "express_id = ? and mmc_id = ? AND company_id = ? AND operate = ?",
                new String[]{number, mac, "" + companyId,""+operate});
        long tempRows;
        if (rows>0 && operate==2) {
            tempRows = db.delete("temperature", "express_id = ? and mmc_id = ? ",
                    new String[]{number, mac});
            Log.i("DBManager", "deleteRecord: tempCount= " + tempRows);
            return true;
        }
        return false;
    }

    /**
     * Not filtered by company: returns finished rows of every company_id, newest end time first,
     * with start time breaking ties.
     */
    public ArrayList<ModuleOrder> getFinishedOrders(){
        String[] selectionArg={"2"};
        ArrayList<ModuleOrder> list = new ArrayList<>();
        String query = "select * from record where (operate = ?) order by end_time desc,start_time desc";
        Cursor c = db.rawQuery(query,selectionArg);
        while (c.moveToNext()) {
            list.add(readOrder(c));
        }
        c.close();
        return list;
    }

    /**
     * 获取当前公司的所有记录（按开始时间倒序）
     */
    public ArrayList<ModuleOrder> getAllOrders() {
        // Each row is converted by readOrder; an empty table gives an empty list.
        ArrayList<ModuleOrder> list = new ArrayList<>();
        String query = "select * from record where company_id = ?"
                + " order by start_time desc";
        Cursor c = db.rawQuery(query, new String[]{"" + companyId});
        while (c.moveToNext()) {
            list.add(readOrder(c));
        }
        c.close();
        return list;
    }
    /**
     * 数据库里当前公司未提交到服务器的记录有多少条
     */
    public int countUncommitted(){
        // Counts rows whose commit_state_ is 0 for the current company; the long count is narrowed
        // to int.
        Cursor c=db.rawQuery("select count(*)  from record where (company_id = ? AND commit_state_=?)",new String[]{""+companyId,"0"});
        c.moveToFirst();
        long count=c.getLong(0);
        int result=(int) count;
        c.close();
        return result;
    }
    /**
     * 数据库里保存的当前公司运单信息个数
     */
    public long countAll(){
        // The count(*) query always yields exactly one row, so moveToFirst and getLong(0) are
        // enough.
        long result;
        Cursor c=db.rawQuery("select count(*) from record where company_id = ?",new String[]{companyId+""});
        c.moveToFirst();
        result=c.getLong(0);
        return result;
    }
    /**
     * 获取数据库中未提交到服务器的最新的运单
     * （按开始时间排序）
     */
    public ModuleOrder getLatestUncommittedOrder(){
        ModuleOrder order=null;
        // Ordered newest start first, so the first row is the latest uncommitted order; null when
        // there is none.
        Cursor q=db.rawQuery("select * from record where (company_id = ? AND commit_state_ = 0 ) order by start_time desc",new String[]{""+companyId});
        if(q.getCount()>0){
            if(q.moveToNext()){
                order=readOrder(q);
            }
        }
        q.close();
        return order;
    }
    /**
     * 数据库中返回未提交到服务器的运单
     */
    public ModuleOrder getUncommittedOrder(int position){
        // Position 0 is the newest uncommitted order; a position outside the result makes
        // moveToPosition fail, so null is returned.
        ModuleOrder order=null;
        Cursor q=db.rawQuery("select * from record where (company_id = ? AND commit_state_ = 0 ) order by start_time desc",new String[]{""+companyId});
        if(q.getCount()>0){
            if(q.moveToPosition(position)){
                order=readOrder(q);
            }
        }
        q.close();
        return order;
    }
    /**
     * 数据库里当前公司 operate 为 1 且 reset_start_times 为 0 的记录有多少条
     */
    public long countPendingResets(){
        long result;
        // Counts current-company rows with operate 1 whose reset_start_times is still 0.
        Cursor c=db.rawQuery("select count(*) from record where company_id = ? AND operate = ? AND reset_start_times=?",new String[]{companyId+"","1","0"});
        c.moveToFirst();
        result=c.getLong(0);
        return result;
    }
    /**
     * 获取数据库中最近24小时开始的最多10个运单号
     */
    public ArrayList<String> getRecentExpressIds(){
        ArrayList<String> ids=new ArrayList<>();
        long now=System.currentTimeMillis();
        // 24*3600*1000 is 86,400,000 ms, which fits in an int before it is subtracted from the
        // long.
        long minus24=now-24*3600*1000;
        // Distinct query with a limit of 10, so a number appearing in several rows is listed once;
        // it is not filtered by company.
        Cursor cursor=db.query(true,"record", new String []{"express_id"},"start_time > ?",new String[]{String.valueOf(minus24)},null,null,"start_time DESC",String.valueOf(10));
        if(cursor!=null){
            while(cursor.moveToNext()){
                ids.add(cursor.getString(0));
            }
            cursor.close();
        }
        return ids;
    }

    /**
     * 根据mac,number和状态搜索唯一的记录
     */
    public ModuleOrder findOrder(int operate, String mac, String number){
        // Builds the where clause from what is given: an empty mac or number drops that condition,
        // e.g. operate 2, mac "", number "X" gives "(operate = ? and express_id = ? AND company_id
        // = ?)" with args {"2","X",companyId}.
        ModuleOrder result=null;
        ArrayList<String> args=new ArrayList<>();
        args.add(String.valueOf(operate));
        String sql="select * from record where (operate = ?";
        if(!TextUtils.isEmpty(mac)){
            args.add(mac);
            sql+=" and mmc_id = ?";
        }
        if(!TextUtils.isEmpty(number)){
            args.add(number);
            sql+=" and express_id = ?";
        }
        args.add("" + companyId);
        sql+=" AND company_id = ?)";
        String[] selectionArg = args.toArray(new String[args.size()]);
        Cursor c = db.rawQuery(sql, selectionArg);
        // Only the first matching row is returned; null when nothing matches.
        if (c.moveToFirst()) {
            result=readOrder(c);
            c.close();
            return result;
        }
        c.close();
        return result;
    }

    /**
     * 搜索数据库获取温度数据
     */
    public ArrayList<ModuleTemperature> getTemperatures(String mac, String number, long start, long end){
        ArrayList<ModuleTemperature> templist=new ArrayList<>();
        // The number is normalised with formatCourierId so it matches the form insertTemperatures
        // stored; readings come back in index_ order.
        Cursor c=db.rawQuery("select * from temperature where( mmc_id = ? and express_id = ?) order by index_ ASC"
                ,new String[]{mac,AppUtils.formatCourierId(number)});

        while(c.moveToNext()){
            ModuleTemperature temp=new ModuleTemperature();

            temp.setMac(c.getString(c.getColumnIndex("mmc_id")));
            temp.setTime(c.getLong(c.getColumnIndex("time")));
            temp.setTemperature(c.getFloat(c.getColumnIndex("temp")));
            temp.setSeq_no(c.getInt(c.getColumnIndex("index_")));
            templist.add(temp);
        }
        c.close();
        return templist;
    }

    /**
     * 获取指定时间段内的最高和最低温度
     */
    public float[] getTemperatureRange(String mac, String number, long start, long end){
        float[] result=new float[2];
        // Bounds are inclusive on both ends; result[0] holds the minimum and result[1] the
        // maximum.
        Cursor c=db.rawQuery("select min(temp), max(temp) from temperature where mmc_id=? and express_id=? and time>=? and time<=?"
                ,new String[]{mac,AppUtils.formatCourierId(number),String.valueOf(start),String.valueOf(end)});
       if(c.moveToFirst()){
           result[0]=c.getFloat(0);
           result[1]=c.getFloat(1);
           c.close();
           return result;
       } else {
           c.close();
           return null;
       }
    }
    /**
     * 判断当前公司是否存在指定的记录
     */
    public boolean existsRecord(int operate, String mac, String number){
        String selection="mmc_id=? AND express_id=? AND company_id=?";
        String[] selectionArg;
        // Only operate 2 adds an operate condition; any other value matches a row of any operate
        // for that device, number and company.
        if(operate==2){
            selection+=" AND operate=?";
            selectionArg=new String[]{mac,number,""+companyId,String.valueOf(2)};
        } else {
            selectionArg=new String[]{mac,number,""+companyId};
        }
        Cursor c=db.query("record",null,selection,selectionArg,null,null,null);
        if(c.getCount()>0){
            c.close();
            return true;
        }
        c.close();
        return false;
    }
    public ArrayList<ModuleOrder> searchOrders(String text){
        ArrayList<ModuleOrder> result=new ArrayList<>();
        // Substring match on either the device id or the number, e.g. text "12" matches "A120";
        // "%" or "_" inside text act as SQL wildcards.
        String[] selectionArg=new String[]{"%"+text+"%","%"+text+"%",""+companyId};
        Cursor c=db.query("record",null,"(mmc_id like ? OR express_id like ? ) AND company_id = ?",selectionArg,null,null,"start_time DESC ");
        while(c.moveToNext()){
            result.add(readOrder(c));
        }
        return result;
    }
    /**
     * Only the SN and create_time are filled from the first matching row; null when the device is
     * unknown.
     */
    public ModuleDevice findDevice(String mac){
        ModuleDevice result=null;
        Cursor c=db.query("device",null,"mmc_id=?",new String[]{mac},null,null,null);
        if(c!=null&&c.moveToFirst()){
            result=new ModuleDevice();
            result.setSN(c.getString(c.getColumnIndex("mmc_id")));
            result.setCreate_time(c.getString(c.getColumnIndex("create_time")));
        }
        return result;
    }

    /**
     * With no current user, the cached name and company are left as they were.
     */
    public void refreshUser(Context context) {
        if (IoTApplication.getUser(context) != null) {
            username = IoTApplication.getUser(context).getUsername();
            companyId = IoTApplication.getUser(context).getCompany_id();
        }
    }

    /**
     * Adds commit_time to the given values only for state 1; other states leave the values
     * unchanged.
     */
    public void putCommitTime(int state, ContentValues value) {
        if (state == 1) {
            value.put("commit_time", System.currentTimeMillis());
        }
    }
    /**
     * Keeps the first 99 characters of the new number and writes that back into the order itself
     * before storing; the row is matched by its old number.
     */
    public void updateExpressNumber(ModuleOrder order,String oldNumber){
        ContentValues values = new ContentValues();
        order.setNumber(order.getNumber().substring(0,99));
        values.put("express_id", order.getNumber());
        int updatedRows = db.update("record", values,
                "operate=? and express_id=? and mmc_id=? and company_id = ?",
                new String[]{String.valueOf(order.getOperate()), oldNumber, order.getMac(),""+companyId});
        Log.i("DBManager", "updateOrderNumber: rows= " + updatedRows);
    }
    /**
     * Not filtered by operate, so every row of the current company with this number and device
     * gets the new receiver and container details; returns how many rows changed.
     */
    public synchronized int updateExpressInfo(ModuleOrder order){
        // 依据运单号更新一行数据
        ContentValues values = new ContentValues();
        values.put("receiver_name", order.getClient_id());
        values.put("container_id", order.getTraynumber());
        values.put("receiver_address", order.getCompany_address());
        values.put("receiver_contacts", order.getContact_id());
        values.put("receiver_phone", order.getContact_number());
        int updatedRows = db.update("record", values,"express_id=? and mmc_id=? and company_id = ?",
                new String[]{order.getNumber(),order.getMac(),""+companyId});
        if(updatedRows>0){
            Log.i("DBManager", "updateRecordExpressInfo: ");
        }
        return updatedRows;
    }
}
