/*
 * Stand-in for the common framework's board model type.
 */
package com.norletor.commonframework;

public enum ModelType {
    UNKNOWN,
    AM40,
    AM50,
    iQH811,
    iQM995,
    iQV811;

    public boolean isAMx() {
        return this == AM40 || this == AM50;
    }

    public boolean isPlatform995() {
        return this == iQM995;
    }

    /** The model of that exact name, or UNKNOWN. */
    public static ModelType fromName(String name) {
        for (ModelType type : values())
            if (type.name().equals(name))
                return type;
        return UNKNOWN;
    }
}
