package app.model;

/**
 * A watch's security zone (e-fence): a circle around a centre with a name and a description.
 * Its text form in messages is "efid(lat,lng)radius". Also used for the fence records of trace
 * points (JSON secInf_*).
 */
public class GeoFence {
    /** Fence id (JSON EFID / secInf_id). */
    public String efid;
    public Double latitude;
    public Double longitude;
    /** Radius in metres. */
    public Integer radius;
    public String name;
    public String desc;
    /** Time of the fence record, TS17. */
    public String timestamp;
    /** Zone kind; "1" = safety boundary. */
    public String type;
    /** Centre as LatLng text. */
    public String center;
    /** "" for a zone that already exists. */
    public String deleteFlag;
}
