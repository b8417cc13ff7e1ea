// Stand-in for the RBAC module's security context of a request, handed in by the host.
package com.zenvatra.rbac;

import java.util.Set;

public interface SecurityContext {
    Set<String> getRoles();
}
