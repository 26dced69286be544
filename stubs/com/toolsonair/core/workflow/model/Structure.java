// Stand-in for the workflow host's Structure (the host can't be had): named members, printed as {name=value, ...}.
package com.toolsonair.core.workflow.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Structure {
    private final Map<String, Object> members = new LinkedHashMap<>();

    public void addMember(String _name, Object _value) {
        members.put(_name, _value);
    }

    @Override
    public String toString() {
        return members.toString();
    }
}
