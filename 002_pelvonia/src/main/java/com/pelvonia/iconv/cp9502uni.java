/*
 * Looks up n in five ascending ranges and returns the masked 16-bit table entry at n minus the
 * range start, or 0 when n is in no range. Codes 51520..63998 span two tables, split at 55616.
 */
package com.pelvonia.iconv;

class cp9502uni extends GetCode
{
	int getCode(int n) {
		if (1 <= n && n <= 127) return cp9502uniMap.nMap0[n - 1] & 0xFFFF;
		if (41280 <= n && n <= 41953) return cp9502uniMap.nMap1[n - 41280] & 0xFFFF;
		if (42048 <= n && n <= 50814) return cp9502uniMap2.nMap2[n - 42048] & 0xFFFF;
		if (51520 <= n && n < 55616) return cp9502uniMap3.nMap3_1[n - 51520] & 0xFFFF;
		if (55616 <= n && n <= 63998) return cp9502uniMap4.nMap3_2[n - 55616] & 0xFFFF;
		return 0;
	}
}
