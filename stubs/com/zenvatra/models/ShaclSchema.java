// Stand-in for the SOML module's SHACL schema, which the query module only passes on.
package com.zenvatra.models;

public class ShaclSchema {
}
