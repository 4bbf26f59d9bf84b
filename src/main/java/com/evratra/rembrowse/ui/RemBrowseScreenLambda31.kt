/*
 * Holds every value the screen needs and replays them into remBrowseScreenRestart whenever it is
 * called with a Composer and an Int. The nineteen constructor values are captured once as vals, so
 * every invocation passes exactly the same view models, callbacks, version string and three change
 * flags, followed by the composer and Int it was handed. Newer view models or callbacks therefore
 * need a new instance; invoking an old one keeps reusing what it captured.
 */
package com.evratra.rembrowse.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.PermissionAnswer
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.viewmodel.BrowserViewModel
import com.evratra.rembrowse.viewmodel.DownloadsViewModel
import com.evratra.rembrowse.viewmodel.ExtensionsViewModel
import com.evratra.rembrowse.viewmodel.TerminalViewModel
import com.evratra.rembrowse.viewmodel.UpdatesViewModel
import kotlin.jvm.functions.Function2

/**
 * Forwards the captured arguments of `RemBrowseScreen`, the composer and the
 * change flags to [remBrowseScreenRestart].
 */
class RemBrowseScreenLambda31(
    private val `$browserViewModel`: BrowserViewModel,
    private val `$extensionsViewModel`: ExtensionsViewModel,
    private val `$downloadsViewModel`: DownloadsViewModel,
    private val `$browserChromeState`: BrowserChromeState,
    private val `$installedVersion`: String,
    private val `$onOpenSettings`: Function0<Unit>,
    private val `$onSigninCompletedLambda`: Function1<String, Unit>,
    private val `$onOpenSettings$1`: Function0<Unit>,
    private val `$onAnswer`: Function1<SettingsSection, Unit>,
    private val `$onOpenSettings$2`: Function2<String, PermissionAnswer, Unit>,
    private val `$this_RemBrowseScreen`: Function1<String, Unit>,
    private val `$updatesViewModel`: UpdatesViewModel,
    private val `$terminalViewModel`: TerminalViewModel,
    private val `$onOpenExtensionsManager`: Function2<Int, Int, Unit>,
    private val `$onSetSplitRatios`: Function4<BrowserTab, Modifier, Composer, Int, Unit>,
    private val `$onAnswerAllow`: Function3<String, Composer, Int, Unit>,
    private val `$$changed`: Int,
    private val `$$changed1`: Int,
    private val `$$changed2`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments are positional, and several captured values share a type: the two Function0
     * values, the two Function1<String, Unit> values, and the three change flags plus p2 as Int.
     * Swapping any of them here would still compile but hand values to the wrong parameters, so
     * this order must stay aligned with remBrowseScreenRestart.
     */
    override fun invoke(p1: Composer, p2: Int): Unit =
        remBrowseScreenRestart(
        `$browserViewModel`,
        `$extensionsViewModel`,
        `$downloadsViewModel`,
        `$browserChromeState`,
        `$installedVersion`,
        `$onOpenSettings`,
        `$onSigninCompletedLambda`,
        `$onOpenSettings$1`,
        `$onAnswer`,
        `$onOpenSettings$2`,
        `$this_RemBrowseScreen`,
        `$updatesViewModel`,
        `$terminalViewModel`,
        `$onOpenExtensionsManager`,
        `$onSetSplitRatios`,
        `$onAnswerAllow`,
        `$$changed`,
        `$$changed1`,
        `$$changed2`,
        p1,
        p2,
      )
}
