package com.evritro.ui.widget;

/** A form row that can show that its value is missing or wrong. */
public interface ErrorIndicator {
    void setError(boolean error);
}
