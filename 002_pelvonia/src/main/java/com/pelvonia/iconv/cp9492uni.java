/*
 * Maps a numeric code n to a 16-bit value. It finds which of a fixed list of ranges holds n and
 * reads that range's table at n minus the range's lower bound. Most tables sit in the classes
 * cp9492uniMap through cp9492uniMap4, and the last four are held here. Each stored short is masked
 * with 0xFFFF, so results lie in 0..65535, and a code outside every range gives 0.
 */
package com.pelvonia.iconv;

/**
 * Package-private, so only code in com.pelvonia.iconv can create it.
 */
class cp9492uni extends GetCode
{
	/**
	 * The ranges are tested in ascending order and none overlap, so at most one branch can match.
	 * Each table must be as long as its range, or an ArrayIndexOutOfBoundsException follows.
	 */
	int getCode(int n) {
		// This table starts at n = 1, so n = 65 reads nMap0[64]. n = 0 matches no range and
		// returns 0.
		if (1 <= n && n <= 127) return cp9492uniMap.nMap0[n - 1] & 0xFFFF;
		// This range spans 41703 - 33089 + 1 = 8615 codes. Codes in the gap 41704..41792 fall
		// through every later test and end at 0.
		if (33089 <= n && n <= 41703) return cp9492uniMap.nMap1[n - 33089] & 0xFFFF;
		// Masking stops negative stored shorts from becoming negative results: a stored -1 gives
		// 65535.
		if (41793 <= n && n <= 42488) return cp9492uniMap2.nMap2[n - 41793] & 0xFFFF;
		// 164 codes: 42724 - 42561 + 1.
		if (42561 <= n && n <= 42724) return cp9492uniMap2.nMap3[n - 42561] & 0xFFFF;
		if (42817 <= n && n <= 42991) return cp9492uniMap2.nMap4[n - 42817] & 0xFFFF;
		// n = 43073 reads nMap5[0], and n = 43763 reads its last entry, index 690.
		if (43073 <= n && n <= 43763) return cp9492uniMap2.nMap5[n - 43073] & 0xFFFF;
		if (43841 <= n && n <= 44022) return cp9492uniMap2.nMap6[n - 43841] & 0xFFFF;
		if (44097 <= n && n <= 44273) return cp9492uniMap2.nMap7[n - 44097] & 0xFFFF;
		// From 44353 on, the next three ranges hold 96 codes each: 44448 - 44353 + 1.
		if (44353 <= n && n <= 44448) return cp9492uniMap2.nMap8[n - 44353] & 0xFFFF;
		if (44609 <= n && n <= 44704) return cp9492uniMap2.nMap9[n - 44609] & 0xFFFF;
		if (44865 <= n && n <= 44960) return cp9492uniMap2.nMap10[n - 44865] & 0xFFFF;
		// The second widest range, with 50770 - 45121 + 1 = 5650 entries, is read from
		// cp9492uniMap3.
		if (45121 <= n && n <= 50770) return cp9492uniMap3.nMap11[n - 45121] & 0xFFFF;
		// From here each range holds 94 codes (50942 - 50849 + 1), and the next one usually starts
		// 256 higher, with one table per range.
		if (50849 <= n && n <= 50942) return cp9492uniMap4.nMap12[n - 50849] & 0xFFFF;
		if (51105 <= n && n <= 51198) return cp9492uniMap4.nMap13[n - 51105] & 0xFFFF;
		if (51361 <= n && n <= 51454) return cp9492uniMap4.nMap14[n - 51361] & 0xFFFF;
		// One step is skipped before this range: codes 51617..51710 match no range and return 0.
		if (51873 <= n && n <= 51966) return cp9492uniMap4.nMap15[n - 51873] & 0xFFFF;
		if (52129 <= n && n <= 52222) return cp9492uniMap4.nMap16[n - 52129] & 0xFFFF;
		if (52385 <= n && n <= 52478) return cp9492uniMap4.nMap17[n - 52385] & 0xFFFF;
		if (52641 <= n && n <= 52734) return cp9492uniMap4.nMap18[n - 52641] & 0xFFFF;
		if (52897 <= n && n <= 52990) return cp9492uniMap4.nMap19[n - 52897] & 0xFFFF;
		if (53153 <= n && n <= 53246) return cp9492uniMap4.nMap20[n - 53153] & 0xFFFF;
		if (53409 <= n && n <= 53502) return cp9492uniMap4.nMap21[n - 53409] & 0xFFFF;
		if (53665 <= n && n <= 53758) return cp9492uniMap4.nMap22[n - 53665] & 0xFFFF;
		if (53921 <= n && n <= 54014) return cp9492uniMap4.nMap23[n - 53921] & 0xFFFF;
		if (54177 <= n && n <= 54270) return cp9492uniMap4.nMap24[n - 54177] & 0xFFFF;
		if (54433 <= n && n <= 54526) return cp9492uniMap4.nMap25[n - 54433] & 0xFFFF;
		if (54689 <= n && n <= 54782) return cp9492uniMap4.nMap26[n - 54689] & 0xFFFF;
		if (54945 <= n && n <= 55038) return cp9492uniMap4.nMap27[n - 54945] & 0xFFFF;
		if (55201 <= n && n <= 55294) return cp9492uniMap4.nMap28[n - 55201] & 0xFFFF;
		if (55457 <= n && n <= 55550) return cp9492uniMap4.nMap29[n - 55457] & 0xFFFF;
		if (55713 <= n && n <= 55806) return cp9492uniMap4.nMap30[n - 55713] & 0xFFFF;
		if (55969 <= n && n <= 56062) return cp9492uniMap4.nMap31[n - 55969] & 0xFFFF;
		if (56225 <= n && n <= 56318) return cp9492uniMap4.nMap32[n - 56225] & 0xFFFF;
		if (56481 <= n && n <= 56574) return cp9492uniMap4.nMap33[n - 56481] & 0xFFFF;
		if (56737 <= n && n <= 56830) return cp9492uniMap4.nMap34[n - 56737] & 0xFFFF;
		if (56993 <= n && n <= 57086) return cp9492uniMap4.nMap35[n - 56993] & 0xFFFF;
		if (57249 <= n && n <= 57342) return cp9492uniMap4.nMap36[n - 57249] & 0xFFFF;
		if (57505 <= n && n <= 57598) return cp9492uniMap4.nMap37[n - 57505] & 0xFFFF;
		if (57761 <= n && n <= 57854) return cp9492uniMap4.nMap38[n - 57761] & 0xFFFF;
		if (58017 <= n && n <= 58110) return cp9492uniMap4.nMap39[n - 58017] & 0xFFFF;
		if (58273 <= n && n <= 58366) return cp9492uniMap4.nMap40[n - 58273] & 0xFFFF;
		if (58529 <= n && n <= 58622) return cp9492uniMap4.nMap41[n - 58529] & 0xFFFF;
		if (58785 <= n && n <= 58878) return cp9492uniMap4.nMap42[n - 58785] & 0xFFFF;
		if (59041 <= n && n <= 59134) return cp9492uniMap4.nMap43[n - 59041] & 0xFFFF;
		if (59297 <= n && n <= 59390) return cp9492uniMap4.nMap44[n - 59297] & 0xFFFF;
		if (59553 <= n && n <= 59646) return cp9492uniMap4.nMap45[n - 59553] & 0xFFFF;
		if (59809 <= n && n <= 59902) return cp9492uniMap4.nMap46[n - 59809] & 0xFFFF;
		if (60065 <= n && n <= 60158) return cp9492uniMap4.nMap47[n - 60065] & 0xFFFF;
		if (60321 <= n && n <= 60414) return cp9492uniMap4.nMap48[n - 60321] & 0xFFFF;
		if (60577 <= n && n <= 60670) return cp9492uniMap4.nMap49[n - 60577] & 0xFFFF;
		if (60833 <= n && n <= 60926) return cp9492uniMap4.nMap50[n - 60833] & 0xFFFF;
		if (61089 <= n && n <= 61182) return cp9492uniMap4.nMap51[n - 61089] & 0xFFFF;
		if (61345 <= n && n <= 61438) return cp9492uniMap4.nMap52[n - 61345] & 0xFFFF;
		if (61601 <= n && n <= 61694) return cp9492uniMap4.nMap53[n - 61601] & 0xFFFF;
		if (61857 <= n && n <= 61950) return cp9492uniMap4.nMap54[n - 61857] & 0xFFFF;
		if (62113 <= n && n <= 62206) return cp9492uniMap4.nMap55[n - 62113] & 0xFFFF;
		if (62369 <= n && n <= 62462) return cp9492uniMap4.nMap56[n - 62369] & 0xFFFF;
		if (62625 <= n && n <= 62718) return cp9492uniMap4.nMap57[n - 62625] & 0xFFFF;
		if (62881 <= n && n <= 62974) return cp9492uniMap4.nMap58[n - 62881] & 0xFFFF;
		if (63137 <= n && n <= 63230) return cp9492uniMap4.nMap59[n - 63137] & 0xFFFF;
		if (63393 <= n && n <= 63486) return cp9492uniMap4.nMap60[n - 63393] & 0xFFFF;
		if (63649 <= n && n <= 63742) return cp9492uniMap4.nMap61[n - 63649] & 0xFFFF;
		if (63905 <= n && n <= 63998) return cp9492uniMap4.nMap62[n - 63905] & 0xFFFF;
		// The last four tables are fields of this class rather than of the map classes. n = 64163
		// reads nMap63[2].
		if (64161 <= n && n <= 64254) return nMap63[n - 64161] & 0xFFFF;
		if (64417 <= n && n <= 64510) return nMap64[n - 64417] & 0xFFFF;
		if (64673 <= n && n <= 64766) return nMap65[n - 64673] & 0xFFFF;
		if (64929 <= n && n <= 65022) return nMap66[n - 64929] & 0xFFFF;
		// Any n below 1, above 65022 or in a gap between ranges ends here.
		return 0;
	}

