/*
 * Converts a Unicode code point to a CP949 code by looking it up in piecewise tables, one table
 * per contiguous block of code points. getCode walks a chain of range tests and, on the first
 * range that contains the input, indexes that range's table at input minus the range start. Tables
 * hold signed shorts, so each entry is masked with 0xffff to recover the unsigned 16-bit code. The
 * tables come from several holder classes plus three arrays declared here, and any input outside
 * every range yields 0.
 */
package com.pelvonia.iconv;

/**
 * Supplies the Unicode-to-CP949 mapping through the getCode override; the class keeps no
 * per-instance state, only static tables.
 */
class uni2cp949 extends GetCode
{
	/**
	 * Ranges are tested in ascending order and do not overlap, so at most one branch matches. For
	 * example, input 65281 falls in the nMap37 range, giving nMap37[0] = -23647, and -23647 &
	 * 0xffff = 41889 (0xA3A1). Input 0, any negative input, or a code point in a gap between
	 * ranges (such as 400) reaches the final else and returns 0.
	 */
	int getCode(int input)
	{
		// The first range starts at 1, not 0, so the index is input - 1 and input 0 returns 0. The
		// 0xffff mask matters because entries above 0x7FFF are stored as negative shorts and would
		// otherwise sign-extend to negative ints.
		if ((1<=input)&&(input<=359)) return uni2cp949Map.nMap0[input-1] & 0xffff;
		else if ((711<=input)&&(input<=733)) return uni2cp949Map.nMap1[input-711] & 0xffff;
		else if ((913<=input)&&(input<=969)) return uni2cp949Map.nMap2[input-913] & 0xffff;
		else if ((1025<=input)&&(input<=1105)) return uni2cp949Map.nMap3[input-1025] & 0xffff;
		else if ((8213<=input)&&(input<=8251)) return uni2cp949Map.nMap4[input-8213] & 0xffff;
		else if ((8308<=input)&&(input<=8364)) return uni2cp949Map.nMap5[input-8308] & 0xffff;
		else if ((8451<=input)&&(input<=8601)) return uni2cp949Map.nMap6[input-8451] & 0xffff;
		else if ((8658<=input)&&(input<=8660)) return uni2cp949Map.nMap7[input-8658] & 0xffff;
		else if ((8704<=input)&&(input<=8869)) return uni2cp949Map.nMap8[input-8704] & 0xffff;
		else if ((8978<=input)&&(input<=8978)) return uni2cp949Map.nMap9[input-8978] & 0xffff;
		else if ((9312<=input)&&(input<=9547)) return uni2cp949Map.nMap10[input-9312] & 0xffff;
		else if ((9618<=input)&&(input<=9681)) return uni2cp949Map.nMap11[input-9618] & 0xffff;
		else if ((9733<=input)&&(input<=9837)) return uni2cp949Map.nMap12[input-9733] & 0xffff;
		else if ((12288<=input)&&(input<=12309)) return uni2cp949Map.nMap13[input-12288] & 0xffff;
		else if ((12353<=input)&&(input<=12534)) return uni2cp949Map.nMap14[input-12353] & 0xffff;
		else if ((12593<=input)&&(input<=12686)) return uni2cp949Map.nMap15[input-12593] & 0xffff;
		else if ((12800<=input)&&(input<=12828)) return uni2cp949Map.nMap16[input-12800] & 0xffff;
		else if ((12896<=input)&&(input<=12927)) return uni2cp949Map.nMap17[input-12896] & 0xffff;
		else if ((13184<=input)&&(input<=13277)) return uni2cp949Map.nMap18[input-13184] & 0xffff;
		else if ((19968<=input)&&(input<=23142)) return uni2cp949Map.nMap19[input-19968] & 0xffff;
		else if ((23186<=input)&&(input<=32412)) return uni2cp949Map1.nMap20[input-23186] & 0xffff;
		else if ((32566<=input)&&(input<=34588)) return uni2cp949Map2.nMap21[input-32566] & 0xffff;
		else if ((34638<=input)&&(input<=35738)) return uni2cp949Map2.nMap22[input-34638] & 0xffff;
		else if ((35895<=input)&&(input<=36118)) return uni2cp949Map2.nMap23[input-35895] & 0xffff;
		else if ((36196<=input)&&(input<=36706)) return uni2cp949Map2.nMap24[input-36196] & 0xffff;
		else if ((36763<=input)&&(input<=38015)) return uni2cp949Map2.nMap25[input-36763] & 0xffff;
		else if ((38263<=input)&&(input<=38370)) return uni2cp949Map2.nMap26[input-38263] & 0xffff;
		else if ((38428<=input)&&(input<=39023)) return uni2cp949Map2.nMap27[input-38428] & 0xffff;
		else if ((39080<=input)&&(input<=39255)) return uni2cp949Map2.nMap28[input-39080] & 0xffff;
		else if ((39318<=input)&&(input<=39530)) return uni2cp949Map2.nMap29[input-39318] & 0xffff;
		else if ((39592<=input)&&(input<=39662)) return uni2cp949Map2.nMap30[input-39592] & 0xffff;
		else if ((39706<=input)&&(input<=40023)) return uni2cp949Map2.nMap31[input-39706] & 0xffff;
		else if ((40165<=input)&&(input<=40306)) return uni2cp949Map2.nMap32[input-40165] & 0xffff;
		else if ((40361<=input)&&(input<=40478)) return uni2cp949Map2.nMap33[input-40361] & 0xffff;
		else if ((40565<=input)&&(input<=40860)) return uni2cp949Map2.nMap34[input-40565] & 0xffff;
		else if ((44032<=input)&&(input<=52223)) return uni2cp949Map3.nMap35_1[input-44032] & 0xffff;
		else if ((52224<=input)&&(input<=55203)) return uni2cp949Map4.nMap35_2[input-52224] & 0xffff;
		else if ((63744<=input)&&(input<=64011)) return nMap36[input-63744] & 0xffff;
		else if ((65281<=input)&&(input<=65374)) return nMap37[input-65281] & 0xffff;
		else if ((65504<=input)&&(input<=65510)) return nMap38[input-65504] & 0xffff;
		else return 0;
	}

