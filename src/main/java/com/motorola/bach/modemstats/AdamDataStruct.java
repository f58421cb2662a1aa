/*
 * Describes the field layout of three fixed binary records, picked by a 32-bit header value. Each
 * layout has two string tables. The segment table holds a name and an item count, and the item
 * table holds, per field, a name, a width in bits and a visible flag. The constructor binds one
 * pair of tables, and any header other than the two special ones gets the MOT_LTE_CELL_STAT
 * layout. Callers read the segment count, name and item count, then walk item indices to get each
 * field's name, bit width and visibility.
 */
package com.motorola.bach.modemstats;

public class AdamDataStruct {
	/**
	 * The constructor overwrites this on every path with the header it is given, so the initial
	 * value never survives construction.
	 */
	private int mHeader = 0x02C0FFEE;
	/**
	 * Segment rows are {name, item count}, and getItemsSize parses the count from the second
	 * column. The count here matches the 120 rows of items02.
	 */
	private final String[][] segments02 = {
		{"MOT_LTE_CELL_STAT" ,             "120"},
	};	
	// item name, bit length, visible flag
	private final String[][] items02 = {
	    {"cellSel",             "8" ,  "1"},
	    {"cellResel",           "8" ,  "1"},		 
	    {"cellHO",              "8" ,  "1"},
	    {"cellRedir",           "8" ,  "1"},
	    {"sFail",               "8" ,  "1"},
	    {"sibRdF",              "8" ,  "1"},
	    {"dlWeak",              "8" ,  "1"},
	    {"cellBarr",            "8" ,  "1"},
	    {"nonEqPlmn",           "8" ,  "1"},
	    {"forbiddenTA",         "8" ,  "1"},
	    {"abort",               "8" ,  "1"},
	    {"forbiddenCsg",        "8" ,  "1"},
	    {"iRatResel",           "8" ,  "1"},
	    {"freqBarred",          "8" ,  "1"},
	    {"hoNone",              "8" ,  "1"},
	    {"hoInvalidCfg",        "8" ,  "1"},
	    {"hoCphy",              "8" ,  "1"},
	    {"hoRach",              "8" ,  "1"},
	    {"hoRachMeas",          "8" ,  "1"},
	    {"mib",                 "8" ,  "1"},
	    {"sib1",                "8" ,  "1"},
	    {"sib2",                "8" ,  "1"},
	    {"sib3",                "8" ,  "1"},
	    {"sib4",                "8" ,  "1"},
	    {"sib5",                "8" ,  "1"},
	    {"sib6",                "8" ,  "1"},
	    {"sib7",                "8" ,  "1"},
	    {"sib8",                "8" ,  "1"},
	    {"sib9",                "8" ,  "1"},
	    {"sib10",               "8" ,  "1"},
	    {"sib11",               "8" ,  "1"},
	    {"sib12",               "8" ,  "1"},
	    {"sib13",               "8" ,  "1"},
	    {"attachAccpt",         "8" ,  "1"},
	    {"attachRej",           "8" ,  "1"},
	    {"inDettachReq",        "8" ,  "1"},
	    {"dettachRej",          "8" ,  "1"},
	    {"tauAccpt",            "8" ,  "1"},
	    {"tauRej",              "8" ,  "1"},
	    {"servRej",             "8" ,  "1"},
	    {"gutiReloc",           "8" ,  "1"},
	    {"authReq",             "8" ,  "1"},
	    {"authRej",             "8" ,  "1"},
	    {"identReq",            "8" ,  "1"},
	    {"securMode",           "8" ,  "1"},
	    {"emmInfo",             "8" ,  "1"},
	    {"dlNasResp",           "8" ,  "1"},
	    {"csServNot",           "8" ,  "1"},
	    {"dlGenNas",            "8" ,  "1"},
	    {"attachReq",           "8" ,  "1"},
	    {"attachComp",          "8" ,  "1"},
	    {"outDettachReq",       "8" ,  "1"},
	    {"dettachAccpt",        "8" ,  "1"},
	    {"tauReq",              "8" ,  "1"},
	    {"tauComp",             "8" ,  "1"},
	    {"servReq",             "8" ,  "1"},
	    {"gutiRelocComp",       "8" ,  "1"},
	    {"authRsp",             "8" ,  "1"},
	    {"identRsp",            "8" ,  "1"},
	    {"authRail",            "8" ,  "1"},
	    {"securModeComp",       "8" ,  "1"},
	    {"securModeRej",        "8" ,  "1"},
	    {"emmStatus",           "8" ,  "1"},
	    {"dlNasTrans",          "8" ,  "1"},
	    {"dlGenNasTrans",       "8" ,  "1"},
	    {"defBrerCnxReq",       "8" ,  "1"},
	    {"dedBrerCnxReq",       "8" ,  "1"},
	    {"modBrerCnxReq",       "8" ,  "1"},
	    {"deaBrerCnxReq",       "8" ,  "1"},
	    {"pdnConnRej",          "8" ,  "1"},
	    {"pdnDisRej",           "8" ,  "1"},
	    {"brerResAlcRej",       "8" ,  "1"},
	    {"brerResModRej",       "8" ,  "1"},
	    {"esmInfoReq",          "8" ,  "1"},
	    {"esmNotf",             "8" ,  "1"},
	    {"actDefBrerAccp",      "8" ,  "1"},
	    {"actDefBrerRej",       "8" ,  "1"},
	    {"actDedBrerAccp",      "8" ,  "1"},
	    {"actDedBrerRej",       "8" ,  "1"},
	    {"modBrerAccp",         "8" ,  "1"}, 
	    {"modBrerRej",          "8" ,  "1"},
	    {"deaBrerRej",          "8" ,  "1"},
	    {"pdConnReq",           "8" ,  "1"},
	    {"pdDisReq",            "8" ,  "1"},
	    {"brerResAllcReq",      "8" ,  "1"},
	    {"brerResModReq",       "8" ,  "1"},
	    {"esmInfoResp",         "8" ,  "1"},
	    {"esmStatus",           "8" ,  "1"},
	    {"rlfCfgFail",          "8" ,  "1"},
	    {"rlfHoFail",           "8" ,  "1"},
	    {"rlfGen",              "8" ,  "1"},
	    {"rlfRachProb",         "8" ,  "1"},
	    {"rlfMaxRetx",          "8" ,  "1"},
	    {"rlfIpckFail",         "8" ,  "1"},
	    {"rlfSibrdFail",        "8" ,  "1"},
	    {"rlfOtherFail",        "8" ,  "1"},
	    {"rrcInact",           "16" ,  "1"},
	    {"rrcIdlNotcmp",       "16" ,  "1"},
	    {"rrcIdlCmp",          "16" ,  "1"},
	    {"rrcConning",         "16" ,  "1"},
	    {"rrcConnted",         "16" ,  "1"},
	    {"rrcSuspend",         "16" ,  "1"},
	    {"rrcToLte",           "16" ,  "1"},
	    {"rrcClsing",          "16" ,  "1"},
	    {"rachConnReq",        "16" ,  "1"},
	    {"rachRlf",            "16" ,  "1"},
	    {"rachUlArrv",         "16" ,  "1"},
	    {"rachDlArrv",         "16" ,  "1"},
	    {"rachHo",             "16" ,  "1"},
	    {"dlBW",               "8",    "1"},
	    {"ulBW",               "8",    "1"},
	    {"servCellId",         "32",   "1"},
	    {"lnkQual",            "32",   "1"},
	    {"dlBitsRes",          "32",   "1"},
	    {"ulDrain",            "32",   "1"},
	    {"connCnt",            "32",   "1"},
	    {"idlCnt",             "32",   "1"},
	    {"ulCnt",              "32",   "1"},
	    {"dlEarfcn",           "16" ,  "1"},
	    {"ulEarfcn",           "16" ,  "1"},
	};

