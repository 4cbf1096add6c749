/*
 * Checked exception whose toString returns its stored text; the no-argument form uses a fixed
 * prefix.
 */
package tv.belsario.config;

public class ConfigException extends Exception
{

    private String message;

    public ConfigException()
    {
        this("ConfigManager could not ");
    }

    public ConfigException(String str)
    {
        message = str;
    }

    public String toString()
    {
        return message;
    }

}
