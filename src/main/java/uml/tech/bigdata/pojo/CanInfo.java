/*
 * Carries one CAN record as mutable string properties with no checks, so any value, null included,
 * is accepted. In StreamingAppTest, a CAN message with codes 2601, 2602, 2603, 3012, 3014 and 2204
 * comes out as a "can" JSON message. Its status, lon, lat, direction, gpsTime and speed come from
 * those codes, and its keys follow the order the fields are declared here.
 */
package uml.tech.bigdata.pojo;

public class CanInfo {

    private String did;
    private String dataType;
    private String lon;
    private String lat;
    private String status;
    private String direction;
    private String gpsTime;
    private String speed;

    public String getDid() { return did; }
    public void setDid(String did) { this.did = did; }
    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }
    public String getLon() { return lon; }
    public void setLon(String lon) { this.lon = lon; }
    public String getLat() { return lat; }
    public void setLat(String lat) { this.lat = lat; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getDirection() { return direction; }
    public void setDirection(String direction) { this.direction = direction; }
    public String getGpsTime() { return gpsTime; }
    public void setGpsTime(String gpsTime) { this.gpsTime = gpsTime; }
    public String getSpeed() { return speed; }
    public void setSpeed(String speed) { this.speed = speed; }
}
