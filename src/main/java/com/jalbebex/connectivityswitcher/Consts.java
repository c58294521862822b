package com.jalbebex.connectivityswitcher;

public class Consts {

    /**
     * The voice prompt languages bundled with the app, in the order the language lists show them.
     */
    public static final LanguageConst[] VOICE_PROMPT_LANGUAGES = {
            new LanguageConst("English (US)", "English (US)", "us_en"),
            new LanguageConst("English (UK)", "English (UK)", "uk_en"),
            new LanguageConst("Deutsch", "German", "de_de"),
            new LanguageConst("Fran\u00e7ais", "French", "fr_fr")
    };

    public static final LanguageConst VOICE_PROMPT_DEFAULT = VOICE_PROMPT_LANGUAGES[0];
}
