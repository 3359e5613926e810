package com.solratra.weichat.adapter;

/** Posted when the login and registration screens are to close. */
public class CloseRegisterEvent {
}
