/*
 * Stand-in for the sled vendor SDK's ClientIdHasher: a stable hash of the client id given to SD_Open.
 */
package co.kr.veldazo.sled;

public class ClientIdHasher {
    public static int hash(String clientId) {
        return clientId == null ? 0 : clientId.hashCode();
    }
}
