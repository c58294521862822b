package com.jalbebex.connectivityswitcher;

/**
 * A voice prompt language: its own name, its English name and its iso code as the headset and
 * the bundled voice prompts name it (e.g. "us_en").
 */
public class LanguageConst {

    public final String name;
    public final String readableName;
    public final String iso;

    public LanguageConst(String name, String readableName, String iso) {
        this.name = name;
        this.readableName = readableName;
        this.iso = iso;
    }
}
