package com.calretro.busquery.apiai;

import com.calretro.busquery.util.FileUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiAiInfoToDB {
    public static void getApiAidAndWritToDB(String db, String developerAccessToken){
        getApiAiIdToDB(db,"entityid", "entities", developerAccessToken);
        getApiAiIdToDB(db,"intentid", "intents",developerAccessToken);
    }
    public static void getApiAiIdToDB(String db, String table, String opName,
                                      String developerAccessToken){
        HashMap map = parseJArray(ApiAiRequest.httpGetId(developerAccessToken, opName));
        writeApiAiIdMapToDB(db,table,map);
    }
    public static void writeAccessTokenToDB(String db, String developerToken, String clientToken){
        HashMap map = new HashMap();
        map.put("developeraccesstoken", developerToken);
        map.put("clientaccesstoken", clientToken);
        map.put("refreshtime", "50");

        writeApiAiIdMapToDB(db, "accesstoken", map);
    }

    public static void main(String args[]){
        try {
            writeApiAiIdTables("busdb", "YOUR_DEVELOPER_ACCESS_TOKEN",
                    "YOUR_CLIENT_ACCESS_TOKEN");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        
    }

    public static HashMap parseJArray(String jarray){
        HashMap map=null;
        JSONArray obj = null;
        try {
            obj = new JSONArray(jarray);
            map = new HashMap();
            for(int i = 0; i < obj.length(); i++){

                JSONObject c = obj.getJSONObject(i);

                String name = c.getString("name");
                String id = c.getString("id");
                map.put(name, id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;

    }

    public static void writeApiAiIdMapToDB(String db, String table, HashMap map){
        String sql = "CREATE TABLE IF NOT EXISTS "+table+" ( name varchar(128), id varchar(128))";
        try{

            String fileName = db+"/"+table;
            StringBuilder content = new StringBuilder();
            if(map != null){
                for(Object obj:map.keySet()){
                    String key = (String) obj;
                    String value = (String) map.get(obj);
                    content.append(key+","+value+"\n");
                }
            }
            FileUtil.writeFile(fileName,content.toString());
            System.out.println("write to "+table+"  with "+(map == null ? 0 : map.size())+" entries");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public static void writeApiAiIdTables(String db, String developerAccessToken, String clientAccessToken){
        getApiAidAndWritToDB(db, developerAccessToken);
        writeAccessTokenToDB(db,developerAccessToken, clientAccessToken);
    }


}
