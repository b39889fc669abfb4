package com.zalrebex.zangi.core.model.country;

import java.io.Serializable;

/**
 * A country of the country picker: ISO code (e.g. "AM"), name and calling code (e.g. 374).
 */
public class Country implements Serializable {

    private final String iso;
    private final String name;
    private final int code;

    public Country(String iso, String name, int code) {
        this.iso = iso;
        this.name = name;
        this.code = code;
    }

    public String getIso() {
        return iso;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }
}
