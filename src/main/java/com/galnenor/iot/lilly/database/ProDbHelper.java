/*
 * Defines, creates and migrates a local SQLite database with three tables: record, device (one row
 * per mmc_id) and temperature. The helper reports schema version 3 to SQLiteOpenHelper, which runs
 * onCreate on an empty database, onUpgrade when the stored version is lower and onDowngrade when
 * it is higher. New installs get the full current schema at once, while older databases only gain
 * the columns added since their version.
 */
package com.galnenor.iot.lilly.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ProDbHelper extends SQLiteOpenHelper {
    protected ProDbHelper(Context context) {
        // A stored version of 1 or 2 triggers onUpgrade; raising this number needs a matching
        // migration case.
        super(context, "com.galnenor.iot.pro.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String recordSql = "create table record (operate integer(1) not null,"
                + "start_time bigint not null,"
                + "end_time bigint,"
                + "express_id varchar(24),"
                + "container_id varchar(24),"
                + "multiple_order_number varchar(300),"
                + "multiple_order_id varchar(300),"
                + "mmc_id varchar(18),"
                + "out_of_temp integer(1) DEFAULT 1,"
                + "safe_temp_high float,"
                + "safe_temp_low float,"
                + "profile_version int DEFAULT 0,"
                + "reset_start_times int DEFAULT 0,"
                + "profile_content varchar,"
                + "record_size int,"
                + "server_id varchar(18),"
                + "commit_state_ integer(1) not null,"
                + "temp_on_connect float,"
                + "send_battery_level int,"
                + "receive_battery_level int,"
                + "send_location varchar(150),"
                + "receive_location varchar(150),"
                + "account_name varchar(50),"
                + "commit_time bigint,"
                + "goods_name varchar(50),"
                + "company_id int,"
                + "receiver_name nvarchar,"
                + "receiver_address nvarchar,"
                + "receiver_contacts nvarchar(30),"
                + "receiver_phone varchar(30),"
                + "device_type varchar(30),"
                + "software_ware varchar(10),"
                + "record_interval float,"
                + "record_delayed int"
                + ")";
        // A second record with the same operate, mmc_id, express_id and company_id violates this
        // index, but SQLite treats NULLs as distinct, so rows with a null in any of these columns
        // never collide.
        String recordIndexSql = "create unique index u_record_index on record(operate,mmc_id,express_id,company_id)";
        String deviceSql = "create table device (mmc_id varchar(18) PRIMARY KEY ,device_id int,"
                + "create_time char(30),update_time char(30),users_id int,user varchar)";
        String temperatureSql = "create table temperature (mmc_id varchar(18),express_id varchar(50),time bigint,temp "
                + "float,index_ int)";
        // Allows one reading per index_ for each mmc_id and express_id pair.
        String temperatureIndexSql = "create unique index u_temp_index on temperature(mmc_id,express_id,index_)";
        // Each table is created before the index that refers to it.
        db.execSQL(recordSql);
        db.execSQL(recordIndexSql);
        db.execSQL(deviceSql);
        db.execSQL(temperatureSql);
        db.execSQL(temperatureIndexSql);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overrides the default SQLiteOpenHelper downgrade, which throws, so tables and data from
        // a newer schema are kept as they are.
        db.setVersion(newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case falls through so older databases receive every later migration.
        switch (oldVersion) {
            // A version 1 database runs both cases and gains six columns.
            case 1:
                db.execSQL("alter table record add  profile_version int DEFAULT 0");
                db.execSQL("alter table record add  profile_content  varchar");
            // After either path the record columns match those made by onCreate.
            case 2:
                db.execSQL("alter table record add  reset_start_times int DEFAULT 0");
                db.execSQL("alter table record add  container_id  varchar(24)");
                db.execSQL("alter table record add  multiple_order_number  varchar(300)");
                db.execSQL("alter table record add  multiple_order_id  varchar(300)");
                break;
        }
    }
}
