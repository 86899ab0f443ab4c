/*
 * Counts down from a number of seconds and shows the time left as zero-padded hours, minutes and
 * seconds in three TextViews. The starting value comes from XML or setallTime. start clears any
 * pending ticks and posts one message. Each tick shows the current value, subtracts one and posts
 * the next tick after 1000 ms. When a tick finds zero, it clears the queue and calls the listener.
 * stop only drops pending ticks and leaves the remaining seconds as they are, so a later start
 * resumes from there.
 */
package com.quaranix.zhunong.view

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.quaranix.zhunong.R

class MySeclillView : LinearLayout {


    //hour
    private var tvHour :TextView? = null
    //minute
    private var tvMinute :TextView? = null
    //second
    private var tvSecond :TextView? = null

    /**
     * Seconds left. It is lowered by one on each tick, after the value has been shown.
     */
    private var allTime = 0 //unit: second


    private val MSG_WHAT_START = 10010
    var listener: TimeOverListener? = null

    private val mIntervalMillis = 1000

    /**
     * The no-argument Handler is bound to the looper of the thread that builds the view.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_WHAT_START) {
                // The value is shown before it is lowered. Starting at 3 shows 03, 02 and 01, and
                // the fourth tick fires timeOver with 01 still on screen.
                if (allTime > 0) {
                    val second = getSecond()
                    tvHour?.text = second[0]
                    tvMinute?.text = second[1]
                    tvSecond?.text = second[2]
                    allTime--
                    sendEmptyMessageDelayed(MSG_WHAT_START, mIntervalMillis.toLong())
                } else {
                    removeCallbacksAndMessages(null)
                    listener?.timeOver()
                }
            }
        }
    }

    constructor(context: Context?) : super(context)

    /**
     * Only this constructor inflates the layout and finds the TextViews; with the others, ticks
     * update nothing.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_my_seclill, null)
        // Width is MATCH_PARENT (-1) and height is WRAP_CONTENT (-2).
        addView(view,-1,-2)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MySeclillView)
        // Index 0 of the styleable gives the starting seconds, or 0 if the attribute is absent.
        allTime = typedArray.getInt(0, 0)
        tvHour = view.findViewById<TextView>(R.id.hour)
        tvMinute = view.findViewById<TextView>(R.id.minute)
        tvSecond = view.findViewById<TextView>(R.id.second)
        // The view shows zeros until the first tick, whatever allTime holds.
        tvHour?.text = "00"
        tvMinute?.text = "00"
        tvSecond?.text = "00"
        typedArray.recycle()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Sets the count without starting or restarting the loop, and returns this so calls can be
     * chained.
     */
    fun setallTime(allTime:Int) : MySeclillView{
        this.allTime = allTime
        return this
    }

    fun start(){
        // Clearing first keeps a second start from running two loops that would each subtract a
        // second.
        mHandler.removeCallbacksAndMessages(null)
        mHandler.sendEmptyMessage(MSG_WHAT_START)
    }

    fun stop(){
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns [hh, mm, ss]. For example, 3725 gives 62 minutes and 5 seconds, then 1 hour and 2
     * minutes, so "01", "02", "05". Hours of 100 or more print all their digits.
     */
    fun getSecond() : ArrayList<String>{
        val list = ArrayList<String>()
        if (allTime <= 0){
            list.add("00")
            list.add("00")
            list.add("00")
            return list
        }
        var hour = 0
        var minute = 0
        var second = 0
        if (allTime >= 60){
            minute = allTime / 60
            second = allTime % 60
            if (minute >= 60){
                hour = minute / 60
                minute = minute % 60
            }
        }else if (allTime >= 10){
            list.add("00")
            list.add("00")
            list.add(allTime.toString())
            return list
        }else if (allTime < 10){
            list.add("00")
            list.add("00")
            list.add("0" + allTime)
            return list
        }

        if (hour < 10){
            list.add("0" + hour)
        }else{
            list.add(hour.toString())
        }

        if (minute < 10){
            list.add("0" + minute)
        }else{
            list.add(minute.toString())
        }
        if (second < 10){
            list.add("0" + second)
        }else{
            list.add(second.toString())
        }
        return list
    }

    fun setOnTimeOverListener(listener: TimeOverListener):MySeclillView{
        this.listener = listener
        return this
    }

    interface TimeOverListener{
        fun timeOver()
    }
}