	/**
	 * The count of 5 matches the five rows of items03.
	 */
	private final String[][] segments03 = {
			{"MOT_LTE_EVENT" ,             "5"},
	};	
	/**
	 * The widths add up to 32+16+16+32+32 = 128 bits, which is 16 bytes per record.
	 */
	private final String[][] items03 = {

		{"servCellId" ,             "32" ,  "1"},
		{"mnc" ,                    "16" ,  "1"},
	    {"mcc",                     "16" ,  "1"},		 
	    {"lnkQual",                 "32" ,  "1"},
	    {"evtID",                   "32" ,  "1"},	    
	};

	
	private final String[][] segments04 = {
			{"MOT_LTE_VOIP_STATS" ,             "9"},
	};	
	/**
	 * Seven 32-bit fields plus two 16-bit fields give 224 + 32 = 256 bits, which is 32 bytes per
	 * record.
	 */
	private final String[][] items04 = {
		{"rrcCellId" ,           "32" ,  "1"},
	    {"numRxRtp",             "32" ,  "1"},		 
	    {"numRxLost",            "32" ,  "1"},
	    {"avgRelJitter",         "32" ,  "1"},
	    {"maxRelJitter",         "32" ,  "1"},
	    {"avgFrDelay",           "32" ,  "1"},
	    {"maxFrDelay",           "32" ,  "1"},
	    {"sipCallDur",           "16" ,  "1"},
	    {"spare",                "16" ,  "1"},	    
	};
	
	
	/**
	 * These hold references to one of the final tables above, not copies, and every accessor reads
	 * through them.
	 */
	private String[][] mSegments;
	private String[][] mItems;
	
	
	/**
	 * Exact matches on 0x03C0FFEE and 0x04C0FFEE pick the event and VoIP layouts. Every other
	 * value, including 0x02C0FFEE itself, falls to the default branch and uses the cell-stat
	 * tables.
	 */
	public AdamDataStruct(int header){
		switch (header){
			case 0x03C0FFEE: 
			    //MOT_LTE_EVENT
				mHeader = header;
				mSegments = segments03;
				mItems = items03;
				break;
			case 0x04C0FFEE:
			    // MOT_LTE_VOIP_STATS
				mHeader = header;
				mSegments = segments04;
				mItems = items04;
				break;
			default : 
				mHeader = header;
				mSegments = segments02;
				mItems = items02;
				break;
		  }
	}
	
	
	/**
	 * Each segment table shown has exactly one row, so this returns 1 for every header.
	 */
	public int getSegmentsSize(){
		return this.mSegments.length;
	}
	
