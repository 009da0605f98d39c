/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Extracts are kept as
 * plain text files (standin.tableau.ExtractFile) that tests read back; the server connection
 * publishes through the Tableau Server REST API at the host it is given.
 */
package com.tableausoftware.common;

/** How text of a column is compared and sorted. */
public enum Collation {
    BINARY,
    AR,
    CS,
    CS_CI,
    CS_CI_AI,
    DA,
    DE,
    EL,
    EN_GB,
    EN_US,
    EN_US_CI,
    ES,
    ES_CI_AI,
    ET,
    FI,
    FR_CA,
    FR_FR,
    FR_FR_CI_AI,
    HE,
    HU,
    IS,
    IT,
    JA,
    JA_CI_KI,
    KO,
    LT,
    LV,
    NL_NL,
    NN,
    PL,
    PT_BR,
    PT_BR_CI_AI,
    RO,
    RU,
    SK,
    SL,
    SV_FI,
    SV_SE,
    TR,
    UK,
    ZH_HANS_CN,
    ZH_HANT_TW
}
