package com.garvira.android.ui;

/** The looks and labels of a PlainButton. */
public enum ButtonType2 {
    DOWNLOAD, READ, FOLLOW, UNFOLLOW, TWITTER, FACEBOOK, LOGIN
}
