package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.RepeatRule;

/**
 * Holds one recurrence rule using the numeric codes read by readRecurrence and written by writeTo,
 * and converts it to and from a PIM RepeatRule. Fields that were never set stay 0, or "" for the
 * end date.
 */
public final class Recurrence {
	
	/**
	 * The recurrence type (0, 1, 2, 3, 5 or 6)
	 */
	private int frequency;
	
	/**
	 * Number of periods between occurrences
	 */
	private int interval;
	
	/**
	 * The number of occurrences that are to take place;
	 *   0 means that there is no end count
	 */
	private int count;
	
	/**
	 * The days of the week for which this recurring event happens
	 *   (Sunday = 1 up to Saturday = 64); 0 if this setting does not apply
	 */
	private int byDay;
	
	/**
	 * The date within the month for which this recurring event happens;
	 *   0 if this setting does not apply
	 */
	private int dayOfMonth;
	
	/**
	 * The week of the month of the days specified by the byDay parameter;
	 *   0 if this setting does not apply
	 */
	private int weekOfMonth;
	
	/**
	 * The month of the year;
	 *   0 if this setting does not apply
	 */
	private int monthOfYear;
	
	/**
	 * The end date as text, or empty ("") if this field is not specified
	 */
	private String endDate;
	
	/**
	 * Creates a new instance with all fields cleared.
	 */
	public Recurrence() {
		super();
		this.frequency = 0;
		this.interval = 0;
		this.count = 0;
		this.byDay = 0;
		this.dayOfMonth = 0;
		this.weekOfMonth = 0;
		this.monthOfYear = 0;
		this.endDate = "";
	}
	
	/**
	 * Reads a recurrence from the specified input.
	 * 
	 * @param input specifies the input source including the current position.
	 * @return the recurrence that was read.
	 */
	public static Recurrence readRecurrence(final WbxmlReader input) {
		final Recurrence recurrence = new Recurrence();
		// The loop stops at a node of type 3 back at this depth, or once the depth falls below it,
		// so only this element's children are read.
		final int startDepth = input.getDepth();
		
		// process all events
		while ((input.advance())
				&& ((input.getNodeType() != 3)
						|| (startDepth != input.getDepth()))
				&& (startDepth <= input.getDepth())) {
			// Only nodes of type 1 are handled. Each known tag is followed by its value, so the
			// reader advances once before reading it. A non-numeric value makes Integer.parseInt
			// throw NumberFormatException. Unknown tags are skipped, and a repeated tag overwrites
			// the earlier value.
			if (input.getNodeType() == 1) {
				switch (input.getTagId()) {
				case 1052:
					input.advance();
					recurrence.frequency = Integer.parseInt(input.getValue());
					break;
					
				case 1053:
					input.advance();
					recurrence.endDate = input.getValue();
					break;
					
				case 1054:
					input.advance();
					recurrence.count = Integer.parseInt(input.getValue());
					break;
					
				case 1055:
					input.advance();
					recurrence.interval = Integer.parseInt(input.getValue());
					break;
					
				case 1056:
					input.advance();
					recurrence.byDay = Integer.parseInt(input.getValue());
					break;
					
				case 1057:
					input.advance();
					recurrence.dayOfMonth = Integer.parseInt(input.getValue());
					break;
					
				case 1058:
					input.advance();
					recurrence.weekOfMonth = Integer.parseInt(input.getValue());
					break;
					
				case 1059:
					input.advance();
					recurrence.monthOfYear = Integer.parseInt(input.getValue());
					break;
					
				default:
					break;
				}
			} // found a node
		} // process all events
		return recurrence;
	}

