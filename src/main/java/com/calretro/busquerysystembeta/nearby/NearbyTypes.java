/*
 * Catalogue of nearby-search categories. AllType holds search type keys, and AllTypeName holds the
 * display names at the same positions, with 51 entries each. A static block builds lookup maps in
 * both directions. The named index constants point into these arrays, TypeIcon pairs type keys
 * with drawable resource ids, and the lookup methods resolve names, indexes and icons by linear
 * scan or map lookup. The arrays, maps and sight fields are public and static, so any change to
 * them is seen app-wide.
 */
package com.calretro.busquerysystembeta.nearby;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NearbyTypes {
    /**
     * Some keys join several types with '|', such as "hospital|doctor|dentist"; each joined string
     * is a single entry and a single map key.
     */
    public static String[] AllType = {
            "food", "cafe", "luggage", "restaurant", "bakery", "subway_station", "point_of_interest",
            "bike", "speedcamera", "trafficcamera", "highwaycamera", "toilet", "parkinglot",
            "train_station", "hospital|doctor|dentist", "grocery_or_supermarket|convenience_store",
            "beauty_salon|hair_care", "lodging", "clothing_store", "bar|night_club",
            "shoe_store", "movie_theater", "shopping_mall|department_store", "gas_station",
            "school|university", "florist", "electronics_store|electrician",
            "pharmacy", "bank",
            "travel_agency", "book_store", "library", "post_office", "laundry", "locksmith",
            "bicycle_store", "car_repair", "furniture_store", "real_estate_agency", "veterinary_care", "aquarium",
            "BusPosition",
            "TAXISTAND", "MASK", "NEARBYATTRACTION", "NEARBYSCENICSPOT",
            "NEARBYHOTEL", "NEARBYRESTAURANT", "TAIWANOIL",
            "TWSUPERMART", "taxi"
    };

    /**
     * This array must stay parallel to AllType. The static block reads both with the same index,
     * and FoamTreeType.showType turns an index sent by the page into an entry here.
     */
    public static String[] AllTypeName = {
            "美食小吃", "咖啡點心",
            "行李寄放",
            "餐廳", "烘焙",
            "捷運站", "景點",
            "YouBike", "測速照相", "交通路況", "路況", "公共廁所",
            "停車場",
            "火車站",
            "醫院", "超商", "美容美髮", "旅館", "服飾店", "酒吧", "鞋店", "電影院", "購物中心", "加油站",
            "學校", "花店", "電器行",
            "藥局", "銀行",
            "旅行社", "書局", "圖書館", "郵局",
            "洗衣店", "鎖店", "自行車行", "汽機車行", "家俱行", "房屋仲介", "寵物店", "水族館"
            , "公車動態位置",
            "計程車招呼站",
            "口罩地圖",
            "觀光活動",
            "觀光景點",
            "旅遊住宿",
            "旅遊餐飲",
            "中油加油站",
            "便利超商",
            "計程車"
    };

    // type / drawable resource id pairs
    public static String[] TypeIcon = {
            "trafficcamera", "2131165427",
            "highwaycamera", "2131165425",
            "parkinglot", "2131165431",
            "cafe", "2131165526",
            "subway_station", "2131165715",
            "food", "2131165606",
            "restaurant", "2131165775",
            "speedcamera", "2131165427",
            "train_station", "2131165947",
            "hospital|doctor|dentist", "2131165639",
            "toilet", "2131165935",
            "school|university", "2131165835",
            "lodging", "2131165640",
            "bank", "2131165330",
            "gas_station", "2131165616",
            "grocery_or_supermarket|convenience_store", "2131165909",
            "beauty_salon|hair_care", "2131165332",
            "clothing_store", "2131165524",
            "bar|night_club", "2131165331",
            "shoe_store", "2131165875",
            "movie_theater", "2131165918",
            "shopping_mall|department_store", "2131165909",
            "florist", "2131165603",
            "book_store", "2131165354",
            "aquarium", "2131165290",
            "veterinary_care", "2131165757",
            "furniture_store", "2131165615",
            "pharmacy", "2131165758",
            "electronics_store|electrician", "2131165572",
            "bicycle_store", "2131165339",
            "bakery", "2131165329",
            "laundry", "2131165663",
            "library", "2131165665",
            "locksmith", "2131165686",
            "luggage", "2131165689",
            "BusPosition",
            "2131165377",
            "TAXISTAND",
            "2131165913",
            "MASK",
            "2131165703",
            "NEARBYATTRACTION",
            "2131165610",
            "NEARBYSCENICSPOT",
            "2131165725",
            "NEARBYHOTEL",
            "2131165640",
            "NEARBYRESTAURANT",
            "2131165607",
            "TAIWANOIL",
            "2131165752",
            "TWSUPERMART",
            "2131165909",
            "taxi",
            "2131165915",
    };

    /**
     * Positions in AllType and AllTypeName. For example, gasStationIndex 23 selects "gas_station"
     * and its display name, and taxiIndex 50 is the last entry.
     */
    public static int foodIndex       = 0;
    public static int luggageIndex    = 2;
    public static int coffeeIndex     = 1;
    public static int subwayIndex     = 5;
    public static int bikeIndex       = 7;
    public static int poiIndex        = 6;
    public static int speedCameraIndex = 8;
    public static int trafficIndex    = 9;
    public static int highwayIndex    = 10;
    public static int toiletIndex     = 11;
    public static int parkingLotIndex = 12;
    public static int gasStationIndex = 23;
    public static int buspositionIndex = 41;
    public static int taxiStandIndex = 42;
    public static int maskIndex = 43;
    public static int nearbyAttractionIndex = 44;
    public static int nearbyScenicSpotIndex = 45;
    public static int nearbyHotelIndex = 46;
    public static int nearbyRestaurantIndex = 47;
    public static int taiwanOilIndex = 48;
    public static int taxiIndex = 50;


    /**
     * Holds the poi, luggage, taxi stand and mask positions, that is 6, 2, 42 and 43.
     */
    public static ArrayList<Integer> specialNameIndex = new ArrayList<Integer>(
            Arrays.asList(poiIndex, luggageIndex, taxiStandIndex, maskIndex));

    public static HashMap<String, String> nameTypeMapping = new HashMap<String, String>();
    public static HashMap<String, String> typeNameMapping = new HashMap<String, String>();

    /**
     * Starts as the first display name. AllTypeName is declared above this line, so it is already
     * filled when this initializer runs.
     */
    public static String nearbySightKeyword = AllTypeName[0];
    public static boolean nearbySightShowOnMap = false;
    static {
        // Static initializers run in textual order, so both arrays and both maps exist before this
        // loop fills them. If a name were repeated, put would keep the later type.
        for (int i = 0; i < AllType.length; i++) {
            typeNameMapping.put(AllType[i], AllTypeName[i]);
            nameTypeMapping.put(AllTypeName[i], AllType[i]);
        }
    }

    /**
     * Exact-key lookup in the map filled by the static block; an unknown name gives null.
     */
    public static String getType(String keyName) {
        return nameTypeMapping.get(keyName);
    }

    public static String getName(String type) {
        return typeNameMapping.get(type);
    }

    /**
     * Exact match in array order, returning -1 when the name is absent. The index also works with
     * AllType; for example, the first display name gives 0, which is "food".
     */
    public static int getNameIndex(String name) {
        for(int i = 0; i < AllTypeName.length; i++) {
            if(name.equals(AllTypeName[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first display name contained in name, scanning in array order, so a name holding
     * two entries resolves to the earlier one. With no match, name comes back unchanged.
     */
    public static String matchConfusingName(String name) {
        for(int i = 0; i < AllTypeName.length; i++) {
            if(name.contains(AllTypeName[i])) {
                return AllTypeName[i];
            }
        }
        return name;
    }

    /**
     * Steps through TypeIcon two at a time, comparing the keys at even positions and parsing the
     * id that follows a match. A type with no pair, such as "bike", gives -1.
     */
    public static int getTypeIcon(String type) {
        for(int i = 0; i < TypeIcon.length; i+=2) {
            if(TypeIcon[i].equals(type)) {
                return Integer.parseInt(TypeIcon[i+1]);
            }
        }
        return -1;
    }
}
