package com.ibm.tklm.keyserver.ekm.transport;

/**
 * A message of the transport: its header and its body.
 */
public class TransportMessage
{
  private MessageHeader messageHeader;
  private byte[] messageBody;

  public TransportMessage( final MessageHeader messageHeader, final byte[] messageBody )
  {
    this.messageHeader = messageHeader;
    this.messageBody = messageBody;
  }

  public MessageHeader getMessageHeader()
  {
    return this.messageHeader;
  }

  public byte[] getMessageBody()
  {
    return this.messageBody;
  }

  //the header's types and the body length, for traces
  public String getMessage()
  {
    return MessageHeader.typeToString( this.messageHeader.getMinorType() ) + " " + this.messageHeader.getMajorType() + "/"
      + this.messageHeader.getMinorType() + " " + this.messageBody.length;
  }
}
