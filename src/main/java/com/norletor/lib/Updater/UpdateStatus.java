/*
 * Holds one immutable snapshot of the updater's state and moves it between objects, ContentValues
 * and database cursors. A Builder is filled from ContentValues, from a Cursor row or through its
 * setters, and then turned into an UpdateStatus by build or buildNoDefaults. writeContentValues
 * writes the fields back under the same column keys the Builder reads, so a snapshot can be stored
 * and rebuilt. FirmwareVersionsBuilder joins per-device version pairs into the single
 * firmwareVersions string.
 */
package com.norletor.lib.Updater;

import android.content.ContentValues;
import android.database.Cursor;

public class UpdateStatus {

	/** Status of updation */
	public final UpdateState state;


	/** Previous status of updation */
	public final UpdateState prevState;

	/** Progress of current status */
	public final Float progress;

	/** Current System version  */
	public final String systemVersion;

	/** Current Firmware version  */
	public final String firmwareVersions;

	/** checkupdate status */
	public final CheckUpdateStatus checkUpdateStatus;

	/** downloading status of update */
	public final DownloadStatus downloadingStatus;

	/** Last checked time */
	public final Long checkUpdateTime;



	/**
	 * Replaces a null state, previous state, check status or download status with IDLE, and a null
	 * progress or time with zero, but leaves both version strings null; for example, a Builder
	 * given only a state yields progress 0f and checkUpdateTime 0L.
	 */
	private UpdateStatus(final Builder builder) {
		this.state = builder.mState !=null? builder.mState :UpdateState.IDLE;
		this.prevState = builder.mPrevState !=null? builder.mPrevState :UpdateState.IDLE;
		this.progress = builder.mProgress !=null? builder.mProgress : 0f;
		this.systemVersion = builder.mSystemVersion;
		this.firmwareVersions = builder.mFirmwareVersions;
		this.checkUpdateStatus = builder.mCheckUpdateStatus !=null? builder.mCheckUpdateStatus :CheckUpdateStatus.IDLE;
		this.downloadingStatus = builder.mDownloadingStatus !=null? builder.mDownloadingStatus: DownloadStatus.IDLE;
		this.checkUpdateTime = builder.mCheckUpdateTime !=null? builder.mCheckUpdateTime :0L;
	}



	/**
	 * Copies every builder field as it is, so unset fields stay null; the boolean only tells this
	 * overload apart from the one above and is never read.
	 */
	private UpdateStatus(final Builder builder, final boolean noDefaults) {
		this.state = builder.mState;
		this.prevState = builder.mPrevState;
		this.progress = builder.mProgress;
		this.systemVersion = builder.mSystemVersion;
		this.firmwareVersions = builder.mFirmwareVersions;
		this.checkUpdateStatus = builder.mCheckUpdateStatus;
		this.downloadingStatus = builder.mDownloadingStatus;
		this.checkUpdateTime = builder.mCheckUpdateTime;
	}


	/**
	 * Puts only non-null fields, under the keys the ContentValues and Cursor builders read, so a
	 * status written here can be rebuilt by them; enum values are stored as their toString text.
	 */
	public void writeContentValues(final ContentValues values) {
		if (state != null) {
			values.put("state", state.toString());
		}
		if (prevState != null) {
			values.put("prev_state", prevState.toString());
		}
		if (progress != null) {
			values.put("progress", progress);
		}
		if (systemVersion != null) {
			values.put("system_version", systemVersion);
		}
		if (firmwareVersions != null) {
			values.put("firmware_versions", firmwareVersions);
		}
		if (checkUpdateStatus != null) {
			values.put("check_update_status", checkUpdateStatus.toString());
		}
		if (downloadingStatus != null) {
			values.put("download_status", downloadingStatus.toString());
		}
		if (checkUpdateTime != null) {
			values.put("check_update_time", checkUpdateTime);
		}
	}

	public static final class Builder {
		private UpdateState mState;
		private UpdateState mPrevState;
		private Float mProgress;
		private String mSystemVersion;
		private String mFirmwareVersions;
		private CheckUpdateStatus mCheckUpdateStatus;
		private DownloadStatus mDownloadingStatus;
		private Long mCheckUpdateTime;

		public Builder() {
		}

		public Builder(final UpdateState state) {
			this.mState = state;
		}


