/*
 * Wraps a CommandStatus as a request payload, handing both encoding and decoding to it and taking
 * the payload length from its serialized size.
 */
package com.telnonex.types.band.messages;

import com.telnonex.types.commandstatus.CommandStatus;

public class AbRequestWriteCommandReg 
extends AbRequest
{
    public CommandStatus regData;
    
    public AbRequestWriteCommandReg(CommandStatus data)
    {
        super(AbMessage.AB_WRITE_COMMAND_REG, data.getSerializedLengthFromData());
        regData = data;
        
    }
    
    public AbRequestWriteCommandReg()
    {
        // Starts at a 4-byte size with an empty CommandStatus that readBytes can deserialize into.
        super(AbMessage.AB_WRITE_COMMAND_REG, 4);
        regData = new CommandStatus();        
    }
    
    public void setData(CommandStatus data)
    {
        // Keeps the header length in step with the new data; assigning regData directly would
        // leave the old length.
        header.len = data.getSerializedLengthFromData();
        regData = data;
    }

    @Override
    protected void fillBytes(byte[] stream, int startPos) 
    {
        regData.serializeData(stream, startPos);
    }

    @Override
    protected void readBytes(byte[] stream, int startPos)
    {
        regData.deserializeData(stream, startPos);
    }
}
