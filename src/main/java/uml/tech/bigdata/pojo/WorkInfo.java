/*
 * Carries one work record as mutable string properties with no checks on any value.
 * StreamingAppTest expects a RESULT_CALC_AREA message with codes 4036, 4037, 4027 and 4025 to fill
 * startTime, endTime, width and type, plus a vin. It also expects jobTime 1800 for a start and end
 * 30 minutes apart, so jobTime there counts seconds.
 */
package uml.tech.bigdata.pojo;

public class WorkInfo {

    private String did;
    private String vin;
    private String startTime;
    private String endTime;
    private String jobTime;
    private String width;
    private String type;

    public String getDid() { return did; }
    public void setDid(String did) { this.did = did; }
    public String getVin() { return vin; }
    public void setVin(String vin) { this.vin = vin; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public String getJobTime() { return jobTime; }
    public void setJobTime(String jobTime) { this.jobTime = jobTime; }
    public String getWidth() { return width; }
    public void setWidth(String width) { this.width = width; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
