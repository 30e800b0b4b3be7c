// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.web.openapi;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.servlet.mvc.Controller;

/** Keeps the controllers that register, by path. */
public class WebControllerManager {
    private final Map<String, Controller> controllers = new HashMap<>();

    public void registerController(String path, Controller controller) {
        controllers.put(path, controller);
    }

    public Controller getController(String path) {
        return controllers.get(path);
    }
}
