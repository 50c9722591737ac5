package de.prinelix.util;

import de.focus_shift.jollyday.core.Holiday;
import de.focus_shift.jollyday.core.HolidayCalendar;
import de.focus_shift.jollyday.core.HolidayManager;
import de.focus_shift.jollyday.core.ManagerParameters;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Working-day arithmetic over Monday to Friday minus German holidays.
 */
public class JollyDayUtil {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The HolidayManager for the German holiday calendar is created once and reused.
     */
    private static HolidayManager holidayManager = HolidayManager.getInstance(ManagerParameters.create(HolidayCalendar.GERMANY));

    /**
     * The business days are Monday to Friday. Saturdays and Sundays are
     * not business days.
     */
    final static Set<DayOfWeek> businessDays = Set.of(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY);

    /**
     * Calculate the working days between the start date and the end date, both inclusive.
     *
     * @param beginDate
     *            A LocalDate object, being the start date.
     * @param endDate
     *            A LocalDate object, being the end date.
     * @param args
     *            An array of strings, being valid values for the HolidayManager.isHoliday() call.
     * @return A long value, being the number of working days.
     */
    public static long calcWorkingDays(LocalDate beginDate, LocalDate endDate, String... args) {
        // Made exclusive for datesUntil, so both given dates are counted; a begin after the end
        // makes datesUntil throw.
        endDate = endDate.plusDays(1);

        long retVal = -1;

        // The debug branch computes extra figures for logging but returns the same count as the
        // plain branch.
        if (LOGGER.isDebugEnabled()) {
            long days = ChronoUnit.DAYS.between(beginDate, endDate);
            long businessdays = beginDate.datesUntil(endDate)
                    .filter(t -> businessDays.contains(t.getDayOfWeek())).count();
            List<LocalDate> workdays = beginDate.datesUntil(endDate)
                    .filter(t -> businessDays.contains(t.getDayOfWeek()))
                    .filter(t -> !holidayManager.isHoliday(t, args)).collect(Collectors.toList());
            // Holidays are queried with the original inclusive end date.
            ArrayList<Holiday> holidays = new ArrayList<>(holidayManager.getHolidays(beginDate, endDate.minusDays(1), args));
            Collections.sort(holidays);

            LOGGER.debug("beginDate: " + beginDate + ", endDate: " + endDate + ", days: " + days + ", business days: "
                    + businessdays + ", holidays: " + holidays + ", working days: " + workdays.size());
            // retVal is never -1 once either branch runs.
            retVal = workdays.size();
        } else {
            retVal = beginDate.datesUntil(endDate).filter(t -> businessDays.contains(t.getDayOfWeek()))
                    .filter(t -> !holidayManager.isHoliday(t, args)).count();
        }

        return retVal;
    } // calcWorkingDays


    /**
     * Returns the date on which the given number of working days, counted from the begin date
     * inclusive, is reached.
     */
    public static LocalDate calcEndDateAfterXWorkingDays(LocalDate beginDate, long workdays, String... args) {
        // A workday count of 0 or less returns beginDate unchanged.
        int founddays = 0;
        LocalDate endDate = beginDate;

        while (founddays < workdays) {
            if (businessDays.contains(endDate.getDayOfWeek()) && !holidayManager.isHoliday(endDate, args)) {
                founddays++;
            }

            // Stops on the day the count is reached, so that day is the result; e.g. begin on a
            // working Monday with 1 returns that Monday.
            if (founddays < workdays) {
                endDate = ChronoUnit.DAYS.addTo(endDate, 1);
            }
        }

        return endDate;
    }
} // JollyDayUtil
