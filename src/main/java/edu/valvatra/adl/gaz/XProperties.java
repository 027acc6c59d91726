package edu.valvatra.adl.gaz;

import java.util.Properties;

/**
 * Properties whose values may refer to other properties as ${name}, e.g.
 * ${gaz.rootDirectory}/conf/. A name that is not a property of this list is
 * looked up among the system properties, and left as it is if not found.
 */
public class XProperties extends Properties {

    public String getProperty(String key) {
        String value = super.getProperty(key);
        if (value == null) return null;
        StringBuffer expanded = new StringBuffer();
        int i = 0;
        int start;
        while ((start = value.indexOf("${", i)) >= 0) {
            int end = value.indexOf('}', start);
            if (end < 0) break;
            String name = value.substring(start + 2, end);
            String ref = name.equals(key) ? null : getProperty(name);
            if (ref == null) ref = System.getProperty(name, value.substring(start, end + 1));
            expanded.append(value, i, start).append(ref);
            i = end + 1;
        }
        return expanded.append(value.substring(i)).toString();
    }
}