	/**
	 * Reads a recurrence from the specified input using the alternative tag ids.
	 * 
	 * @param input specifies the input source including the current position.
	 * @return the recurrence that was read.
	 */
	public static Recurrence readLegacyRecurrence(final WbxmlReader input) {
		// Same loop as readRecurrence. Tags 553 to 560 map to the same fields, in the same order,
		// as 1052 to 1059.
		final Recurrence recurrence = new Recurrence();
		final int startDepth = input.getDepth();
		
		// process all events
		while ((input.advance())
				&& ((input.getNodeType() != 3)
						|| (startDepth != input.getDepth()))
				&& (startDepth <= input.getDepth())) {
			if (input.getNodeType() == 1) {
				switch (input.getTagId()) {
				case 553:
					input.advance();
					recurrence.frequency = Integer.parseInt(input.getValue());
					break;
					
				case 554:
					input.advance();
					recurrence.endDate = input.getValue();
					break;
					
				case 555:
					input.advance();
					recurrence.count = Integer.parseInt(input.getValue());
					break;
					
				case 556:
					input.advance();
					recurrence.interval = Integer.parseInt(input.getValue());
					break;
					
				case 557:
					input.advance();
					recurrence.byDay = Integer.parseInt(input.getValue());
					break;
					
				case 558:
					input.advance();
					recurrence.dayOfMonth = Integer.parseInt(input.getValue());
					break;
					
				case 559:
					input.advance();
					recurrence.weekOfMonth = Integer.parseInt(input.getValue());
					break;
					
				case 560:
					input.advance();
					recurrence.monthOfYear = Integer.parseInt(input.getValue());
					break;
					
				default:
					break;
				}
			} // found a node
		} // process all events
		return recurrence;
	}

