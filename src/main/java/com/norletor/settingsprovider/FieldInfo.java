/*
 * Describes one settings field by its id, value type, flag set, optional choices and lockdown
 * behavior, which starts as Disabled. Subclasses must supply the category and may override
 * isOverrideValidationRequired. That override feeds both getFlags and isValidationRequired.
 */
package com.norletor.settingsprovider;

import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class FieldInfo {
	public enum Type {
		String, Boolean, Number, Choice, Action;

		/**
		 * Only Action carries no value; every other type holds one.
		 */
		public boolean hasValue() {
			return this != Action;
		}
	};
	
	private final String id;
	protected final Type type;
	private final Set<SettingsContract.FieldFlag> flags = new HashSet<SettingsContract.FieldFlag>();
	private String displayType;
	protected Map<String,Object> choices;
	protected LockdownBehavior lockdownBehavior = LockdownBehavior.Disabled;
	
	protected FieldInfo(String id, Type type, SettingsContract.FieldFlag... flags) {
		this.id = id;
		this.type = type;
		Collections.addAll(this.flags, flags);
	}
	
	public boolean isDisabled() {
		return flags.contains(SettingsContract.FieldFlag.Disabled);
	}

	/**
	 * Adds RequiresValidation to the stored set itself, not to a copy, whenever the subclass asks
	 * for validation, so the flag stays after the first call; FieldFlag.encode then packs the
	 * whole set into one int.
	 */
	public int getFlags() {
		if(isOverrideValidationRequired()) {
			flags.add(SettingsContract.FieldFlag.RequiresValidation);
		}
		
		return SettingsContract.FieldFlag.encode(flags);
	}

	protected boolean isOverrideValidationRequired() {
		return false;
	}

	public boolean isValidationRequired() {
		return flags.contains(SettingsContract.FieldFlag.RequiresValidation)	? true : isOverrideValidationRequired();
	}

	public Map<String,Object> getChoices()
	{
		return choices;
	}

	public String getID() {
		return id;
	}
	
	public Type getType() {
		return type;
	}
	
	public abstract String getCategory();
	
	public String getDisplayType() {
		return displayType;
	}
	
	public LockdownBehavior getLockdownBehavior () {
		return lockdownBehavior;
	}

	@Override
	public String toString() {
		return "Field: " + id + " (Category: " + getCategory() + ") " + type + " " + (isDisabled()?"Disabled":"Enabled");
	}
}
