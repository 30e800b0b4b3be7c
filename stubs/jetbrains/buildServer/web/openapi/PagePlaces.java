// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.web.openapi;

import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.controllers.admin.AdminPage;

/** Keeps the admin pages that register themselves, by plugin name. */
public class PagePlaces {
    private final Map<String, AdminPage> adminPages = new HashMap<>();

    public void addAdminPage(AdminPage page) {
        adminPages.put(page.getPluginName(), page);
    }

    public AdminPage getAdminPage(String pluginName) {
        return adminPages.get(pluginName);
    }
}
