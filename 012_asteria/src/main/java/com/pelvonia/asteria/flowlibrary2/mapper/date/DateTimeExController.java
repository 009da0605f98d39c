/*
 * When the component is created in the builder, writes today's year, 1-based month and day as
 * strings into its `Year`, `Month` and `Day` properties. A `PropertyException` is printed and
 * swallowed, so creation continues.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.DefaultComponentEditorDisplayable;
import com.pelvonia.gui.property.PropertyException;

import java.util.Calendar;

/**
 * 日付コントロールのDateTimeEx用コントローラ
 *
 */
public class DateTimeExController extends BaseObjectAdapter implements DefaultComponentEditorDisplayable {

	// Component生成時にYear, Month, Dayに当日情報を表示
	// (プロパティのデフォルト値ではなく、設定値)
	public void created(BaseObjectEvent e) {
		// Uses the builder machine's default time zone and locale to decide what "today" is.
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;	// month は0-11で返されるので+1-12にする
		int day = cal.get(Calendar.DATE);

		BaseObject obj = e.getBaseObject();
		try {
			obj.getProperty("Year").setValueAsString(Integer.toString(year));
			obj.getProperty("Month").setValueAsString(Integer.toString(month));
			obj.getProperty("Day").setValueAsString(Integer.toString(day));
		} catch (PropertyException ex) {
			// After the first failing property, the remaining properties are left unset.
			ex.printStackTrace();
		}
	}

}