	/**
	 * Creates a new recurrence using the fields of the specified PIM event object.
	 * 
	 * @param pimRepeatRule the PIM repeat rule to use.
	 * @param pimEvent the PIM event object to use.
	 * @param seemsLocal determines whether dates should be shifted by the local offset.
	 * @param localOffset the time in milliseconds to subtract from local dates
	 * @return a newly created recurrence object
	 */
	public static Recurrence fromPim(final RepeatRule pimRepeatRule,
			final Event pimEvent, final boolean seemsLocal, final int localOffset) {
		// Every pim value below starts at -1, meaning the rule has no such field. Only fields
		// reported by getFields are overwritten.
		final Recurrence freh = new Recurrence();

		// pim fields
		int pimFrequency = -1;
		int pimInterval = -1;
		int pimDaysOfWeekMask = -1;
		int pimDayOfMonth = -1;
		int pimWeekInMonth = -1;
		int pimMonthOfYear = -1;
		long pimEndDate = -1;

		final int[] fields = pimRepeatRule.getFields();
		for (int i = 0; i < fields.length; ++i) {
			switch (fields[i]) {
			case javax.microedition.pim.RepeatRule.FREQUENCY:
				pimFrequency = pimRepeatRule.getInt(javax.microedition.pim.RepeatRule.FREQUENCY);
				break;

			case javax.microedition.pim.RepeatRule.MONTH_IN_YEAR:
				pimMonthOfYear = pimRepeatRule.getInt(javax.microedition.pim.RepeatRule.MONTH_IN_YEAR);
				break;
				
			case javax.microedition.pim.RepeatRule.WEEK_IN_MONTH:
				pimWeekInMonth = pimRepeatRule.getInt(javax.microedition.pim.RepeatRule.WEEK_IN_MONTH);
				break;
				
			case javax.microedition.pim.RepeatRule.DAY_IN_MONTH:
				pimDayOfMonth = pimRepeatRule.getInt(javax.microedition.pim.RepeatRule.DAY_IN_MONTH);
				break;
				
			case javax.microedition.pim.RepeatRule.DAY_IN_WEEK:
				pimDaysOfWeekMask = pimRepeatRule.getInt(javax.microedition.pim.RepeatRule.DAY_IN_WEEK);
				break;
				
			case javax.microedition.pim.RepeatRule.INTERVAL:
				pimInterval = pimRepeatRule.getInt(javax.microedition.pim.RepeatRule.INTERVAL);
				break;
				
			case javax.microedition.pim.RepeatRule.END:
				pimEndDate = pimRepeatRule.getDate(javax.microedition.pim.RepeatRule.END);
				break;
				
			// applyTo took the excepted dates off the count; they are counted again here
			case javax.microedition.pim.RepeatRule.COUNT:
				freh.count = pimRepeatRule.getInt(javax.microedition.pim.RepeatRule.COUNT);
				for (final java.util.Enumeration e = pimRepeatRule.getExceptDates(); e.hasMoreElements(); e.nextElement()) {
					freh.count++;
				}
				break;
				
			default:
			}
		} // for loop through rule fields
		
		// set when the week in month and day of week still need to be converted
		boolean byWeekInMonth = false;
		
		// A missing or unknown frequency falls to the default, which leaves frequency at 0, the
		// same code as a daily rule.
		switch (pimFrequency) {
		case RepeatRule.DAILY:
			freh.frequency = 0;
			break;
			
		case RepeatRule.WEEKLY:
		{
			// Converts the PIM day mask to byDay bits, from Sunday = 1 up to Saturday = 64; e.g.
			// Monday and Friday give 2 | 32 = 34.
			freh.frequency = 1;
			int daysOfWeek = 0;
			if ((pimDaysOfWeekMask & RepeatRule.MONDAY) == RepeatRule.MONDAY) {
				daysOfWeek |= 2;
			}
			if ((pimDaysOfWeekMask & RepeatRule.TUESDAY) == RepeatRule.TUESDAY) {
				daysOfWeek |= 4;
			}
			if ((pimDaysOfWeekMask & RepeatRule.WEDNESDAY) == RepeatRule.WEDNESDAY) {
				daysOfWeek |= 8;
			}
			if ((pimDaysOfWeekMask & RepeatRule.THURSDAY) == RepeatRule.THURSDAY) {
				daysOfWeek |= 16;
			}
			if ((pimDaysOfWeekMask & RepeatRule.FRIDAY) == RepeatRule.FRIDAY) {
				daysOfWeek |= 32;
			}
			if ((pimDaysOfWeekMask & RepeatRule.SATURDAY) == RepeatRule.SATURDAY) {
				daysOfWeek |= 64;
			}
			if ((pimDaysOfWeekMask & RepeatRule.SUNDAY) == RepeatRule.SUNDAY) {
				daysOfWeek |= 1;
			}
			if (pimDaysOfWeekMask == -1) {
				// no day field: the rule repeats on the weekday of the event's start
				final Calendar start = Calendar.getInstance();
				long startTime = pimEvent.getDate(Event.START, 0);
				if (seemsLocal) {
					startTime -= localOffset;
				}
				start.setTime(new Date(startTime));
				daysOfWeek = 1 << (start.get(Calendar.DAY_OF_WEEK) - 1);
			}
			freh.byDay = daysOfWeek;
			break;
		}
			
		// if monthly, need to check if nth day or date
		case RepeatRule.MONTHLY:
			// A day in month means a monthly rule by date (2). Without one, the rule is taken as
			// an nth weekday of the month (3).
			if (pimDayOfMonth != -1) {
				freh.frequency = 2;
				freh.dayOfMonth = pimDayOfMonth;
			} else {
				freh.frequency = 3;
				byWeekInMonth = true;
			}
			break;
			
		// if yearly, need to check if nth day or date
		case RepeatRule.YEARLY:
			// Without a month, the yearly rule repeats on the event's start date (5). With one, it
			// is an nth weekday within that month (6).
			if (pimMonthOfYear == -1) {
				freh.frequency = 5;
				
				// read the start date from the event and use it
				final Calendar start = Calendar.getInstance();
				// The start is shifted back by localOffset when seemsLocal is set, then split into
				// fields in the default time zone used by Calendar.getInstance().
				long startTime = pimEvent.getDate(Event.START, 0);
				if (seemsLocal) {
					startTime -= localOffset;
				}
				start.setTime(new Date(startTime));
				
				// set the day of the month and month of the year; remember that
				//   Calendar months are 0-based
				freh.monthOfYear = start.get(Calendar.MONTH) + 1;
				freh.dayOfMonth = start.get(Calendar.DAY_OF_MONTH);
			} else {
				freh.frequency = 6;
				switch (pimMonthOfYear) {
				case RepeatRule.JANUARY:
					freh.monthOfYear = 1;
					break;
					
				case RepeatRule.FEBRUARY:
					freh.monthOfYear = 2;
					break;
					
				case RepeatRule.MARCH:
					freh.monthOfYear = 3;
					break;
					
				case RepeatRule.APRIL:
					freh.monthOfYear = 4;
					break;
					
				case RepeatRule.MAY:
					freh.monthOfYear = 5;
					break;
					
				case RepeatRule.JUNE:
					freh.monthOfYear = 6;
					break;
					
				case RepeatRule.JULY:
					freh.monthOfYear = 7;
					break;
					
				case RepeatRule.AUGUST:
					freh.monthOfYear = 8;
					break;
					
				case RepeatRule.SEPTEMBER:
					freh.monthOfYear = 9;
					break;
					
				case RepeatRule.OCTOBER:
					freh.monthOfYear = 10;
					break;
					
				case RepeatRule.NOVEMBER:
					freh.monthOfYear = 11;
					break;
					
				case RepeatRule.DECEMBER:
					freh.monthOfYear = 12;
					break;
					
				default:
				} // switch pim month in year
				// Only the month is converted here; the week and the weekday follow in the shared
				// block below.
				byWeekInMonth = true;
			} // if year date or year nth
			break;
			
		default:
		} // switch pim frequency
		
		// Runs for monthly rules by weekday and yearly rules with a month.
		if (byWeekInMonth) {
			// convert pim week in month to week of month
			int weekOfMonth;
			switch (pimWeekInMonth) {
			case RepeatRule.FIRST:
				weekOfMonth = 1;
				break;
				
			case RepeatRule.SECOND:
				weekOfMonth = 2;
				break;
				
			case RepeatRule.THIRD:
				weekOfMonth = 3;
				break;
				
			case RepeatRule.FOURTH:
				weekOfMonth = 4;
				break;
				
			case RepeatRule.FIFTH:
				weekOfMonth = 5;
				break;
				
			// LAST has no code of its own and is stored like FIFTH, as 5.
			case RepeatRule.LAST:
				weekOfMonth = 5;
				break;
				
			// An unknown or missing week, including -1, is logged and stored as the first week.
			default:
				AppLog.logError("Unexpected weekInMonth " + pimWeekInMonth
						+ " converting to weekOfMonth");
				weekOfMonth = 1;
			} // switch pim week in month
			freh.weekOfMonth = weekOfMonth;
			
			// convert pim day of week to a single day of week
			int daysOfWeek = -1;
			// Only a mask with exactly one day maps. A mask with several days or none leaves byDay
			// at -1.
			switch (pimDaysOfWeekMask) {
			case RepeatRule.SUNDAY:
				daysOfWeek = 1;
				break;
				
			case RepeatRule.MONDAY:
				daysOfWeek = 2;
				break;
				
			case RepeatRule.TUESDAY:
				daysOfWeek = 4;
				break;
				
			case RepeatRule.WEDNESDAY:
				daysOfWeek = 8;
				break;
				
			case RepeatRule.THURSDAY:
				daysOfWeek = 16;
				break;
				
			case RepeatRule.FRIDAY:
				daysOfWeek = 32;
				break;
				
			case RepeatRule.SATURDAY:
				daysOfWeek = 64;
				break;
				
			default:
				// keep as -1
			} // switch pim days of week mask
			freh.byDay = daysOfWeek;
		}

		// set interval
		if (pimFrequency != RepeatRule.YEARLY) {
			freh.interval = pimInterval;
		}
		
		// set end date
		if (pimEndDate != -1) {
			Date endDate = null;
			if (seemsLocal) {
				endDate = new Date(pimEndDate - localOffset);
			} else {
				endDate = new Date(pimEndDate);
			}
			freh.endDate = DateUtil.formatUtc(endDate);
		}
		
		return freh;
	}

