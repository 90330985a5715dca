/*
 * Holds the fixed string keys that name each kind of collected device data, from system properties
 * and build info through sensors, SIM, Bluetooth, network and running processes. It also gathers
 * all eighteen keys into one array, so callers can walk every key without naming each constant.
 */
package com.veltavia.sdk.collect;

public final class KeysConfig {

    public static final String KEY_OS_PROPERTIES = "os_properties";
    public static final String KEY_OS_BUILD = "os_build";
    public static final String KEY_OS_CPU = "os_cpu";
    public static final String KEY_SENSOR_EVENT = "sensor_event";
    public static final String KEY_SIM_INFO = "sim_info";
    public static final String KEY_BLUETOOTH = "bluetooth";
    public static final String KEY_ROOT_INFO = "root_info";
    public static final String KEY_OS_FEATURE = "os_feature";
    public static final String KEY_OS_FILE_CHECK = "os_file_check";
    public static final String KEY_OS_CHARGING_EVENT = "os_charging_event";
    public static final String KEY_IP_ADDRESS = "ip_address";
    public static final String KEY_APP_LIST = "app_list";
    public static final String KEY_TOUCH_EVENT = "touch_event";
    public static final String KEY_OS_MEMORY = "os_memory";
    public static final String KEY_ETHERNET_CARD = "ethernet_card";
    public static final String KEY_TOP_CPU_USAGE_PROCESSES = "top_cpu_usage_processes";
    public static final String KEY_JAVA_PROPERTIES = "java_properties";
    public static final String KEY_SHELL_PROPERTIES = "shell_properties";

    /**
     * Lists every key constant above exactly once, in declaration order; a key added as a constant
     * but not appended here is left out of any loop over this array.
     */
    public static final String[] ALL_RULE_KEYS = new String[]{
            KEY_OS_PROPERTIES,
            KEY_OS_BUILD,
            KEY_OS_CPU,
            KEY_SENSOR_EVENT,
            KEY_SIM_INFO,
            KEY_BLUETOOTH,
            KEY_ROOT_INFO,
            KEY_OS_FEATURE,
            KEY_OS_FILE_CHECK,
            KEY_OS_CHARGING_EVENT,
            KEY_IP_ADDRESS,
            KEY_APP_LIST,
            KEY_TOUCH_EVENT,
            KEY_OS_MEMORY,
            KEY_ETHERNET_CARD,
            KEY_TOP_CPU_USAGE_PROCESSES,
            KEY_JAVA_PROPERTIES,
            KEY_SHELL_PROPERTIES
    };
}