	/**
	 * Only the upper bound is checked. An index at or past the end returns null, and a negative
	 * index throws ArrayIndexOutOfBoundsException.
	 */
	public String getSegmentString(int i){
		if(i < mSegments.length)
	       return mSegments[i][0];
	    else
	    	return null;
	}
	
	/**
	 * The count is parsed from text on each call. For example, header 0x04C0FFEE with i = 0
	 * returns 9. An out-of-range index returns 0, so a loop over items would do nothing.
	 */
	public int getItemsSize(int i){
		if(i < mSegments.length)
		    return Integer.parseInt(mSegments[i][1]);
		else
			return 0;
	}
	
	/**
	 * Indices run across the whole item table, not within one segment. A past-end index gives
	 * null, and a negative one throws.
	 */
	public String getItemString(int i){
		if(i < mItems.length)
		    return mItems[i][0];
		else
			return null;
	}
	
	/**
	 * The width is parsed from the second column on each call. For example, with header
	 * 0x03C0FFEE, i = 0 (servCellId) gives 32 and i = 1 (mnc) gives 16. A past-end index returns
	 * 0.
	 */
	public int getItemLength(int i){
		if(i < mItems.length)
		    return Integer.parseInt(mItems[i][1]);
		else
			return 0;
	}	
	
	/**
	 * Only a flag that parses to exactly 1 counts as visible. Any other number gives false, a
	 * non-numeric flag throws NumberFormatException, and a past-end index returns false.
	 */
	public boolean isItemVisible(int i) {
	    boolean result = true;
	    if (i < mItems.length) {
	        result = Integer.parseInt(mItems[i][2]) == 1;
	    } else {
	        result = false;
	    }
	    return result;
	}
}
