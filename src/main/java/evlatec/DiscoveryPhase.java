/*
 * Steps of a discovery sequence, from connecting through the blade query to disconnecting.
 */
package evlatec;

enum DiscoveryPhase {
    GET_CONNECTION,
    GET_ENCLOSURE_INFO,
    GET_BLADE_INFO,
    DISCONNECT
}
