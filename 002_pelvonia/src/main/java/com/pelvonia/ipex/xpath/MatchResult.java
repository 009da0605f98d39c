/*
 * Flag constants for match outcomes; each is a distinct bit, so both fit together in one short.
 */
package com.pelvonia.ipex.xpath;

class MatchResult
{
    public static final short
            MR_MATCH        = 0x0001,
            MR_DESCENDANT   = 0x0002;
}
