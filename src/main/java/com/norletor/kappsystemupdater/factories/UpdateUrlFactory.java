package com.norletor.kappsystemupdater.factories;

import android.net.Uri;
import android.os.SystemProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norletor.kappsystemupdater.enums.ClientType;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IUpdateUrlFactory;
import com.norletor.kappsystemupdater.interfaces.IUpdaterModel;
import com.norletor.kappsystemupdater.utils.Version;

public final class UpdateUrlFactory implements IUpdateUrlFactory {
    private final IUpdaterModel mModel;
    private final ISMARTSettings mSettings;
    /**
     * Null until setVersion is called; when set it overrides the client-type rule for
     * componentVersion.
     */
    @Nullable
    private Version mReqVersion;

    public UpdateUrlFactory(
            @NonNull final IUpdaterModel model,
            @NonNull final ISMARTSettings settings
    ) {
        mModel = model;
        mSettings = settings;
    }

    @Override
    public void setVersion(@Nullable Version version) {
        mReqVersion = version;
    }

    @Override
    @NonNull
    public String getUrl(@NonNull ClientType clientType) {
        Uri.Builder builder = new Uri.Builder();

        // A local update host, when set, replaces the public update service
        String localHost = SystemProperties.get("persist.update.local.host", "0.0.0.0");
        if ("0.0.0.0".equals(localHost)) {
            builder.scheme("https");
            builder.authority(mModel.getSubdomain() + "ws.firmware-host.example");
        } else {
            builder.scheme("http");
            // The encoded setter keeps the property text as given, so a host with a port is used
            // without escaping.
            builder.encodedAuthority(localHost);
        }
        builder.appendPath("firmware");
        builder.appendQueryParameter("boardModel", String.valueOf(mModel.getPartNumberHwRevision()));
        // The component id is always 0 here, whatever client type is asked for.
        builder.appendQueryParameter("componentId", String.valueOf(0));
        // Requested version wins; without one, only STABLE_INC sends componentVersion, set to the
        // installed AOSP version, so it equals currentVersion. Other client types then omit
        // componentVersion entirely.
        if (mReqVersion != null) {
            builder.appendQueryParameter("componentVersion", mReqVersion.toString());
        } else if (clientType == ClientType.STABLE_INC) {
            builder.appendQueryParameter("componentVersion", mSettings.getAospVersion().toString());
        }
        builder.appendQueryParameter("currentVersion", mSettings.getAospVersion().toString());
        builder.appendQueryParameter("clientType", String.valueOf(clientType.getCode()));

        return builder.build().toString();
    }
}
