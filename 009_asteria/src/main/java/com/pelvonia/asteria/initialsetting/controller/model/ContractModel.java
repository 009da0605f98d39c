/*
 * Holds the contract user and password from the setup request and turns them into a
 * ContractInformation whose third argument is null.
 */
package com.pelvonia.asteria.initialsetting.controller.model;

import com.pelvonia.asteria.monitor.util.contract.ContractInformation;

public class ContractModel {

    private String user;
    private String password;

    public ContractModel(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public ContractInformation getContractInformation() {
        return new ContractInformation(user, password, null);
    }
}
