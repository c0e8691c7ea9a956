package com.garvira.android.ui;

/** The network a ReaderTooltipButton shares to. */
public enum ReaderShareType {
    TWITTER, FACEBOOK
}
