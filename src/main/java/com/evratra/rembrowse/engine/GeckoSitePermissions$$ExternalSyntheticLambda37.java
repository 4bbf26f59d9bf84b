package com.evratra.rembrowse.engine;

import com.evratra.rembrowse.model.SitePermissionKind;
import com.evratra.rembrowse.model.SitePermissionState;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Callback that takes a Boolean and passes it, with the captured callbacks, state, origin, kind
 * and session handle, to GeckoSitePermissions.
 */
public final class GeckoSitePermissions$$ExternalSyntheticLambda37 implements Function1 {
    public final Function0 function0;
    public final Function1 function1;
    public final SitePermissionState state;
    public final GeckoSitePermissions permissions;
    public final String origin;
    public final SitePermissionKind kind;
    public final GeckoSessionHandle handle;

    public GeckoSitePermissions$$ExternalSyntheticLambda37(Function0 function0, Function1 function1, SitePermissionState sitePermissionState, GeckoSitePermissions geckoSitePermissions, String origin, SitePermissionKind sitePermissionKind, GeckoSessionHandle geckoSessionHandle) {
        this.function0 = function0;
        this.function1 = function1;
        this.state = sitePermissionState;
        this.permissions = geckoSitePermissions;
        this.origin = origin;
        this.kind = sitePermissionKind;
        this.handle = geckoSessionHandle;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument is cast, so anything but a Boolean or null throws ClassCastException.
        return GeckoSitePermissions.$r8$lambda$vyTtQCEyvgMruda59V4dRvkCOfw(this.function0, this.function1, this.state, this.permissions, this.origin, this.kind, this.handle, (Boolean) obj);
    }
}
