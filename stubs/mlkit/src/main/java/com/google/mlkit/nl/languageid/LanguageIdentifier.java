/*
 * Stand-in for ML Kit's on-device language identifier, without its model: a small heuristic. A
 * text whose letters are mostly of one non-Latin script gets that script's main language; Latin
 * text gets the language whose common short words (and, for Turkish, its own letters ğ, ı, ş)
 * occur most often in it. No letters, no hits or a tie give "und", as ML Kit answers when unsure.
 */
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.Closeable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class LanguageIdentifier implements Closeable {
    public static final String UNDETERMINED_LANGUAGE_TAG = "und";

    private static final Map<Character.UnicodeScript, String> SCRIPTS = Map.of(
        Character.UnicodeScript.CYRILLIC, "ru", Character.UnicodeScript.HAN, "zh", Character.UnicodeScript.HIRAGANA, "ja",
        Character.UnicodeScript.KATAKANA, "ja", Character.UnicodeScript.HANGUL, "ko", Character.UnicodeScript.ARABIC, "ar",
        Character.UnicodeScript.GREEK, "el");
    private static final Map<String, Set<String>> WORDS = Map.of(
        "en", Set.of("the", "and", "of", "to", "is", "in", "for", "with", "that", "this", "you", "it", "are", "on"),
        "tr", Set.of("ve", "bir", "bu", "için", "ile", "da", "de", "olarak", "çok", "daha", "gibi", "ama", "değil"),
        "de", Set.of("der", "die", "das", "und", "ist", "nicht", "mit", "für", "ein", "eine", "auf", "den", "von"),
        "fr", Set.of("le", "la", "les", "et", "est", "des", "une", "pour", "dans", "avec", "pas", "du", "au"),
        "es", Set.of("el", "los", "las", "y", "es", "una", "para", "con", "por", "del", "se", "muy", "más"),
        "pt", Set.of("o", "os", "as", "é", "um", "uma", "com", "não", "do", "da", "em", "mais", "seu"),
        "it", Set.of("il", "gli", "è", "per", "non", "che", "della", "di", "sono", "anche", "nel", "alla"));

    LanguageIdentifier() {
    }

    public Task<String> identifyLanguage(String text) {
        return Tasks.forResult(identify(text));
    }

    private static String identify(String text) {
        Map<String, Integer> scripts = new HashMap<>();
        int letters = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            int point = text.codePointAt(i);
            if (!Character.isLetter(point)) continue;
            letters++;
            String language = SCRIPTS.get(Character.UnicodeScript.of(point));
            if (language != null) scripts.merge(language, 1, Integer::sum);
        }
        if (letters == 0) return UNDETERMINED_LANGUAGE_TAG;
        // Any kana makes Han text Japanese.
        if (scripts.containsKey("ja") && scripts.containsKey("zh")) scripts.merge("ja", scripts.remove("zh"), Integer::sum);
        for (Map.Entry<String, Integer> script : scripts.entrySet()) if (script.getValue() * 2 > letters) return script.getKey();
        String lower = text.toLowerCase(Locale.ROOT);
        Map<String, Integer> scores = new HashMap<>();
        for (String word : List.of(lower.split("[^\\p{L}]+"))) {
            WORDS.forEach((language, common) -> {
                if (common.contains(word)) scores.merge(language, 1, Integer::sum);
            });
        }
        lower.chars().filter(c -> c == 'ğ' || c == 'ı' || c == 'ş').forEach(c -> scores.merge("tr", 1, Integer::sum));
        String best = UNDETERMINED_LANGUAGE_TAG;
        int top = 0;
        for (Map.Entry<String, Integer> score : scores.entrySet()) {
            if (score.getValue() > top) {
                best = score.getKey();
                top = score.getValue();
            } else if (score.getValue() == top) {
                best = UNDETERMINED_LANGUAGE_TAG;
            }
        }
        return best;
    }

    @Override
    public void close() {
    }
}
