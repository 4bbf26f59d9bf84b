package com.evratra.rembrowse.data;

import java.io.File;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Both calls suspend: the Continuation receives the outcome, and the Object return may be the
 * suspension marker.
 */
public interface UpdateSource {
    Object download_BWLJW6A(AvailableUpdate availableUpdate, File file, Function1 function1, Continuation continuation);

    Object fetchManifest_IoAF18A(Continuation continuation);
}
