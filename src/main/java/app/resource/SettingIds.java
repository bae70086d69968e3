/*
 * Holds three integer ids as public static, non-final fields, assigned in a static initializer
 * when the class first loads.
 */
package app.resource;

public abstract class SettingIds
{
    public static int resource_mode;
    public static int log_level;
    public static int web_log_level;
    
    static {
        SettingIds.resource_mode = 2130903046;
        SettingIds.log_level = 2130903045;
        SettingIds.web_log_level = 2130903047;
    }
}
