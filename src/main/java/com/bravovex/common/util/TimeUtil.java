/*
 * Turns Unix times in seconds into Chinese display strings. The chat and forum formatters pick a
 * form by comparing the message's local calendar fields with the current time, and both use
 * getWhichOfDay for the part-of-day word. getStandardDate instead builds a relative "ago" phrase
 * from the elapsed milliseconds.
 */
package com.bravovex.common.util;

import android.annotation.SuppressLint;
import android.text.format.Time;

@SuppressLint("SimpleDateFormat")
public class TimeUtil {

	public final static int BASETIME = 1388505600;
	public final static String DELIMITER = " ";

	/**
	 * Indexed by Time.weekDay, where 0 is Sunday.
	 */
	public static final String[] WEEK_DAYS = { "周日", "周一", "周二", "周三", "周四",
			"周五", "周六" };

	/**
	 * 聊天时间显示化规则:
	 * 
	 * <ul>
	 * <li>当天。显示 [时段 时:分]</li>
	 * <li>昨天。显示 [昨天 时段]</li>
	 * <li>本周。显示 [周几 时段]</li>
	 * <li>本年。显示 [月日]</li>
	 * <li>非本年。显示 [年月日]</li>
	 * </ul>
	 */
	public static String formatChatTime(int secondtime) {
		Time messageTime = new Time();
		// The seconds are widened to long before multiplying by 1000, so the millisecond value
		// cannot overflow an int.
		messageTime.set(((long) secondtime) * 1000);

		Time now = new Time();
		now.setToNow();

		int now_weekday = now.getWeekNumber();
		int weekday = messageTime.getWeekNumber();
		
		int month = messageTime.month + 1;
		
		// Both yearDay and year must match, because yearDay alone repeats every year.
		if (messageTime.yearDay == now.yearDay && messageTime.year == now.year) {
			String whichOfDay = getWhichOfDay(messageTime.hour);
			return whichOfDay + DELIMITER
					+ messageTime.format("%H:%M");
		} else if (messageTime.yearDay + 1 == now.yearDay && messageTime.year == now.year) {
			String whichOfDay = getWhichOfDay(messageTime.hour);
			return "昨天" + DELIMITER + whichOfDay;
		} else if (now_weekday == weekday && messageTime.year == now.year) {
			String weekDay = WEEK_DAYS[messageTime.weekDay];
			String whichOfDay = getWhichOfDay(messageTime.hour);
			return weekDay + DELIMITER + whichOfDay;
		} else if (messageTime.year == now.year) {
			return month + "月" + messageTime.monthDay + "日";
		}

		return messageTime.year + "年" + month + "月"
				+ messageTime.monthDay + "日";
	}
	
	/**
	 * Hours 0–5, 6–11, 12–17 and 18–23 map to the four words in order. For example, hour 14 gets
	 * the third.
	 */
	private static String getWhichOfDay(int hour){
		if(hour < 6){
			return "凌晨";
		}else if(hour < 12){
			return "早上";
		}else if(hour < 18){
			return "下午";
		}else{
			return "晚上";
		}
	}
	
	/**
	 * 论坛时间显示规则。
	 * 
	 * <li>当天。显示 [时段 时:分]</li>
	 * <li>昨天。显示 [昨天 时:分]</li>
	 * <li>本年。显示 [mm-dd 时:分]</li>
	 * <li>非本年。显示 [年月日]</li>
	 */
	public static String formatForumTime(int secondtime) {
		Time messageTime = new Time();
		messageTime.set(((long) secondtime) * 1000);

		Time now = new Time();
		now.setToNow();
		int month = messageTime.month + 1;
		if (messageTime.yearDay == now.yearDay && messageTime.year == now.year) {
			String whichOfDay = getWhichOfDay(messageTime.hour);
			return whichOfDay + DELIMITER
					+ messageTime.format("%H:%M");
		} else if (messageTime.yearDay + 1 == now.yearDay && messageTime.year == now.year) {
			return "昨天  " + messageTime.format("%H:%M");
		} else if (messageTime.year == now.year) {
			// %m and %d are zero-padded, giving for example "03-05 14:20", unlike the unpadded
			// month and day of the other branches.
			return messageTime.format("%m-%d %H:%M");
		}
		return messageTime.year + "年"  + month + "月" + messageTime.monthDay + "日";
	}
	
	 /**
     * 返回距当前的相对时间描述，如 "5分钟前"
     */
    public static String getStandardDate(int timeStr) {
    	
        StringBuffer sb = new StringBuffer();
        // t is the elapsed milliseconds. A future time or a gap under one second leaves every unit
        // at or below zero, so the result is "刚刚".
        long t = System.currentTimeMillis() - (long)timeStr * 1000;
        // t / 1000 is long division and truncates, while the larger units divide by a float and
        // round up. For example, t = 90,000 gives seconds 90 and minute 2, so the result is
        // "2分钟前".
        long seconds = (long) Math.ceil(t / 1000);
        long minute = (long) Math.ceil(t / 60 / 1000.0f);
        long hour = (long) Math.ceil(t / 60 / 60 / 1000.0f);
        long day = (long) Math.ceil(t / 24 / 60 / 60 / 1000.0f);
        long month = (long) Math.ceil(t / 30 / 24 / 60 / 60 / 1000.0f);
        long year = (long) Math.ceil(t / 365 / 24 / 60 / 60 / 1000.0f);

        // Branches are tested from the smallest unit up, and the first one in range wins. An
        // elapsed time of exactly 60 seconds is shown as one minute.
        if (seconds > 0 && seconds < 61) {
            if (seconds == 60) {
                sb.append("1分钟");
            } else {
                sb.append(seconds + "秒");
            }
        } else if (minute > 0 && minute < 61) {
            if (minute == 60) {
                sb.append("1小时");
            } else {
                sb.append(minute + "分钟");
            }
        } else if (hour > 0 && hour < 25) {
            if (hour >= 24) {
                sb.append("1天");
            } else {
                sb.append(hour + "小时");
            }
        } else if (day > 0 && day < 31) {
            // Day and month subtract one to undo the upward rounding. For example, 36 hours gives
            // hour 36, which is out of range, then day 2, shown as "1天前".
            sb.append((day-1) + "天");
        } else if (month < 13 && month > 0) {
        	sb.append((month-1)+"月");
        } else if (year > 0 && year < 100) {
            sb.append(year + "年");
        } else {
        	sb.append("刚刚");
        }
        // "前" is added to every result except "刚刚".
        if (!sb.toString().equals("刚刚")) {
            sb.append("前");
        }
        
        return sb.toString();
    }
}
