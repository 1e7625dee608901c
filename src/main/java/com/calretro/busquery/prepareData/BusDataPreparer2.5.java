package com.calretro.busquery.prepareData;

public class BusDataPreparer2 {
    public boolean debugLog = false;
    public boolean secondaryFlag = false;

    /**
     * Rewrites a route's description so that each segment is separated by "、" and carries its
     * direction, then resolves each segment to a stop sequence range joined by ":".
     */
    private String normalizeRoute(String routeId, String originalRoute) {
        String result = originalRoute
                .replace(";", "、")
                .replace("~", "-")
                .replace("(往)捷運公館-文山二分局(返)景美國中-捷運公館站", "(往)捷運公館-文山二分局、(返)景美國中-捷運公館站")
                .replace("(去)成功國宅-公館 (返)捷運公館站-成功國宅", "(去)成功國宅-公館、(返)捷運公館站-成功國宅")
                .replace("往程(圓環(重慶)-小南門) 返程(小南門-圓環(鈕釦街))", "(往)圓環(重慶)-小南門、(返)小南門-圓環(鈕釦街)")
                .replace("(往)涼州重慶路口-捷運中山站(志仁高中)(返)捷運中山站(志仁高中)－民權大龍街口", "(往)涼州重慶路口-捷運中山站(志仁高中)、(返)捷運中山站(志仁高中)－民權大龍街口")
                .replace("往程(臺大-幸安國小)  返程(信義新生路口-臺大)", "(往程)臺大-幸安國小、(返程)信義新生路口-臺大")
                .replace("(去程)新北大道中興路口－捷運民權西路站  (返程)捷運民權西路站－新北大道化成路口", "(去程)新北大道中興路口－捷運民權西路站、(返程)民權大龍街口－新北大道化成路口")
                .replace("(往)西門國小(臺大醫院北護分院)-東吳大學城中(返)衡陽路-西門國小", "(往)西門國小(臺大醫院北護分院)-東吳大學城中、(返)衡陽路-西門國小")
                .replace("(去程)信義行政中心(信義)─捷運市政府站；(返程)捷運市政府站─信義行政中心(松仁)", "(去程)信義行政中心(信義)─捷運市政府站、(返程)捷運市政府站─信義行政中心(松仁)")
                .replace("(往程)景美國小(景文)-捷運公館站  (返程)捷運公館站-武功國小(興隆)", "(往程)景美國小(景文)-捷運公館站、(返程)捷運公館站-武功國小(興隆)")
                .replace("(往)埔墘-捷運龍山寺站 (返)龍山寺(西園)-埔墘", "(往)埔墘-捷運龍山寺站、(返)龍山寺(西園)-埔墘")
                .replace("(往)三興國小(臨江街觀光夜市)－公館(返)捷運公館站-三興國小(臨江街觀光夜市)", "(往)三興國小(臨江街觀光夜市)－公館、(返)捷運公館站-三興國小(臨江街觀光夜市)")
                .replace("(往)新北大道中興路口－捷運民權西路站  (返)民權大龍街口－新北大道化成路口", "(往)新北大道中興路口－捷運民權西路站、(返)民權大龍街口－新北大道化成路口")
                .replace("(往)環南市場-捷運臺大醫院站 (返)捷運西門站-環南市場", "(往)環南市場-捷運臺大醫院站、(返)捷運西門站-環南市場")
                .replace("捷運善導寺－小南門", "(往)捷運善導寺站－小南門、(返)捷運西門站－捷運善導寺站")
                .replace("士林簡易庭一福林國小", "士林簡易庭－福林國小")
                .replace("(往)成淵高中-捷運忠孝新生、(返)捷運忠孝新生-民權大龍街口", "(往)成淵高中-捷運忠孝新生站、(返)捷運忠孝新生站-民權大龍街口")
                .replace("往程:天良電視台、返程:富信飯店", "(往程)天良電視台、(返程)富信飯店")
                .replace("(往)武功國小(興隆)-捷運公館站(返)捷運公館站-景美國中", "(往)武功國小(興隆)-捷運公館站、(返)捷運公館站-景美國中")
                .replace("(往)社子國小二→涼州重慶路口、(返)涼州重慶路口─洲美橋", "(往)社子國小二-涼州重慶路口、(返)涼州重慶路口─洲美橋")
                .replace("變電所－舊庄一站", "變電所－舊莊一站")
                .replace("信義行政中心(信義)─捷運市政府站", "信義行政中心(信義)-捷運市政府站")
                .replace("萬大國小-連城景平路口", "萬大國小-連城景平路")
                .replace("蘆洲總站－徐匯中學、重陽橋－士林國中", "(往)蘆洲總站－徐匯中學、(往)重陽橋－士林國中、(返)蘆洲總站－捷運徐匯中學站、(返)重陽橋－士林國中")
                .replace("(往)捷運公館-文山二分局、(返)景美國中-捷運公館站", "(往)捷運公館站-文山二分局、(返)景美國中-捷運公館站")
                .replace("(往)圓環(重慶)-小南門、(返)小南門-圓環(鈕釦街)", "(往)圓環(重慶)-小南門、(返)聯合醫院和平院區-圓環(鈕釦街)")
                .replace("西門國小(臺大醫院北護分院)－捷運台大醫院站", "(去)西門國小(臺大醫院北護分院)－捷運台大醫院站、(返)西門國小－捷運台大醫院站")
                .replace("士林監理站-明倫高中、就業服務處-士林監理站", "(往)士林監理站-明倫高中、(返)就業服務處-士林監理站")
                .replace("武功國小(興隆)－捷運古亭站(和平)", "(返)武功國小(興隆)－捷運古亭站(和平)、(往)武功國小(興隆)－捷運台電大樓站")
                .replace("捷運丹鳳站-捷運頭前庄站、臺北橋-南京林森路口、捷運公館站-武功國小", "捷運丹鳳站-捷運頭前庄站、臺北橋-南京林森路口、捷運公館站-武功國小(興隆)")
                .replace("武功國小(興隆)－捷運古亭站(和平)", "(返)武功國小(興隆)－捷運古亭站(和平)、(去)武功國小(興隆)－羅斯福金門街口")
                .replace("士林監理站-明倫高中、就業服務處-士林監理站", "(去)士林監理站-明倫高中、(返)就業服務處-士林監理站")
                .replace("(往)大直國小站－福林國小站、(返)捷運士林站－捷運大直站", "(往)大直國小－福林國小、(返)捷運士林站－捷運大直站")
                .replace("美麗華－捷運劍潭站(中山)", "(去)美麗華－劍潭、(返)美麗華－捷運劍潭站(中山)")
                .replace("去程：捷運竹圍站-大度立德路口、士林監理站-明倫高中；返程：就業服務處-士林監理站、大度立德路口-捷運竹圍站",
                        "(去程)捷運竹圍站-大度立德路口、(去程)士林監理站-明倫高中、(返程)就業服務處-士林監理站、(返程)大度立德路口-捷運竹圍站")
                .replace("洲美橋-涼州重慶路口", "(返程)洲美橋-涼州重慶路口、(去程)洲美橋-涼州重慶路口")
                .replace("(往)西門國小(臺大醫院北護分院)-東吳大學城中、(返)衡陽路-西門國小", "(往)西門國小(臺大醫院北護分院)-東吳大學城中校區、(返)衡陽路-西門國小")
                .replace("(去程)信義行政中心(信義)-捷運市政府站、(返程)捷運市政府站─信義行政中心(松仁)", "(去程)信義行政中心(信義)-捷運市政府站、(返程)捷運市政府站-信義行政中心(松仁)");

        // Second pass: clean up results produced by overlapping replacements above
        result = (result.equals("民權松江路口-銘傳大學")
                ? "(去程)民權松江路口-銘傳大學、(返程)捷運行天宮站-銘傳大學"
                : result)
                .replace("捷運丹鳳站-捷運頭前庄站、西門國小(臺大醫院北護校區)-東吳大學城中校區、捷運六張犁站-軍功新村",
                        "捷運丹鳳站-捷運頭前庄站、(去)西門國小(臺大醫院北護分院)-東吳大學城中校區、捷運六張犁站(和平)-軍功新村、(返)西門國小-東吳大學城中校區")
                .replace("捷運丹鳳站-捷運頭前庄站、臺北橋-南京林森路口、捷運公館站-武功國小(興隆)", "捷運丹鳳站-捷運頭前庄站、捷運台北橋站-南京林森路口、捷運公館站-武功國小(興隆)")
                .replace("(返)(返)武功國小(興隆)－捷運古亭站(和平)、(去)武功國小(興隆)－羅斯福金門街口、(往)武功國小(興隆)－捷運台電大樓站",
                        "(返)武功國小(興隆)－捷運古亭站(和平)、(去)武功國小(興隆)-羅斯福金門街口")
                .replace("(往)社子國小二-涼州重慶路口、(返)涼州重慶路口─洲美橋", "(往)社子國小二-涼州重慶路口、(返)涼州重慶路口-洲美橋")
                .replace("(返程)洲美橋-涼州重慶路口、(去程)洲美橋-涼州重慶路口", "(返程)洲美橋-涼州重慶路口、(去程)社子國小二-涼州重慶路口")
                .replace("(往)(去程)民權松江路口-銘傳大學、(返程)捷運行天宮站-銘傳大學、(返)銘傳大學-捷運行天宮站", "(往)民權松江路口-銘傳大學、(返)銘傳大學-捷運行天宮站");

        if (routeId.equals("tpe810") && result.equals("(去程)民權松江路口-銘傳大學、(返程)捷運行天宮站-銘傳大學")) {
            result = "民權松江路口-銘傳大學";
        }
        if (result.equals("滬江中學-捷運公館")) {
            result = "滬江中學-捷運公館站";
        }

        if (result.isEmpty()) {
            return "";
        }

        String[] parts = result.split("、");

        if (parts.length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        int expectedCount = 0;
        int foundCount = 0;
        // (去)/(往) segments are direction 0, (返)/(往天母) direction 1, unlabelled ones are tried in both
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("(去") || part.startsWith("(往") && !part.startsWith("(往天母)")) {
                part = part.replaceAll("^\\(.*?\\)", "");
                String value = getSequenceRange(routeId, part, 0);
                if (!value.isEmpty()) {
                    if (!builder.toString().isEmpty()) {
                        builder.append(":");
                    }
                    builder.append("0_" + value);
                    foundCount++;
                }
                expectedCount++;
            } else if (part.startsWith("(返")
                    || part.startsWith("(往天母)")
            ) {
                part = part.replaceAll("^\\(.*?\\)", "");
                String value = getSequenceRange(routeId, part, 1);
                if (!value.isEmpty()) {
                    if (!builder.toString().isEmpty()) {
                        builder.append(":");
                    }
                    builder.append("1_" + value);
                    foundCount++;
                }
                expectedCount++;
            } else {
                String value = getSequenceRange(routeId, part, 0);
                if (!value.isEmpty()) {
                    if (!builder.toString().isEmpty()) {
                        builder.append(":");
                    }
                    builder.append("0_" + value);
                    foundCount++;
                }
                expectedCount++;
                value = getSequenceRange(routeId, part, 1);
                if (!value.isEmpty()) {
                    if (!builder.toString().isEmpty()) {
                        builder.append(":");
                    }
                    builder.append("1_" + value);
                    foundCount++;
                }
                expectedCount++;
            }
        }
        if (debugLog && (builder.toString().isEmpty() || expectedCount != foundCount)) {
            System.out.println("****************************NOT FOUND or not Matched: " + routeId);
            System.out.println(builder.toString());
            System.out.println("**** " + result);
        }
        return builder.toString();
    }

}
