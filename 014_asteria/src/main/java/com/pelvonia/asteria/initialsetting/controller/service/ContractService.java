/*
 * Writes the contract information from its ContractModel through the given InternalAACClient when
 * process is called.
 */
package com.pelvonia.asteria.initialsetting.controller.service;

import com.pelvonia.asteria.initialsetting.controller.model.ContractModel;
import com.pelvonia.asteria.monitor.util.contract.ContractUtil;
import com.pelvonia.asteria.security.aac.client.InternalAACClient;

public class ContractService {

	private ContractModel _model;

	public ContractService(ContractModel model) {
		_model = model;
	}

	public void process(InternalAACClient client) throws Exception {
		// A new ContractInformation is built from the model on every call.
		ContractUtil.setContractInformation( client, _model.getContractInformation());
	}
}
