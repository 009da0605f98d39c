/*
 * Registers the model's license key unless it matches the key already stored.
 */
package com.pelvonia.asteria.initialsetting.controller.service;

import com.pelvonia.asteria.initialsetting.controller.model.LicenseModel;
import com.pelvonia.asteria.license.LicenseUtil;

public class LicenseService {

	private LicenseModel _model;

	public LicenseService(LicenseModel model) {
		_model = model;
	}

	public void process() throws Exception {
		String key = LicenseUtil.readLicenseKey();
		// Equal keys return early, so repeated setup runs add nothing.
		if( key.equals( _model.getLicenseKey() )) {
			return;
		}
		LicenseUtil.addLicenseKey(_model.getLicenseKey());
	}
}
