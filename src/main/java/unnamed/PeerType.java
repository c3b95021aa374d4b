/*
 * Peer kinds: USER, EMAIL and GROUP set isPeerType, and the others leave it false.
 */
package unnamed;

public enum PeerType {
    UNKNOWN, USER(true), EMAIL(true), GROUP(true), CHAT, CONTACT;
    
    public boolean isPeerType;
    
    PeerType() {
    }
    
    PeerType(boolean isPeerType) {
        this.isPeerType = isPeerType;
    }
}