	/**
	 * Indexed by input - 63744 for inputs 63744 through 64011. Every entry shown is negative, so
	 * every result from this table comes out above 0x7FFF once masked.
	 */
	static short[] nMap36 = {
		-13360, -13354, -13337, -12849, -12824, -12627, -12293, -12126, -12104, -12080, -12067,
		-11820, -11819, -11816, -11813, -11812, -11811, -11810, -11809, -11808, -11806, -11805, -11804, -11803,
		-11802, -11800, -11799, -11798, -11797, -11795, -11793, -11792, -11790, -11786, -11782, -11780, -11779,
		-11778, -11614, -11613, -11609, -11608, -11607, -11606, -11605, -11603, -11598, -11586, -11582, -11581,
		-11580, -11578, -11577, -11576, -11575, -11574, -11573, -11571, -11570, -11569, -11568, -11567, -11566,
		-11565, -11564, -11563, -11562, -11561, -11559, -11558, -11554, -11553, -11551, -11550, -11548, -11547,
		-11546, -11545, -11544, -11543, -11542, -11541, -11536, -11535, -11534, -11533, -11532, -11531, -11529,
		-11528, -11034, -11012, -10843, -10837, -10834, -10568, -10547, -10293, -10268, -9275, -9244, -9051, -8795,
		-8747, -8716, -8452, -8450, -8269, -8223, -8216, -7951, -7763, -7699, -7179, -7007, -6999, -6738, -6735,
		-6734, -6727, -6725, -6724, -6716, -6706, -6704, -6702, -6698, -6662, -6661, -6660, -6658, -6495, -6492,
		-6489, -6483, -6481, -6480, -6479, -6477, -6473, -6472, -6468, -6460, -6458, -6457, -6454, -6446, -6442,
		-6439, -6436, -6433, -6431, -6428, -6427, -6426, -6424, -6422, -6421, -6420, -6417, -6415, -6414, -6411,
		-6410, -6409, -6407, -6239, -6234, -6231, -6230, -6228, -6227, -6224, -6209, -6207, -6202, -6201, -6197,
		-6195, -6193, -6192, -6189, -6177, -6172, -6170, -6153, -5913, -5912, -5904, -5903, -5897, -5895, -5893,
		-5890, -5721, -5716, -5684, -5641, -5439, -5403, -5388, -5385, -5380, -5378, -5212, -5209, -5207, -5206,
		-5190, -5189, -5187, -5183, -5182, -5178, -5177, -5172, -5169, -5168, -5167, -5166, -5160, -4954, -4953,
		-4950, -4945, -4944, -4943, -4942, -4939, -4936, -4934, -4928, -4927, -4923, -4922, -4919, -4918, -4907,
		-4899, -4898, -4895, -4892, -4889, -4888, -4873, -4872, -4870, -4703, -4702, -4701, -4626, -4389, -3395,
		-3334, -3151, -2905, -2834, -2316, -2314, -2120, -2104, -2093, -1829, -1808, -1375, -1374, -1306, -855
	};
	/**
	 * Indexed by input - 65281 for inputs 65281 through 65374. Neighbouring entries mostly step by
	 * one, so consecutive inputs usually map to consecutive codes. For example, input 65282 gives
	 * -23646 & 0xffff = 41890.
	 */
	static short[] nMap37 = {
		-23647, -23646, -23645, -23644, -23643, -23642, -23641, -23640, -23639, -23638, -23637,
		-23636, -23635, -23634, -23633, -23632, -23631, -23630, -23629, -23628, -23627, -23626, -23625, -23624,
		-23623, -23622, -23621, -23620, -23619, -23618, -23617, -23616, -23615, -23614, -23613, -23612, -23611,
		-23610, -23609, -23608, -23607, -23606, -23605, -23604, -23603, -23602, -23601, -23600, -23599, -23598,
		-23597, -23596, -23595, -23594, -23593, -23592, -23591, -23590, -23589, -24148, -23587, -23586, -23585,
		-23584, -23583, -23582, -23581, -23580, -23579, -23578, -23577, -23576, -23575, -23574, -23573, -23572,
		-23571, -23570, -23569, -23568, -23567, -23566, -23565, -23564, -23563, -23562, -23561, -23560, -23559,
		-23558, -23557, -23556, -23555, -23898
	};
	/**
	 * Indexed by input - 65504 for inputs 65504 through 65510. The entry at index 4 is 0, so input
	 * 65508 returns 0, the same result getCode gives for an input outside every range.
	 */
	static short[] nMap38 = {
		-24117, -24116, -24066, -23554, 0, -24115, -23588
	};
}
