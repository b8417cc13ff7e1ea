// Stand-in for the SOML module's Accept-Language reader: language ranges, best first, comma separated.
package com.zenvatra.models.query;

import java.util.Locale;
import java.util.stream.Collectors;

public final class LangFilter {
    private LangFilter() {
    }

    public static String convertAcceptLanguageToInternalFormat(String acceptLanguage) {
        return Locale.LanguageRange.parse(acceptLanguage).stream()
            .map(Locale.LanguageRange::getRange)
            .collect(Collectors.joining(","));
    }
}
