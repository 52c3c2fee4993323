/*
 * Builds a LunarDate from a Gregorian day: the day is set as local noon on an ICU ChineseCalendar,
 * and the lunar day, month, leap flag and year branch are read back from it.
 */
package brirovel.sakuracal;

import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;

/**
 * Turns a Gregorian date into its Chinese lunar date through the platform's ChineseCalendar.
 */
public class LunarLite {

	/**
	 * @param month 1 to 12
	 */
	public LunarDate transform(int year, int month, int day) {
		ChineseCalendar lunar = new ChineseCalendar();
		// Noon of that local day, so the date stays the same in the conversion.
		lunar.setTimeInMillis(new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis());
		LunarDate date = new LunarDate();
		date.ld = lunar.get(ChineseCalendar.DAY_OF_MONTH);
		// ICU's MONTH counts from 0, so 1 is added; a leap month keeps its month number and is
		// marked only by leap.
		date.lm = lunar.get(ChineseCalendar.MONTH) + 1;
		date.leap = lunar.get(ChineseCalendar.IS_LEAP_MONTH);
		// YEAR is the year of the 60-year cycle, 1 being a rat year.
		date.ydin = (lunar.get(ChineseCalendar.YEAR) - 1) % 12;
		return date;
	}
}
