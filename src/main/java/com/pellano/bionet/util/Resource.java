/*
 * Models one named resource of a node: its identity strings, a flavor and a data type kept as
 * small int codes, a single value and a timestamp in seconds and microseconds. Enum values and
 * their lowercase names convert both ways through the static helpers. The private int mappers turn
 * enums into the codes -1 to 8 that every value method branches on. Integer-family types (codes 0
 * to 6) keep their value in m_longValue, float and double (7 and 8) in m_doubleValue, and the
 * invalid type in neither. The value and time setters raise m_dirty (valueFromString and
 * valueFromObject only for a valid type); only resetDirty and free lower it.
 */
package com.pellano.bionet.util;

public class Resource {

	public enum resourceFlavor {
		BIONET_RESOURCE_FLAVOR_INVALID, BIONET_RESOURCE_FLAVOR_SENSOR, BIONET_RESOURCE_FLAVOR_ACTUATOR, BIONET_RESOURCE_FLAVOR_PARAMETER
	}

	public enum resourceDataType {
		BIONET_RESOURCE_DATA_TYPE_INVALID, BIONET_RESOURCE_DATA_TYPE_BINARY, BIONET_RESOURCE_DATA_TYPE_UINT8, BIONET_RESOURCE_DATA_TYPE_INT8, BIONET_RESOURCE_DATA_TYPE_UINT16, BIONET_RESOURCE_DATA_TYPE_INT16, BIONET_RESOURCE_DATA_TYPE_UINT32, BIONET_RESOURCE_DATA_TYPE_INT32, BIONET_RESOURCE_DATA_TYPE_FLOAT, BIONET_RESOURCE_DATA_TYPE_DOUBLE
	}

	/**
	 * Entry 0 is the invalid name, so each valid enum's name sits at its int code plus one; sensor
	 * has code 0 and index 1. The from-string parsers compare only against entries 1 onward, so
	 * "(invalid)" parses to INVALID by falling through.
	 */
	private static final String m_flavorNames[] = { "(invalid)", "sensor",
			"actuator", "parameter" };
	/**
	 * Same layout as the flavor names: entry 9, "double", belongs to code 8, and
	 * dataTypeFromString skips entry 0.
	 */
	private static final String m_dataTypeNames[] = { "(invalid)", "binary",
			"uint8", "int8", "uint16", "int16", "uint32", "int32", "float",
			"double" };

