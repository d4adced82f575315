// Stand-in for the Bukkit API's Permission.
package org.bukkit.permissions;

public class Permission {

    private final String name;

    public Permission(String name) {
        this.name = name;
    }
}