		/**
		 * Missing keys leave the matching field null, since getAsString, getAsFloat and getAsLong
		 * return null for absent keys; the enum texts go through each type's fromString.
		 */
		public Builder(final ContentValues initialValues) {
			mState = UpdateState.fromString(initialValues.getAsString("state"),null);
			mPrevState = UpdateState.fromString(initialValues.getAsString("prev_state"),null);
			mProgress = initialValues.getAsFloat("progress");
			mSystemVersion = initialValues.getAsString("system_version");
			mFirmwareVersions = initialValues.getAsString("firmware_versions");
			mCheckUpdateStatus = CheckUpdateStatus.fromString(initialValues.getAsString("check_update_status"),null);
			mDownloadingStatus = DownloadStatus.fromString(initialValues.getAsString("download_status"),null);
			mCheckUpdateTime = initialValues.getAsLong("check_update_time");
		}


		/**
		 * A field is filled only when its column exists and holds the expected type, so an absent
		 * column (index -1) or a SQL NULL leaves that field null.
		 */
		public Builder(final Cursor c) {
			int i = c.getColumnIndex("state");

			if (i >= 0 && c.getType(i) == Cursor.FIELD_TYPE_STRING) {
				mState = UpdateState.fromString(c.getString(i),null);
			}

			i=c.getColumnIndex("prev_state");
			if (i >= 0 && c.getType(i) == Cursor.FIELD_TYPE_STRING) {
				mPrevState = UpdateState.fromString(c.getString(i),null);
			}


			i=c.getColumnIndex("progress");
			if (i >= 0 && c.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
				mProgress = c.getFloat(i);
			}

			i=c.getColumnIndex("system_version");
			if (i >= 0 && c.getType(i) == Cursor.FIELD_TYPE_STRING) {
				mSystemVersion = c.getString(i);
			}

			i=c.getColumnIndex("firmware_versions");
			if (i >= 0 && c.getType(i) == Cursor.FIELD_TYPE_STRING) {
				mFirmwareVersions = c.getString(i);
			}

			i=c.getColumnIndex("check_update_status");
			if (i >= 0 && c.getType(i) == Cursor.FIELD_TYPE_STRING) {
				mCheckUpdateStatus = CheckUpdateStatus.fromString(c.getString(i),null);
			}


			i=c.getColumnIndex("download_status");
			if (i >= 0 && c.getType(i) == Cursor.FIELD_TYPE_STRING) {
				mDownloadingStatus = DownloadStatus.fromString(c.getString(i),null);
			}


			i=c.getColumnIndex("check_update_time");
			// The time is read only when its column holds an integer.
			if (i >= 0 && c.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
				mCheckUpdateTime = c.getLong(i);
			}

		}


		public void setState(final UpdateState state) {
			mState = state;
		}


		public void setPrevState(final UpdateState prevState) {
			mPrevState = prevState;
		}

		/**
		 * Takes a primitive, so progress can be null only when it comes from the ContentValues or
		 * Cursor constructors.
		 */
		public void setProgress(final float progress) {
			mProgress = progress;
		}

		public void setSystemVersion(final String currentVersion) {
			mSystemVersion = currentVersion;
		}

		public void setFirmwareVersions(final String versions) {
			mFirmwareVersions = versions;
		}

		public void setCheckUpdateStatus(final CheckUpdateStatus checkUpdateStatus) {
			mCheckUpdateStatus=checkUpdateStatus;
		}
		public void setDownloadingStatus(final DownloadStatus downloadStatus) {
			mDownloadingStatus=downloadStatus;
		}
		public void setCheckUpdateTime(final long checkUpdateTime) {
			mCheckUpdateTime=checkUpdateTime;
		}


		public UpdateStatus build() {
			return new UpdateStatus(this);
		}

		/**
		 * Keeps unset fields null, so writeContentValues then puts only the fields that were set,
		 * unlike build, which fills in defaults.
		 */
		public UpdateStatus buildNoDefaults() {
			return new UpdateStatus(this, true);
		}


	}

	/**
	 * Joins pairs as deviceType:version, separated by a comma and a space; addVersion(1, "2.0")
	 * followed by addVersion(3, "1.4") builds "1:2.0, 3:1.4".
	 */
	public static final class FirmwareVersionsBuilder {
		private final StringBuilder mBuilder = new StringBuilder();

		public void addVersion(final int deviceType, final String version) {
			if(mBuilder.length()>0) {
				mBuilder.append(", ");
			}
			mBuilder.append(deviceType);
			mBuilder.append(':');
			mBuilder.append(version);
		}

		/**
		 * Returns an empty string when no version was added.
		 */
		public String build() {
			return mBuilder.length()>0 ? mBuilder.toString() : "";
		}
	}


}