	private String m_id;
	// -1 invalid, 0 sensor, 1 actuator, 2 parameter
	private int m_flavor;
	// -1 invalid, 0 binary ... 6 int32, 7 float, 8 double
	private int m_dataType;
	/**
	 * 1 once a value or time has been set since the last resetDirty or free, else 0.
	 */
	private int m_dirty;
	/**
	 * Value slot read for codes 0 to 6; valueFromString and valueFromObject zero it when they
	 * store a float or double.
	 */
	private long m_longValue;
	/**
	 * Value slot read for codes 7 and 8; zeroed when an integer-family value is stored through
	 * valueFromString or valueFromObject.
	 */
	private double m_doubleValue;
	/**
	 * Timestamp kept as the two parts a Timeval gives: whole seconds plus microseconds.
	 */
	private long m_sec;
	private long m_usec;
	private String m_habType;
	private String m_habId;
	private String m_nodeId;
	private String m_userData;
	/**
	 * Builds a resource with no value and no time: both value slots are zeroed, the timestamp
	 * stays 0 and m_dirty stays 0, so nothing reads as changed until a setter runs.
	 */
	public Resource(String habType, String habId, String nodeId,
			resourceDataType dataType, resourceFlavor flavor, String resourceId) {
		m_longValue=0;
		m_doubleValue=0.0;
            m_habType = habType;
        m_habId = habId;
        m_nodeId = nodeId;
        m_dataType = dataTypeToInt(dataType);
        m_flavor = flavorToInt(flavor);
        m_id = resourceId;

    }
	/**
	 * Parses the text value according to the decoded type. For type "int8" and value "42" the long
	 * slot gets 42 and the double slot 0; for "float" and "2.5" it is the reverse. A type name not
	 * in m_dataTypeNames gives code -1 and leaves both slots 0. An unparsable value throws
	 * NumberFormatException before the time is read.
	 */
	public Resource(String habType, String habId,
			String nodeId, String dataType, String flavor, String resourceId,
			String value,String time) {
		m_habType = habType;
        m_habId = habId;
        m_nodeId = nodeId;
        m_dataType = dataTypeStringToInt(dataType);
        m_flavor = flavorStringToInt(flavor);
        m_id = resourceId;
		
        m_dirty=1;
        m_longValue=getLongValue(m_dataType, value);
        m_doubleValue=getDoubleValue(m_dataType, value);

		// The time text is parsed by Timeval and stored as its seconds and microseconds parts.
		Timeval tv = new Timeval(time);
		m_sec = tv.getSeconds();
		m_usec = tv.getMicroSeconds();
	}
	public Resource(String habType, String habId,
			String nodeId, String dataType, String flavor, String resourceId,
			String value,Timeval time) {
		m_habType = habType;
        m_habId = habId;
        m_nodeId = nodeId;
        m_dataType = dataTypeStringToInt(dataType);
        m_flavor = flavorStringToInt(flavor);
        m_id = resourceId;
		
        m_dirty=1;
        m_longValue=getLongValue(m_dataType, value);
        m_doubleValue=getDoubleValue(m_dataType, value);
        m_sec=time.getSeconds();
        m_usec=time.getMicroSeconds();
	}
    /**
     * Object form: the value must already be a Long for codes 0 to 6 or a Double for 7 and 8,
     * otherwise the cast in getLongValue or getDoubleValue throws ClassCastException.
     */
    public Resource(String habType, String habId,
		String nodeId, String dataType, String flavor, String resourceId,
		Object value,String time) {
		m_habType = habType;
		m_habId = habId;
		m_nodeId = nodeId;
		m_dataType = dataTypeStringToInt(dataType);
		m_flavor = flavorStringToInt(flavor);
		m_id = resourceId;
		
		m_dirty=1;
		m_longValue=getLongValue(m_dataType, value);
		m_doubleValue=getDoubleValue(m_dataType, value);

				Timeval tv = new Timeval(time);
				m_sec = tv.getSeconds();
				m_usec = tv.getMicroSeconds();
	}
	public Resource(String habType, String habId,
			String nodeId, String dataType, String flavor, String resourceId,
			Object value,Timeval time) {
		m_habType = habType;
        m_habId = habId;
        m_nodeId = nodeId;
        m_dataType = dataTypeStringToInt(dataType);
        m_flavor = flavorStringToInt(flavor);
        m_id = resourceId;
		
        m_dirty=1;
        m_longValue=getLongValue(m_dataType, value);
        m_doubleValue=getDoubleValue(m_dataType, value);
        m_sec=time.getSeconds();
        m_usec=time.getMicroSeconds();
	}
	/**
	 * Returns each field shown here to its empty state: identity strings null, both codes -1,
	 * values and time 0, m_dirty cleared. Afterwards getDataType reports INVALID, valueDup and
	 * valueToString return null, and valueFromString changes nothing.
	 */
	public void free()
    {
		m_habType=null;
		 m_habId=null;
		 m_nodeId=null;
		 m_dataType=-1;
		m_flavor=-1;
		m_id=null;
        m_dirty=0;
        m_longValue=0;
        m_doubleValue=0.0;
        m_sec=0;
        m_usec=0;
       
    }
	public void setHabType(String habType) {
        m_habType = habType;
    }
	public void setHabId(String habId) {
        m_habId = habId;
    }
	public void setNodeId(String nodeId) {
        m_nodeId = nodeId;
    }
    /**
     * Validation happens by parsing: valueFromStringIsolated throws NumberFormatException when the
     * text does not parse for the current type, so reaching the return means the text was
     * accepted. The parsed result is discarded and the resource does not change.
     */
    public int valueIsValid(String value) {
        int result = 1;

       valueFromStringIsolated(value, dataTypeToString(getDataType()));
        return result;
    }

