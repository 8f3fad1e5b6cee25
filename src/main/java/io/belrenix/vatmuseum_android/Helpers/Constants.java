/*
 * Holds app-wide constants: asset font loaders, server URLs, argument keys for the selected tour,
 * country and area, and three tables of UI text keyed by three-letter language codes. The tables
 * are filled once, in the static initializer, when the class loads, and the three InLanguage
 * methods only read them. All three tables share the same ten keys, so a code missing from one is
 * missing from all.
 */
package io.belrenix.vatmuseum_android.Helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class Constants {
    /**
     * Each of these maps goes from a language code such as "eng" to one UI string and is written
     * only in the static block below, so its content is fixed once the class has loaded.
     */
    private static final Map<String, String> attentionStringMap = new HashMap<>();
    private static final Map<String, String> attentionDescMap = new HashMap<>();
    private static final Map<String, String> downloadStringMap = new HashMap<>();

    /**
     * Each call loads the asset again and returns a new Typeface; the two Venti loaders below work
     * the same way.
     */
    public static Typeface ICON_FONT(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "icomoon.ttf");
    }

    public static Typeface VENTI_MEDIUM(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "VentiCF-Medium.otf");
    }

    public static Typeface VENTI_DEMIBOLD(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "VentiCF-DemiBold.otf");
    }


    public static final String K_URL_GUIDES = "http://guides-test.example/App-Data/guides.json";

    /**
     * The stored key text is what counts when reading the value back, so the area index travels
     * under "SelectedCity".
     */
    public static final String ARG_TOUR_ID = "SelectedTour";
    public static final String ARG_COUNTRY_INDEX = "SelectedCountry";
    public static final String ARG_AREA_INDEX = "SelectedCity";

    /**
     * Default sign-in endpoint; DataFetcher.authenticateUser posts here unless the
     * vatmuseum.auth.url system property is set.
     */
    public static final String K_AUTHENTICATION_URL = "https://museum-api.example/api/auth";

    /**
     * Returns null for any code not among the ten keys, for example "en" or "ENG", since HashMap
     * lookup is exact and case-sensitive; the other two lookups behave the same way.
     */
    public static String attentionStringInLanguage(String languageIdentifier) {
        return attentionStringMap.get(languageIdentifier);
    }

    public static String attentionDescInLanguage(String languageIdentifier) {
        return attentionDescMap.get(languageIdentifier);
    }

    public static String downloadStringInLanguage(String languageIdentifier) {
        return downloadStringMap.get(languageIdentifier);
    }

    static {
        // Ten languages per table; "eng" and "fra" share the title text, as do "chi" and "jap". A
        // new language has to go into all three maps, or some lookups for it will return null.
        attentionStringMap.put("chi", "注意");
        attentionStringMap.put("deu", "Achtung");
        attentionStringMap.put("eng", "Attention");
        attentionStringMap.put("esp", "Atención");
        attentionStringMap.put("fra", "Attention");
        attentionStringMap.put("ita", "Attenzione");
        attentionStringMap.put("jap", "注意");
        attentionStringMap.put("kor", "주의사항");
        attentionStringMap.put("por", "Atenção");
        attentionStringMap.put("rus", "Внимание!");

        attentionDescMap.put("chi", "一旦点击“下载”键后,将无法更改语种");
        attentionDescMap.put("deu", "Nachdem der Knopf \"Herunterladen\" gedrückt wurde, wird der Wechsel der Sprache nicht mehr möglich sein.");
        attentionDescMap.put("eng", "After pressing the \"download\" button, you won't be able to change the language anymore");
        attentionDescMap.put("esp", "Una vez presionado el botón \"descargar\" no será posible cambiar idioma.");
        attentionDescMap.put("fra", "Après avoir appuyé sur la touche télécharger , il ne sera plus possible de changer la langue.");
        attentionDescMap.put("ita", "Dopo aver cliccato sul pulsante \"Scarica\", non sarai più in grado di cambiare la lingua");
        attentionDescMap.put("jap", "ダウンロード後の言語変更はできません");
        attentionDescMap.put("kor", "다운로드를 선택한 후에는 더이상 언어를 바꿀 수 없습니다");
        attentionDescMap.put("por", "Depois de pressionar o botão de download não será possível mudar o idioma.");
        attentionDescMap.put("rus", "После того, как вы нажмете на \"скачать\", вы уже не сможете изменить язык.");

        downloadStringMap.put("chi", "下载");
        downloadStringMap.put("deu", "Herunterladen");
        downloadStringMap.put("eng", "Download");
        downloadStringMap.put("esp", "Descargar");
        downloadStringMap.put("fra", "Télécharger");
        downloadStringMap.put("ita", "Scarica");
        downloadStringMap.put("jap", "ダウンロード");
        downloadStringMap.put("kor", "다운로드하세요");
        downloadStringMap.put("por", "Carregar");
        downloadStringMap.put("rus", "Скачать");
    }
}
