/*
 * Immutable holder for the four values that identify one recording: the generator identity plus
 * the unique, server-device and recording ids.
 */
package com.telnonex.activitystorage;

public class RecordingIdentity {
    
	public final GeneratorIdentity genIdentity;
	public final long uniqueRecId;
	public final long serverDeviceId;
	public final long recordingId;
	
    public RecordingIdentity(GeneratorIdentity genIdentity,
    										final long uniqueRecId,
    										final long serverDeviceId,
    										final long recordingId) {
        
    	this.genIdentity = genIdentity;
    	this.uniqueRecId = uniqueRecId;
    	this.serverDeviceId = serverDeviceId;
    	this.recordingId = recordingId;
    }
    
    @Override
    public String toString() {
        // Produces, for example, genIdentity={...},uniqueRecId=5,serverDeviceId=2,recordingId=9,
        // with the generator's own toString inside the braces.
        return "genIdentity={" + genIdentity + "},uniqueRecId=" + uniqueRecId + ",serverDeviceId=" + serverDeviceId + ",recordingId=" + recordingId;
    }
    
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
