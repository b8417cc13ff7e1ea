// Stand-in for the SOML module's role.
package com.zenvatra.models.security;

public class Role {
    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
