/*
 * Immutable holder pairing a source text with its translation and the name of the engine that
 * produced it.
 */
package org.telegram.messenger.translate;

public class TranslateResult {
    public final String original;
    public final String translated;
    public final String engine;

    public TranslateResult(String original, String translated, String engine) {
        this.original = original;
        this.translated = translated;
        this.engine = engine;
    }
}
