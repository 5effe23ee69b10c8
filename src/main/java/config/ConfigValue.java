/*
 * Wraps one int value, fixed at construction.
 */
package config;

/** One configuration value. */
public final class ConfigValue {
    public final int value;

    public ConfigValue(int value) {
        this.value = value;
    }
}
