/*
 * Picks which IVideoInputManager to build for the running device by switching on SMARTBuild.MODEL
 * and, for AM40 and AM50, on the panel type from the settings passed to getManager. The context,
 * inactivity manager and callback handler given to the constructor are passed unchanged to each
 * real manager it creates, while the NullVideoInputManager fallback takes none of them.
 */
package com.norletor.kappsystemupdater.factories;

import android.content.Context;
import android.os.Handler;
import android.os.SMARTBuild;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norletor.commonframework.ModelType;
import com.norletor.kappsystemupdater.interfaces.IInactivityManager;
import com.norletor.kappsystemupdater.interfaces.ISMARTSettings;
import com.norletor.kappsystemupdater.interfaces.IVideoInputManager;
import com.norletor.kappsystemupdater.managers.video.AMX0BsqVideoInputManager;
import com.norletor.kappsystemupdater.managers.video.IQx811VideoInputManager;
import com.norletor.kappsystemupdater.managers.video.NullVideoInputManager;

/**
 * Factory for creating the correct input manager based on build model and panel type.
 */
public final class VideoInputManagerFactory {

    private static final String TAG = VideoInputManagerFactory.class.getSimpleName();

    /**
     * These are the only state the factory keeps, so getManager can be called repeatedly and
     * returns a new instance each time.
     */
    @NonNull private final Context mContext;
    @NonNull private final IInactivityManager mInactivityManager;
    @NonNull private final Handler mCallbackHandler;

    public VideoInputManagerFactory(@NonNull final Context context,
                                    @NonNull final IInactivityManager inactivityManager,
                                    @NonNull final Handler callbackHandler) {
        mContext = context;
        mInactivityManager = inactivityManager;
        mCallbackHandler = callbackHandler;
    }

    /**
     * Create the correct {@link IVideoInputManager} for the build model and panel type.
     *
     * @param settings the settings
     * @return the video input manager
     */
    @NonNull
    public IVideoInputManager getManager(@NonNull final ISMARTSettings settings) {

        final IVideoInputManager mgr;

        // A model with no case of its own goes to the default branch, which logs a warning and
        // returns the null manager instead of throwing, so the result is never null.
        switch (SMARTBuild.MODEL){
            case AM40:
            case AM50:
                // With the constant on the left, a null panel type is a mismatch rather than an
                // exception, and any type other than "BSq" on these models gets the null manager.
                if ("BSq".equals(settings.getPanelType())){
                    mgr = new AMX0BsqVideoInputManager(mContext, mInactivityManager, mCallbackHandler);
                } else {
                    mgr = new NullVideoInputManager();
                }
                break;
            case iQH811:
            case iQM995:
            case iQV811:
                mgr = new IQx811VideoInputManager(mContext, mInactivityManager, mCallbackHandler);
                break;
            default:
            {
                Log.w(TAG, "Unhandled build model: " + SMARTBuild.MODEL);
                mgr = new NullVideoInputManager();
            }
        }

        return mgr;
    }

}
