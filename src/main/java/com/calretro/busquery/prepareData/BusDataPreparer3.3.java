package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class BusDataPreparer3 {

	public HashMap ctbToKmbNames = new HashMap<>(); 
	
	// Maps a stop's name through route-specific replacement rules and returns a shortened display name.
	public String adjustStopName(StopInfo si) {
		String sin = si.name();
		String rn = si.routeId;
		
		if ( !rn.startsWith("hkbK") ) {
			String replacedStopName = (String) ctbToKmbNames.get( rn.substring(3) + "@" + sin );
			if ( replacedStopName != null ) {
				sin = replacedStopName;
			}
			if ( rn.equals("hkb1434") ) {
				if ( si.sequenceNo == 2 ) sin = sin.replace("\u5ee3\u6e90\u5df4\u58eb\u7e3d\u7ad9", "\u5ee3\u6e90\u90a8");
				if ( si.sequenceNo == 10 ) sin = sin.replace("\u7b2c\u4e00\u57ce\u7e3d\u7ad9", "\u6c99\u7530\u7b2c\u4e00\u57ce");
				if ( si.sequenceNo == 41 ) sin = sin.replace("\u5ee3\u6e90\u90a8", "\u5e1d\u5821\u57ce");
			}
			if ( rn.equals("hkb1051") ) {
				if ( si.sequenceNo == 5 ) sin = sin.replace("\u7b2c\u4e00\u57ce\u7e3d\u7ad9", "\u6c99\u7530\u7b2c\u4e00\u57ce");
			}
			String alterMongkokTerminates[] = null;
			alterMongkokTerminates = new String[] {"hkb1760", "hkb1769", "hkb1263", "hkb8172", "hkb1773", "hkb1271", "hkb1000338", "hkb1701", "hkb1278", "hkb1445", "hkb1289", "hkb1702", "hkb1000538"};
        	HashSet alterMongkokTerminals = new HashSet<>();
        	alterMongkokTerminals.addAll(Arrays.asList(alterMongkokTerminates));
        	if ( alterMongkokTerminals.contains(rn) ) {
        		sin = sin.replace("\u65b0\u5149\u6232\u9662", "\u66f8\u5c40\u8857");
        	}
			sin = sin.replace("\u6e2f\u6fb3\u78bc\u982d\u5df4\u58eb\u7e3d\u7ad9", "\u4e2d\u74b0(\u6e2f\u6fb3\u78bc\u982d)");
			sin = sin.replace("\u6a5f\u5834(\u5ba2\u904b\u5927\u6a13)", "\u66a2\u9054\u8def(\u4e00\u865f\u5ba2\u904b\u5927\u6a13)(\u5357)");
			if ( rn.equals("hkb1393") ) {
				sin = sin.replace("\u5805\u5c3c\u5730\u57ce\u5df4\u58eb\u7e3d\u7ad9", "\u5805\u5c3c\u5730\u57ce(\u5351\u8def\u4e4d\u7063)\u7e3d\u7ad9");
			}
			if ( rn.equals("hkb8663") 
					|| rn.equals("hkb1482")
					|| rn.equals("hkb1278")
					) 
				sin = sin.replace("\u4e5d\u9f8d\u7063\u7ad9", "\u4e5d\u9f8d\u7063\u7ad9(\u6771\u4e5d\u6587\u5316\u4e2d\u5fc3)");
			sin = sin.replace("\u65fa\u89d2\u5c71\u6771\u8857", "\u5c71\u6771\u8857N59 \u6717\u8c6a\u574a");
			sin = sin.replace("\u65fa\u89d2\u9d09\u862d\u8857", "\u9d09\u862d\u8857N74 \u7dad\u666f\u9152\u5e97");
			if ( rn.equals("hkb1433") || rn.equals("hkb1431") ) {
				sin = sin.replace("\u65fa\u89d2\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S7  \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u65fa\u89d2\u5f3c\u8857", "\u5f3c\u8857N73 \u59cb\u5275\u4e2d\u5fc3");
				sin = sin.replace("\u5c71\u6771\u8857N59 \u6717\u8c6a\u574a", "\u5c71\u6771\u8857N58 \u6717\u8c6a\u574a");
			}
			if ( rn.equals("hkb8449") || rn.equals("hkb1431") || rn.equals("hkb1433") || rn.equals("hkb1393") || rn.equals("hkb1394") ) {
				sin = sin.replace("\u8354\u7063\u9053", "\u8354\u7063\u9053\u3000 (SS271)");
			}
			if ( rn.equals("hkb1024") || rn.equals("hkb1019") ) {
				if ( ! rn.equals("hkb1024") )
					sin = sin.replace("\u9e97\u863f\u6a13", "\u9e97\u95a3\u90a8\u9e97\u863f\u6a13");
				sin = sin.replace("\u9d09\u862d\u8857N74", "\u65fa\u89d2\u9d09\u862d\u8857");
				sin = sin.replace("\u65fa\u89d2\u7ad9", "\u65fa\u89d2\u7ad9S10\u65fa\u89d2\u4e2d\u5fc3");
				sin = sin.replace("\u65fa\u89d2\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S8 \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u65fa\u89d2\u5f3c\u8857", "\u5f3c\u8857N73 \u59cb\u5275\u4e2d\u5fc3");
				if ( rn.equals("hkb1024") ) {
					sin = sin.replace("\u5c71\u6771\u8857N59", "\u65fa\u89d2\u5c71\u6771\u8857 (S20)");					
				}
			}
			if ( rn.equals("hkb1745") ) {
				sin = sin.replace("\u65fa\u89d2\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S9 \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u65fa\u89d2\u7ad9", "\u65fa\u89d2\u7ad9S10\u65fa\u89d2\u4e2d\u5fc3");
				sin = sin.replace("\u5c71\u6771\u8857N59", "\u65fa\u89d2\u5c71\u6771\u8857 (S20)");
				sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053S9 \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u767d\u7530(\u5317)", "\u767d\u7530");
			}
			if ( rn.equals("hkb1568") ) {
				sin = sin.replace("\u65fa\u89d2\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S9 \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u65fa\u89d2\u7ad9", "\u65fa\u89d2\u7ad9S10\u65fa\u89d2\u4e2d\u5fc3");
				sin = sin.replace("\u5c71\u6771\u8857N59", "\u5c71\u6771\u8857N58 \u6717\u8c6a\u574a");
			}
			if ( rn.equals("hkb1505") 
					|| rn.equals("hkb1747")
					|| rn.equals("hkb1393")
					|| rn.equals("hkb1394")
					|| rn.equals("hkb1689")
					|| rn.equals("hkb1006")
					|| rn.equals("hkb8449")
					) {
				if ( ! rn.equals("hkb1505") )
					sin = sin.replace("\u5c71\u6771\u8857N59", "\u5c71\u6771\u8857N58 \u6717\u8c6a\u574a");
				sin = sin.replace("\u65fa\u89d2\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S7  \u806f\u5408\u5ee3\u5834");
			}
			if ( rn.equals("hkb1484") ) {
				sin = sin.replace("\u5c71\u6771\u8857N59", "\u5c71\u6771\u8857N57 \u6717\u8c6a\u574a");
				sin = sin.replace("\u65fa\u89d2\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S8 \u806f\u5408\u5ee3\u5834");
			}
			if ( rn.equals("hkb1431") ) {
				sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053S8 \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u65fa\u89d2\u7ad9", "\u65fa\u89d2\u7ad9S11\u65fa\u89d2\u4e2d\u5fc3");
			}
			if ( rn.equals("hkb1006") ) {
				sin = sin.replace("\u5c71\u6771\u8857N58", "\u5c71\u6771\u8857N57 \u6717\u8c6a\u574a");
				sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053S8 \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u5c71\u6771\u8857N59", "\u5c71\u6771\u8857N56 \u6717\u8c6a\u574a");
			}
			if ( rn.equals("hkb1515") ) {
				sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857N59 \u6717\u8c6a\u574a");
			}
			if ( rn.equals("hkb1747") 
					|| rn.equals("hkb1505")
					) {
				sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857N59 \u6717\u8c6a\u574a");
			}
			if ( rn.equals("hkb1689") ) {
				sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857N58 \u6717\u8c6a\u574a");
				sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053S9 \u806f\u5408\u5ee3\u5834");
			}
			if ( rn.equals("hkb1506") ) {
				sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857N59 \u6717\u8c6a\u574a");
			}
			if ( rn.equals("hkb1394") || rn.equals("hkb1393") ) {
				sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053S9 \u806f\u5408\u5ee3\u5834");
			}

			if ( rn.equals("hkb1000578") ) {
				sin = sin.replace("\u7d05\u96a7\u8f49\u8eca\u7ad9", "\u7d05\u78e1(\u7d05\u96a7\u8f49\u8eca\u7ad9) (A3)");
				sin = sin.replace("\u767e\u5fb7\u65b0\u8857", "\u9285\u947c\u7063(\u767e\u5fb7\u65b0\u8857)");
				sin = sin.replace("\u99ac\u5e2b\u9053", "\u7063\u4ed4(\u99ac\u5e2b\u9053)");
				sin = sin.replace("\u76e7\u62bc\u9053", "\u7063\u4ed4\u76e7\u62bc\u9053(\u516d\u570b\u9152\u5e97)");
				sin = sin.replace("\u5faa\u9053\u885b\u7406\u5927\u5ec8", "\u7063\u4ed4\u5faa\u9053\u885b\u7406\u5927\u5ec8");
				sin = sin.replace("\u592a\u53e4\u5ee3\u5834", "\u91d1\u9418(\u592a\u53e4\u5ee3\u5834)");
				sin = sin.replace("\u4e2d\u9280\u5927\u5ec8", "\u4e2d\u74b0(\u4e2d\u9280\u5927\u5ec8)");
				sin = sin.replace("\u7f6e\u5730\u5ee3\u5834", "\u4e2d\u74b0(\u7f6e\u5730\u5ee3\u5834)");
				sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053S9 \u806f\u5408\u5ee3\u5834");
			}
			if ( !(rn.equals("hkb1513") || rn.equals("hkb8448")) ) {
				sin = sin.replace("\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053S7  \u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u9d09\u862d\u8857", "\u9d09\u862d\u8857N74 \u7dad\u666f\u9152\u5e97");
			} else {
				sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
				sin = sin.replace("\u6c34\u6e20\u9053", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
				sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
				sin = sin.replace("\u9d09\u862d\u8857", "\u9d09\u862d\u8857\u7dad\u666f\u9152\u5e97");
			}
			sin = sin.replace("\u4e0a\u74b0\u7ad9", "\u6797\u58eb\u8857");
			sin = sin.replace("\u83ef\u5bcc (\u4e8c) \u90a8\u5546\u5834", "\u83ef\u5bcc(\u4e8c)\u90a8\u5546\u5834");
			sin = sin.replace("\u9ad4\u80b2\u8def", "\u9ad4\u80b2\u9053");
			sin = sin.replace("\u83ef\u660e\u8f49\u8eca\u7ad9", "\u83ef\u660e\u8f49\u8eca\u7ad9(C6)");
			sin = sin.replace("\u6df1\u6c34\u57d7 (\u6b3d\u5dde\u8857)", "\u6df1\u6c34\u57d7(\u6b3d\u5dde\u8857)\u5df4\u58eb\u7e3d\u7ad9");
			sin = sin.replace("\u6771\u83ef\u6771\u9662", "\u9285\u947c\u7063(\u6771\u9662\u9053)\u7e3d\u7ad9");
			sin = sin.replace("\u6052\u8f1d\u8857", "\u6046\u8f1d\u8857");
			if ( rn.equals("hkb1278")) {
				if ( si.sequenceNo == 28 ) 
					sin = sin.replace("\u5275\u7d00\u4e4b\u57ce", "\u89c0\u5858\u8f49\u8eca\u7ad9 - \u5275\u7d00\u4e4b\u57ce (B10)");
			}
			if ( rn.equals("hkb1790") || rn.equals("hkb1000010") ) {
				sin = sin.replace("\u9577\u9752", "\u9577\u9752\u5df4\u58eb\u7e3d\u7ad9");
			}
			if ( rn.equals("hkb1000355") ) {
				sin = sin.replace("\u65b0\u5bf6\u57ce", "\u9280\u6fb3\u8def");
				sin = sin.replaceAll("^\u65e5\u51fa\u5eb7\u57ce$", "\u5eb7\u57ce\u7ad9");
			}
			if ( rn.equals("hkb1452" )) {
				sin = sin.replace("\u9999\u6e2f\u5929\u969b\u842c\u8c6a\u9152\u5e97", "\u822a\u5929\u57ce\u4ea4\u532f\u8655");
			}
			if ( rn.equals("hkb1492") ) {
				if ( si.sequenceNo == 5 )
					sin = sin.replace("\u83ef\u7fe0\u8857", "\u83ef\u5eb7\u8857");
			}
			sin = sin.replace("\u5ee3\u6995\u6a13", "\u5ee3\u6e90\u90a8\u5ee3\u6995\u6a13");
			sin = sin.replace("\u7f8e\u81f4\u6a13", "\u7f8e\u7530\u90a8\u7f8e\u81f4\u6a13");
			sin = sin.replace("\u7f8e\u69d0\u6a13", "\u7f8e\u6797\u90a8\u7f8e\u69d0\u6a13");
			sin = sin.replace("\u986f\u6176\u6a13", "\u986f\u5f91\u90a8\u986f\u6176\u6a13");  
			sin = sin.replace("\u986f\u6c9b\u6a13", "\u986f\u5f91\u90a8\u986f\u6c9b\u6a13"); 
			sin = sin.replace("\u7f8e\u5168\u6a13", "\u7f8e\u7530\u90a8\u7f8e\u5168\u6a13");
			sin = sin.replace("\u57ce\u6cc9\u6a13", "\u6c34\u6cc9\u6fb3\u90a8\u57ce\u6cc9\u6a13");
			sin = sin.replace("\u592a\u548c\u90a8", "\u592a\u548c\u90a8\u4ea8\u548c\u6a13");
			sin = sin.replace("\u6708\u6cc9\u6a13", "\u6c34\u6cc9\u6fb3\u90a8\u6708\u6cc9\u6a13");
			
			if ( ! rn.equals("hkb1017") )
				sin = sin.replace("\u5317\u4eac\u9053", "\u5ee3\u6771\u9053\u5317\u4eac\u9053");
			sin = sin.replace("\u5f3c\u8857", "\u5f3c\u8857N73 \u59cb\u5275\u4e2d\u5fc3");
			
			if ( rn.equals("hkb8762") ) {
				sin = sin.replace("\u5ee3\u798f\u90a8\u3000", "\u5ee3\u798f\u90a8\u5ee3\u667a\u6a13 (TP383)");
			} else {
				sin = sin.replace("\u5ee3\u6e90\u90a8", "\u5ee3\u6e90\u90a8\u5ee3\u67cf\u6a13");
				sin = sin.replace("\u5ee3\u798f\u90a8", "\u5ee3\u798f\u90a8\u3000 (TP267)");
			}
			sin = sin.replace("\u5927\u5143\u90a8", "\u5927\u5143\u90a8\u3000 (TP740)");
				
			if ( rn.equals("hkb8745") 
					|| rn.equals("hkb1515")
					|| rn.equals("hkb1514")
					) {
				sin = sin.replace("\u8354\u7063\u9053", "\u8354\u7063\u9053\u3000 (SS271)");
			}
			if ( rn.equals("hkb1017") ) {
				sin = sin.replace("\u592a\u53e4\u57ce\u96c5\u84ee\u95a3", "\u96c5\u84ee\u95a3");
			}
			if ( rn.equals("hkb1000355") ) {
				sin = sin.replace("\u74b0\u6fb3\u8def", "\u65e5\u51fa\u5eb7\u57ce\u6649\u6d77 (TK330)");
			}
				
			sin = sin.replace("\u6797\u6751\u6cb3\u7554", "\u6797\u6751\u6cb3\u7554\u3000 (TP391)");
		} else {
			sin = sin.replace("\u592a\u53e4\u57ce\u96c5\u84ee\u95a3", "\u96c5\u84ee\u95a3");
		}

		if ( rn.equals("hkb1019") ) {
			sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
			sin = sin.replace("\u5f3c\u8857N73", "\u5f3c\u8857\u59cb\u5275\u4e2d\u5fc3");
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
		}
		
		if ( rn.equals("hkb8177") ) {
			sin = sin.replace("\u532f\u7fd4\u9053", "\u532f\u7fd4\u9053  \u67ef\u58eb\u7538\u7ad9"); 
			sin = sin.replace("\u67ef\u58eb\u7538\u9053", "\u67ef\u58eb\u7538\u9053 \u6232\u66f2\u4e2d\u5fc3"); 
			sin = sin.replace("\u5ee3\u6771\u9053\u5ee3\u6771\u9053\u5317\u4eac\u9053", "\u5ee3\u6771\u9053\u5317\u4eac\u9053");
			sin = sin.replace("\u5c16\u6771\u7ad9", "\u5c16\u6771\u7ad9 K11 MUSEA"); 
		}
		if ( rn.equals("hkb1689") ) {
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f ");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
			sin = sin.replace("\u5c71\u6771\u8857N58", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
			sin = sin.replace("\u5c71\u6771\u8857N59", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
		}
		if ( rn.equals("hkb1433") ) {
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
			sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
			sin = sin.replace("\u5f3c\u8857N73", "\u5f3c\u8857\u59cb\u5275\u4e2d\u5fc3");
		}
		if ( rn.equals("hkb1431") ) {
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
			sin = sin.replace("\u5f3c\u8857N73", "\u5f3c\u8857\u59cb\u5275\u4e2d\u5fc3");
		}
		if ( rn.equals("hkb1006") ) {
			sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
			sin = sin.replace("\u9d09\u862d\u8857N74", "\u9d09\u862d\u8857\u7dad\u666f\u9152\u5e97");
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
		}
		if ( rn.equals("hkb1393") || rn.equals("hkb1394") ) {
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
			sin = sin.replace("\u9d09\u862d\u8857N74", "\u9d09\u862d\u8857\u7dad\u666f\u9152\u5e97");
		}
		if ( rn.equals("hkb1484") ) {
			sin = sin.replace("\u5c71\u6771\u8857", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
			sin = sin.replace("\u9d09\u862d\u8857N74", "\u9d09\u862d\u8857\u7dad\u666f\u9152\u5e97");
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
		}
		if ( rn.equals("hkb1505") ) {
			sin = sin.replace("\u5c71\u6771\u8857N59", "\u5c71\u6771\u8857\u6717\u8c6a\u574a");
			sin = sin.replace("\u592a\u5b50\u7ad9", "\u592a\u5b50\u7ad9\u65fa\u89d2\u82b1\u589f");
			sin = sin.replace("\u6c34\u6e20\u9053S7", "\u6c34\u6e20\u9053\u806f\u5408\u5ee3\u5834");
		}
		
		sin = sin.replace("\uff08", "(").replace("\uff09", ")");
		sin = sin.split(" ")[0].replace(" ", "").split("-")[0];
		return sin;
	}
}
