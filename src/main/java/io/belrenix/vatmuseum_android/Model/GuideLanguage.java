package io.belrenix.vatmuseum_android.Model;

import java.io.Serializable;

/**
 * Data model that represents a single language available for audio files.
 */
public class GuideLanguage implements Serializable {
    /**
     * Key in Tour's language map. Set it before addGuideLanguage.
     */
    public String identifier;
    public String display_name;
    public String desc;
    public String localURL;
    public String publicURL;
}