    /**
     * Returns the same reference it is given; nothing is copied.
     */
    public static Object valueCopy(Object source) {
        return source;
    }

    /**
     * Boxes whichever slot the type uses: a Long for codes 0 to 6, a Double for 7 and 8, and null
     * for an invalid type. This is the form that valueFromObject and valueToStringIsolated take
     * back.
     */
    public Object valueDup() {
        Object result = null;

        if (m_dataType!=-1&&m_dataType!=7&&m_dataType!=8)
        {
            result=new Long(m_longValue);
        }
        else if (m_dataType==7||m_dataType==8)
        {
            result=new Double(m_doubleValue);
        }

        return result;
    }

    public  String valueToString() {
        String result = null;

        
        if(m_dataType!=-1&&m_dataType!=7&&m_dataType!=8)
        {
            result=new Long(m_longValue).toString();
        }
        else if(m_dataType==7)
        {
            // The float type narrows the stored double before printing, so 3.14159265 comes out as
            // "3.1415927", while the double type prints all its digits.
            result=new Float(m_doubleValue).toString();
        }
        else if(m_dataType==8)
        {
            result=new Double(m_doubleValue).toString();
        }

        return result;
    }

    /**
     * Static counterpart of valueToString for a boxed value such as valueDup returns. A Long
     * passed for a float type, or a Double for an integer type, throws ClassCastException. Unlike
     * valueToString, float values print at full double precision, and an invalid type gives null.
     */
    public static String valueToStringIsolated(resourceDataType dataType,
            Object value) {
        String result = null;

       
        
        if (dataType!=resourceDataType.BIONET_RESOURCE_DATA_TYPE_INVALID&&dataType!=resourceDataType.BIONET_RESOURCE_DATA_TYPE_FLOAT&&dataType!=resourceDataType.BIONET_RESOURCE_DATA_TYPE_DOUBLE)
        {
            result=((Long)value).toString();
        }
        else if (dataType==resourceDataType.BIONET_RESOURCE_DATA_TYPE_FLOAT||dataType==resourceDataType.BIONET_RESOURCE_DATA_TYPE_DOUBLE)
        {
            result=((Double)value).toString();
        }

        return result;
    }

