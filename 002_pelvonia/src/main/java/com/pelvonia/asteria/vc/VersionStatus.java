/*
 * Defines a fixed set of fifteen named working-copy states, each one a single shared instance
 * identified by its name string. getInstance maps a name string back to its instance, and
 * readResolve passes deserialization through it. This way an object read from a stream is replaced
 * by the matching shared constant. Equality compares the name strings.
 */
package com.pelvonia.asteria.vc;

import java.io.ObjectStreamException;
import java.io.Serializable;

//svn_wc_status_none
//svn_wc_status_unversioned
//svn_wc_status_normal
//svn_wc_status_added
//svn_wc_status_missing
//svn_wc_status_deleted
//svn_wc_status_replaced
//svn_wc_status_modified
//svn_wc_status_merged
//svn_wc_status_conflicted
//svn_wc_status_ignored
//svn_wc_status_obstructed
//svn_wc_status_external
//svn_wc_status_incomplete - not in vcstatus

public class VersionStatus implements Serializable {

    public static final VersionStatus NORMAL = new VersionStatus("normal"); //Normal
    public static final VersionStatus READONLY = new VersionStatus("readonly");//Versioned and locked
    public static final VersionStatus ADDED = new VersionStatus("added"); //Added
    public static final VersionStatus MODIFIED = new VersionStatus("modified"); //Modified
    public static final VersionStatus DELETED = new VersionStatus("deleted");//Deleted
    public static final VersionStatus IGNORED= new VersionStatus("ignored"); //Ignored
    public static final VersionStatus CONFLICTED = new VersionStatus("conflicted"); //Conflicted
    public static final VersionStatus UNVERSIONED = new VersionStatus("unversioned");//Un-versioned
    public static final VersionStatus UPDATED = new VersionStatus("updated");//Updated
    public static final VersionStatus MISSING = new VersionStatus("missing");//Missing
    public static final VersionStatus REPLACED = new VersionStatus("repalce");//Replaced
    public static final VersionStatus MERGED = new VersionStatus("merged");//Merged
    public static final VersionStatus RESOLVED = new VersionStatus("resolved");//Resolved
    public static final VersionStatus OBSTRUCTED  = new VersionStatus("obstructed");//Obstructed
    public static final VersionStatus UNKNOWN  = new VersionStatus("unknown");//Unknown

    /**
     * Tests each constant's name in turn and returns the first match, e.g. "added" gives ADDED.
     * The match is case-sensitive, so "Added" gives null, and null or any unlisted name also gives
     * null rather than UNKNOWN. A new constant must be added to this chain or it will not resolve.
     */
    public static VersionStatus getInstance(String name) {
        if (NORMAL.getName().equals(name)) {
            return NORMAL;
        } else if (READONLY.getName().equals(name)) {
            return READONLY;
        } else if (ADDED.getName().equals(name)) {
            return ADDED;
        } else if (MODIFIED.getName().equals(name)) {
            return MODIFIED;
        } else if (DELETED.getName().equals(name)) {
            return DELETED;
        } else if (IGNORED.getName().equals(name)) {
            return IGNORED;
        } else if (CONFLICTED.getName().equals(name)) {
            return CONFLICTED;
        } else if (UNVERSIONED.getName().equals(name)) {
            return UNVERSIONED;
        } else if (UPDATED.getName().equals(name)) {
            return UPDATED;
        } else if (MISSING.getName().equals(name)) {
            return MISSING;
        } else if (REPLACED.getName().equals(name)) {
            return REPLACED;
        } else if (MERGED.getName().equals(name)) {
            return MERGED;
        } else if (RESOLVED.getName().equals(name)) {
            return RESOLVED;
        } else if (OBSTRUCTED.getName().equals(name)) {
            return OBSTRUCTED;
        } else if (UNKNOWN.getName().equals(name)) {
            return UNKNOWN;
        }
        return null;
    }

    /**
     * Being private, the constructor lets only this class create instances, so the constants above
     * are the only ones built directly.
     */
    private VersionStatus(String name)
    {
        _name = name;
    }


    public String getName(){
        return _name;
    }

    public String toString() {
        return _name;
    }

    /**
     * Compares by name, so two instances with the same name are equal; null or any other type
     * gives false.
     */
    public boolean equals(Object o) {
        if (o instanceof VersionStatus) {
            VersionStatus vs = (VersionStatus) o;
            return _name.equals(vs._name);
        } else {
            return false;
        }
    }


    /**
     * Replaces the freshly read object with the shared constant of the same name, so ==
     * comparisons against the constants keep working after a round trip. A name that getInstance
     * does not know makes the read return null.
     */
    private Object readResolve() throws ObjectStreamException {
        return getInstance(_name);
    }

    private String _name;
    static final long serialVersionUID = -49222532724504183L;
}
