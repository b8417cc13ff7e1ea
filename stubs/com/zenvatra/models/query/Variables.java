// Stand-in for the SOML module's request variables, with the request's Accept-Language.
package com.zenvatra.models.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class Variables extends LinkedHashMap<String, Object> {
    private String acceptLanguage;

    public Variables(Map<String, Object> variables) {
        super(variables);
    }

    public String getAcceptLanguage() {
        return acceptLanguage;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }
}
