/*
 * Serves the updater's state and status, update channel, hardware part number, day-one-update
 * flag, firmware list and versions, and auto-update settings as small cursors, and accepts writes
 * for status, channel and auto-update settings. Only the instance running in the owner user builds
 * its stores in onCreate; in other users mData stays null, and query and update are passed on to
 * the same URI under the owner user. Each query builds a fresh MatrixCursor for the matched URI
 * code. Each update parses ContentValues, writes through UpdateProviderData,
 * UpdateProviderSettings or the persistence storage, and notifies observers in all users when
 * something changed. Firmware callbacks from the props reader become change notifications on the
 * firmware list and version URIs.
 */
package com.norletor.kappsystemupdater.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SMARTBuild;
import android.os.UserHandle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.commonframework.SMARTPersistenceStorage;
import com.norletor.kappsystemupdater.BuildConfig;
import com.norletor.kappsystemupdater.Constants;
import com.norletor.kappsystemupdater.factories.ComponentVersionFactory;
import com.norletor.kappsystemupdater.factories.FwPropsReaderFactory;
import com.norletor.kappsystemupdater.factories.HwPropsReaderFactory;
import com.norletor.kappsystemupdater.utils.AospVersion;
import com.norletor.kappsystemupdater.utils.Utils;
import com.norletor.kappsystemupdater.utils.Version;
import com.norletor.kappsystemupdater.utils.fw.IFwChangeNotifier;
import com.norletor.kappsystemupdater.utils.fw.IFwPropsReader;
import com.norletor.kappsystemupdater.utils.hw.IHwPropsReader;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.UpdateSettings;
import com.norletor.lib.Updater.UpdateState;
import com.norletor.lib.Updater.UpdateStatus;

