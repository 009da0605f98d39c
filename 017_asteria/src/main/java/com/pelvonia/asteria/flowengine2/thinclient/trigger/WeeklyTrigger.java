/*
 * Extends the daily trigger with a set of weekdays numbered 1 to 7, stored as one comma-separated
 * parameter; for example {1,3,5} is stored as "1,3,5".
 */
package com.pelvonia.asteria.flowengine2.thinclient.trigger;

public class WeeklyTrigger extends DailyTrigger {

	public WeeklyTrigger(){
		super(TriggerType.WEEKLY);
	}

	public void setDayOfWeek(int[] week) throws IllegalArgumentException {
		// Every day is checked before anything is stored, so a rejected array leaves the previous
		// value unchanged.
		for(int i = 0; i < week.length; i++){
			int n = week[i];
			if(n < 1 || n > 7){
				throw new IllegalArgumentException(Integer.toString(n));
			}
		}
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < week.length; i++){
			if(i != 0){
				buf.append(',');
			}
			buf.append(week[i]);
		}
		setParam("DayOfWeek", buf.toString());
	}

	public int[] getDayOfWeek(){
		String s = getParam("DayOfWeek");
		if(s == null){
			return null;
		}
		// An empty stored string splits into one empty token, which fails to parse, so null is
		// returned.
		String[] strs = s.split(",");
		int[] ret = new int[strs.length];
		try{
			for(int i = 0; i < strs.length; i++){
				ret[i] = Integer.parseInt(strs[i]);
			}
			return ret;
		}catch(NumberFormatException e){
			return null;
		}
	}
}
