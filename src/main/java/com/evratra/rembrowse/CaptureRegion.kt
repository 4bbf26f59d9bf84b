package com.evratra.rembrowse

import com.evratra.rembrowse.model.PxRect

/** Captures the given screen region through the activity. */
internal suspend fun captureRegion(
    activity: MainActivity,
    rect: PxRect,
) = activity.captureScreen(rect)
