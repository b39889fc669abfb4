package com.zalrebex.zangi.core.enums;

/**
 * Which contacts a list shows. The int value is what the contacts tab stores under
 * "lastSelectedMenuOption".
 */
public enum ContactFilterType {
    ALL(0),
    ZANGI(1),
    NON_ZANGI(2);

    private final int value;

    ContactFilterType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Unknown values give ALL. */
    public static ContactFilterType fromValue(int value) {
        for (ContactFilterType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return ALL;
    }
}