public class UpdateProvider extends ContentProvider {
    private static final String TAG = UpdateProvider.class.getSimpleName();
    /**
     * Debug logging needs both build flags; either one off silences every Log.d here.
     */
    private static final boolean DEBUG = BuildConfig.DEBUG_LOG && BuildConfig.DEBUG_PROVIDER;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The codes 1 to 9 are the case labels in query and update, and paths must match exactly;
        // any other path yields NO_MATCH and falls to the default branch.
        uriMatcher.addURI("com.norletor.kappsystemupdater.updater_provider", "UpdaterState", 1);
        uriMatcher.addURI("com.norletor.kappsystemupdater.updater_provider", "UpdaterStatus", 2);
        uriMatcher.addURI("com.norletor.kappsystemupdater.updater_provider", "SystemUpdateChannel", 3);
        uriMatcher.addURI("com.norletor.kappsystemupdater.updater_provider", "PartNumberHwKey", 4);
        uriMatcher.addURI("com.norletor.kappsystemupdater.updater_provider", "DayOneUpdateStatus", 5);
        uriMatcher.addURI("com.norletor.kappsystemupdater.updater_provider", "FirmwareList", 6);
        uriMatcher.addURI("com.norletor.kappsystemupdater.updater_provider", "FirmwareVersions", 7);
        uriMatcher.addURI("com.norletor.kappsystemupdater.updater_provider", "AutoUpdateEnabled", 8);
        uriMatcher.addURI("com.norletor.kappsystemupdater.updater_provider", "AutoUpdateDelay", 9);
    }

    private SMARTPersistenceStorage mPersistenceStorage;
    private UpdateProviderSettings mUpdateSettings;
    private IHwPropsReader mHwPropsReader;
    /**
     * Stays null in non-owner instances and when the factory throws UnsupportedOperationException,
     * so every firmware branch checks it first.
     */
    @Nullable
    private IFwPropsReader mFwPropsReader;

    /**
     * Null doubles as the marker of a non-owner instance: query and update test it to decide
     * whether to answer locally or forward to the owner user.
     */
    @Nullable
    private UpdateProviderData mData;

    /**
     * The column arrays define the cursor schemas; values are added by column name, except for the
     * channel and part-number cursors, which add positionally into their single column.
     */
    private static final String[] sStateColumnsArray = new String[]{
            "state"};

    private static final String[] sStatusColumnsArray = new String[]{
            "state",
            "prev_state",
            "progress",
            "system_version",
            "firmware_versions",
            "check_update_status",
            "download_status",
            "check_update_time"};

    private static final String[] sSystemChannelColumnsArray = new String[]{
            "SystemUpdateChannel"};

    private static final String[] sPartNumberHwRevColumnsArray = new String[]{
            "PartNumberHwKey"};

    private static final String[] sDayOneStatusColumnsArray = new String[] {
            "required"};

    private static final String[] sFirmwareListColumnsArray = new String[] {
            "firmware_id"};

    private static final String[] sFirmwareVersionColumnsArray = new String[] {
            "firmware_id",
            "firmware_version"};

    private static final String[] sAutoUpdateEnabledColumnsArray = new String[] {
            "AutoUpdateEnabled"};

    private static final String[] sAutoUpdateDelayColumnsArray = new String[] {
            "AutoUpdateDelay"};

    @Override
    public boolean onCreate() {
        if (DEBUG) Log.d(TAG, "onCreate");
        // Only the owner user gets real stores; any other user's instance keeps all fields null
        // and relies on forwarding.
        if (UserHandle.getCallingUserId() == UserHandle.USER_OWNER) {
            mData = new UpdateProviderData(getContext(), "UpdateProvider");
            mUpdateSettings = new UpdateProviderSettings(getContext(), "UpdateSettings");

            mPersistenceStorage = SMARTPersistenceStorage.create(getContext());
            HwPropsReaderFactory hwPropsReaderFactory = new HwPropsReaderFactory(getContext());
            hwPropsReaderFactory.setEnableCache(true);
            mHwPropsReader = hwPropsReaderFactory.create();

            FwPropsReaderFactory fwPropsReaderFactory = new FwPropsReaderFactory(getContext(), mHwPropsReader);
            // mFwChangeListener is an instance field initializer, so it already exists when
            // onCreate runs and can be handed to the factory here.
            fwPropsReaderFactory.setFwChangeNotifier(mFwChangeListener);
            try {
                mFwPropsReader = fwPropsReaderFactory.create();
            } catch (UnsupportedOperationException e) {
                // No reader on this platform: go on without firmware versions, as for other models.
                Log.w(TAG, "No firmware properties reader", e);
            }
        }
        // Reports success in every user, including the non-owner case that set up nothing.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] projection,
                        @Nullable String selection,
                        @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        if (DEBUG) Log.d(TAG, "query() " + uri.getPath());

        // A non-owner instance holds no data, so the query is re-issued against the owner user's
        // URI and that cursor is returned as-is.
        if (mData == null) {
            return getContext()
                    .getContentResolver()
                    .query(Utils.appendUriUserId(uri, UserHandle.USER_OWNER), projection, selection, selectionArgs, sortOrder);
        }

        switch (uriMatcher.match(uri)) {
            case 1: {
                MatrixCursor cursor = new MatrixCursor(sStateColumnsArray);
                addUpdateStateRow(cursor, mData.getState());
                return cursor;
            }
            case 2: {
                MatrixCursor cursor = new MatrixCursor(sStatusColumnsArray);
                addUpdateStatusRow(cursor, mData.getStatus());
                return cursor;
            }
            case 3: {
                MatrixCursor cursor = new MatrixCursor(sSystemChannelColumnsArray);
                // Positional add fills the one column with the stored channel id.
                MatrixCursor.RowBuilder rb = cursor.newRow();
                rb.add(mPersistenceStorage.getSystemUpdateChannelId());
                return cursor;
            }
            case 4: {
                MatrixCursor cursor = new MatrixCursor(sPartNumberHwRevColumnsArray);
                MatrixCursor.RowBuilder rb = cursor.newRow();
                rb.add(mHwPropsReader.getPartNumberHwRevision());
                return cursor;
            }
            case 5: {
                MatrixCursor cursor = new MatrixCursor(sDayOneStatusColumnsArray);
                MatrixCursor.RowBuilder rb = cursor.newRow();
                // Without a reader the row is still created, so the caller gets one row whose
                // "required" value is null rather than an empty cursor.
                if (mFwPropsReader != null) {
                    rb.add("required", isDayOneUpdateRequired(mFwPropsReader));
                }
                return cursor;
            }
            // Without a reader this cursor has no rows; otherwise it has one row per id reported
            // by the reader.
            case 6: {
                MatrixCursor cursor = new MatrixCursor(sFirmwareListColumnsArray);
                if (mFwPropsReader != null) {
                    int[] firmwareIds = mFwPropsReader.getFirmwareIds();
                    for (Integer firmwareId : firmwareIds) {
                        addFirmwareListRow(cursor, firmwareId);
                    }
                }
                return cursor;
            }
            case 7: {
                MatrixCursor cursor = new MatrixCursor(sFirmwareVersionColumnsArray);
                if (mFwPropsReader != null) {
                    int[] firmwareIds;
                    // Selection args restrict the result to the listed ids; with none, every id
                    // the reader knows is returned.
                    if (selectionArgs != null) {
                        firmwareIds = selectionArgsToIntArray(selectionArgs);
                    } else {
                        firmwareIds = mFwPropsReader.getFirmwareIds();
                    }
                    for (Integer firmwareId : firmwareIds) {
                        // Id 0 is skipped, which also drops the zero entries
                        // selectionArgsToIntArray leaves for unparsable args.
                        if (firmwareId != 0) {
                            // A failing lookup is logged and still yields a row with an empty
                            // version; only a null version from the reader produces no row.
                            String version = "";
                            try {
                                version = mFwPropsReader.getFirmwareVersion(firmwareId);
                            } catch (Exception ex) {
                                Log.e(TAG,
                                        "Failed get firmware version with id: " + firmwareId,
                                        ex);
                            }
                            if (version != null) {
                                addFirmwareVersionRow(cursor, firmwareId, version);
                            }
                        }
                    }
                }
                return cursor;
            }
            case 8: {
                MatrixCursor cursor = new MatrixCursor(sAutoUpdateEnabledColumnsArray);
                MatrixCursor.RowBuilder rb = cursor.newRow();
                rb.add("AutoUpdateEnabled", mUpdateSettings.isAutoUpdateEnabled());
                return cursor;
            }
            case 9: {
                MatrixCursor cursor = new MatrixCursor(sAutoUpdateDelayColumnsArray);
                MatrixCursor.RowBuilder rb = cursor.newRow();
                rb.add("AutoUpdateDelay", mUpdateSettings.getAutoUpdateDelay());
                return cursor;
            }
            // Unknown paths return null instead of throwing, so callers must handle a null cursor.
            default:
                Log.w(TAG, "query: unknown uri - " + uri);
                return null;
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // getType, insert and delete do nothing and are not forwarded to the owner user.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri,
                      @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri,
                      @Nullable ContentValues contentValues,
                      @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        if (DEBUG) Log.d(TAG, "update() " + uri.getPath());

        if (mData == null) {
            return getContext()
                    .getContentResolver()
                    .update(Utils.appendUriUserId(uri, UserHandle.USER_OWNER), contentValues, selection, selectionArgs);
        }

        // Only status, channel and the two auto-update settings are writable; the return value is
        // 1 for a stored change and 0 otherwise.
        switch (uriMatcher.match(uri)) {
            case 2: {
                if (contentValues != null) {
                    // setStatus ignores null fields of the built status, so keys left out of the
                    // ContentValues keep their stored values.
                    UpdateStatus.Builder builder = new UpdateStatus.Builder(contentValues);
                    boolean changed = mData.setStatus(builder.buildNoDefaults());
                    if (changed) {
                        // Observers are notified only when a stored field actually changed, so
                        // repeating the same status causes no notification.
                        Utils.notifyChangeUriAsUser(getContext().getContentResolver(), uri, UserHandle.USER_ALL);
                        return 1;
                    }
                }
                return 0;
            }
            case 3: {
                // The channel write returns whatever the storage reports and, unlike the other
                // writable URIs, sends no change notification.
                return (contentValues != null &&
                        saveSystemUpdateChannel(mPersistenceStorage, contentValues)) ? 1 : 0;
            }
            case 8: {
                if (contentValues != null &&
                        saveAutoUpdateEnabled(mUpdateSettings, contentValues)) {
                    Utils.notifyChangeUriAsUser(getContext().getContentResolver(), uri, UserHandle.USER_ALL);
                    return 1;
                }
                return 0;
            }
            case 9: {
                if (contentValues != null &&
                        saveAutoUpdateDelay(mUpdateSettings, contentValues)) {
                    Utils.notifyChangeUriAsUser(getContext().getContentResolver(), uri, UserHandle.USER_ALL);
                    return 1;
                }
                return 0;
            }
            default:
                Log.w(TAG, "update: unknown uri - " + uri);
                return 0;
        }
    }

    @NonNull
    private static int[] selectionArgsToIntArray(@NonNull String[] selectionArgs) {
        // In result[i++] = ..., the index is evaluated before parseInt runs, so a bad entry still
        // advances i and leaves 0 in its slot: {"3","x","5"} gives [3,0,5].
        int[] result = new int[selectionArgs.length];
        int i = 0;
        for (String firmwareStrId : selectionArgs) {
            try {
                result[i++] = Integer.parseInt(firmwareStrId);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Ignore invalid query firmware id: " + firmwareStrId);
            }
        }
        return result;
    }

    private static void addUpdateStateRow(MatrixCursor cursor, UpdateState state) {
        MatrixCursor.RowBuilder rb = cursor.newRow();
        rb.add("state", state.toString());
    }

    private static void addUpdateStatusRow(MatrixCursor cursor, UpdateStatus status) {
        MatrixCursor.RowBuilder rb = cursor.newRow();
        // Enum fields are sent as their toString text; numbers and strings are added as they are.
        rb.add("state", status.state.toString());
        rb.add("prev_state", status.prevState.toString());
        rb.add("progress", status.progress);
        rb.add("system_version", status.systemVersion);
        rb.add("firmware_versions", status.firmwareVersions);
        rb.add("check_update_status", status.checkUpdateStatus.toString());
        rb.add("download_status", status.downloadingStatus.toString());
        rb.add("check_update_time", status.checkUpdateTime);
    }

    private static void addFirmwareListRow(MatrixCursor cursor, int firmwareId) {
        MatrixCursor.RowBuilder rb = cursor.newRow();
        rb.add("firmware_id", firmwareId);
    }
    
    private static void addFirmwareVersionRow(MatrixCursor cursor, int firmwareId, @NonNull String version) {
        MatrixCursor.RowBuilder rb = cursor.newRow();
        rb.add("firmware_id", firmwareId);
        rb.add("firmware_version", version);
    }

    private static boolean saveSystemUpdateChannel(@NonNull SMARTPersistenceStorage persistenceStorage,
                                                   @NonNull ContentValues contentValues) {
        // getAsInteger returns null when the key is missing or not convertible, and that case is
        // rejected below.
        Integer channelNumber = contentValues.getAsInteger("SystemUpdateChannel");
        if (channelNumber != null) {
            Channel channel = Channel.fromInteger(channelNumber);
            // Numbers that Channel.fromInteger maps to UNKNOWN are rejected; accepted ones are
            // stored as the raw number.
            if (channel != Channel.UNKNOWN) {
                if (DEBUG) Log.d(TAG, "saveSystemUpdateChannel: " + channel);
                return persistenceStorage.setSystemUpdateChannelId(channelNumber);
            }
        }
        Log.w(TAG, "saveSystemUpdateChannel: invalid content values - " + contentValues);
        return false;
    }

    private static boolean saveAutoUpdateEnabled(@NonNull UpdateProviderSettings settings,
                                                 @NonNull ContentValues contentValues) {
        // A missing or non-boolean value gives null and the write is refused.
        Boolean autoUpdateEnabled = contentValues.getAsBoolean("AutoUpdateEnabled");
        if (autoUpdateEnabled != null) {
            return settings.setAutoUpdateEnabled(autoUpdateEnabled);
        }
        return false;
    }

    private static boolean saveAutoUpdateDelay(@NonNull UpdateProviderSettings settings,
                                               @NonNull ContentValues contentValues) {
        Integer autoUpdateDelay = contentValues.getAsInteger("AutoUpdateDelay");
        if (autoUpdateDelay != null) {
            return settings.setAutoUpdateDelay(autoUpdateDelay);
        }
        return false;
    }

    /**
     * Checks run in order and the first match wins: the force property, then the AOSP build
     * (component 0) against its day-one property using isNewestOrSame, then components 3 and 4
     * against their own properties using isNewest. A component is skipped when either its day-one
     * version or its current version is unavailable.
     */
    private static boolean isDayOneUpdateRequired(@NonNull IFwPropsReader fwPropsReader) {
        // Check explicitly build property
        if ("true".equals(Utils.getSystemProperty("ro.com.norletor.force_day_one"))) {
            Log.i(TAG, "Build force day one update");
            return true;
        }

        // AOSP day one update version
        Version dayOneAospVersion;
        // A debug build may fix the AOSP day-one version from a build constant instead of the
        // system property.
        if (BuildConfig.DEBUG && BuildConfig.DEBUG_FORCE_DAY_ONE_UPDATE_AOSP_VERSION != null) {
            dayOneAospVersion = AospVersion.fromString(BuildConfig.DEBUG_FORCE_DAY_ONE_UPDATE_AOSP_VERSION);
        } else {
            dayOneAospVersion = getDayOneComponentVersion(
                    0, "ro.com.norletor.day_one");
        }
        // A missing, empty or unparsable day-one property leaves this null and skips the AOSP
        // comparison.
        if (dayOneAospVersion != null) {
            // Current AOSP version
            Version aospVersion = getComponentVersion(0, fwPropsReader);
            if (aospVersion != null) {
                // Check explicitly version
                if (dayOneAospVersion.isNewestOrSame(aospVersion)) {
                    Log.i(TAG, "Build require day one update");
                    Log.i(TAG, "Current version: " + aospVersion +
                            " day one update version: " + dayOneAospVersion);
                    return true;
                }
            }
        }

        // other components
        for (int componentId = 3;
             componentId <= 4;
             componentId++) {
            // Day one update version for component
            Version dayOneComponentVersion = getDayOneComponentVersion(
                    componentId, "ro.com.norletor.day_one_fw" + componentId);
            // The property name adds the component id, so component 3 reads
            // "ro.com.norletor.day_one_fw3".
            if (dayOneComponentVersion != null) {
                // Current version for component
                Version componentVersion = getComponentVersion(componentId, fwPropsReader);
                if (componentVersion != null) {
                    // Check explicitly version
                    if (dayOneComponentVersion.isNewest(componentVersion)) {
                        Log.i(TAG, "Firmware component with id: "
                                + componentId + " require day one update");
                        Log.i(TAG, "Current version: " + componentVersion +
                                " day one update version: " + dayOneComponentVersion);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Nullable
    private static Version getComponentVersion(int componentId,
                                               @NonNull IFwPropsReader fwPropsReader) {
        String versionString;
        // Component 0 takes the running build version from SMARTBuild; other ids are mapped to a
        // firmware id through Constants and read from the props reader.
        if (componentId == 0) {
            versionString = SMARTBuild.BUILD_VERSION_WITHOUT_PREFIX;
        } else {
            versionString =
                    fwPropsReader.getFirmwareVersion(Constants.getComponentFirmwareId(componentId));
        }
        // A null version string gives null, which the caller treats as "cannot compare".
        if (versionString != null) {
            ComponentVersionFactory versionFactory = new ComponentVersionFactory(componentId);
            return versionFactory.parseAndBuildVersion(versionString);
        }
        return null;
    }

    @Nullable
    private static Version getDayOneComponentVersion(int componentId,
                                                     @NonNull String dayOnePropName) {
        String versionString = Utils.getSystemProperty(dayOnePropName);
        // An empty or missing property returns null without logging; only a present but unparsable
        // value is logged as an error.
        if (!TextUtils.isEmpty(versionString)) {
            ComponentVersionFactory versionFactory = new ComponentVersionFactory(componentId);
            Version version = versionFactory.parseAndBuildVersion(versionString);
            if (version == null) {
                // wrong day one component format
                Log.e(TAG, "Incorrect day one component id: "
                        + componentId + " version string format: " + versionString);
            }
            return version;
        }
        return null;
    }

    @Override
    public void shutdown() {
        // Releases the firmware reader if one was created; non-owner instances and platforms
        // without a reader have nothing to close.
        if (mFwPropsReader != null) {
            mFwPropsReader.close();
        }
    }

    private final IFwChangeNotifier mFwChangeListener = new IFwChangeNotifier() {
        @Override
        public void onFwListChanged() {
            // Fires when the reader reports a changed firmware set, so observers of the firmware
            // list URI can re-query.
            Utils.notifyChangeUriAsUser(getContext().getContentResolver(),
                    UpdateSettings.FIRMWARE_LIST_URI, UserHandle.USER_ALL);
        }

        @Override
        public void onFwVersionChanged(int firmwareId) {
            // Each firmware gets its own URI: id 5 notifies FIRMWARE_VERSIONS_URI with the segment
            // "5" appended.
            Uri versionUri = Uri.withAppendedPath(UpdateSettings.FIRMWARE_VERSIONS_URI,
                    String.valueOf(firmwareId));
            Utils.notifyChangeUriAsUser(getContext().getContentResolver(),
                    versionUri, UserHandle.USER_ALL);
        }
    };
}
