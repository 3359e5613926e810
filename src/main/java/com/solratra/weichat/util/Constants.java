package com.solratra.weichat.util;

/** Preference keys. */
public class Constants {
    /** The first-run privacy dialog was accepted. */
    public static final String PRIVACY_DIALOG_ACCEPTED = "privacy_dialog_accepted";
    /** The privacy policy was agreed to during registration. */
    public static final String PRIVACY_AGREE_STATUS = "privacy_agree_status";
    /** How many members a room request asks for. */
    public static final String MUC_MEMBER_PAGE_SIZE = "100";
}
