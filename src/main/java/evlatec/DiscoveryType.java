/*
 * Discovery scope; the discovery listener carries out Chassis and rejects Blade and All as
 * unsupported.
 */
package evlatec;

enum DiscoveryType {
    Chassis,
    Blade,
    All
}
