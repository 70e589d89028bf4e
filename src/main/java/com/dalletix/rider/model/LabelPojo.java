package com.dalletix.rider.model;

/**
 * One translated label of a language.
 */
public class LabelPojo {
    public long LanguageLabelId;
    public long LanguageId;
    public String LabelName;
    public String LabelTranslation;
}