	/**
	 * Writes this recurrence to the specified output object.
	 * 
	 * @param output the output stream to write to.
	 * @throws IOException when writing fails.
	 */
	public final void writeTo(final WbxmlWriter output) throws IOException {
		// Interval and frequency are always written. Count, day of month, week of month and month
		// are written only when positive, and byDay whenever it is non-zero, so -1 is written as
		// well.
		output.startElement(1051);
		output.writeOptionalString(1053, endDate);
		
		// Yearly codes 5 and 6 always send interval 1, whatever the field holds.
		if ((this.frequency == 6) || (this.frequency == 5)) {
			// yearly recurrences are written with an interval of 1
			output.writeNumber(1055, 1);
		} else {
			output.writeNumber(1055,
					this.interval);
		}
		
		if (this.count > 0) {
			output.writeNumber(1054,
					this.count);
		}
		if (this.byDay != 0) {
			output.writeNumber(1056,
					this.byDay);
		}
		if (this.dayOfMonth > 0) {
			output.writeNumber(1057,
					this.dayOfMonth);
		}
		if (this.weekOfMonth > 0) {
			output.writeNumber(1058,
					this.weekOfMonth);
		}
		if (this.monthOfYear > 0) {
			output.writeNumber(1059,
					this.monthOfYear);
		}
		// Frequency is written last, after all optional values.
		output.writeNumber(1052, this.frequency);
		output.endElement();
	}
	
