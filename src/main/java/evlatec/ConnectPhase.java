/*
 * Steps that the connect and discovery listeners move through as responses arrive.
 */
package evlatec;

enum ConnectPhase {
    GET_CONNECTION,
    GET_ENCLOSURE_INFO,

    DISCONNECT
}
