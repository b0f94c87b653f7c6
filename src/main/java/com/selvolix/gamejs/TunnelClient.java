package com.selvolix.gamejs;

/**
 * The engine's side of the JS tunnel, which hands commands to MBJSAPITunnel.forTunnelClient.
 */
public interface TunnelClient {
}
