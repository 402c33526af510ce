/*
 * Stand-in for ML Kit's TranslatorOptions: the source and target language of a Translator.
 */
package com.google.mlkit.nl.translate;

/**
 * ML Kit's class offers getSourceLanguage and getTargetLanguage; this stub has only
 * package-private fields.
 */
public final class TranslatorOptions {
    final String source;
    final String target;

    private TranslatorOptions(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public static final class Builder {
        private String source;
        private String target;

        public Builder setSourceLanguage(String language) {
            source = language;
            return this;
        }

        public Builder setTargetLanguage(String language) {
            target = language;
            return this;
        }

        public TranslatorOptions build() {
            if (source == null || target == null) throw new IllegalArgumentException("Source and target languages are required");
            return new TranslatorOptions(source, target);
        }
    }
}
