/*
 * Declares the heartbeat check and its four outcomes. The codes combine as flags: SDK 1 plus
 * GLOBAL 2 gives COMBINED 3.
 */
package app.heartbeat;

public interface HeartbeatInfo {

    public enum HeartbeatResult {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int code;

        HeartbeatResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    HeartbeatResult checkHeartbeat(String sdkName);
}
