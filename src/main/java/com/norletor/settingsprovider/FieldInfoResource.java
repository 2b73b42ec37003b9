/*
 * Gives a settings field its visible texts, drawn from Android string resources or from literal
 * strings. Each text prefers a nonzero resource id and falls back to its literal. A validation
 * callback, when present, marks the field as needing validation through the base class hooks. The
 * Context constructors only fetch Resources and pass zero as the category id.
 */
package com.norletor.settingsprovider;

import android.content.Context;
import android.content.res.Resources;

import com.norletor.settingsprovider.validation.FieldValidationCallback;

public class FieldInfoResource extends FieldInfo {

	private final Resources res;
	private int resID;
	private final int catResID;
	private String nameString;
	private int summaryResID;
	private String summaryString;
	private int headerResID;
	private String headerString;
	private int footerResID;
	private String footerString;
	private Object defaultValue;
	private ResourceID iconID;
	private FieldValidationCallback validationCallback;
	private boolean queryDefaultUser;

	public FieldInfoResource (Context ctxt, String id, Type type, int resID) {
		this(ctxt, id, type, resID, 0);
	}

	public FieldInfoResource (Context ctxt, String id, Type type, int resID, int catResID) {
		this(ctxt.getResources(), id, type, resID, catResID);
	}

	public FieldInfoResource(Resources res, String id, Type type, int resID, int catResID) {
		super(id, type);

		this.res = res;
		this.resID = resID;
		this.catResID = catResID;
	}

	@Override
	protected boolean isOverrideValidationRequired() {
		return this.validationCallback != null;
	}
	
	/**
	 * A nonzero resource id wins over the literal name, and the field id is the last fallback, so
	 * this never returns null.
	 */
	public String getName() {
		if (this.resID != 0) {
			return this.res.getString(this.resID);
		}
		if (this.nameString != null) {
			return this.nameString;
		}
		return getID();
	}

	@Override
	public String getCategory() {
		// Zero, as passed by the four-argument constructor, means the field has no category and
		// yields null.
		if (this.catResID != 0) {
			return this.res.getString(this.catResID);
		}
		return null;
	}

	public String getSummary() {
		return getStringValue(this.summaryResID, this.summaryString);
	}

	public String getHeader() {
		return getStringValue(this.headerResID, this.headerString);
	}

	public String getFooter() {
		return getStringValue(this.footerResID, this.footerString);
	}

	private String getStringValue(int resId, String string) {
		if (resId != 0) {
			return this.res.getString(resId);
		}

		return string;
	}

	public Object getDefaultValue() {
		return this.defaultValue;
	}

	public ResourceID getIconResource() {
		return this.iconID;
	}
	
	public FieldValidationCallback getValidationCallback() {
		return this.validationCallback;
	}

	/**
	 * Clears the resource id so that getStringValue returns this literal instead of the resource
	 * text; returns this so calls can be chained.
	 */
	public FieldInfoResource withSummary(String summary) {
		this.summaryString = summary;
		this.summaryResID = 0;

		return this;
	}
	
	public final boolean isQueryDefaultUser() {
		return this.queryDefaultUser; 
	}
}
