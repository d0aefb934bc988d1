/*
 * Switches the app's display language by turning a short language code into a Locale and writing
 * it into a Resources configuration, and maps those codes to localized names. getLocaleByLanguage
 * is the shared lookup behind changeAppLanguage and updateResources. getLanguageType and
 * changeLanguageType, like getLanguageTitle, go through MainApplication.getContext(), so the
 * application's onCreate must already have stored that context. Each change edits the
 * Configuration object held by the resources and then pushes it back with updateConfiguration.
 */
package com.valbenia.engbird.lib;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;

import java.lang.reflect.Field;
import java.util.Locale;

public class LanguageUtil {
    /**
     * A null or empty code leaves the language as it is; otherwise the locale is applied to the
     * resources of the context passed in.
     */
    public static void changeAppLanguage(Context context,String languageType) {

        if(TextUtils.isEmpty(languageType))
            return ;

        Locale newLocale = null;

        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();

        newLocale=getLocaleByLanguage(languageType);
        // The Configuration is the live object taken from the resources, changed in place before
        // updateConfiguration applies it with the current display metrics.
        configuration.setLocale(newLocale);

        final DisplayMetrics dm = resources.getDisplayMetrics();
        // Both branches apply the locale to the resources with updateConfiguration.
        if (Build.VERSION.SDK_INT >= 24) {
            configuration.setLocale(newLocale);
            resources.updateConfiguration(configuration, dm);
        } else {
            //使用过时的API切换语言
            configuration.locale = newLocale;
            resources.updateConfiguration(configuration, dm);
        }
    }


    public static Locale getLocaleByLanguage(String languageType){
        // Any code not listed below falls back to English; a null code throws on the first equals
        // call.
        Locale newLocale = Locale.ENGLISH;
        if(languageType.equals("en")){
            newLocale = Locale.ENGLISH;
        }else if(languageType.equals("de")){
            newLocale = Locale.GERMAN;
        }else if(languageType.equals("fr")){
            newLocale = Locale.FRENCH;
        }else if(languageType.equals("es")){
            // For codes without a Locale constant, API 21 and above build the locale from the
            // language tag, while older versions use the constructor with the same code.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                newLocale = Locale.forLanguageTag(languageType);
            } else{
                newLocale = new Locale(languageType);
            }
        }else if(languageType.equals("it")){
            newLocale = Locale.ITALIAN;
        }else if(languageType.equals("pt")){
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newLocale = Locale.forLanguageTag(languageType);
            } else {
                newLocale = new Locale(languageType);
            }
        }else if(languageType.equals("ru")){
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newLocale = Locale.forLanguageTag(languageType);
            } else {
                newLocale = new Locale(languageType);
            }
        }else if(languageType.equals("ja")){
            newLocale = Locale.JAPANESE;
        }else if(languageType.equals("zh")){
            newLocale = Locale.CHINESE;
        }else if(languageType.equals("el")){
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newLocale = Locale.forLanguageTag(languageType);
            } else {
                newLocale = new Locale(languageType);
            }
        }else if(languageType.equals("hr")){
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newLocale = Locale.forLanguageTag(languageType);
            } else {
                newLocale = new Locale(languageType);
            }
        }else if(languageType.equals("hu")){
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newLocale = Locale.forLanguageTag(languageType);
            } else {
                newLocale = new Locale(languageType);
            }
        }else if(languageType.equals("sl")){
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newLocale = Locale.forLanguageTag(languageType);
            } else {
                newLocale = new Locale(languageType);
            }
        }
        return newLocale;
    }



    /**
     * Unlike changeAppLanguage, this does not reject an empty code, which resolves to English
     * through getLocaleByLanguage.
     */
    public static void updateResources(Context context,String languageType){

        // 本地语言设置
        Locale locale = getLocaleByLanguage(languageType);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        config.setLocale(locale);

        // For an Application, a context built from the new configuration replaces the wrapper's
        // base context through reflection on mBase, so later calls that delegate to the base see
        // the new locale; a reflection failure is only printed, and the resources below are still
        // updated.
        if(context instanceof Application){
            // 用新配置的 Context 替换 Application 的 mBase
            Context ct = context.createConfigurationContext(config);

            try {
                Field field = ContextWrapper.class.getDeclaredField("mBase");
                field.setAccessible(true);
                field.set(context,ct);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // res was taken before the swap, so this updates the resources the context had on entry.
        res.updateConfiguration(config, dm);
    }

    /**
     * Returns the name from the string resources in the current app language; an unknown code
     * gives an empty string, and a null code throws because a switch on a String calls hashCode.
     */
    public static String getLanguageTitle(String languageType){
        switch (languageType){
            case "en":
                return MainApplication.getContext().getString(R.string.app_setting_language_English);
            case "de":
                return MainApplication.getContext().getString(R.string.app_setting_language_German);
            case "es":
                return MainApplication.getContext().getString(R.string.app_setting_language_Spanish);
            case "fr":
                return MainApplication.getContext().getString(R.string.app_setting_language_French);
            case "it":
                return MainApplication.getContext().getString(R.string.app_setting_language_Italian);
            case "ja":
                return MainApplication.getContext().getString(R.string.app_setting_language_Japanese);
            case "pt":
                return MainApplication.getContext().getString(R.string.app_setting_language_Portuguese);
            case "ru":
                return MainApplication.getContext().getString(R.string.app_setting_language_Russian);
            case "zh":
                return MainApplication.getContext().getString(R.string.app_setting_language_Chinese);
            case "el" :
                return MainApplication.getContext().getString(R.string.app_setting_language_Greek);
            case "hr":
                return MainApplication.getContext().getString(R.string.app_setting_language_Croatia);
            case "hu":
                return MainApplication.getContext().getString(R.string.app_setting_language_Hungary);
            case "sl":
                return MainApplication.getContext().getString(R.string.app_setting_language_Slovenia);

        }
        return "";
    }

    /**
     * 获取App语言类型
     *
     * @param context
     * @return
     */
    public static Locale getLanguageType(Context context) {
        // The context parameter is not used; the locale comes from the application context, taken
        // as the first entry of its locale list on API 24 and above.
        Context context1 = MainApplication.getContext();
        Configuration configuration = context1.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        } else {
            return configuration.locale;
        }
    }


    /**
     * Also ignores context and changes the application resources.
     */
    public static void changeLanguageType(Context context, Locale languageType) {
        Resources resources = MainApplication.getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        // Both branches store the locale on the shared Configuration and apply it; only the way
        // the locale is set differs by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(languageType);
            resources.updateConfiguration(config, dm);
        } else {
            config.locale = languageType;
            resources.updateConfiguration(config, dm);
        }
    }
}
