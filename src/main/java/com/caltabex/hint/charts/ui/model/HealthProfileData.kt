/*
 * Fills eight chart series with random sample points, one per day over the last 30 days, each
 * point using its timestamp in milliseconds as the x value; all series are built once in the
 * initializer and share the same timestamps.
 */
package com.caltabex.hint.charts.ui.model

import com.github.mikephil.charting.data.Entry
import java.util.Random
import java.util.concurrent.TimeUnit

class HealthProfileData {
    val fastingValues: ArrayList<Entry> = ArrayList()
    val randomValues: ArrayList<Entry> = ArrayList()
    val systolicValues: ArrayList<Entry> = ArrayList()
    val diastolicValues: ArrayList<Entry> = ArrayList()
    val triGlycerides: ArrayList<Entry> = ArrayList()
    val totalCholesterol: ArrayList<Entry> = ArrayList()
    val ldlCholesterol: ArrayList<Entry> = ArrayList()
    val hdlCholesterol: ArrayList<Entry> = ArrayList()

    init {
        // Starts 30 days before now and steps one day at a time while the timestamp has not passed
        // the current time, so each series usually gets 31 points, the last one close to now.
        var time = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)
        val random = Random()
        while (time <= System.currentTimeMillis()) {
            // nextInt(n) yields 0 to n-1, so the y values fall in 0..19 for glucose, 0..14 for
            // lipids, 0..149 for systolic and 0..79 for diastolic.
            fastingValues.add(Entry(time.toFloat(), random.nextInt(20).toFloat()))
            randomValues.add(Entry(time.toFloat(), random.nextInt(20).toFloat()))
            triGlycerides.add(Entry(time.toFloat(), random.nextInt(15).toFloat()))
            totalCholesterol.add(Entry(time.toFloat(), random.nextInt(15).toFloat()))
            ldlCholesterol.add(Entry(time.toFloat(), random.nextInt(15).toFloat()))
            hdlCholesterol.add(Entry(time.toFloat(), random.nextInt(15).toFloat()))
            systolicValues.add(Entry(time.toFloat(), random.nextInt(150).toFloat()))
            diastolicValues.add(Entry(time.toFloat(), random.nextInt(80).toFloat()))
            time += TimeUnit.DAYS.toMillis(1)
        }
    }
}
