/*
 * Reads the numeric id inside a device element of a registration reply; parseDeviceId returns 0
 * when no such id appears.
 */
package com.qualaza.pronosoftconcours.data;

public class DeviceIdParser extends XMLHandler {
	private int deviceId = 0;
	private boolean inDevice = false;
	
	static public int parseDeviceId(String xml) throws Exception {
		DeviceIdParser parser = new DeviceIdParser();
		parser.parse(xml);
		
		return parser.deviceId;
	}

	private enum DeviceIdTag {
		UNKNOWN, DEVICE, ID
	}
	
	@Override
	public void onTagStarts(String name, String fullPath) throws Exception {
		switch ( this.getTag( name ) ) {
			case DEVICE:
				inDevice = true;
			break;		
		}
	}
	
	@Override
	public void onTagEnds(String name, String content, String fullPath) throws Exception {
		switch ( this.getTag( name ) ) {
			case DEVICE:
				inDevice = false;
			break;
			case ID:
				// An id element outside device is ignored.
				if ( inDevice ) {
					this.deviceId = Integer.parseInt(content);
				}
			break;
		}
	}

	private DeviceIdTag getTag(String name) {
		DeviceIdTag result = DeviceIdTag.UNKNOWN;
		
		try {
			// Matching uses the upper-cased local name, so id and Id both map to ID; a name with
			// no enum constant throws and falls back to UNKNOWN.
			result = DeviceIdTag.valueOf(name.toUpperCase());
		} catch ( Exception e ) {
			System.out.println("unknown tag: " + name);
		}
		
		return result;
	}
	
}
