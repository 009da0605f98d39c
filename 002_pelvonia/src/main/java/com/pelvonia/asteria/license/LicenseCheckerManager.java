/*
 * Resolves the LicenseChecker implementation named by the product setting "license.checker". It
 * creates that class by reflection through its no-argument constructor on first use and caches the
 * instance in a static field for later calls. When no checker is configured, null is returned and
 * nothing is cached, so the lookup runs again on the next call. A class that is not a
 * LicenseChecker, or any reflection failure, surfaces as a LicenseException. Setting
 * asteria.license.debug also prints the configured name and stack traces.
 */
package com.pelvonia.asteria.license;

import com.pelvonia.asteria.version.ProductInfo;

import java.lang.reflect.InvocationTargetException;

public final class LicenseCheckerManager {
    /**
     * Set only after a successful instantiation; stays null while no checker is configured or
     * creation fails.
     */
    private static LicenseChecker lc = null;

    public static LicenseChecker getLicenseChecker() throws LicenseException {
        if (lc != null) {
            return lc;
        }

        // Only the presence of the property is tested, so any value, even an empty one, turns
        // debug output on.
        boolean debug = System.getProperty("asteria.license.debug") != null;

        String checker = ProductInfo.get("license.checker");

        if (debug) {
            System.out.println("license checker = " + checker);
        }

        if (checker == null) {
            // no license checker configured
            return null;
        }

        // instantiate the configured license checker class
        try {
            Class<?> clazz = Class.forName(checker);
            // Needs a no-argument constructor; a missing one ends in NoSuchMethodException, and an
            // exception thrown by the constructor arrives wrapped in InvocationTargetException.
            Object o = clazz.getDeclaredConstructor().newInstance();

            if (o instanceof LicenseChecker) {
                lc = (LicenseChecker) o;
            } else {
                // None of the catch clauses below handles LicenseException, so this one leaves the
                // method unchanged and lc stays unset.
                throw new LicenseException("License checker is invalid");
            }
        } catch (ClassNotFoundException e) {
            if (debug) {
                e.printStackTrace();
            }
            throw new LicenseException("License checker not found");
        } catch (InstantiationException e) {
            if (debug) {
                e.printStackTrace();
            }
            throw new LicenseException("Failed to instantiate license checker");
        } catch (IllegalAccessException e) {
            if (debug) {
                e.printStackTrace();
            }
            throw new LicenseException("Failed to access license checker");
        } catch (NoSuchMethodException e) {
            if (debug) {
                e.printStackTrace();
            }
            throw new LicenseException("Failed to instantiate license checker");
        } catch (IllegalArgumentException e) {
            if (debug) {
                e.printStackTrace();
            }
            throw new LicenseException("Failed to instantiate license checker");
        } catch (InvocationTargetException e) {
            if (debug) {
                e.printStackTrace();
            }
            throw new LicenseException("Failed to instantiate license checker");
        } catch (SecurityException e) {
            if (debug) {
                e.printStackTrace();
            }
            throw new LicenseException("Failed to access license checker");
        }

        return lc;
    }
}
