/*
 * Gathers the current contract, license and system settings into one object whose fields Gson maps
 * to the JSON keys contract, license, system and newuser. The constructor loads everything at once
 * from ContractUtil, LicenseUtil, the bootstrap properties and the proxy configuration, so a
 * failure in any of those reads aborts construction. The contract and ASU passwords are left null,
 * and the new-user section starts as null.
 */
package com.pelvonia.asteria.initialsetting.controller.model;

import com.google.gson.annotations.SerializedName;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.ProxyXconf;
import com.pelvonia.asteria.mc2.util.BootstrapProperties;
import com.pelvonia.asteria.monitor.util.contract.ContractInformation;
import com.pelvonia.asteria.monitor.util.contract.ContractUtil;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.FileNotFoundException;
import java.io.IOException;

public class InitialSettingsModel {

	@SerializedName("contract")
	private ContractModel _contractModel;

	@SerializedName("license")
	private LicenseModel _licenseModel;

	@SerializedName("system")
	private SystemModel _systemModel;

	@SerializedName("newuser")
	private NewUserModel _newUserModel;

	/**
	 * Any exception from load propagates out of the constructor, so no partly loaded instance is
	 * returned.
	 */
	public InitialSettingsModel(BootstrapProperties props) throws Exception {
		load(props);
	}

	public ContractModel getContactModel() {
		return _contractModel;
	}

	public LicenseModel getLicenseModel() {
		return _licenseModel;
	}

	public SystemModel getSystemModel() {
		return _systemModel;
	}

	public NewUserModel getNewUserModel() {
		return _newUserModel;
	}

	private void load(BootstrapProperties props)
			throws ConfigurationException, AACException, FileNotFoundException, IOException, DataParseException, ProcessorException {
		_contractModel = createContractModel();
		_licenseModel = createLicenseModel();
		_systemModel = createSystemModel(props);
		// The new-user section has no stored source, so it stays null after loading.
		_newUserModel = null;
	}

	private ContractModel createContractModel() throws ConfigurationException, AACException, ResourceNotFoundException, ResourceException, ProcessorException {
		ContractInformation info = ContractUtil.getContractInformation();
		// Only the stored user name is carried over; the password is left null rather than read
		// back.
		return new ContractModel(info.getUserName(), null);
	}

	private LicenseModel createLicenseModel() {
		return new LicenseModel(LicenseUtil.readLicenseKey());
	}

	private SystemModel createSystemModel(BootstrapProperties props) throws FileNotFoundException, IOException, ConfigurationException, DataParseException {
		String dataDir = props.getDataDir();
		int port = props.getPortBase();
		// The ASU password is likewise left null; only the data directory, port base and proxy
		// settings are read.
		String asuPassword = null;
		ProxyXconf xconf = ConfigurationUtils.getProxyXconf();
		ProxyModel proxy = ProxyModel.valueOf(xconf);
		return new SystemModel(dataDir, port, asuPassword, proxy);
	}
}
