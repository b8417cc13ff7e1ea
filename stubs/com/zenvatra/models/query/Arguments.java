// Stand-in for the SOML module's resolved arguments of an operation.
package com.zenvatra.models.query;

import java.util.LinkedHashMap;

public class Arguments extends LinkedHashMap<String, Object> {
}
