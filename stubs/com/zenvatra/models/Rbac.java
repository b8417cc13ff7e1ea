// Stand-in for the SOML module's RBAC section: the roles it defines.
package com.zenvatra.models;

import com.zenvatra.models.security.Role;

import java.util.Collection;
import java.util.List;

public class Rbac {
    private final List<Role> roles;

    Rbac(Collection<String> roleNames) {
        this.roles = roleNames.stream().map(Role::new).toList();
    }

    public List<Role> getRoles() {
        return roles;
    }
}
