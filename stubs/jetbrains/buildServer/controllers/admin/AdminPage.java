// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.controllers.admin;

import java.util.Map;
import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.web.openapi.PagePlaces;

/** A tab of the Administration pages; TeamCity renders its include URL with the model fillModel fills. */
public abstract class AdminPage {
    private final PagePlaces pagePlaces;
    private String pluginName;
    private String tabTitle;
    private String includeUrl;

    protected AdminPage(PagePlaces pagePlaces) {
        this.pagePlaces = pagePlaces;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getTabTitle() {
        return tabTitle;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    public String getIncludeUrl() {
        return includeUrl;
    }

    public void setIncludeUrl(String includeUrl) {
        this.includeUrl = includeUrl;
    }

    public void register() {
        pagePlaces.addAdminPage(this);
    }

    public abstract String getGroup();

    public void fillModel(Map<String, Object> model, HttpServletRequest request) {}

    public boolean isAvailable(HttpServletRequest request) {
        return true;
    }
}
