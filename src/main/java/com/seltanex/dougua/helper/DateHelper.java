/*
 * Date helpers that turn Date and Calendar values into display strings: ages, relative labels such
 * as today or yesterday, elapsed-time labels and compact timestamps. They also parse and format
 * the server's ISO-like timestamps. daysBetween and clearTimePart underpin getSpecialDate, which
 * in turn feeds prettifyDates. Every method is static and builds its own Calendar or formatter per
 * call, so no state is shared between calls.
 */
package com.seltanex.dougua.helper;

import android.text.format.DateFormat;

import com.seltanex.dougua.Arrays;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper{

	/**
	 * 根据出生日期计算年龄并返回
	 * @param datetime 出生日期
	 * @return String
	 */
	public static String getAgeString(Date datetime){
		if(datetime == null)
			return "";
		
		Calendar calendar = Calendar.getInstance();
		int nowYear = calendar.get(Calendar.YEAR);
		
		// Only the year fields are compared, and a birth year later than now is clamped to zero.
		calendar.setTime(datetime);
		int year = nowYear - calendar.get(Calendar.YEAR);
		if( year < 0 )
			year = 0;
		
		//如果大于100岁就不显示年龄了
		if( year < 100 )
			return String.format("%d %s", year, Global.getString(R.string.years_old));
		else
			return "";
	}
	
	public static String getDateString(Date datetime){
		if(datetime == null)
			return "";
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(datetime);
		int year = calendar.get(Calendar.YEAR);
		// A year of 1900 or earlier keeps only its last two digits plus the ages label, so
		// 1880-05-01 gives "80", the label, then "05-01".
		if( year > 1900 )
			return DateFormat.format("yyyy-MM-dd", datetime).toString();
		else
			return String.format("%d%s %s", year % 100, Global.getString(R.string.ages), DateFormat.format("MM-dd", datetime));
	}
	
	/**
	 * 准确的返回future与now之间的相差天数
	 * 若有一个为null，则返回0
	 * @param now 当前时间
	 * @param future 未来的时间
	 * @return int
	 */
	public static int daysBetween(Calendar now, Calendar future, boolean ensureMoreOrEqualThanZero)
	{
		if( now == null || future == null )
			return 0;
		
		// Working on clones keeps the callers' calendars unchanged, because clearTimePart mutates
		// the object it is given.
		Calendar nowCal = (Calendar) now.clone();
		Calendar futureCal = (Calendar) future.clone();
		
		// The swap happens only when the flag is set, so with false a past date gives a negative
		// count, which getSpecialDate relies on for yesterday.
		if( now.after(future) && ensureMoreOrEqualThanZero ){
			Calendar temp = nowCal;
			nowCal = futureCal;
			futureCal = temp;
		}
		
		clearTimePart(nowCal);
		clearTimePart(futureCal);
		
		// Both sides are at midnight, so this counts calendar days. Rounded, because a day across a
		// daylight-saving change lasts 23 or 25 hours.
		return (int)Math.round((futureCal.getTimeInMillis()-nowCal.getTimeInMillis())/(1000 * 60 * 60 *24.0));
	}
	
	/**
	 * 如果datetime是今天、昨天、明天，则直接返回对应的中文字（俩字）
	 * 否则，返回星期X
	 * @param datetime
	 * @return String
	 */
	public static String getSpecialDate(Date datetime){
		return getSpecialDate(datetime, true);
	}

	/**
	 * 如果datetime是今天、昨天、明天，则直接返回对应的中文字（俩字）
	 * 否则，如果week为true，返回星期X；为false，返回null
	 * @param datetime
	 * @param week
	 * @return
	 */
	public static String getSpecialDate(Date datetime, boolean week){
		Calendar time = Calendar.getInstance();
		time.setTime(datetime);
		
		// With time parts cleared, 23:30 today against 00:10 tomorrow counts as 1, not 0.
		int days = daysBetween(Calendar.getInstance(), time, false);
		
		String date = null;
		switch(days){
		case 1:
			date = Global.getString(R.string.tommorrow);
			break;
		case -1:
			date = Global.getString(R.string.yesterday);
			break;
		case 0:
			date = Global.getString(R.string.today);
			break;
		default:
			// Any day outside -1 to 1 gets the weekday name, or null when week is false.
			if( week )
				date = getWeekOfDate(datetime);
			break;
		}
		
		return date;
	}
	
	/**
	 * 清除Calendar的时间部分
	 * @param cal
	 * @return Calendar
	 */
	public static Calendar clearTimePart(Calendar cal)
	{
		if( cal == null )
			return cal;
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal;
	}
	
	/**
	 * 返回datetime距离现在的时间
	 * 具体如下：
	 *  10分钟以内：刚刚
	 *  10分钟至60分钟：**分钟
	 *  1小时至1天：***小时
	 *  1天至1月：**天
	 *  1月至1年：**月
	 *  1年：1年前
	 * @param datetime
	 * @return String
	 */
	public static String timeFromNow(Date datetime){
		return timeFromNow(datetime, false);
	}
	/**
	 * 返回datetime距离现在的时间，规则同timeFromNow(Date)
	 * @param datetime
	 * @param append 未使用
	 * @return String
	 */
	public static String timeFromNow(Date datetime, boolean append){
		if( datetime == null )
			return "";

		// Whole minutes are truncated, so 90 minutes gives 1 hour and 59 days gives 1 month
		// because a month is taken as 30 days; a future date gives a negative count and falls into
		// the first branch.
		int min = (int)((new Date().getTime() - datetime.getTime())/(1000 * 60));
		if( min < 10 ){
			return "刚刚";
		}else if( min < 60 ){
			return String.format("%d分钟", min);
		}else if( min < 60 * 24){
			return String.format("%d小时", min / 60);
		}else if( min < 60 * 24 * 30){
			return String.format("%d天", min / 60 / 24);
		}else if( min < 60 * 24 * 365){
			return String.format("%d月", min / 60 / 24 / 30);
		}else{
			return "1年前";
		}
	}
	
	/**
	 * 格式化开始时间和有效时间并返回
	 * @param datetime
	 * @param last_time
	 * @return String
	 */
	public static String prettifyDates(Date datetime, int last_time){
		if(datetime == null)
			return "";
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String str_starttime = "";
		// A two-character result, as the Javadoc of getSpecialDate describes for today, yesterday
		// and tomorrow, gets the HH:mm time appended; any other result falls back to prettifyDate.
		if( DateHelper.getSpecialDate(datetime).length() == 2 )
			str_starttime = String.format("%s %s", DateHelper.getSpecialDate(datetime), sdf.format(datetime));
		else
			str_starttime = DateHelper.prettifyDate(datetime);
		
		return Global.getString(R.string.format_start_time_and_last_time, str_starttime, Arrays.transLastTime(last_time));
	}

	/**
	 * 格式化时间为yyyy-MM-dd kk:mm（跨年）/ MM-dd kk:mm / kk:mm格式（如果参数date是今天的）
	 * @param date 要格式化的时间
	 * @return String
	 */
	public static String prettifyDate(Date date){
		return prettifyDate(date, false);
	}

	public static String prettifyDate(Date date, boolean showIn12Hour){
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		if( showIn12Hour )
			return DateFormat.format(getFormatStringIn12Hour(c, now),date).toString();

		return DateFormat.format(getFormatString(c, now), date).toString();
	}
	
	public static Date parse(String datetime){
		Date date = null;
		if (datetime != null)
		{
			// The first pattern takes a literal Z suffix and reads the time as GMT; on failure the
			// second pattern accepts a numeric offset such as +0800, which overrides the default
			// zone. Null comes back when the input is null or both patterns fail.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				date = sdf.parse(datetime);
			}
			catch (ParseException e1) {
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				try {
					date = sdf.parse(datetime);
				} catch (ParseException e) {
				}
			}
		}
		
		return date;
	}

    /**
     * 格式化时间，以便于向服务器提交的时间格式相匹配
     * @param datetime
     * @return
     */
    public static String toDateStringForSave(Date datetime){
        // The numeric-offset pattern matches the fallback pattern in parse, so saved strings parse
        // back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return sdf.format(datetime);
    }

	private static String getFormatString(Calendar c, Calendar now) {
		if( c.get(Calendar.YEAR) != now.get(Calendar.YEAR) )	//跨年则显示年份
			return "yyyy-MM-dd kk:mm";

		// Day-of-year is compared only after the years matched, so equal values mean the same
		// calendar day.
		if( c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) )  //同一天则只显示时间
			return "kk:mm";

		return "MM-dd kk:mm";
	}

	private static String getFormatStringIn12Hour(Calendar c, Calendar now){
		// Same rules as getFormatString, but the time comes first and the date moves to a second
		// line.
		if( c.get(Calendar.YEAR) != now.get(Calendar.YEAR) )	//跨年则显示年份
			return "kk:mm\nyyyy-MM-dd";

		if( c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) )  //同一天则只显示时间
			return "kk:mm";

		return "kk:mm\nMM-dd";
	}

	/**
	 * 根据给定的日期返回星期数组中对应的星期字符串
	 * @param dt
	 * @return String
	 */
	public static String getWeekOfDate(Date dt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		// DAY_OF_WEEK runs 1 (Sunday) to 7, so w is 0 to 6 and Arrays.WEEK needs entries at those
		// indexes.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;	// 这里值要减一，将日->七  一->零  ...etc
		if( w < 0 ){
			w = 0;
		}
		
        return Arrays.WEEK[w];
	}
}
