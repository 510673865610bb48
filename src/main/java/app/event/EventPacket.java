package app.event;

/**
 * An event for the scene: key names it (a host command such as "updateresfinish", or
 * EventConstants.SYSTEM_EVENT), data carries the host's parameter text and payload a message object.
 */
public class EventPacket {
    private String key = "";
    private String data = "";
    private Object payload;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
