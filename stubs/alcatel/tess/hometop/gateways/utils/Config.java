// Stand-in for the gateway utilities' configuration: string properties whose changes reach the
// listeners registered for them.
package alcatel.tess.hometop.gateways.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Config {

  private final Properties properties = new Properties();
  private final Map<String, List<ConfigListener>> listeners = new HashMap<>();

  public Config(Properties properties) {
    this.properties.putAll(properties);
  }

  public String getString(String name, String def) {
    return this.properties.getProperty(name, def);
  }

  public int getInt(String name, int def) throws ConfigException {
    String value = this.properties.getProperty(name);
    if (value == null) {
      return def;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw new ConfigException("Invalid number for " + name + ": " + value);
    }
  }

  public synchronized void registerListener(ConfigListener listener, String name) {
    this.listeners.computeIfAbsent(name, n -> new ArrayList<>()).add(listener);
  }

  public void setProperty(String name, String value) throws ConfigException {
    this.properties.setProperty(name, value);
    List<ConfigListener> registered;
    synchronized (this) {
      registered = new ArrayList<>(this.listeners.getOrDefault(name, List.of()));
    }
    for (ConfigListener listener : registered) {
      listener.propertyChanged(this, new String[] { name });
    }
  }
}
