// Stand-in for the gateway utilities' listener of configuration changes.
package alcatel.tess.hometop.gateways.utils;

public interface ConfigListener {

  void propertyChanged(Config config, String[] properties) throws ConfigException;
}
