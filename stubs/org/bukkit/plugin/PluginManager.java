// Stand-in for the Bukkit API's PluginManager.
package org.bukkit.plugin;

import org.bukkit.permissions.Permission;

public interface PluginManager {

    void addPermission(Permission permission);
}
