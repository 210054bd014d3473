/*
 * Gives each plugin an identifier, menu name, version string and description.
 */
package cassini.mag.magda.plugin;

public interface IPlugin {
    public String
    getIdentifier();

    public String
    getName(); // frienly name for menus

    public String
    getVersion();

    public String
    getDescription();
}
