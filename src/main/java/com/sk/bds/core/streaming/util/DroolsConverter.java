/*
 * Builds the generated part of the rule text: a global line for the result collector and one event
 * declare block per table, placed ahead of the user's rules.
 */
package com.sk.bds.core.streaming.util;

import com.sk.bds.core.streaming.drools.StreamInfo;

import java.util.Iterator;
import java.util.Map;

public class DroolsConverter {
    /**
     * Example: table Log with columns "a,b" and types "integer,other" yields a declare of Log as
     * an event with a : Integer and b : String. There must be at least as many types as columns.
     */
    public static String convertDeclare(String tableName, String strColumns, String strFactTypes) {
        String drlText = "declare " + tableName + "\n    @role( event )\n";
        String[] columns = strColumns.split(",");
        String[] types = strFactTypes.split(",");
        for (int i = 0; i < columns.length; i++) {
            if (types[i].equals("integer")) {
                types[i] = "Integer";
            } else if (types[i].equals("long")) {
                types[i] = "Long";
            } else if (types[i].equals("float")) {
                types[i] = "Float";
            } else if (types[i].equals("double")) {
                types[i] = "Double";
            } else {
                // Any type other than the four numeric names becomes String.
                types[i] = "String";
            }
            drlText += "    " + columns[i] + " : " + types[i] + "\n";
        }
        drlText += "end\n\n";
        return drlText;
    }

    public static String generateDrl(String resultName, Map<String, StreamInfo> streamInfoMap, String drlString){
        String drlText = "global com.sk.bds.core.streaming.drools.EventResults " + resultName + ";\n\n";
        // Declares follow HashMap iteration order, so the order of blocks across tables is not
        // fixed.
        Iterator<String> iter = streamInfoMap.keySet().iterator();
        while (iter.hasNext()){
            StreamInfo info = streamInfoMap.get(iter.next());
            drlText += info.getDeclareScript();
        }
        drlText += drlString;
        return drlText;
    }
}
