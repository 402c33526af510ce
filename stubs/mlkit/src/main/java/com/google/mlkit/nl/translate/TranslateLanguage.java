/*
 * Stand-in for ML Kit's TranslateLanguage: the language tags this stand-in's identifier can name.
 */
package com.google.mlkit.nl.translate;

import java.util.Set;

public final class TranslateLanguage {
    public static final String TURKISH = "tr";
    private static final Set<String> ALL = Set.of("ar", "de", "el", "en", "es", "fr", "it", "ja", "ko", "pt", "ru", "tr", "zh");

    private TranslateLanguage() {
    }

    /** The tag when it names a supported language, otherwise null. */
    public static String fromLanguageTag(String tag) {
        return tag != null && ALL.contains(tag) ? tag : null;
    }
}
