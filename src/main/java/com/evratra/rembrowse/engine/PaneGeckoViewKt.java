package com.evratra.rembrowse.engine;

import android.content.Context;
import android.provider.Settings;

import kotlin.Result;
import kotlin.ResultKt;

public abstract class PaneGeckoViewKt {
    // Falls back to natural scrolling when the system setting cannot be read
    static final boolean touchpadNaturalScrolling(Context context) {
        Object result;
        try {
            Result.Companion companion = Result.Companion;
            // A missing key also reads as 1, and any non-zero value means natural scrolling.
            result = Result.constructor_impl(Boolean.valueOf(Settings.System.getInt(context.getContentResolver(), "touchpad_natural_scrolling", 1) != 0));
        } catch (Throwable e) {
            Result.Companion companion2 = Result.Companion;
            result = Result.constructor_impl(ResultKt.createFailure(e));
        }
        // Any failure, not only a missing key, leads to true.
        if (Result.isFailure_impl(result)) {
            result = Boolean.TRUE;
        }
        return ((Boolean) result).booleanValue();
    }
}
