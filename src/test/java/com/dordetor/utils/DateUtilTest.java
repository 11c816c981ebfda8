package com.dordetor.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * Checks DateUtil's day-number form of dates, where a date is a count of days from a fixed epoch
 * and the fraction is the time of day, and its text formatting and parsing. Dates come from the
 * local-time helper, so expected numbers hold in any zone. One test also runs the formatter from
 * four threads to check that shared formatting gives each thread its own correct text.
 */
public class DateUtilTest {

    private static Date date(int year, int month, int day, int hour) {
        // Months are given from 1 and turned into the zero-based month GregorianCalendar expects.
        return new GregorianCalendar(year, month - 1, day, hour, 0).getTime();
    }

    @Test
    public void countsDaysFrom30December1899BothWays() {
        assertEquals(0.0, DateUtil.DateToDouble(date(1899, 12, 30, 0)), 0);
        // Two days after the epoch gives exactly 2, so the count is in whole local days.
        assertEquals(2.0, DateUtil.DateToDouble(date(1900, 1, 1, 0)), 0);
        // A noon time adds 0.5 to the day number, checked to within 1e-9 since it is a floating
        // value.
        assertEquals(42245.5, DateUtil.DateToDouble(date(2015, 8, 29, 12)), 1e-9);
        assertEquals(42429.0, DateUtil.DateToDouble(date(2016, 2, 29, 0)), 0);
        // A null date gives 0, the same number as the epoch itself.
        assertEquals(0.0, DateUtil.DateToDouble(null), 0);

        assertEquals(date(1899, 12, 30, 0), DateUtil.DoubleToDate(0));
        assertEquals(date(2015, 8, 29, 12), DateUtil.DoubleToDate(42245.5));
        assertEquals("2015-08-29 12:00:00", DateUtil.DoubleToStr(42245.5));
        assertEquals("2015-08-29", DateUtil.DoubleToStrYMD(42245.5));
        assertEquals("", DateUtil.DoubleToDateStr(null, "yyyy"));
        // Adding half a day of milliseconds to a noon value reaches the next whole day, 42246.
        assertEquals(42246.0, DateUtil.addMillisecond(42245.5, DateUtil.MSECS_PER_DAY / 2), 1e-9);
    }

    @Test
    public void formatsRightWhileThreadsShareTheFormatter() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> results = new ArrayList<>();
        // Four threads each format a different date, so one thread's state leaking into another's
        // text shows up as a mismatch.
        for (int t = 0; t < 4; t++) {
            Date date = date(2000 + t, 1 + t, 10 + t, 10 + t);
            // The months run from 1 to 4, so the literal -0 pads them to two digits, and the days
            // and hours from 10 to 13 need no padding.
            String day = (2000 + t) + "-0" + (1 + t) + "-" + (10 + t) + " " + (10 + t) + ":00:00";
            results.add(pool.submit(() -> {
                String text = DateUtil.DateToStr(date);
                // Each thread formats up to 20000 times and stops at the first wrong text, which
                // it returns.
                for (int i = 0; i < 20000 && text.equals(day); i++) text = DateUtil.DateToStr(date);
                return day + " -> " + text;
            }));
        }
        for (Future<String> result : results) {
            String[] texts = result.get().split(" -> ");
            // Each result carries the expected and the actual text joined by the arrow, so one
            // split compares them.
            assertEquals(texts[0], texts[1]);
        }
        pool.shutdown();
    }

    @Test
    public void parsesDateText() {
        // A single-digit month parses, and a time of 06:00 adds 0.25.
        assertEquals(42245.0, DateUtil.DateStrToDouble("2015-8-29"), 0);
        assertEquals(42245.25, DateUtil.DateStrToDouble("2015-08-29 06:00:00"), 1e-9);
        // The separator is a regular expression, so the dot has to be escaped.
        assertEquals(42245.0, DateUtil.DateStrToDouble("2015.8.29", "\\."), 0);
        // Empty text returns the default 7, while valid text ignores the default.
        assertEquals(7.0, DateUtil.DateStrToDoubleDef("", 7), 0);
        assertEquals(42245.0, DateUtil.DateStrToDoubleDef("2015-8-29", 7), 0);

        assertEquals("2015", DateUtil.getY("2015-08-29"));
        assertEquals("08", DateUtil.getm("2015-08-29"));
        // With fewer parts than asked for, getm and getd return the last part present.
        assertEquals("2015", DateUtil.getm("2015"));
        assertEquals("29", DateUtil.getd("2015-08-29"));
        assertEquals("08", DateUtil.getd("2015-08"));

        Date date = date(2015, 8, 29, 13);
        assertEquals("2015-08-29 13:00:00", DateUtil.DateToStr(date));
        assertEquals("20150829130000", DateUtil.DateToUnsignedStr(date));
        assertEquals("201508", DateUtil.DateToUnsignedStrYM(date));
    }

    @Test
    public void namesWeekdaysAndMonths() {
        // Arguments are a weekday index from 0, a zero-based month, the day and the year, and the
        // expected text must match character for character, each &nbsp entity exactly as written.
        assertEquals("Sunday,&nbspDecember&nbsp;31,&nbsp2006", DateUtil.getdate(0, 11, 31, 2006));
        assertEquals("Monday,&nbspJanuary&nbsp;1,&nbsp2007", DateUtil.getdate(1, 0, 1, 2007));
        // getmonth takes a two-digit month from 1 and gives its three-letter English name.
        assertEquals("Aug", DateUtil.getmonth("08"));
    }

    @Test
    public void mainPrintsTwoConversions() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer, and the finally restores it even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            DateUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main must print exactly two lines, a duration text and then a day number, each ended by
        // the platform line separator.
        assertEquals("06天23时07分51秒" + System.lineSeparator() + "42245.0" + System.lineSeparator(), printed.toString());
    }
}
