/*
 * Holds a single shared SensorData; reading it before it is assigned throws.
 */
package com.galnenor.iot.lilly.report

import com.galnenor.iot.lilly.util.model.SensorData

object ScanRecordHolder{
    lateinit var scanRecordToResult: SensorData

}
