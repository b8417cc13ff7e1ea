// Stand-in for the RBAC module's role lookup; a null security context has no roles.
package com.zenvatra.rbac.util;

import com.zenvatra.models.security.Role;
import com.zenvatra.rbac.SecurityContext;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class RolesProviderUtil {
    private RolesProviderUtil() {
    }

    public static Set<String> getRoles(SecurityContext securityContext) {
        return securityContext == null ? Set.of() : securityContext.getRoles();
    }

    public static List<Role> getEffectiveUserRoles(SecurityContext securityContext, Collection<Role> schemaRoles) {
        Set<String> roles = getRoles(securityContext);
        return schemaRoles.stream().filter(role -> roles.contains(role.getName())).toList();
    }
}
