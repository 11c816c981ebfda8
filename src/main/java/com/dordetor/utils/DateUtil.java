/*
 * Converts between Date objects, formatted strings and a double day count from 1899-12-30 whose
 * fraction is the time of day. DateToDouble builds the count from calendar fields, and
 * DoubleToDate reverses it through a lenient Calendar; the string parsers and the Now, Day and
 * Date helpers all feed DateToDouble. Two shared SimpleDateFormat instances are used only inside
 * synchronized methods, since that class is not thread-safe; the other formatting methods create
 * their own formatter per call.
 */
package com.dordetor.utils;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class DateUtil
	implements Serializable
{

	private static final long	serialVersionUID		= 1L;				// 系列ID
	/**
	 * Scales day fractions to clock units: 0.5 days times this is 43200000 ms, or 12 hours.
	 */
	public static final int		MSECS_PER_DAY			= 86400000;			// 一天的等值毫秒数
	public static final int		MSECS_PER_HOUR			= 3600000;			// 一小时的等值毫秒数
	public static final int		MSECS_PER_MINUTE		= 60000;			// 一分钟的等值毫秒数
	public static final String	dx_yyyymmdd				= "yyyyMMdd";		// 日期格式:年月日
	public static final String	dx_yyyymmddhhmm			= "yyyy-MM-dd HH:mm";
	public static final String	dx_yyyymmddhhmmA		= "yyyyMMddHHmm";	// 日期格式:年月日,时分
	public static final String	dx_yyyymmddhhmmss		= "yyyyMMddHHmmss";	// 日期格式:年月日,时分秒
	public static final String	dx_yyyymmddhhmmsssss	= "yyyyMMddHHmmssSSS";	// 日期格式:年月日,时分秒,毫秒
	public static final String	mmddhhmm				= "MM月dd日HH时mm分";	// 日期格式：月日时分
	private static final int	MINS_PER_DAY			= 1440;				// 一天的分钟数
	private static final int	SECS_PER_DAY			= 86400;			// 一天的秒数
	private static final int	HOURS_PER_DAY			= 24;				// 一天的小时数
	/**
	 * Builds a path pattern such as yyyy/MM/dd on Unix-style systems, with the platform separator
	 * between parts.
	 */
	public static final String	yyyymmdddir				= "yyyy" + File.separator + "MM" + File.separator + "dd";

	/**
	 * 将日期距1899年12月30日的时间值转换为日期对象
	 *
	 * @param dold
	 * @return
	 */
	public static Date DoubleToDate(double dold)
	{
		int days = (int)dold;// 整数个天数
		double ddate = dold - days;
		Calendar cal = Calendar.getInstance();// 获得一个日历
		// Month 12 is past the zero-based December, so lenient Calendar rolls it to January 1900;
		// day days-1 then counts back, making 0 land on 1899-12-30 and 2 on 1900-01-01.
		cal.set(1899, 12, days - 1, 0, 0, 0);// 设置起时间
		cal.set(Calendar.MILLISECOND, 0);
		// The fraction is truncated to whole milliseconds, so 0.25 becomes 21600000 ms, or 06:00.
		int msecs = (int)(ddate * MSECS_PER_DAY);// 余数转化为毫秒
		cal.add(Calendar.MILLISECOND, msecs);
		return cal.getTime();
	}

	public static String DateToDateStr(double d, String style)
	{
		SimpleDateFormat format = new SimpleDateFormat(style);
		return format.format(DoubleToDate(d));
	}

	public static String DoubleToDateStr(Double t, String style)
	{
		if (t == null) return "";
		SimpleDateFormat format = new SimpleDateFormat(style);
		return format.format(DoubleToDate(t.doubleValue()));
	}

	/**
	 * 将日期对象转换成距1899年12月30日的天数（含小数）
	 *
	 * @param date
	 * @return
	 */
	public static double DateToDouble(Date date)
	{
		if (date == null) return 0.0;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR) - 1;
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int millis = cal.get(Calendar.MILLISECOND);
		int days = cal.get(Calendar.DAY_OF_YEAR);
		int msecs = hour * MSECS_PER_HOUR + minute * MSECS_PER_MINUTE + second * 1000 + millis;
		// Counts Gregorian days up to the end of the previous year, adds the day of year and
		// subtracts the constant to move the origin: 1900-01-01 gives 693595 + 1 - 693594 = 2, and
		// 1899-12-30 gives 0.
		days = year * 365 + year / 4 - year / 100 + year / 400 + days - 693594;
		// Hours, minutes, seconds and milliseconds become the fraction, so 18:00 adds 0.75.
		return days + (msecs / (double)MSECS_PER_DAY);

	}

	/**
	 * 获得当前时间的天数
	 *
	 * @property 当前的日期与时间
	 */
	public static double Now()
	{
		Date d = new Date();
		return DateToDouble(d);
	}

	/**
	 * 获得当前时间的天数值（整数天）
	 *
	 * @property 当前的日期与时间
	 */
	public static double Day()
	{
		// Flooring drops the time of day and keeps the count for midnight at the start of today.
		return Math.floor(Now());
	}

	/**
	 * 获得当前时间的天数值（整数天）
	 *
	 * @property 当前的日期
	 */
	public static double Date()
	{
		return Math.floor(Now());
	}

	private static SimpleDateFormat	sfs		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat	ymdsfs	= new SimpleDateFormat("yyyy-MM-dd");

	public static synchronized String DoubleToStr(double dold)
	{
		return sfs.format(DoubleToDate(dold));
	}

	public static synchronized String DoubleToStrYMD(double dold)
	{
		return ymdsfs.format(DoubleToDate(dold));
	}

	/**
	 * 日期类型转换字符串（yyyy-MM-dd HH:mm:ss）
	 *
	 * @param date
	 * @return
	 */
	public static synchronized String DateToStr(Date date)
	{
		String sdate = null;
		if (null != date) sdate = sfs.format(date);
		return sdate;
	}

	/**
	 * 日期类型转换为无符号字符串（yyyyMMddHHmmss）
	 *
	 * @param date
	 * @return String
	 */
	public static synchronized String DateToUnsignedStr(Date date)
	{
		String unsignedStr = null;
		if (null != date)
		{
			// Formats as yyyy-MM-dd HH:mm:ss and joins the pieces without separators, so
			// 2015-08-29 10:05:03 becomes 20150829100503.
			String[] dataStr = sfs.format(date).split(" ");
			String[] ymd = dataStr[0].split("-");
			String ymds = "";
			for (int i = 0; i < ymd.length; i++)
			{
				ymds = ymds + ymd[i];
			}
			String[] ms = dataStr[1].split(":");
			for (int i = 0; i < ms.length; i++)
			{
				ymds = ymds + ms[i];
			}
			unsignedStr = ymds;
		}
		return unsignedStr;
	}

	/**
	 * 日期类型转换为无符号字符串（yyyymm）
	 *
	 * @param date
	 * @return String
	 */
	public static synchronized String DateToUnsignedStrYM(Date date)
	{
		String unsignedStr = null;
		if (null != date)
		{
			String[] dataStr = sfs.format(date).split(" ");
			String[] ymd = dataStr[0].split("-");
			String ymds = "";
			// Stops before the last date piece, so only year and month remain, as in 201508.
			for (int i = 0; i < ymd.length - 1; i++)
			{
				ymds = ymds + ymd[i];
			}
			unsignedStr = ymds;
		}
		return unsignedStr;
	}

	public static double DateStrToDouble(String time)
	{
		String[] timestr = time.split(" "); // yyyy-MM-dd HH:mm:ss
		int[] tt = new int[] { 0, 0, 0, 0, 0, 0 };
		Calendar cal = Calendar.getInstance();
		// Clearing zeroes every field, milliseconds included, so parts missing from the text stay
		// 0 instead of taking the current time.
		cal.clear(); // 清空（time）
		if (timestr.length > 1 && !timestr[1].equals(""))
		{
			String[] hms = timestr[1].split(":");
			// Time parts are optional and read right to left; "10:05" sets hour 10 and minute 5
			// and leaves seconds at 0.
			if (hms.length > 2 && !hms[2].equals("")) tt[5] = Integer.parseInt(hms[2]);
			if (hms.length > 1 && !hms[1].equals("")) tt[4] = Integer.parseInt(hms[1]);
			if (hms.length > 0 && !hms[0].equals("")) tt[3] = Integer.parseInt(hms[0]);
		}
		if (timestr.length > 0 && !timestr[0].equals(""))
		{
			String[] ymd = timestr[0].split("-");
			if (ymd.length > 2 && !ymd[2].equals("")) tt[2] = Integer.parseInt(ymd[2]);
			// Calendar months are zero-based, so "8" becomes 7; "2015-8-29" sets 2015, 7, 29 and
			// converts to 42245.0.
			if (ymd.length > 1 && !ymd[1].equals("")) tt[1] = Integer.parseInt(ymd[1]) - 1; // 1-12
			if (ymd.length > 0 && !ymd[0].equals("")) tt[0] = Integer.parseInt(ymd[0]);
		}
		cal.set(tt[0], tt[1], tt[2], tt[3], tt[4], tt[5]);
		return DateToDouble(cal.getTime());
	}

	/**
	 * 日期字符串转double
	 *
	 * @param time
	 * @param dateformat
	 *            年月日之间的分隔符（正则表达式）
	 * @return
	 */
	public static double DateStrToDouble(String time, String dateformat)
	{
		String[] timestr = time.split(" "); // 日期 HH:mm:ss
		int[] tt = new int[] { 0, 0, 0, 0, 0, 0 };
		Calendar cal = Calendar.getInstance();
		cal.clear(); // 清空（time）
		if (timestr.length > 1 && !timestr[1].equals(""))
		{
			String[] hms = timestr[1].split(":");
			if (hms.length > 2 && !hms[2].equals("")) tt[5] = Integer.parseInt(hms[2]);
			if (hms.length > 1 && !hms[1].equals("")) tt[4] = Integer.parseInt(hms[1]);
			if (hms.length > 0 && !hms[0].equals("")) tt[3] = Integer.parseInt(hms[0]);
		}
		if (timestr.length > 0 && !timestr[0].equals(""))
		{
			// Same as the one-argument form, except date pieces are split by the given regular
			// expression, so "2015/8/29" works with "/".
			String[] ymd = timestr[0].split(dateformat);
			if (ymd.length > 2 && !ymd[2].equals("")) tt[2] = Integer.parseInt(ymd[2]);
			if (ymd.length > 1 && !ymd[1].equals("")) tt[1] = Integer.parseInt(ymd[1]) - 1; // 1-12
			if (ymd.length > 0 && !ymd[0].equals("")) tt[0] = Integer.parseInt(ymd[0]);
		}
		cal.set(tt[0], tt[1], tt[2], tt[3], tt[4], tt[5]);
		return DateToDouble(cal.getTime());
	}

	/**
	 * 获得日期中的年份
	 *
	 * @param s
	 * @return
	 */
	public static String getY(String s)
	{
		// Returns the first dash-separated token, e.g. "2015" from "2015-8-29".
		StringTokenizer st = new StringTokenizer(s, "-");
		return st.nextToken();
	}

	/**
	 * 获得日期中的月份
	 *
	 * @param s
	 * @return
	 */
	public static String getm(String s)
	{
		StringTokenizer st = new StringTokenizer(s, "-");
		String mm = st.nextToken();
		// Falls back to the first token when the text has no dash.
		if (st.hasMoreTokens()) mm = st.nextToken();
		return mm;
	}

	/**
	 * 获得日期中的日
	 *
	 * @param s
	 * @return
	 */
	public static String getd(String s)
	{
		StringTokenizer st = new StringTokenizer(s, "-");
		String dd = st.nextToken();
		// Advances at most two tokens, so "2015-8-29" gives "29" and "2015-8" gives "8".
		for (int i = 0; i < 2 && st.hasMoreTokens(); i++) dd = st.nextToken();
		return dd;
	}

	/**
	 * 如：Sunday,&nbspDecember&nbsp;31,&nbsp2006
	 *
	 * @param weekDay
	 * @param month
	 * @param day
	 * @param year
	 * @return
	 */
	public static String getdate(int weekDay, int month, int day, int year)
	{
		final String[] week = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
		final String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
		String date = "";
		// weekDay 0 and 7 both mean Sunday; 1 to 6 index Monday to Saturday. month is zero-based,
		// so (0, 11, 31, 2006) reads Sunday, December 31, 2006 with HTML spaces.
		if (weekDay == 0)
		{
			date = date + week[6] + ",&nbsp";
		}
		else
		{
			date = date + week[weekDay - 1] + ",&nbsp";
		}
		date = date + months[month] + "&nbsp;" + day + ",&nbsp" + year;
		return date;
	}

	/**
	 * 如：Jan
	 *
	 * @param month
	 * @return
	 */
	public static String getmonth(String month)
	{
		int m = Integer.parseInt(month);
		final String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		// Takes a one-based month, so "1" gives "Jan"; values outside 1 to 12 throw
		// ArrayIndexOutOfBoundsException.
		return months[m - 1];
	}

	/**
	 * 得到当前星期
	 *
	 * @property 当前的日期
	 */
	public static String getWeekOfDate()
	{
		String[] weekDays = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
		Calendar cal = Calendar.getInstance();
		// Goes through the day count, so the weekday is that of today's midnight.
		Date date = DoubleToDate(Date());

		cal.setTime(date);

		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the index
		// into weekDays.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0) w = 0;

		return weekDays[w];
	}

	/***
	 * 将时间增加毫秒数,返回新的时间
	 *
	 * @param ftime
	 *            时间值
	 * @param stime
	 *            增加的毫秒数
	 * @return
	 */
	public static double addMillisecond(double ftime, long stime)
	{
		// Converts milliseconds to a fraction of a day: adding 3600000 raises the value by 1/24,
		// about 0.041667.
		return ftime + stime * (1.0 / MSECS_PER_DAY);
	}

	/***
	 * 字符串日期转为double，字符串为空返回默认值
	 *
	 * @param time
	 * @return
	 */
	public static double DateStrToDoubleDef(String time, double def)
	{
		// Only null or empty text returns def; any other text is parsed and may throw
		// NumberFormatException.
		if (time == null || time.length() <= 0) return def;
		return DateStrToDouble(time);
	}

	public static void main(String[] args)
	{
		System.out.println(DoubleToDateStr(7.963795393516193, "dd天HH时mm分ss秒"));

		System.out.println(DateStrToDouble("2015-8-29"));
	}
}
