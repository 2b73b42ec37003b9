/*
 * Builds the firmware update-info URL for one component, which download tasks obtain through
 * IUpdateUrlFactory. The version is optional state, set with setVersion before getUrl and shared
 * by every caller of the same instance.
 */
package com.norletor.kappsystemupdater.factories;

import android.net.Uri;
import android.os.SystemProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.enums.ClientType;
import com.norletor.kappsystemupdater.interfaces.IUpdateUrlFactory;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.utils.Version;

public final class FwUrlFactory implements IUpdateUrlFactory {

    @NonNull
    private final IUpdaterModel mModel;
    private final int mComponentId;
    @Nullable
    private Version mVersion;

    public FwUrlFactory(@NonNull IUpdaterModel model, int componentId) {
        mModel = model;
        mComponentId = componentId;
    }

    @Override
    public void setVersion(@Nullable Version version) {
        mVersion = version;
    }

    @Override
    @NonNull
    public String getUrl(@NonNull ClientType clientType) {
        Uri.Builder builder = new Uri.Builder();

        // When the system property is unset or holds its default, the request goes over HTTPS to
        // the model's subdomain host; any other value is used as a plain-HTTP host.
        String localHost = SystemProperties.get("persist.update.local.host", "0.0.0.0");
        if ("0.0.0.0".equals(localHost)) {
            builder.scheme("https");
            builder.authority(mModel.getSubdomain() + "ws.vendor.example");
        } else {
            builder.scheme("http");
            // encodedAuthority keeps a host:port value as given, without escaping.
            builder.encodedAuthority(localHost);
        }
        builder.appendPath("firmware");
        builder.appendQueryParameter("boardModel", String.valueOf(mModel.getPartNumberHwRevision()));
        builder.appendQueryParameter("componentId", String.valueOf(mComponentId));
        // With no version the componentVersion parameter is left out, so the query holds only
        // boardModel, componentId and clientType, in that order.
        if (mVersion != null) {
            builder.appendQueryParameter("componentVersion", mVersion.toString());
        }
        builder.appendQueryParameter("clientType", String.valueOf(clientType.getCode()));
        return builder.build().toString();
    }

}
