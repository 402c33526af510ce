/*
 * Stand-in for ML Kit's on-device Translator. It has no translation models and cannot download
 * any, so it translates only between a language and itself (the text unchanged); for any other
 * pair, downloadModelIfNeeded and translate fail, as ML Kit does when a model cannot be had, and
 * callers keep the original text.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.Closeable;

public final class Translator implements Closeable {
    private final TranslatorOptions options;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    private boolean identity() {
        return options.source.equals(options.target);
    }

    private IllegalStateException noModel() {
        return new IllegalStateException("No translation model for " + options.source + " to " + options.target + " on this device");
    }

    public Task<Void> downloadModelIfNeeded() {
        return identity() ? Tasks.forResult(null) : Tasks.forException(noModel());
    }

    public Task<String> translate(String text) {
        return identity() ? Tasks.forResult(text) : Tasks.forException(noModel());
    }

    @Override
    public void close() {
    }
}
