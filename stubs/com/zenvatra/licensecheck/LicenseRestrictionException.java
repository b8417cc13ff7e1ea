// Stand-in for the licence module's refusal of a feature.
package com.zenvatra.licensecheck;

import graphql.GraphQLException;

public class LicenseRestrictionException extends GraphQLException {
    public LicenseRestrictionException(String message) {
        super(message);
    }
}
