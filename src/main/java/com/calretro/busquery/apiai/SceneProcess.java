package com.calretro.busquery.apiai;

import com.calretro.busquery.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SceneProcess {
    public static void addScene(HashMap map,HashSet set, String file){
        String[] addlines = FileUtil.readLine(file);
        for(int i=0;i < addlines.length;i++){
            String scene = addlines[i].trim();
            String[] temp = scene.split(" ");
            if(temp.length==2) {
                if(!set.contains(temp[0]) ) {
                    ArrayList list = (ArrayList) map.get(temp[1]);
                    if (list != null){
                        list.add(temp[0]);
                        set.add(temp[0]);
                        System.out.println(temp[0]+" -- ADD to -->"+temp[1]);
                    }
                    else
                        System.err.println("Cant add :"+temp[0]+" --> "+temp[1]);
                }
            }
            else if(temp.length>2){
                System.err.println("Invalid: "+scene);
            }
            else
            {
                if(set.contains(scene)){
                    System.out.println("Exist scene: "+scene); continue;
                }

                HashMap sceneMap = stringCount(scene);
                double match = -1.0;
                String matchCommad ="";
                for(Object key: map.keySet()){
                    String cmd = (String)key;
                    ArrayList list = (ArrayList) map.get(key);
                    double sim = similarity(list,sceneMap);
                    if(sim>match){
                        matchCommad = cmd;
                        match = sim;
                    }
                }
                if(!matchCommad.isEmpty()){
                    if(match>0.6){
                        if(set.contains(scene)) continue;
                        ArrayList list = (ArrayList) map.get(matchCommad);
                        if(list != null) {
                            list.add(scene);
                            set.add(scene);
                        }
                        System.out.println(addlines[i]+"-->"+matchCommad);

                    }
                    else {
                        System.out.println(addlines[i]+"-(POSSIBLE) ->  "+matchCommad);
                    }
                }


            }
        }
    }
    public static double similarity(ArrayList list, HashMap map){
        double match = -1.0;
        for(int i=0;i < list.size();i++){
            String cmd = (String)list.get(i);
            HashMap compareMap = stringCount(cmd);
            double sim =stringSimilarity(map,compareMap);
            if(sim>match) match=sim;
        }
        return match;
    }
    public static HashMap stringCount(String cmd){
        HashMap map = new HashMap();
        for(int i=0;i < cmd.length();i++){
            char c = cmd.charAt(i);
            Integer count = (Integer) map.get(c);
            if(count == null) count = 0;
            map.put(c,count+1);
        }
        return map;
    }
    // Share of the scene's characters (by count) that also occur in the command
    public static double stringSimilarity(HashMap sceneMap, HashMap cmdMap){
        double count=0, norm = 0;
        for(Object key: sceneMap.keySet()){
            Character c = (Character) key;
            Integer sceneCount = (Integer) sceneMap.get(c);
            Integer cmdCount = (Integer) cmdMap.get(c);
            if(cmdCount!=null){
                if(cmdCount > sceneCount) cmdCount = sceneCount;
                count += cmdCount;
            }
            norm+=sceneCount;
        }
        return (count)/norm;
    }
}
