/*
 * Checks Resource: the names of data types and flavors, values kept in the slot of their type,
 * values that don't parse, and times as sec.usec strings, along with Timeval. resource() builds
 * sensor r on t.h.n at time 10.000020.
 */
package com.pellano.bionet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pellano.bionet.util.Resource.resourceDataType;
import com.pellano.bionet.util.Resource.resourceFlavor;

import org.junit.Test;

public class ResourceTest {

	private static Resource resource(String dataType, String value) {
		return new Resource("t", "h", "n", dataType, "sensor", "r", value, "10.000020");
	}

	@Test
	public void dataTypesAndFlavorsGoToTheirNamesAndBack() {
		for (resourceDataType type : resourceDataType.values()) {
			assertEquals(type, Resource.dataTypeFromString(Resource.dataTypeToString(type)));
			// Types with an ordinal below 8 get the text 3 and the others 3.5; each resource must
			// report back the type it was built with.
			Resource r = resource(Resource.dataTypeToString(type), type.ordinal() < 8 ? "3" : "3.5");
			assertEquals(type, r.getDataType());
		}
		for (resourceFlavor flavor : resourceFlavor.values()) {
			assertEquals(flavor, Resource.flavorFromString(Resource.flavorToString(flavor)));
		}
		// Names match regardless of case, and an unknown name gives the INVALID constant rather
		// than throwing.
		assertEquals(resourceDataType.BIONET_RESOURCE_DATA_TYPE_UINT16, Resource.dataTypeFromString("UInt16"));
		assertEquals(resourceDataType.BIONET_RESOURCE_DATA_TYPE_INVALID, Resource.dataTypeFromString("int64"));
		assertEquals(resourceFlavor.BIONET_RESOURCE_FLAVOR_INVALID, Resource.flavorFromString("probe"));
	}

	@Test
	public void valuesAreKeptInTheSlotOfTheirType() {
		assertEquals("42", resource("int32", "42").valueToString());
		// An int32 value comes back from valueDup as a Long. Float and double both print 0.1
		// unchanged, and an unknown type gives a null string.
		assertEquals(Long.valueOf(42), resource("int32", "42").valueDup());
		assertEquals("0.1", resource("float", "0.1").valueToString());
		assertEquals("0.1", resource("double", "0.1").valueToString());
		assertEquals(null, resource("int64", "x").valueToString());

		Resource r = resource("double", "1");
		r.valueFromString("2.25");
		assertEquals(Double.valueOf(2.25), r.valueDup());
		r.valueFromObject(Double.valueOf(4.5));
		assertEquals("4.5", r.valueToString());
		Resource f = resource("float", "1");
		// The object from one float resource's valueDup can be passed to another's
		// valueFromObject.
		f.valueFromObject(resource("float", "0.5").valueDup());
		assertEquals("0.5", f.valueToString());
		// The value is parsed by the named type and written back, so 007 becomes 7.
		assertEquals("7", Resource.valueFromStringIsolated("007", "int8"));
	}

	@Test
	public void valuesThatAreNotNumbersAreRefused() {
		Resource r = resource("uint8", "1");
		// 200 passes valueIsValid with 1. Text that isn't a number throws, and a failed
		// valueFromString leaves the old value 1.
		assertEquals(1, r.valueIsValid("200"));
		assertThrows(NumberFormatException.class, () -> r.valueIsValid("high"));
		assertThrows(NumberFormatException.class, () -> r.valueFromString("1.5"));
		assertEquals("1", r.valueToString());
		assertThrows(NumberFormatException.class, () -> resource("int8", "one"));
	}

	@Test
	public void timesGoThroughTheirStrings() {
		Resource r = resource("int8", "1");
		assertEquals("10.000020", r.timeToString());
		r.timeFromString("1700000000.123456");
		assertEquals(1700000000L, r.getSec());
		assertEquals(123456L, r.getUSec());
		assertThrows(IllegalArgumentException.class, () -> r.timeFromString("yesterday"));
		// Six digits must follow the point, so 10.5 throws just as a word does.
		assertThrows(IllegalArgumentException.class, () -> resource("int8", "1").timeFromString("10.5"));

		Timeval tv = new Timeval(1, 2);
		assertEquals("1.000002", tv.toString());
		Timeval back = new Timeval(tv.toString());
		assertEquals(1L, back.getSeconds());
		assertEquals(2L, back.getMicroSeconds());
		// After its 19 characters of date and time, the human-readable form ends with six digits
		// of microseconds.
		assertEquals(new Timeval(0, 5).toStringHumanReadable().substring(19), ".000005");
	}
}