    /**
     * Stores the parsed text in the slot of the current type and zeroes the other slot; an invalid
     * type leaves the value and m_dirty untouched. It returns 0 whenever it does not throw;
     * unparsable text throws NumberFormatException from the Long or Double constructor.
     */
    public int valueFromString(String value)
    {
    	int result=0;
    	if (m_dataType!=-1&&m_dataType!=7&&m_dataType!=8)
    	{
    		m_dirty=1;
    		m_longValue=new Long(value);
    		m_doubleValue=0;
    	}
    	else if (m_dataType==7||m_dataType==8)
    	{
    		m_dirty=1;
    		m_longValue=0;
    		m_doubleValue=new Double(value);
    	}
    	
    	return result;
    }
    /**
     * Parses against a type given by name and returns the text re-rendered, not a boxed number:
     * "007" as int8 gives "7", and "1" as double gives "1.0". An unknown type name gives null.
     */
    public static Object valueFromStringIsolated(String value,String dataType)
    {
    	Object result=null;
    	
    	resourceDataType type=dataTypeFromString(dataType);
    	if (type!=resourceDataType.BIONET_RESOURCE_DATA_TYPE_INVALID&&type!=resourceDataType.BIONET_RESOURCE_DATA_TYPE_FLOAT&&type!=resourceDataType.BIONET_RESOURCE_DATA_TYPE_DOUBLE)
    	{
    		result=new Long(value).toString();
    	}
    	else if (type==resourceDataType.BIONET_RESOURCE_DATA_TYPE_FLOAT||type==resourceDataType.BIONET_RESOURCE_DATA_TYPE_DOUBLE)
    	{
    		result=new Double(value).toString();
    	}
    	
    	return result;
    	
    }
    // Not implemented; always returns -1.
    public int valueEncode() {
        int result = -1;
        
        return result;
    }
    // Not implemented; always returns -1.
    public int valueDecode() {
        int result = -1; 
        
        return result;
    }
    public int valueFromObject(Object value)
    {
    	int result=0;
    		
    	// Types float (code 7) and double (code 8) expect a Double, as valueDup gives. Integer
    	// types expect a Long. A boxed value of another class throws ClassCastException.
    	if (m_dataType!=-1&&m_dataType!=7&&m_dataType!=8)
    	{
    		m_dirty=1;
    		m_longValue=(Long)value;
    		m_doubleValue=0;
    	}
    	else if (m_dataType==7)
    	{
    		m_dirty=1;
    		m_longValue=0;
    		m_doubleValue=(Double)value;
    	}
    	else if (m_dataType==8)
    	{
    		m_dirty=1;
    		m_longValue=0;
    		m_doubleValue=(Double)value;
    	}

    	
    	return result;
    }
    public static  String flavorToString(resourceFlavor flavor)
    {
    	String result=null;

    	// A null flavor throws NullPointerException at the switch, because Java cannot switch on a
    	// null enum.
    	switch(flavor)
    	{
    	case BIONET_RESOURCE_FLAVOR_INVALID: result=m_flavorNames[0];break;
    	case BIONET_RESOURCE_FLAVOR_SENSOR: result=m_flavorNames[1];break;
		case BIONET_RESOURCE_FLAVOR_ACTUATOR:result=m_flavorNames[2];break;
		case BIONET_RESOURCE_FLAVOR_PARAMETER:result=m_flavorNames[3];break;
        default:result=m_flavorNames[0];
    	}

        return result;
    }


/**
 * Matches case-insensitively, so "Sensor" and "SENSOR" both give SENSOR; any other text, including
 * "(invalid)", gives INVALID. A null argument throws NullPointerException.
 */
public static resourceFlavor flavorFromString(String flavor) {
     resourceFlavor result = resourceFlavor.BIONET_RESOURCE_FLAVOR_INVALID;

  
    if (flavor.compareToIgnoreCase(m_flavorNames[1])==0)
    {

        result = resourceFlavor.BIONET_RESOURCE_FLAVOR_SENSOR;

    }
    else if (flavor.compareToIgnoreCase(m_flavorNames[2])==0)
    {

        result = resourceFlavor.BIONET_RESOURCE_FLAVOR_ACTUATOR;

    }
    else if (flavor.compareToIgnoreCase(m_flavorNames[3])==0)
    {
        result = resourceFlavor.BIONET_RESOURCE_FLAVOR_PARAMETER;

    }

    return result;
}
public static String dataTypeToString(resourceDataType dataType) {
    String result = null;

    switch (dataType) {
    case BIONET_RESOURCE_DATA_TYPE_INVALID: result=m_dataTypeNames[0];break;
    case BIONET_RESOURCE_DATA_TYPE_BINARY: result=m_dataTypeNames[1];break;
    case BIONET_RESOURCE_DATA_TYPE_UINT8: result=m_dataTypeNames[2];break;
    case BIONET_RESOURCE_DATA_TYPE_INT8: result=m_dataTypeNames[3];break;
    case BIONET_RESOURCE_DATA_TYPE_UINT16: result=m_dataTypeNames[4];break;
    case BIONET_RESOURCE_DATA_TYPE_INT16: result=m_dataTypeNames[5];break;
    case BIONET_RESOURCE_DATA_TYPE_UINT32: result=m_dataTypeNames[6];break;
    case BIONET_RESOURCE_DATA_TYPE_INT32: result=m_dataTypeNames[7];break;
    case BIONET_RESOURCE_DATA_TYPE_FLOAT: result=m_dataTypeNames[8];break;
    case BIONET_RESOURCE_DATA_TYPE_DOUBLE: result=m_dataTypeNames[9];break;

    default: result=m_dataTypeNames[0];

    }
    return result;
}
/**
 * Same scheme as flavorFromString: a case-insensitive match against entries 1 to 9, so "INT16"
 * gives INT16 and unknown text gives INVALID.
 */
public static resourceDataType dataTypeFromString(String dataType) {
    resourceDataType result = resourceDataType.BIONET_RESOURCE_DATA_TYPE_INVALID;


    if (dataType.compareToIgnoreCase(m_dataTypeNames[1])==0)
    {

        result =resourceDataType.BIONET_RESOURCE_DATA_TYPE_BINARY;

    }
    else if (dataType.compareToIgnoreCase(m_dataTypeNames[2])==0)
    {

        result = resourceDataType.BIONET_RESOURCE_DATA_TYPE_UINT8;

    }
    else if (dataType.compareToIgnoreCase(m_dataTypeNames[3])==0)
    {

        result = resourceDataType.BIONET_RESOURCE_DATA_TYPE_INT8;

    }
    else if (dataType.compareToIgnoreCase(m_dataTypeNames[4])==0)
    {

        result = resourceDataType.BIONET_RESOURCE_DATA_TYPE_UINT16;

    }
    else if (dataType.compareToIgnoreCase(m_dataTypeNames[5])==0)
    {

        result = resourceDataType.BIONET_RESOURCE_DATA_TYPE_INT16;

    }
    else if (dataType.compareToIgnoreCase(m_dataTypeNames[6])==0)
    {

        result = resourceDataType.BIONET_RESOURCE_DATA_TYPE_UINT32;

    }
    else if (dataType.compareToIgnoreCase(m_dataTypeNames[7])==0)
    {

        result = resourceDataType.BIONET_RESOURCE_DATA_TYPE_INT32;

    }
    else if (dataType.compareToIgnoreCase(m_dataTypeNames[8])==0)
    {

        result = resourceDataType.BIONET_RESOURCE_DATA_TYPE_FLOAT;

    }
    else if (dataType.compareToIgnoreCase(m_dataTypeNames[9])==0)
    {

        result = resourceDataType.BIONET_RESOURCE_DATA_TYPE_DOUBLE;

    }

    return result;
}
/**
 * Rebuilds a Timeval from the stored parts on each call and leaves the formatting to it.
 */
public String timeToString()
{
	String result = null;
	Timeval tv = new Timeval(m_sec, m_usec);

result = tv.toString();
	

	
	
return result;	
}
public String timeToStringHumanReadable()
{
    String result = null;
    Timeval tv = new Timeval(m_sec, m_usec);

    result = tv.toStringHumanReadable();

    return result;
}
    /**
     * m_dirty is raised before Timeval parses the text, so it stays raised with the old time kept
     * if that parse throws.
     */
    public int timeFromString(String time)
    {
    	int result=0;

    	m_dirty=1;

        Timeval tv = new Timeval(time);
		m_sec = tv.getSeconds();
		m_usec = tv.getMicroSeconds();
    	
    	return result;
    }
    public int timeFromTimeval(Timeval tv)
    {
        int result = 0;
        m_dirty = 1;
        m_sec = tv.getSeconds();
		m_usec = tv.getMicroSeconds();
        return result;
    }
    /**
     * Stamps the resource with whatever the no-argument Timeval holds, which getSec, getUSec and
     * timeToString then report.
     */
    public int timeNow()
    {
        int result = 0;
        Timeval tv=new Timeval();
        m_dirty = 1;

       m_sec=tv.getSeconds();
       m_usec=tv.getMicroSeconds();
        

        return result;
    }
    public int timeEncode()
    {
    	int result=-1;
    	
    	return result;
    }
    public int timeDecode()
    {
        int result = -1;

        return result;
    }
    /**
     * Exact, case-sensitive comparison of the id; returns 1 on a match and 0 otherwise. A null
     * argument throws NullPointerException, and so does a resource whose id is null, as after
     * free.
     */
    public int matchesId(String resourceId)
    {
    	int result=0;
    	
    	if (resourceId.compareTo(m_id)==0)
    	{
    		result=1;
    	}
    	
    	return result;
    }
    /**
     * All four strings must match exactly. The && chain stops at the first mismatch, so later
     * fields are not compared. Returns 1 or 0 like matchesId.
     */
    public int matchesHabTypeHabIdNodeIdResourceId(String habType,String habId,String nodeId,String resourceId)
    {
    	int result=0;
    	if ((habType.compareTo(m_habType)==0) &&(habId.compareTo(m_habId)==0)&&(nodeId.compareTo(m_nodeId)==0)&&(resourceId.compareTo(m_id)==0))

	 			    	
    	{
    		result=1;
    	}
    	
    	return result;
    }
    public String getResourceId()
    {
    	return m_id;
    }
    public long getSec()
    {
    	return m_sec;
    }
    public long getUSec()
    {
    	return m_usec;
    }
    public String getHabType()
    {
    	return m_habType;
    }
    public String getHabId()
    {
    	return m_habId;
    }
    public String getNodeId()
    {
    	return m_nodeId;
    }	
    /**
     * Unboxes a Long only for integer-family codes, where a null value throws
     * NullPointerException; for other codes the object is ignored and 0 is returned.
     */
    private static long getLongValue(int dataType,Object value)
    {
    	long result=0;
    	if (dataType!=-1&&dataType!=7&&dataType!=8)
 	 {
 		 result=(Long)value;
 	 }
    	
    	return result;
    }
    /**
     * Long.parseLong rejects text such as "1.5" or "" with NumberFormatException. No range check
     * is made, so "300" is kept for uint8.
     */
    private static long getLongValue(int dataType,String value)
    {
    	long result=0;
    	if (dataType!=-1&&dataType!=7&&dataType!=8)
 	 {
 		 result=Long.parseLong(value);
 	 }
    	
    	return result;
    }
    private static double getDoubleValue(int dataType,Object value)
    {
    	double result=0;
    	if (dataType==7||dataType==8)
   	 {
   		 result=(Double)value;
   	 }
    	return result;
    }
    private static double getDoubleValue(int dataType,String value)
    {
    	double result=0;
    	if (dataType==7||dataType==8)
   	 {
   		 result=Double.parseDouble(value);
   	 }
    	return result;
    }
    private static int dataTypeStringToInt(String dataType)
	{
		return dataTypeToInt(dataTypeFromString(dataType)); 
	}

