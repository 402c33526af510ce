/* Stand-in for org.webrtc.RTCStats: one entry of a stats report (id, type and its members). */
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type, id;
    private final Map<String, Object> members;

    public RTCStats(String type, String id, Map<String, Object> members) {
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
