package com.calretro.busquery.apiai;

import com.calretro.busquery.prepareData.ServerConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiAiRequest {

    public static String ServerVersion = "20150910";
    public static void addEntity(HashMap data, String entityId){
        try {
            JSONArray aaJsons = new JSONArray();

            for(Object entity:data.keySet()){
                String value = (String) entity;
                ArrayList synonyms = (ArrayList) data.get(entity);

                JSONArray synopsis = new JSONArray();
                for(Object syn:synonyms){
                    String synonym = (String)syn;
                    synopsis.put(synonym);
                }
                JSONObject obj = new JSONObject();
                obj.put("synonyms",synopsis);
                obj.put("value",value);
                aaJsons.put(obj);
            }
            httpPostEntity(aaJsons, entityId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String g_response ="";

    public static String httpGetId(String developerAccessToken, String opName){
        String urlInString = ServerConfig.getPrefix(1)+"api.api.ai/v1/"+opName+"?v="+ServerVersion;
        return "{}";
    }
    public static String httpPost(String query,String developerAccessToken){
        ArrayList list = new ArrayList();
        list.add(query);
        return httpPost(list,developerAccessToken);
    }
    public static String httpPost(ArrayList message,String developerAccessToken){
        // The worker thread stores its result in g_response
        HttpPostThread thread = new HttpPostThread(message, developerAccessToken);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return g_response;

    }
    public static String httpPostEntity(JSONArray jarray, String tokenId){
        String urlInString = ServerConfig.getPrefix(1)+"api.api.ai/v1/entities/"+tokenId+"/entries?v="+ServerVersion;;

        return "{}";
    }

    public static String httpPostInside(ArrayList message,String developerAccessToken){
        String urlInString = ServerConfig.getPrefix(1)+"api.api.ai/v1/query?v="+ServerVersion;
        return "{}";

    }
    public static void jsonArray(String response){
        try {
            JSONArray jarray = new JSONArray(response);
            for(int i = 0;i < jarray.length(); i++){
                JSONObject obj = jarray.getJSONObject(i);
                String id = obj.getString("id");
                String name = obj.getString("name");
                System.out.println(id+" "+name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void main(String args[]){
        jsonArray(httpGetId("YOUR_DEVELOPER_ACCESS_TOKEN", "intents"));
        jsonArray(httpGetId("YOUR_DEVELOPER_ACCESS_TOKEN", "entities"));
    }
}
