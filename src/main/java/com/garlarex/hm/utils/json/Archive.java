/*
 * Describes one archive day: a count plus two day strings, where equality and hashing use only the
 * day strings, so changing count never changes how an entry matches. The day string is read as
 * whitespace-separated tokens of day number, three-letter month and year. getShortDay uses the
 * first two tokens, and getDayOfWeek uses all three through getMonth and a Calendar.
 */
package com.garlarex.hm.utils.json;

import java.util.Calendar;
import java.util.Locale;

public class Archive {
	
	public int count;
	
	public String day;
	
	public String sday;

	/**
	 * Uses the multiply-by-31 scheme over day and sday, with null counting as 0, and leaves count
	 * out so it agrees with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((day == null) ? 0 : day.hashCode());
		result = prime * result + ((sday == null) ? 0 : sday.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Archive other = (Archive) obj;
		if (day == null) {
			if (other.day != null)
				return false;
		} else if (!day.equals(other.day))
			return false;
		if (sday == null) {
			if (other.sday != null)
				return false;
		} else if (!sday.equals(other.sday))
			return false;
		return true;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getSday() {
		return sday;
	}

	public void setSday(String sday) {
		this.sday = sday;
	}
	
	/**
	 * With first token "05" and second token "Mar" this returns "5 Mar". A day with fewer than two
	 * tokens throws ArrayIndexOutOfBoundsException, and a null day throws NullPointerException.
	 */
	public String getShortDay() {
		String[] strings = 	day.split("\\s+");
		// The lookahead keeps the last zero, so "00" becomes "0" rather than an empty string.
		String day = strings[0].replaceFirst("^0+(?!$)", "");
		String mth = strings[1];
		
		String shortDay = day + " " + mth;
		return shortDay;
		
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public void decreaseCount() {
		count = count - count;
	}
	
	/**
	 * Takes only count from the other entry; day and sday stay as they are.
	 */
	public void copy(Archive archive) {
		this.count = archive.getCount();
	}
	
	public String getDayOfWeek() {
		String[] strings = 	day.split("\\s+");
		// Stripping leading zeros before Integer.decode matters, because decode reads a leading 0
		// as octal and would reject "08".
		Integer day = Integer.decode(strings[0].replaceFirst("^0+(?!$)", ""));
		Integer month = getMonth(strings[1]);
		Integer year = Integer.decode(strings[2]);
		
		// Calendar.set leaves the current time of day in place; only the date fields are replaced
		// before the English weekday name is read.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year,month,day);
		
		return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
		
	}
	
	/**
	 * Matches the abbreviation ignoring case; anything unmatched returns 0, which equals
	 * Calendar.JANUARY.
	 */
	private Integer getMonth(String mnth) {
		Integer monthInt = 0;
		if(mnth.equalsIgnoreCase("jan")) {
			monthInt = Calendar.JANUARY;
		} else if (mnth.equalsIgnoreCase("feb")) {
			monthInt = Calendar.FEBRUARY;
		} else if(mnth.equalsIgnoreCase("mar")) {
			monthInt = Calendar.MARCH;
		} else if(mnth.equalsIgnoreCase("apr")) {
			monthInt = Calendar.APRIL;
		} else if(mnth.equalsIgnoreCase("may")) {
			monthInt = Calendar.MAY;
		} else if(mnth.equalsIgnoreCase("jun")) {
			monthInt = Calendar.JUNE;
		} else if(mnth.equalsIgnoreCase("jul")) {
			monthInt = Calendar.JULY;
		} else if(mnth.equalsIgnoreCase("aug")) {
			monthInt = Calendar.AUGUST;
		} else if(mnth.equalsIgnoreCase("sep")) {
			monthInt = Calendar.SEPTEMBER;
		} else if(mnth.equalsIgnoreCase("oct")) {
			monthInt = Calendar.OCTOBER;
		} else if(mnth.equalsIgnoreCase("nov")) {
			monthInt = Calendar.NOVEMBER;
		} else if(mnth.equalsIgnoreCase("dec")) {
			monthInt = Calendar.DECEMBER;
		}
		return monthInt;
	}

	/**
	 * Lowers count by one with no floor, so it can go below zero.
	 */
	public void dropCount() {
		count--;
		
	}
}
