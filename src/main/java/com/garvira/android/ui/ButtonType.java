package com.garvira.android.ui;

/** The looks of a BorderedButton. */
public enum ButtonType {
    RED, GREEN, WHITE, ANNOTATE, HIGHLIGHT, SADFACE
}
