package com.zalrebex.zangi.items;

/**
 * One host in the server list.
 */
public class ServerItem {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