	/**
	 * Applies this recurrence rule onto the specified PIM RepeatRule object.
	 * 
	 * @param pimRepeatRule the PIM RepeatRule object.
	 * @param exceptions the list of dates that are excepted from
	 *        this recurrence.
	 * @param zone the time zone of the event.
	 * @param syncTimeZone determines whether the end date is converted using the zone
	 */
	public final void applyTo(final RepeatRule pimRepeatRule,
			final Vector exceptions, final TimeZone zone,
			final boolean syncTimeZone) throws ConfigException {
		
	switch (this.frequency) {
			case 0:
			{
				// a daily rule limited to certain days becomes a weekly
				//   rule on those days
				boolean allDaysOfWeek = false;
				// 127 is all seven day bits (1 + 2 + ... + 64), so it counts as every day, just
				// like 0.
				if ((this.byDay == 0) || (this.byDay == 127)) {
					allDaysOfWeek = true;
				}
				if (allDaysOfWeek) {
					pimRepeatRule.setInt(RepeatRule.FREQUENCY,
							RepeatRule.DAILY);
				} else {
					// Any interval above 1 throws ConfigException before the
					// rule has been changed.
					if (this.interval > 1) {
						throw new ConfigException("Recurring daily events with day of week specified and interval > 1 are not supported.",
								(byte) 0);
					}
					pimRepeatRule.setInt(RepeatRule.FREQUENCY,
							RepeatRule.WEEKLY);
					// toPimWeekMask maps single days, Monday to Friday (62) and the weekend (65);
					// any other mix gives -1.
					pimRepeatRule.setInt(RepeatRule.DAY_IN_WEEK,
							toPimWeekMask(this.byDay));
				}
				break;
			}
			case 1:
			{
				pimRepeatRule.setInt(RepeatRule.FREQUENCY,
						RepeatRule.WEEKLY);
				
				int daysOfWeek = 0;
				if ((this.byDay & 2) == 2) {
					daysOfWeek |= RepeatRule.MONDAY;
				}
				if ((this.byDay & 4) == 4) {
					daysOfWeek |= RepeatRule.TUESDAY;
				}
				if ((this.byDay & 8) == 8) {
					daysOfWeek |= RepeatRule.WEDNESDAY;
				}
				if ((this.byDay & 16) == 16) {
					daysOfWeek |= RepeatRule.THURSDAY;
				}
				if ((this.byDay & 32) == 32) {
					daysOfWeek |= RepeatRule.FRIDAY;
				}
				if ((this.byDay & 64) == 64) {
					daysOfWeek |= RepeatRule.SATURDAY;
				}
				if ((this.byDay & 1) == 1) {
					daysOfWeek |= RepeatRule.SUNDAY;
				}
				// With no day bits set, DAY_IN_WEEK is left unset.
				if (daysOfWeek != 0) {
					pimRepeatRule.setInt(RepeatRule.DAY_IN_WEEK, daysOfWeek);
				}
				break;
			}
			case 2:
			{
				pimRepeatRule.setInt(RepeatRule.FREQUENCY,
						RepeatRule.MONTHLY);
				pimRepeatRule.setInt(RepeatRule.DAY_IN_MONTH,
						this.dayOfMonth);
				break;
			}
			case 3:
			{
				pimRepeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.MONTHLY);
				// byDay 127 stores weekOfMonth as a day in the month, with 5 standing for 31; e.g.
				// week 2 gives day 2 and week 5 gives day 31.
				if (this.byDay == 127) {
					pimRepeatRule.setInt(RepeatRule.DAY_IN_MONTH, this.weekOfMonth == 5 ? 31 : this.weekOfMonth);
				} else {
					pimRepeatRule.setInt(RepeatRule.DAY_IN_WEEK,
							Recurrence.toPimWeekMask(this.byDay));
					pimRepeatRule.setInt(RepeatRule.WEEK_IN_MONTH,
							Recurrence.toPimWeekOfMonth(this.weekOfMonth));
				} // week in month or every day
				break;
			}
			// Only the frequency is set; dayOfMonth and monthOfYear are not passed on.
			case 5:
			{
				pimRepeatRule.setInt(RepeatRule.FREQUENCY,
						RepeatRule.YEARLY);
				break;
			}
			case 6:
			{
				pimRepeatRule.setInt(RepeatRule.FREQUENCY,
						RepeatRule.YEARLY);
				int pimMonthInYearMask = 0;
				// A month outside 1 to 12 is set as mask 0.
				switch (this.monthOfYear) {
				case 1:
					pimMonthInYearMask = RepeatRule.JANUARY;
					break;
					
				case 2:
					pimMonthInYearMask = RepeatRule.FEBRUARY;
					break;
					
				case 3:
					pimMonthInYearMask = RepeatRule.MARCH;
					break;
					
				case 4:
					pimMonthInYearMask = RepeatRule.APRIL;
					break;
					
				case 5:
					pimMonthInYearMask = RepeatRule.MAY;
					break;
					
				case 6:
					pimMonthInYearMask = RepeatRule.JUNE;
					break;
					
				case 7:
					pimMonthInYearMask = RepeatRule.JULY;
					break;
					
				case 8:
					pimMonthInYearMask = RepeatRule.AUGUST;
					break;
					
				case 9:
					pimMonthInYearMask = RepeatRule.SEPTEMBER;
					break;
					
				case 10:
					pimMonthInYearMask = RepeatRule.OCTOBER;
					break;
					
				case 11:
					pimMonthInYearMask = RepeatRule.NOVEMBER;
					break;
					
				case 12:
					pimMonthInYearMask = RepeatRule.DECEMBER;
					break;
					
				default:
					// just go with 0
				} // month in year
				pimRepeatRule.setInt(RepeatRule.MONTH_IN_YEAR,
						pimMonthInYearMask);
				
				// Same week-or-day handling as case 3.
				if (this.byDay == 127) {
					pimRepeatRule.setInt(RepeatRule.DAY_IN_MONTH, this.weekOfMonth == 5 ? 31 : this.weekOfMonth);
				} else {
					pimRepeatRule.setInt(RepeatRule.DAY_IN_WEEK,
							Recurrence.toPimWeekMask(this.byDay));
					pimRepeatRule.setInt(RepeatRule.WEEK_IN_MONTH,
							Recurrence.toPimWeekOfMonth(this.weekOfMonth));
				} // week in month or every day
				break;
			}
			default:
			{
				// other frequencies are left unchanged
			}
		} // switch recurrence frequency
		
