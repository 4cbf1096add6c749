/*
 * Holds one discovered SSDP service. The addressing fields come from the SSDP message through the
 * five-argument constructor. The description fields start as UNKNOWN_VALUE until a description
 * parser or fetcher writes them. copyFrom and the copy constructor carry over every field, and
 * getUuid and getFireTvId build identifiers from the USN.
 */
package tv.belsario.screen.ssdp;

/**
 * @class ScreenDevice
 *
 * @description Specifies a screen device from the perspective of a Belsario Screen SDK
 * 
 */
public class ScreenDevice {

	public static final String TAG = "SSDPServiceInstance";
	public static final String UNKNOWN_VALUE = "UNKNOWN";

	public String                    ip;
	public String                    serviceType;
	public String                    server; // Maps to SERVER
	public String                    usn; // Maps to USN
	public String                    location; // Maps to LOCATION

	public String                    manufacturerId;
	public String                    applicationUrl; // Maps to application-url
	public String                    friendlyName; // From description
	public String                    serialNumber; // From description
	public String                    udn; // From description
	public String                    deviceType; // From description
	public String                    modelName; // From description
	public String                    modelNumber; // From description
	public String                    modelDescription; // From description
	public String                    manufacturer; // From description

	public boolean                   isDial;                  // If this object was built for a DIAL service

	/**
	 * serviceType must not be null, since equalsIgnoreCase is called on it. isDial is true only
	 * for the DIAL search target, compared ignoring case.
	 */
	public ScreenDevice(String serviceType, String ip, String server,
                        String usn, String location) {
		isDial = serviceType.equalsIgnoreCase(SsdpSocket.SEARCH_DIAL);
		this.ip = ip;
		this.serviceType = serviceType;
		this.server = server;
		this.usn = usn;
		this.location = location;

		manufacturerId       = UNKNOWN_VALUE;
		applicationUrl       = UNKNOWN_VALUE;
		friendlyName       = UNKNOWN_VALUE;
		serialNumber       = UNKNOWN_VALUE;
		udn                = UNKNOWN_VALUE;
		deviceType         = UNKNOWN_VALUE;
		modelName          = UNKNOWN_VALUE;
		modelNumber        = UNKNOWN_VALUE;
		modelDescription   = UNKNOWN_VALUE;
		manufacturer       = UNKNOWN_VALUE;
	}

	public ScreenDevice(){
		// The no-argument form leaves ip null and sets UNKNOWN_VALUE as the service type, so
		// isDial is false.
		this(UNKNOWN_VALUE, null ,UNKNOWN_VALUE, UNKNOWN_VALUE, UNKNOWN_VALUE);
	}

	public ScreenDevice(ScreenDevice device) {
		// device must not be null. Every field is taken over by reference, which ties nothing
		// together because the fields are immutable Strings or a boolean.
		this.copyFrom(device);
	}

	public void copyFrom(ScreenDevice other) {
		this.ip                = other.ip;
		this.serviceType       = other.serviceType;
		this.server            = other.server;
		this.usn               = other.usn;
		this.location          = other.location;
		this.isDial            = other.isDial;
		/*
		 * Fetched service--specific fields
		 */
		this.manufacturerId       = other.manufacturerId;
		this.applicationUrl       = other.applicationUrl;
		this.friendlyName       = other.friendlyName;
		this.serialNumber       = other.serialNumber;
		this.udn                = other.udn;
		this.deviceType         = other.deviceType;
		this.modelName          = other.modelName;
		this.modelNumber        = other.modelNumber;
		this.modelDescription   = other.modelDescription;
		this.manufacturer       = other.manufacturer;
	}

	public String getUuid() {
		// Needs a non-null usn. It requires at least two colon-separated parts, with the second
		// part at least 32 characters long. It then returns "uuid:" followed by the USN from
		// character index 29 to the end. A USN with no colon, such as the default "NONE", splits
		// into one part and gives "NONE".
		String parts[] =  usn.split(":");
		if(parts.length >= 2 && parts[1].length() >= 32) {
			return "uuid:" +  usn.substring(29, usn.length());
		}
		return "NONE";
	}

	public String getFireTvId() {
		// Uses the same test and the same suffix from index 29 as getUuid, but with the "firetv:"
		// prefix.
		String parts[] = usn.split(":");
		if(parts.length >= 2 && parts[1].length() >= 32) {
			return "firetv:" + usn.substring(29, usn.length());
		}
		return "NONE";
	}
}