	/**
	 * Produces the code stored in m_dataType, from -1 for INVALID to 8 for DOUBLE. The value
	 * methods test 7 and 8 as the floating types and -1 as invalid. A null type throws at the
	 * switch.
	 */
	private static int dataTypeToInt(resourceDataType dataType)
	{
	
		
		int result=-1;
		switch (dataType) {
		case BIONET_RESOURCE_DATA_TYPE_INVALID: result=-1;break;
		case BIONET_RESOURCE_DATA_TYPE_BINARY: result=0;break;
		case BIONET_RESOURCE_DATA_TYPE_UINT8: result=1;break;
		case BIONET_RESOURCE_DATA_TYPE_INT8: result=2;break;
		case BIONET_RESOURCE_DATA_TYPE_UINT16: result=3;break;
		case BIONET_RESOURCE_DATA_TYPE_INT16: result=4;break;
		case BIONET_RESOURCE_DATA_TYPE_UINT32: result=5;break;
		case BIONET_RESOURCE_DATA_TYPE_INT32: result=6;break;
		case BIONET_RESOURCE_DATA_TYPE_FLOAT: result=7;break;
		case BIONET_RESOURCE_DATA_TYPE_DOUBLE: result=8;break;

		default: result=-1;
			
		}
		return result;
	}
	private static int flavorStringToInt(String flavor)
	{
		return flavorToInt(flavorFromString(flavor));
	}