	/**
	 * Read at index n - 64161 for n up to 64254, so the highest index used is 93.
	 */
	static short nMap63[] = {
		-1528, -1527, -26619, 20133, 20565, 21683, 22419, 22874, 23401, 23475, 25032, 26999, 28023,
		28707, -30727, -30237, -30094, -29977, -28542, -26131, -25928, 21182, 26680, 20502, 24184, 26447, -31929,
		-30644, 20139, 21521, 22190, 29670, -28395, -26625, -26359, -26281, -26215, 22099, 22687, -31141, -30159,
		25010, 27382, 29563, -28974, 27463, -26966, -26025, 22869, 29184, -29333, -26775, 20436, 23796, 24358,
		25080, 26203, 27883, 28843, 29572, 29625, 29694, 30505, 30541, 32067, 32098, 32291, -32201, -30638, -1526,
		-29470, -28087, -26513, 23377, 31348, -30656, -26623, 23244, 20448, 21332, 22846, 23805, 25406, 28025,
		29433, -32507, -32505, -31838, -27953, -26576, 20136, 20804, 21009, 22411,
	};

	/**
	 * Same shape as nMap63: offset 64417, indices 0..93.
	 */
	static short nMap64[] = {
		24418, 27842, 28366, 28677, 28752, 28847, 29074, 29673, 29801, -31926, -30814, -30623,
		-28664, -28510, -27741, -26200, 20846, 24407, 24800, 24935, 26291, -31399, -29110, -28241, -26741, 20046,
		20114, 21628, 22741, 22778, 22909, 23733, 24359, 25142, 25160, 26122, 26215, 27627, 28009, 28111, 28246,
		28408, 28564, 28640, 28649, 28765, 29392, 29733, 29786, 29920, 30355, 31068, 31946, 32286, -32543, -32090,
		-31637, -31553, -31154, -31137, -30860, -29833, -29590, -27732, -26624, -26523, 24785, 25110, -28297, 23130,
		26127, 28151, 28222, 29759, -25790, 24573, 24794, 31503, 21700, 24344, 27742, 27859, 27946, 28888, 32005,
		-31111, -30196, -25285, 21270, 21644, 23301, 27194, 28779, 30069,
	};

