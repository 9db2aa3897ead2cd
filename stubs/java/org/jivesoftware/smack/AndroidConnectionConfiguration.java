// Stand-in for asmack's AndroidConnectionConfiguration: the Smack 3.2.1 configuration for a host,
// port and service name.
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

	public AndroidConnectionConfiguration(String host, int port, String serviceName) {
		super(host, port, serviceName);
	}
}
