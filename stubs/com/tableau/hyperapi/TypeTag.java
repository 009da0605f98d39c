/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

/** The kind of an SQL type. */
public enum TypeTag {
    BIG_INT,
    BOOL,
    BYTES,
    DATE,
    DOUBLE,
    GEOGRAPHY,
    INT,
    NUMERIC,
    SMALL_INT,
    TEXT,
    TIME,
    TIMESTAMP,
    TIMESTAMP_TZ
}
