/*
 * Converts FTP triggers between a DataMap and an FTPTrigger. The fields are the watched folder and
 * whether subfolders are included; there are no detail fields.
 */
package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.FTPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;

public class FtpTriggerConverter extends TriggerConverter {
	
	@Override
	protected void setBasicInfoToMap(DataMap info, Trigger trigger) {
		FTPTrigger ftpTrigger = (FTPTrigger) trigger;
		
		info.putString("folder", ftpTrigger.getDir());
		info.putBoolean("containsSubfolders", ftpTrigger.isRunWithSubDirectory());
	}

	@Override
	protected void setDetailInfoToMap(DataMap info, Trigger trigger) {
	}
	
	@Override
	protected Trigger createTrigger(DataMap dataMap, TriggerObject triggerObject,
			Trigger oldTrigger) throws DataException {
		String folder = dataMap.getString("folder", false);
		
		// A new FTPTrigger is built from the folder and target flow alone; nothing is copied from
		// oldTrigger.
		FTPTrigger newTrigger = new FTPTrigger(folder, triggerObject);
		newTrigger.setRunWithSubDirectory(dataMap.getBoolean("containsSubfolders", true));
		
		return newTrigger;
	}
}
