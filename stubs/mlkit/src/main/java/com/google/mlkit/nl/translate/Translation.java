/*
 * Stand-in for ML Kit's Translation entry point: hands out a Translator for the options.
 */
package com.google.mlkit.nl.translate;

public final class Translation {
    private Translation() {
    }

    public static Translator getClient(TranslatorOptions options) {
        return new Translator(options);
    }
}
