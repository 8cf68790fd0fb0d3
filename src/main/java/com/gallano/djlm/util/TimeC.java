/*
 * Helpers for formatting and parsing times. Most take epoch milliseconds, but getDisplayTime,
 * long2Minute and isValidTime take seconds, and the interval formatters take a count of seconds.
 * hhmm2Minute turns HH:mm text into minutes since midnight (0 to 1439), and getNextMinute and
 * isTimeContinuity use that scale, with 23:59 wrapping to 00:00. Formatting uses the device's
 * default time zone, except in getWeekDay, which uses GMT+8.
 */
package com.gallano.djlm.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeC {


	public static String getCurDisplayTimer() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("MM月dd日  HH:mm");
		String timeStr = format.format(cal.getTime());
		return timeStr;
	}

	public static String getMMddHHmm(long time) {
		SimpleDateFormat format = new SimpleDateFormat("MM月dd日  HH:mm");
		// Format.format accepts a Number and treats it as milliseconds since the epoch.
		String timeStr = format.format(time);
		return timeStr;
	}

	public static String getColonDisplayInteveralTime(long interval) {
		NumberFormat numberFormat=new DecimalFormat("00");
		// Hours do not wrap at 24: 3725 seconds gives 01:02:05, and 90000 gives 25:00:00.
		String hour=String.valueOf(numberFormat.format(interval/3600));
		String minute=String.valueOf(numberFormat.format((interval%3600)/60));
		String second=String.valueOf(numberFormat.format(interval%60));
		return hour+":"+minute+":"+second;
	}
	
	public static String getChineseDisplayInteveralTime(long interval) {
		NumberFormat numberFormat=new DecimalFormat("00");
		String hour=String.valueOf(numberFormat.format(interval/3600));
		String minute=String.valueOf(numberFormat.format((interval%3600)/60));
		String second=String.valueOf(numberFormat.format(interval%60));
		return hour+"小时"+minute+"分钟"+second+"秒";
	}
	
	public static long getTimestamp(String datetime) {
		// kk is the 1–24 hour field; unparsable input is logged and gives 0, so a result of 0 can
		// mean either failure or the epoch.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm");
		Date date = null;
		try {
			date = df.parse(datetime);
			if (date == null) {
				return 0;
			} else {
				return date.getTime();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return 0;

	}

	public static String getDisplayTime(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// time is in seconds and is scaled to milliseconds here.
		return format.format(time * 1000);
	}

	public static String getCuryyyyMMddHHmmss() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(System.currentTimeMillis());
	}

	/**
	 * time is a millisecond timestamp given as a string, e.g. "1450000000000" gives 2015-12-13.
	 */
	public static String strFormatTimeStrYyyyMmDd(String time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String timeStr = format.format(Long.valueOf(time));
		return timeStr;
	}

	public static String getDisTimeMMdd(Long time) {
		SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
		String timeStr = format.format(time);
		return timeStr;
	}

	public static String getDisTimeHHmm(Long time) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		String timeStr = format.format(time);
		return timeStr;
	}

	public static String getDisTimeMMddHHmm(Long time) {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm");
		String timeStr = format.format(time);
		return timeStr;
	}
	
	public static String getDisTimeHHmmss(Long time) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		String timeStr = format.format(time);
		return timeStr;
	}
	
	public static String[] getCurHHmmArr() {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		// Returns two strings, hour then minute, each zero-padded, e.g. "09" and "05".
		return format.format(System.currentTimeMillis()).split(":");
	}


	public static boolean isValidTime(long time) {
		long curTime = System.currentTimeMillis() / 1000;
		// time is in seconds; the result is true within two minutes either side of now, so now
		// minus 120 passes and now minus 121 fails.
		if (Math.abs(time - curTime) <= 2 * 60)
			return true;
		else
			return false;
	}

	/**
	 * 获取当前是星期几（1：周日 7：周六）
	 * */
	public static String getWeekDay() {
		Calendar c = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; Sunday maps to 天, so results look
		// like 周天 or 周一.
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		String weekday = String.valueOf(c.get(Calendar.DAY_OF_WEEK));
		if ("1".equals(weekday)) {
			weekday = "天";
		} else if ("2".equals(weekday)) {
			weekday = "一";
		} else if ("3".equals(weekday)) {
			weekday = "二";
		} else if ("4".equals(weekday)) {
			weekday = "三";
		} else if ("5".equals(weekday)) {
			weekday = "四";
		} else if ("6".equals(weekday)) {
			weekday = "五";
		} else if ("7".equals(weekday)) {
			weekday = "六";
		}

		return "周" + weekday;

	}

	public static int hhmm2Minute(String hhmm) {
		int minute = 0;
		// Needs exactly one colon; any other shape, or a part that is not a number, returns 0, the
		// same as 00:00. There is no range check, so 08:30 gives 510 and 25:00 gives 1500.
		String arr[] = hhmm.split(":");
		if (arr.length == 2) {
			try{
				int hour = Integer.valueOf(arr[0]);
				minute = hour * 60 + Integer.valueOf(arr[1]);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return minute;
	}

	public static int long2Minute(long time) {
		String timeStr = getDisplayTime(time);
		// Slices HH:mm out of the yyyy-MM-dd HH:mm:ss text by skipping 11 leading and 3 trailing
		// characters, so a value ending in 08:30:45 yields 08:30 and then 510.
		String hhmm = timeStr.substring("yyyy-mm-dd ".length(), timeStr.length()-":ss".length());
		int minute = 0;
		String arr[] = hhmm.split(":");
		if (arr.length == 2) {
			try{
				int hour = Integer.valueOf(arr[0]);
				minute = hour * 60 + Integer.valueOf(arr[1]);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return minute;
	}
	
	//获取下一分钟的时间
	public static int getNextMinute(String hhmm) {
		int curMinute = hhmm2Minute(hhmm);
		// 23:59 (1439) wraps to 0; otherwise 08:30 gives 511.
		return curMinute == 23*60+59 ? 0:curMinute+1;
	}
	
	public static String int2HHmm(int hhInt, int mmInt ) {
		// Zero-pads both parts, e.g. 7 and 5 give 07:05.
		String hh = String.format("%02d", hhInt);		
		String mm = String.format("%02d", mmInt);
		
		return hh + ":" + mm;
	}
	
	public static boolean isTimeContinuity(String curMinuteStr, String nextMinuteStr) {
		int curMinute = TimeC.hhmm2Minute(curMinuteStr);
		int nextMinute = TimeC.hhmm2Minute(nextMinuteStr);
		
		// Minute 1439 followed by 0 counts as continuous across midnight; any other pair must
		// differ by exactly one minute.
		if (curMinute == 23*60+59 && nextMinute == 0) {
			return true;
		}else{
			if (curMinute + 1 == nextMinute) {
				return true;
			}
		}
		
		return false;
	}

}
