package io.belrenix.vatmuseum_android.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data model that represents a tour of a museum.
 * Holds the guide languages available for this tour, kept in the order they were added.
 */
public class Tour implements Serializable {
    /**
     * Keyed by language identifier. Adding an identifier again replaces the entry here but lists
     * it twice below.
     */
    private final Map<String, GuideLanguage> languageMap = new HashMap<String, GuideLanguage>();
    private final List<String> languageIdList = new ArrayList<String>();
    public String title;
    public String version;
    public String identifier;

    public void addGuideLanguage(GuideLanguage guideLanguage) {
        languageMap.put(guideLanguage.identifier, guideLanguage);
        languageIdList.add(guideLanguage.identifier);
    }

    /**
     * Throws outside 0..size-1. Duplicate identifiers make both indices return the later language.
     */
    public GuideLanguage guideLanguageAtIndex(int index) {
        return languageMap.get(languageIdList.get(index));
    }

    public GuideLanguage guideLanguageForIdentifier(String identifier) {
        return languageMap.get(identifier);
    }

    /**
     * Live list, not a copy. Changes by callers affect guideLanguageAtIndex.
     */
    public List<String> allGuideLanguageIdentifiers() {
        return languageIdList;
    }
}