	/**
	 * Offset 64673, indices 0..93; n = 64766 reads the last one.
	 */
	static short nMap65[] = {
		31117, 31166, -32079, -31761, -30095, -29887, -29528, -26764, -1525, 25844, 25899, 30906,
		30907, 31339, 20024, 21914, 22864, 23462, 24187, 24739, 25563, 27489, 26213, 26707, 28185, 29029, 29872,
		32008, -28540, -26007, -25563, 27963, 28369, 29502, -29631, -27190, 20976, 24140, 24488, 24653, 24822,
		24880, 24908, 26179, 26180, 27045, 27841, 28255, 28361, 28514, 29004, 29852, 30343, 31681, 31783, -31918,
		-30889, -28591, -26995, -24893, 21295, 22238, 24315, 24458, 24674, 24724, 25079, 26214, 26371, 27292, 28142,
		28590, 28784, 29546, 32362, -32322, -31948, -31020, -30040, -29500, 21123, 29554, 23446, 27243, -27644,
		21742, 22150, 23389, 25928, 25989, 26313, 26783, 28045, 28102,
	};

	/**
	 * Offset 64929; the top code 65022 reads index 93.
	 */
	static short nMap66[] = {
		29243, -32588, -28299, -26035, 20399, 20505, 21402, 21518, 21564, 21897, 21957, 24127,
		24460, 26429, 29030, 29661, -28667, 21211, 21235, 22628, 22734, 28932, 29071, 29179, -31312, -30189, 26248,
		-31320, 21927, 26244, 29002, -31695, 21321, 21913, 27585, 24409, 24509, 25582, 26249, 28999, -29967, -28899,
		-24898, 20241, 25658, 28875, 30054, -31129, 24676, -29874, -25096, 20807, 20982, 21256, 27958, -32520,
		-24879, 26133, 27427, 28824, 30165, 21507, 23673, 32007, -30186, 27424, 27453, 27462, 21560, 24688, 27965,
		32725, -32248, 20694, 20958, 21916, 22123, 22221, 23020, 23305, 24076, 24985, 24984, 25137, 26206, 26342,
		29081, 29113, 29114, 29351, 31143, 31232, 32690, -30096,
	};
}