	private static int flavorToInt(resourceFlavor flavor)
	{
		int result=-1;
		switch (flavor) {
		case BIONET_RESOURCE_FLAVOR_INVALID: result=-1;break;
		case BIONET_RESOURCE_FLAVOR_SENSOR: result=0;break;
		case BIONET_RESOURCE_FLAVOR_ACTUATOR: result=1;break;
		case BIONET_RESOURCE_FLAVOR_PARAMETER: result=2;break;
		default: result=-1;
			
		}
		return result;
	}
    public void setFlavor(resourceFlavor flavor) {
        m_flavor = flavorToInt(flavor);
    }

    /**
     * Reverses flavorToInt. Any code other than -1, 0 or 1 reads as PARAMETER; the setters and
     * free only ever store -1 to 2.
     */
    public resourceFlavor getFlavor() {
        if (m_flavor == -1) {
            return resourceFlavor.BIONET_RESOURCE_FLAVOR_INVALID;
        } else {
            if(m_flavor==0)
                return resourceFlavor.BIONET_RESOURCE_FLAVOR_SENSOR;
            else if(m_flavor==1)
                return resourceFlavor.BIONET_RESOURCE_FLAVOR_ACTUATOR;
            else
                return resourceFlavor.BIONET_RESOURCE_FLAVOR_PARAMETER;
        }
    }

