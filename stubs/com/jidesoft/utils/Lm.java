/*
 * Stand-in for com.jidesoft.utils.Lm of the commercial JIDE Components (no registry serves it).
 * That class takes the licence registration of the JIDE libraries; the stand-ins need none, so
 * this one only keeps what it is given.
 */
package com.jidesoft.utils;

public class Lm {
    private static String _companyName;
    private static String _projectName;
    private static String _licenseKey;

    private Lm() {
    }

    public static synchronized void verifyLicense(String companyName, String projectName, String licenseKey) {
        _companyName = companyName;
        _projectName = projectName;
        _licenseKey = licenseKey;
    }

    public static synchronized String getCompanyName() {
        return _companyName;
    }

    public static synchronized String getProjectName() {
        return _projectName;
    }
}
