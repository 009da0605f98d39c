/*
 * Orders triggers for display. They sort first by type string, then named triggers come before
 * unnamed ones and sort by name. Unnamed schedule triggers then sort by original ID, and all
 * others by toString.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import java.util.Comparator;

/**
 * リストに入っているTriggerをUIで表示のために適当な順番に並べなおす。その際の比較を行うクラス
 *
 *
 */
public class TriggerComparator implements Comparator<Trigger> {

	/**
	 * １つめの引数が２つめの引数に対して順番が後かそうでないかを返す。
	 * １つめが後ろなら正の数を、同じなら0を、前なら負の数を返す。
	 */
	@Override
	public int compare(Trigger t1, Trigger t2) {
		if(!t1.getType().equals(t2.getType())) {
			return t1.getType().compareTo(t2.getType());
		}else if (t1.getName()!=null) {
			if (t2.getName()!=null) {
				return t1.getName().compareTo(t2.getName());
			}else {
				// Example: of two triggers with the same type, the named one sorts first.
				return -1;
			}
		}else {

			if (t2.getName()!=null) {
				return 1;
			}else {				
				//Scheduler系はOriginalIdで比較
				if (t1 instanceof ScheduleTrigger) {
					ScheduleTrigger st1 = (ScheduleTrigger)t1;
					ScheduleTrigger st2 = (ScheduleTrigger)t2;

					return st1.getOriginalId().compareTo(st2.getOriginalId());
				}else {
					return t1.toString().compareTo(t2.toString());
				}
			}
		}
	}	
}
