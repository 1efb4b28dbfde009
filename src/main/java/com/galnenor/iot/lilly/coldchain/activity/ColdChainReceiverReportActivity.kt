/*
 * Builds an on-screen cold-chain trip report from the shared
 * ColdChainReportBuilder.coldChainReportBean, and lets the user print it, save it as a PDF and
 * share that PDF. onCreate fills the text fields, the section table and the chart from the bean,
 * then connects the printer. Printing and the PDF both read back from those filled views, so the
 * fill methods must run first. The title bar's right button has two modes. The first tap saves
 * pdf_area as a one-image PDF, and after a successful save it records the file in pdfPath and sets
 * tag 1. Later taps send that saved file through a share intent.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View

import androidx.core.content.FileProvider

import com.galnenor.iot.lilly.report.ColdChainReportBuilder
import com.galnenor.iot.lilly.util.DataUtils
import com.galnenor.iot.lilly.util.AppUtils
import com.galnenor.iot.lilly.sunmi.SunmiPrinterManager
import com.galnenor.iot.lilly.sunmi.PrintRow
import com.galnenor.iot.lilly.widget.HVScrollView
import com.galnenor.iot.pro2.R

import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Image
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfWriter

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.util.LinkedList

import kotlinx.android.synthetic.main.activity_cold_chain_receiver_report.*

class ColdChainReceiverReportActivity : ColdChainBaseActivity() {

    // Path of the last PDF that saveReportPdf wrote, and null until a save succeeds. shareReport
    // runs only after tag 1 is set, which happens only after a successful save, so by then this
    // has been assigned.
    private var pdfPath: String? = null
    // Assigned and connected at the end of onCreate, and printReport checks isConnected before
    // sending anything to it.
    private lateinit var printer: SunmiPrinterManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cold_chain_receiver_report)

        tv_title_bar_left.setText(R.string.str_back)
        tv_title_bar_center.setText(R.string.title_report)
        tv_title_bar_right.setText(R.string.generate_pdf)

        tv_title_bar_left.setOnClickListener {
            finish()
        }

        tv_title_bar_right.setOnClickListener {
            // Only generatePdf sets tag 1, and only after saveReportPdf returns true. So the
            // button saves until a save succeeds, and from then on it shares the saved file.
            if (tv_title_bar_right.tag != null && tv_title_bar_right.tag == 1) {
                shareReport()
            } else {
                generatePdf()
            }
        }

        btn_print.setOnClickListener {
            printReport()
        }

        // These fill the views that printReport and saveReportPdf later read. setupChart also
        // builds the chart that printReport captures.
        fillReportFields()
        fillSectionTable()
        setupChart()

        // The printer is connected only after every view is filled, so a print always reads
        // populated text.
        printer = SunmiPrinterManager.getInstance()
        printer.connect(this)
    }

    // Sends the report to the printer in the same order as the screen: title, created time, status
    // icon, device, trip, logging summary, zone table, then the chart. If the printer is not
    // connected, nothing prints and handleError shows the print-failed message.
    private fun printReport() {
        if (printer.isConnected) {
            printer.resetPrinter()
            // A white background and a built drawing cache let Bitmap.createBitmap copy the chart
            // as it is currently drawn.
            chart_view.setBackgroundColor(Color.WHITE)
            chart_view.isDrawingCacheEnabled = true
            chart_view.buildDrawingCache()
            // The chart is captured here, before the block passed to create is built, so that block
            // only reads this bitmap and never touches chart_view.
            val bitmap = Bitmap.createBitmap(chart_view.drawingCache)
            // subscribeOn(Schedulers.io()) runs this block on an IO thread. The printing happens
            // as side effects of the block, and the empty subscriber does nothing with the result.
            Observable.create(ObservableOnSubscribe<String> {
                // Density 6 applies to the text part of the printout. It is lowered to 1 just
                // before the chart bitmap is printed.
                printer.setDensity(6)
                printer.printTitle(resources.getString(R.string.title_report), ColdChainReportBuilder.coldChainReportBean.isAbnormal)
                printer.printText(tv_report_created_time.text.toString())
                printer.feedPaper(1)
                printer.printQrCode(resources.getString(R.string.report_item_title_status))
                // The printed status icon follows isAbnormal, as on screen, but uses ok_dark where
                // the screen uses ok.
                printer.printBitmap(BitmapFactory.decodeResource(resources, if (ColdChainReportBuilder.coldChainReportBean.isAbnormal) R.mipmap.alarm else R.mipmap.ok_dark))
                printer.feedPaper(1)
                printer.printQrCode(resources.getString(R.string.report_item_title_device))
                printer.printTable(arrayOf(tv_serial_num.text.toString(), tv_version.text.toString(), tv_model_num.text.toString(), tv_temperature_type.text.toString(), tv_start_mode.text.toString(), tv_log_interval.text.toString()))
                printer.printQrCode(resources.getString(R.string.report_item_title_trip))
                printer.printSplitText(tv_courier_num.text.toString())
                printer.printSplitText(tv_trip_description.text.toString())
                printer.feedPaper(1)
                printer.printQrCode(resources.getString(R.string.report_item_title_logging_summary))
                printer.printSplitText(AppUtils.toPrintableText(tv_data_size.text.toString()))
                printer.printSplitText(AppUtils.toPrintableText(tv_average.text.toString()))
                printer.printSplitText(tv_highest.text.toString())
                printer.printSplitText(tv_lowest.text.toString())
                printer.printSplitText(tv_start_time.text.toString())
                printer.printSplitText(tv_stop_time.text.toString())
                printer.printSplitText(tv_data_duration.text.toString())
                printer.feedPaper(1)
                printer.printQrCode(getString(R.string.report_item_title_alarm))
                // The rows are built in this order: a header, the ideal-zone row, then all six
                // zone rows 0 to 5. Zones that fillSectionTable did not fill still print whatever
                // text their views hold.
                val rows = LinkedList<PrintRow>()
                val title = PrintRow()
                val ideal = PrintRow()
                title.setTexts(arrayOf<String>(resources.getString(R.string.report_section_zone_title), resources.getString(R.string.report_section_total_time), resources.getString(R.string.report_section_status_title)))
                ideal.setTexts(arrayOf<String>(tv_section_zone_ideal.text.toString(), AppUtils.toPrintableText(tv_section_duration_ideal.text.toString()), tv_section_status_ideal.text.toString()))
                rows.add(title)
                rows.add(ideal)
                val zone0 = PrintRow()
                zone0.setTexts(arrayOf<String>(tv_section_zone0.text.toString(), AppUtils.toPrintableText(tv_section_duration0.text.toString()), tv_section_status0.text.toString()))
                rows.add(zone0)
                val zone1 = PrintRow()
                zone1.setTexts(arrayOf<String>(tv_section_zone1.text.toString(), AppUtils.toPrintableText(tv_section_duration1.text.toString()), tv_section_status1.text.toString()))
                rows.add(zone1)
                val zone2 = PrintRow()
                zone2.setTexts(arrayOf<String>(tv_section_zone2.text.toString(), AppUtils.toPrintableText(tv_section_duration2.text.toString()), tv_section_status2.text.toString()))
                rows.add(zone2)
                val zone3 = PrintRow()
                zone3.setTexts(arrayOf<String>(tv_section_zone3.text.toString(), AppUtils.toPrintableText(tv_section_duration3.text.toString()), tv_section_status3.text.toString()))
                rows.add(zone3)
                val zone4 = PrintRow()
                zone4.setTexts(arrayOf<String>(tv_section_zone4.text.toString(), AppUtils.toPrintableText(tv_section_duration4.text.toString()), tv_section_status4.text.toString()))
                rows.add(zone4)
                val zone5 = PrintRow()
                zone5.setTexts(arrayOf<String>(tv_section_zone5.text.toString(), AppUtils.toPrintableText(tv_section_duration5.text.toString()), tv_section_status5.text.toString()))
                rows.add(zone5)
                printer.printRows(rows)
                // Scale the chart to the 384px paper width and rotate it to print lengthwise
                val scaleWidth = (384.0 / bitmap.height).toFloat()
                val matrix = Matrix()
                matrix.postScale(scaleWidth, scaleWidth)
                matrix.postRotate(90f)
                // With filter set to true, the scaled pixels are interpolated rather than just
                // sampled.
                val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // The chart prints at density 1 instead of the 6 used for text.
                printer.setDensity(1)
                printer.printBitmap(rotatedBitmap)
                printer.feedPaper(3)
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { }
        } else {
            // handleError is used here only to show the print-failed message to the user.
            handleError(resources.getString(R.string.toast_print_failed))
        }
    }

    // Draws all children of view into one bitmap, writes it as a JPEG image on a single PDF page
    // sized to that bitmap, and returns true. On success it also sets pdfPath. If any of the
    // caught exceptions occurs, it returns false and leaves pdfPath unchanged.
    private fun saveReportPdf(view: HVScrollView): Boolean {
        val rootPath = Environment.getExternalStorageDirectory().path + "/mmc_iot_example/report/"
        val reportDir = File(rootPath)
        if (!reportDir.exists()) {
            // The result of mkdirs is not checked. If the directory cannot be made,
            // FileOutputStream throws FileNotFoundException, which is caught below and makes the
            // method return false.
            reportDir.mkdirs()
        }
        // The name is built from the mac and the formatted number. Saving the same report again
        // reuses the name, and FileOutputStream truncates the old file.
        val reportFile = File(reportDir, ColdChainReportBuilder.coldChainReportBean.mac + "_" + AppUtils.toFileName(ColdChainReportBuilder.coldChainReportBean.number) + ".pdf")
        val document = Document()
        val successful: Boolean
        try {
            // The heights are summed and the width is the largest child width. For example,
            // children of 1080×600 and 1000×900 give a 1080×1500 bitmap. With no laid-out children
            // the size is zero, and Bitmap.createBitmap then throws IllegalArgumentException.
            val childCnt = view.childCount
            var totalHeight = 0
            var maxWidth = 0
            for (i in 0 until childCnt) {
                totalHeight += view.getChildAt(i).height
                if (view.getChildAt(i).width > maxWidth) {
                    maxWidth = view.getChildAt(i).width
                }
                // JPEG has no alpha channel, so each child gets a white background instead of
                // leaving transparent areas behind.
                view.getChildAt(i).setBackgroundColor(Color.WHITE)
            }
            val bitmap = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Draws the view and its children onto the canvas backed by the bitmap created above.
            view.draw(canvas)
            // The page size in points equals the bitmap size in pixels, one point per pixel.
            document.setPageSize(Rectangle(maxWidth.toFloat(), totalHeight.toFloat()))
            val fileOutputStream = FileOutputStream(reportFile)
            val docWriter = PdfWriter.getInstance(document, fileOutputStream)
            document.open()
            val baos = ByteArrayOutputStream()
            // Compressed at JPEG quality 100 before being handed to iText as image bytes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val jpg = Image.getInstance(baos.toByteArray())
            // In iText, alignment 1 is Element.ALIGN_CENTER.
            jpg.setAlignment(1)
            document.add(Paragraph(""))
            document.add(jpg)
            fileOutputStream.flush()
            // The document is closed before the file stream, so iText can finish writing the PDF
            // into a stream that is still open.
            if (document.isOpen) {
                document.close()
            }
            docWriter?.close()
            fileOutputStream.close()
            // Set only after the document and stream are closed, so shareReport never sees a path
            // to a half-written file.
            pdfPath = reportFile.path
            successful = true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return false
        } catch (e: DocumentException) {
            e.printStackTrace()
            return false
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            return false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return successful
    }

    // Collects the chart's axis labels: the bean's low and high limits, plus, for version 1, the
    // temperatures of each type 1 (upper), type 2 (lower) and type 3 (range) trigger, widening min
    // and max as it goes. The axis range then stretches to cover the recorded lowest and highest
    // values as well. For example, limits 2 and 8 with a type 1 trigger at 10 give labels [2, 8,
    // 10] and max 10, and a recorded highest of 12 makes the axis top 12.
    private fun setupChart() {
        val axisLabels = ArrayList<Float>()
        // The labels are always formatted with formatCelsius, and the chart receives the unit
        // separately in setThresholds.
        var min = AppUtils.formatCelsius(ColdChainReportBuilder.coldChainReportBean.low_temp).toFloat()
        var max = AppUtils.formatCelsius(ColdChainReportBuilder.coldChainReportBean.high_temp).toFloat()
        axisLabels.add(min)
        axisLabels.add(max)
        if (ColdChainReportBuilder.coldChainReportBean.version == 1) {
            val profile = ColdChainReportBuilder.coldChainReportBean.profile
            if (profile != null) {
                val triggers = profile.triggers
                if (triggers != null) {
                    // Type 0 (ideal) triggers match no branch, so they add no label.
                    for (trigger in triggers) {
                        when (trigger.type) {
                            1 -> {
                                val high = AppUtils.formatCelsius(trigger.temp).toFloat()
                                max = Math.max(high, max)
                                axisLabels.add(high)
                            }
                            2 -> {
                                val low = AppUtils.formatCelsius(trigger.temp).toFloat()
                                min = Math.min(low, min)
                                axisLabels.add(low)
                            }
                            3 -> {
                                val low = AppUtils.formatCelsius(trigger.temp1).toFloat()
                                val high = AppUtils.formatCelsius(trigger.temp2).toFloat()
                                min = Math.min(low, min)
                                max = Math.max(high, max)
                                axisLabels.add(low)
                                axisLabels.add(high)
                            }
                        }
                    }
                }
            }
        }
        chart_view.setThresholds(ColdChainReportBuilder.coldChainReportBean.unit, axisLabels)
        chart_view.setData(ColdChainReportBuilder.coldChainReportBean.allData)
        chart_view.buildChart()
        chart_view.setAxisRange(Math.min(ColdChainReportBuilder.coldChainReportBean.lowestTemp, min), Math.max(ColdChainReportBuilder.coldChainReportBean.highestTemp, max))
    }

    // Formats the bean's values into the report's text views through string resources. The print
    // and PDF paths later read these texts back.
    private fun fillReportFields() {
        pdf_area.setFlexible(false)
        iv_report_alarm_status.setImageResource(if (ColdChainReportBuilder.coldChainReportBean.isAbnormal) R.mipmap.alarm else R.mipmap.ok)
        // This shows the time the activity was created, not a time taken from the recorded data.
        tv_report_created_time.text = resources.getString(R.string.report_created_time, DataUtils.formatMillis(System.currentTimeMillis()))
        tv_serial_num.text = resources.getString(R.string.report_item_serial_num, ColdChainReportBuilder.coldChainReportBean.mac)
        tv_model_num.text = resources.getString(R.string.report_item_model_num, ColdChainReportBuilder.coldChainReportBean.deviceName)
        tv_version.text = resources.getString(R.string.report_item_version, ColdChainReportBuilder.coldChainReportBean.deviceVersion)
        // The interval is in minutes. Multiplying by 60 and by 1000 gives milliseconds, so an
        // interval of 5 becomes 300000.
        tv_log_interval.text = resources.getString(R.string.report_item_log_interval, AppUtils.formatDuration((ColdChainReportBuilder.coldChainReportBean.interval * 60 * 1000).toLong(), true))
        // The start delay always shows a duration of zero.
        tv_start_delay.text = resources.getString(R.string.report_item_start_delay, AppUtils.formatDuration(0, true))
        tv_temperature_type.text = resources.getString(R.string.report_item_temperature_type,
                resources.getString(if (ColdChainReportBuilder.coldChainReportBean.unit == 1) R.string.unit_ascii_f else R.string.unit_ascii_c))
        tv_courier_num.text = resources.getString(R.string.report_item_courier_num, ColdChainReportBuilder.coldChainReportBean.number)
        tv_trip_description.text = resources.getString(R.string.report_item_trip_description, ColdChainReportBuilder.coldChainReportBean.deviceName)
        tv_container_id.visibility = View.GONE
        if (ColdChainReportBuilder.coldChainReportBean.traynumber != null) {
            tv_container_id.text = resources.getString(R.string.report_item_trip_description, ColdChainReportBuilder.coldChainReportBean.traynumber)
        } else {
            tv_container_id.visibility = View.GONE
        }
        tv_highest.text = resources.getString(R.string.report_item_highest, AppUtils.formatTemperature(this, ColdChainReportBuilder.coldChainReportBean.unit, ColdChainReportBuilder.coldChainReportBean.highestTemp))
        tv_lowest.text = resources.getString(R.string.report_item_lowest, AppUtils.formatTemperature(this, ColdChainReportBuilder.coldChainReportBean.unit, ColdChainReportBuilder.coldChainReportBean.lowestTemp))
        tv_average.text = resources.getString(R.string.report_item_average, AppUtils.formatTemperature(this, ColdChainReportBuilder.coldChainReportBean.unit, ColdChainReportBuilder.coldChainReportBean.average))
        tv_mkt.text = resources.getString(R.string.report_item_mkt, AppUtils.formatTemperature(this, ColdChainReportBuilder.coldChainReportBean.unit, ColdChainReportBuilder.coldChainReportBean.mkt))
        tv_data_size.text = resources.getString(R.string.report_item_data_size, ColdChainReportBuilder.coldChainReportBean.tempsSize.toString())
        // A firstAlarm of 0 means no alarm fired, and the label is then left empty.
        tv_alarm_at.text = resources.getString(R.string.report_item_alarm_time, if (ColdChainReportBuilder.coldChainReportBean.firstAlarm != 0L) DataUtils.formatSeconds(ColdChainReportBuilder.coldChainReportBean.firstAlarm) else "")
        // The start and stop times are in seconds, which is why the duration below multiplies by
        // 1000. For example, a start of 1000 and a stop of 4600 give 3600 s, or 3,600,000 ms.
        tv_start_time.text = resources.getString(R.string.report_item_start_time, DataUtils.formatSeconds(ColdChainReportBuilder.coldChainReportBean.startTime))
        tv_stop_time.text = resources.getString(R.string.report_item_stop_time, DataUtils.formatSeconds(ColdChainReportBuilder.coldChainReportBean.endTime))
        tv_data_duration.text = resources.getString(R.string.report_item_data_duration, AppUtils.formatDuration((ColdChainReportBuilder.coldChainReportBean.endTime - ColdChainReportBuilder.coldChainReportBean.startTime) * 1000, true))
    }

    // Fills the zone table. For version 1, each type 1, 2 or 3 profile trigger takes the next of
    // the six slots, and a type 0 trigger fills the separate ideal row. Otherwise the first three
    // rows are filled as above, within and below the fixed limits, using the bean's high and low
    // counts.
    private fun fillSectionTable() {
        val sectionZoneLabels = arrayOf(tv_section_zone0, tv_section_zone1, tv_section_zone2, tv_section_zone3, tv_section_zone4, tv_section_zone5)
        val sectionTriggerDelays = arrayOf(tv_section_delay0, tv_section_delay1, tv_section_delay2, tv_section_delay3, tv_section_delay4, tv_section_delay5)
        val sectionDurations = arrayOf(tv_section_duration0, tv_section_duration1, tv_section_duration2, tv_section_duration3, tv_section_duration4, tv_section_duration5)
        val sectionEvents = arrayOf(tv_section_count0, tv_section_count1, tv_section_count2, tv_section_count3, tv_section_count4, tv_section_count5)
        val sectionAlarmTimes = arrayOf(tv_section_triggered0, tv_section_triggered1, tv_section_triggered2, tv_section_triggered3, tv_section_triggered4, tv_section_triggered5)
        val sectionStatuses = arrayOf(tv_section_status0, tv_section_status1, tv_section_status2, tv_section_status3, tv_section_status4, tv_section_status5)

        if (ColdChainReportBuilder.coldChainReportBean.version == 1) {
            // A trigger's symbol index picks the comparison sign: 0 gives the strict sign and 1
            // the inclusive sign. Any other index throws ArrayIndexOutOfBoundsException.
            val lessSymbols = arrayOf("<", "\u2264")
            val greaterSymbols = arrayOf(">", "\u2265")
            // The next free slot among the six per-zone views. More than six non-ideal triggers
            // would run past the end of the arrays.
            var triggerIndex = 0
            // Unlike setupChart, this code assumes a version-1 bean has a profile with triggers,
            // and throws NullPointerException if either is null.
            for (trigger in ColdChainReportBuilder.coldChainReportBean.profile!!.triggers) {
                when (trigger.type) {
                    1, 2, 3 -> {
                        when (trigger.type) {
                            // Type 1 is an upper threshold, so it gets a greater-than sign, and
                            // type 2 a less-than sign. A unit of 0 formats in Celsius here, and
                            // any other value in Fahrenheit.
                            1 -> sectionZoneLabels[triggerIndex].text = resources.getString(if (ColdChainReportBuilder.coldChainReportBean.unit == 0) R.string.unit_c else R.string.unit_f,
                                    greaterSymbols[trigger.symbol] + (if (ColdChainReportBuilder.coldChainReportBean.unit == 0) AppUtils.formatCelsius(trigger.temp) else AppUtils.formatFahrenheit(trigger.temp)))
                            2 -> sectionZoneLabels[triggerIndex].text = resources.getString(if (ColdChainReportBuilder.coldChainReportBean.unit == 0) R.string.unit_c else R.string.unit_f,
                                    lessSymbols[trigger.symbol] + (if (ColdChainReportBuilder.coldChainReportBean.unit == 0) AppUtils.formatCelsius(trigger.temp) else AppUtils.formatFahrenheit(trigger.temp)))
                            3 -> {
                                val stringRes: Int
                                var temp1 = AppUtils.formatCelsius(trigger.temp1)
                                var temp2 = AppUtils.formatCelsius(trigger.temp2)
                                if (ColdChainReportBuilder.coldChainReportBean.unit == 1) {
                                    temp1 = AppUtils.formatFahrenheit(trigger.temp1)
                                    temp2 = AppUtils.formatFahrenheit(trigger.temp2)
                                    stringRes = R.string.unit_f
                                } else {
                                    stringRes = R.string.unit_c
                                }
                                // A range puts its lower bound first, taking its sign from
                                // greaterSymbols via symbol1, and its upper bound second via symbol2.
                                // For example, symbol1 = 1, symbol2 = 0, 2 and 8 give "≥2 <8".
                                sectionZoneLabels[triggerIndex].text = resources.getString(stringRes, greaterSymbols[trigger.symbol1] + temp1 + " " + lessSymbols[trigger.symbol2] + temp2)
                            }
                        }
                        // The trigger delay is in minutes. For example, 30 becomes 1,800,000 ms.
                        sectionTriggerDelays[triggerIndex].text = AppUtils.formatDuration(trigger.duration * 60 * 1000L, true)
                        // Time in the zone is the sample count times the interval. For example, 12
                        // samples at a 5-minute interval gives 60 minutes.
                        sectionDurations[triggerIndex].text = AppUtils.formatDuration((trigger.count * ColdChainReportBuilder.coldChainReportBean.interval * 60 * 1000).toLong(), true)
                        sectionEvents[triggerIndex].text = trigger.events.toString()
                        // A trigger time of 0 means the zone never alarmed. It then shows "--" and
                        // the normal status, and any other value shows that time and the abnormal
                        // status.
                        sectionAlarmTimes[triggerIndex].text = if (trigger.time != 0L) DataUtils.formatSeconds(trigger.time) else "--"
                        sectionStatuses[triggerIndex].setText(if (trigger.time != 0L) R.string.report_section_status_abnormal else R.string.report_section_status_normal)
                    }
                    // The ideal row takes the same range form as type 3, always with the normal
                    // status and no alarm time.
                    0 -> {
                        var stringRes = R.string.unit_c
                        var temp1 = AppUtils.formatCelsius(trigger.temp1)
                        var temp2 = AppUtils.formatCelsius(trigger.temp2)
                        if (ColdChainReportBuilder.coldChainReportBean.unit == 1) {
                            stringRes = R.string.unit_f
                            temp1 = AppUtils.formatFahrenheit(trigger.temp1)
                            temp2 = AppUtils.formatFahrenheit(trigger.temp2)
                        }
                        tv_section_zone_ideal.text = resources.getString(stringRes, greaterSymbols[trigger.symbol1] + temp1 + " " + lessSymbols[trigger.symbol2] + temp2)
                        tv_section_duration_ideal.text = AppUtils.formatDuration((trigger.count * ColdChainReportBuilder.coldChainReportBean.interval * 60 * 1000).toLong(), true)
                        tv_section_count_ideal.text = trigger.events.toString()
                        tv_section_status_ideal.setText(R.string.report_section_status_normal)
                        // The ideal zone has its own row and takes no slot in the section table
                        triggerIndex--
                    }
                }
                // Triggers of a type outside 0 to 3 match no branch but still advance this index,
                // leaving that slot's views untouched. For example, triggers of types [0, 1, 2]
                // fill the ideal row, then slot 0, then slot 1.
                triggerIndex++
            }
        } else {
            // Without a version-1 profile, only rows 0 to 2 are filled: above high_temp, between
            // the limits, and below low_temp.
            tv_section_zone0.text = resources.getString(R.string.report_section_higher, if (ColdChainReportBuilder.coldChainReportBean.unit == 0) AppUtils.formatCelsius(ColdChainReportBuilder.coldChainReportBean.high_temp) else AppUtils.formatFahrenheit(ColdChainReportBuilder.coldChainReportBean.high_temp))
            tv_section_zone1.text = resources.getString(R.string.report_section_normal, if (ColdChainReportBuilder.coldChainReportBean.unit == 0) AppUtils.formatCelsius(ColdChainReportBuilder.coldChainReportBean.low_temp) else AppUtils.formatFahrenheit(ColdChainReportBuilder.coldChainReportBean.low_temp), if (ColdChainReportBuilder.coldChainReportBean.unit == 0) AppUtils.formatCelsius(ColdChainReportBuilder.coldChainReportBean.high_temp) else AppUtils.formatFahrenheit(ColdChainReportBuilder.coldChainReportBean.high_temp))
            tv_section_zone2.text = resources.getString(R.string.report_section_lower, if (ColdChainReportBuilder.coldChainReportBean.unit == 0) AppUtils.formatCelsius(ColdChainReportBuilder.coldChainReportBean.low_temp) else AppUtils.formatFahrenheit(ColdChainReportBuilder.coldChainReportBean.low_temp))
            tv_section_duration0.text = AppUtils.formatDuration((ColdChainReportBuilder.coldChainReportBean.highTimes * ColdChainReportBuilder.coldChainReportBean.interval * 60 * 1000).toLong(), true)
            // The in-range count is total samples minus high and low samples. For example, 100 − 5
            // − 3 = 92 samples, which at a 10-minute interval is 920 minutes.
            tv_section_duration1.text = AppUtils.formatDuration(((ColdChainReportBuilder.coldChainReportBean.tempsSize - ColdChainReportBuilder.coldChainReportBean.highTimes - ColdChainReportBuilder.coldChainReportBean.lowTimes) * ColdChainReportBuilder.coldChainReportBean.interval * 60 * 1000).toLong(), true)
            tv_section_duration2.text = AppUtils.formatDuration((ColdChainReportBuilder.coldChainReportBean.lowTimes * ColdChainReportBuilder.coldChainReportBean.interval * 60 * 1000).toLong(), true)
            tv_section_count0.text = ColdChainReportBuilder.coldChainReportBean.highTimes.toString()
            tv_section_count1.text = (ColdChainReportBuilder.coldChainReportBean.tempsSize - ColdChainReportBuilder.coldChainReportBean.highTimes - ColdChainReportBuilder.coldChainReportBean.lowTimes).toString()
            tv_section_count2.text = ColdChainReportBuilder.coldChainReportBean.lowTimes.toString()
        }
    }

    // Saves pdf_area. On success it switches the button to share mode and shows the saved message
    // through handleError. On failure it leaves everything unchanged.
    private fun generatePdf() {
        if (saveReportPdf(pdf_area)) {
            tv_title_bar_right.setText(R.string.share_pdf)
            tv_title_bar_right.tag = 1
            handleError(resources.getString(R.string.toast_pdf_saved_success))
        }
    }

    // Sends the saved PDF to another app with ACTION_SEND. If the file no longer exists, it shows
    // the not-found message instead.
    private fun shareReport() {
        try {
            val pdfFile = File(pdfPath)
            if (pdfFile.exists()) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra("subject", pdfFile.name)
                // FileProvider only builds a content URI when this authority matches a declared
                // provider and the file lies within that provider's configured paths. Otherwise it
                // throws IllegalArgumentException.
                val pdfUri = FileProvider.getUriForFile(this, "com.galnenor.iot.pro.fileProvider", pdfFile)
                Log.i(logTag, "shareReport: pdfUri= $pdfUri")
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                intent.putExtra(Intent.EXTRA_STREAM, pdfUri)
                intent.type = "application/pdf"
                startActivity(intent)
            } else {
                handleError(resources.getString(R.string.toast_pdf_not_found))
            }
        } catch (e: ActivityNotFoundException) {
            // If no app can handle the share intent, the exception is only logged and the user
            // sees nothing.
            e.printStackTrace()
        }

    }
}
