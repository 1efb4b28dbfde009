package com.galnenor.iot.lilly.report

import com.galnenor.iot.lilly.util.scan.SensorData

object ScanRecordHolder{
    /**
     * Reading this before any assignment throws UninitializedPropertyAccessException.
     */
    lateinit var scanRecordToResult: SensorData

}
