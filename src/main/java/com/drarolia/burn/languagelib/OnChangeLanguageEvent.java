package com.drarolia.burn.languagelib;

/**
 * Event class which indicate the language is changed
 */

public class OnChangeLanguageEvent {

    /**
     * Holds one of the LanguageType values, where 0 means follow the system language.
     */
    public int languageType;

    public OnChangeLanguageEvent(int languageType) {
        this.languageType = languageType;
    }
}