    public void setDataType(resourceDataType dataType) {
        m_dataType = dataTypeToInt(dataType);
    }

    /**
     * Reverses dataTypeToInt, with each code above 7 reading as DOUBLE.
     */
    public resourceDataType getDataType() {
        if (m_dataType == -1) {
            return resourceDataType.BIONET_RESOURCE_DATA_TYPE_INVALID;
        } else {
            if(m_dataType==0)
                return resourceDataType.BIONET_RESOURCE_DATA_TYPE_BINARY;
            else if(m_dataType==1)
                return resourceDataType.BIONET_RESOURCE_DATA_TYPE_UINT8;
            else if(m_dataType==2)
                return resourceDataType.BIONET_RESOURCE_DATA_TYPE_INT8;
            else if(m_dataType==3)
                return resourceDataType.BIONET_RESOURCE_DATA_TYPE_UINT16;
            else if(m_dataType==4)
                return resourceDataType.BIONET_RESOURCE_DATA_TYPE_INT16;
            else if(m_dataType==5)
                return resourceDataType.BIONET_RESOURCE_DATA_TYPE_UINT32;
            else if(m_dataType==6)
                return resourceDataType.BIONET_RESOURCE_DATA_TYPE_INT32;
            else if(m_dataType==7)
                return resourceDataType.BIONET_RESOURCE_DATA_TYPE_FLOAT;
            else
                return resourceDataType.BIONET_RESOURCE_DATA_TYPE_DOUBLE;
        }
    }
    /**
     * Writes only the long slot and checks no type. Readers such as valueDup pick the slot by
     * m_dataType, so they see this value only for codes 0 to 6.
     */
    public void setResourceValue(long value)
    {
    	m_dirty=1;
    	m_longValue=value;
    }
    /**
     * Double counterpart: only the double slot changes, and it is read for codes 7 and 8.
     */
    public void setResourceValue(double value)
    {
    	m_dirty=1;
    	m_doubleValue=value;
    }
    public void resetDirty()
    {
    	m_dirty=0;
    }
    /**
     * Prints the raw int codes for data type and flavor rather than their names.
     */
    public void printToConsole()
	{
		System.out.println("**** Resource ****");
		System.out.println("Printing Resource ****");
		System.out.println("resource.id: " + m_id);
		System.out.println("resource.dataType: " + m_dataType);
		System.out.println("resource.longValue: " + m_longValue);
		System.out.println("resource.doubleValue: " + m_doubleValue);
		System.out.println("resource.flavor: " + m_flavor);
		System.out.println("resource.habId: " + m_habId);
		System.out.println("resource.habType: " + m_habType);
		System.out.println("resource.nodeId: " + m_nodeId);
		System.out.println("resource.sec: " + m_sec);
		System.out.println("resource.usec: " + m_usec);
		System.out.println("******************");

	}
    /**
     * Colon-joined dump in the order id, flavor, double, long, data type, node, hab id, hab type,
     * seconds, microseconds. An int8 sensor holding 5 shows ":0:0.0:5:2:" after its id.
     */
    public String toString()
    {
    	return m_id+":"+m_flavor+":"+m_doubleValue+":"	+m_longValue+":"+m_dataType+":"+m_nodeId+":"+m_habId+":"+m_habType+":"+m_sec+":"+m_usec;
    }

}
