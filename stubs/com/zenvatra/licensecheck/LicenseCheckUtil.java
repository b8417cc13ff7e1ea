// Stand-in for the licence module's check: no licence can be had here, so it always refuses.
package com.zenvatra.licensecheck;

import java.util.Arrays;

public final class LicenseCheckUtil {
    private LicenseCheckUtil() {
    }

    public static void requireGraphQlExtendedLicense(GraphQlExtendedFeatures[] features) {
        throw new LicenseRestrictionException("No GraphQL extended licence is available for: " + Arrays.toString(features));
    }
}