		// set interval
		if (this.interval >= 1) {
			pimRepeatRule.setInt(RepeatRule.INTERVAL, this.interval);
		}
		
		// set count as long as it's > 0
		if (this.count >= 1) {
			// Excepted dates are taken off the count; e.g. count 10 with 3 exceptions sets COUNT
			// to 7.
			int countLeft = this.count;
			if ((exceptions != null) && (exceptions.size() > 0)) {
				// the excepted dates are not counted
				countLeft -= exceptions.size();
			}
			pimRepeatRule.setInt(RepeatRule.COUNT,
					countLeft);
		}
		
		// set end date
		if (!StringUtil.isEmpty(this.endDate)) {
			Date end = null;
			try {
				// The end date text is parsed as UTC. With a zone and syncTimeZone set, it is
				// moved to midnight in that zone before being stored.
				end = DateUtil.parseBasicUtcDate(this.endDate);

				if ((zone != null) && syncTimeZone) {
					end = PimItemHandler.toMidnight(zone, end);
				}	
				// set the end time
				pimRepeatRule.setDate(RepeatRule.END, end.getTime());
			} catch (ValueException e) {
				// leave the end date unset
				AppLog.logError("Recursion rule end time could not be parsed");
			}
		}
		
		// Exception dates are added last, after count and end date have been set.
		if ((exceptions != null) && (exceptions.size() > 0)) {
			// set exceptions
			EventException.addExceptDates(exceptions, pimRepeatRule,
					zone, syncTimeZone);
		}
	} // applyTo
	
	/**
	 * Maps a byDay value to a PIM day mask, and returns -1 for any combination not listed.
	 */
	private static int toPimWeekMask(final int daysOfWeek) {
		int pimDaysOfWeekMask = -1;
		if (daysOfWeek == 2) {
			pimDaysOfWeekMask = RepeatRule.MONDAY;
		} else if (daysOfWeek == 4) {
			pimDaysOfWeekMask = RepeatRule.TUESDAY;
		} else if (daysOfWeek == 8) {
			pimDaysOfWeekMask = RepeatRule.WEDNESDAY;
		} else if (daysOfWeek == 16) {
			pimDaysOfWeekMask = RepeatRule.THURSDAY;
		} else if (daysOfWeek == 32) {
			pimDaysOfWeekMask = RepeatRule.FRIDAY;
		} else if (daysOfWeek == 64) {
			pimDaysOfWeekMask = RepeatRule.SATURDAY;
		} else if (daysOfWeek == 1) {
			pimDaysOfWeekMask = RepeatRule.SUNDAY;
		} else if (daysOfWeek == 62) {
			// Monday to Friday
			pimDaysOfWeekMask = RepeatRule.MONDAY | RepeatRule.TUESDAY
					| RepeatRule.WEDNESDAY | RepeatRule.THURSDAY | RepeatRule.FRIDAY;
		} else if (daysOfWeek == 65) {
			// Saturday and Sunday
			pimDaysOfWeekMask = RepeatRule.SUNDAY | RepeatRule.SATURDAY;
		} // days of week
		return pimDaysOfWeekMask;
	}

	/**
	 * Maps weeks 1 to 5 to PIM week constants; any other value is logged and treated as the first
	 * week.
	 */
	private static int toPimWeekOfMonth(final int weekOfMonth) {
		int pimWeekOfMonth = 0;
		switch (weekOfMonth) {
		case 1:
			pimWeekOfMonth = RepeatRule.FIRST;
			break;

		case 2:
			pimWeekOfMonth = RepeatRule.SECOND;
			break;

		case 3:
			pimWeekOfMonth = RepeatRule.THIRD;
			break;

		case 4:
			pimWeekOfMonth = RepeatRule.FOURTH;
			break;

		// 5 is the last week of the month (as in fromPim, where LAST is stored as 5)
		case 5:
			pimWeekOfMonth = RepeatRule.LAST;
			break;

		default:
			AppLog.logError("Unexpected weekOfMonth " + weekOfMonth
					+ " converting to BBWeekInMonth");
			pimWeekOfMonth = RepeatRule.FIRST;
		} // switch week of month

		return pimWeekOfMonth;
	}
	
	/**
	 * @return the frequency
	 */
	public final int getFrequency() {
		return frequency;
	}

	/**
	 * @return the interval
	 */
	public final int getInterval() {
		return interval;
	}

	/**
	 * @return the count
	 */
	public final int getCount() {
		return count;
	}

	/**
	 * @return the byDay
	 */
	public final int getByDay() {
		return byDay;
	}

	/**
	 * @return the dayOfMonth
	 */
	public final int getDayOfMonth() {
		return dayOfMonth;
	}

	/**
	 * @return the weekOfMonth
	 */
	public final int getWeekOfMonth() {
		return weekOfMonth;
	}

	/**
	 * @return the monthOfYear
	 */
	public final int getMonthOfYear() {
		return monthOfYear;
	}

}
